/*
 * Robolectric tests for the team list and the reports screen. Each test logs in, opens a screen
 * from the drawer, and waits for the server data to fill its adapters. The names and cells helpers
 * flatten adapter views into one string, so a whole list or grid can be checked with a single
 * assertion. sortBy works the sort dialog the way a user would, and the report test walks month
 * switching, search, and the failure path with the server down.
 */
package com.dalvizo;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.CRMDialogFragment;
import com.dalvizo.controllers.fragments.ReportsDetailFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The team list and the reports.
 */
public class TeamReportsTest extends AppTestCase {

    /**
     * Joins each row's name with ", "; an empty list gives an empty string.
     */
    private static String names(ListView list) {
        String shown = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown += (i == 0 ? "" : ", ") + text(row(list, i), R.id.name);
        }
        return shown;
    }

    /**
     * Each top-level cell adds "|" and its title, or nothing if it has no title view. It then adds
     * its nested grid's titles as "(a/b)". A cell holding only a two-entry group of 200 and 920
     * gives "|(200/920)". A nine-cell body is therefore three rows of number, name and points.
     */
    private static String cells(GridView grid) {
        String shown = "";
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh view, so nothing cached from
            // earlier draws is read.
            View cell = grid.getAdapter().getView(i, null, grid);
            GridView group = (GridView) cell.findViewById(R.id.list);
            shown += "|" + (cell.findViewById(R.id.title) == null ? "" : text(cell, R.id.title));
            // Cells without a nested grid add nothing after their title.
            for (int j = 0; group != null && j < group.getAdapter().getCount(); j++) {
                shown += (j == 0 ? "(" : "/") + text(group.getAdapter().getView(j, null, group), R.id.title)
                        + (j == group.getAdapter().getCount() - 1 ? ")" : "");
            }
        }
        return shown;
    }

    /**
     * Opens the sort dialog, picks the row at position choice, then removes the dialog.
     */
    private static void sortBy(MenuActivity menu, int choice) {
        click(menu.findViewById(R.id.other));
        CRMDialogFragment sort = null;
        // Scans every attached fragment; the last dialog fragment found is the one used.
        for (Fragment fragment : menu.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CRMDialogFragment) {
                sort = (CRMDialogFragment) fragment;
            }
        }
        ListView choices = ((AlertDialog) sort.getDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(choice, null, choices), choice, choice);
        // commitNow removes the dialog at once, so the next sortBy cannot pick up this one instead
        // of the fresh dialog.
        menu.getSupportFragmentManager().beginTransaction().remove(sort).commitNow();
    }

    @Test
    public void teamIsListedSortedAndContactable() throws Exception {
        final MenuActivity menu = startLoggedIn("1000001", "secret1");
        // Drawer row 3 is the team list.
        clickRow((ListView) menu.findViewById(R.id.drawer), 3);
        final ListView team = (ListView) menu.findViewById(R.id.list);
        waitFor("the team", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return team.getAdapter().getCount() == 2;
            }
        });
        assertEquals("Boris Zole, Clara Adler", names(team));
        View boris = row(team, 0);
        assertEquals("\u21161000002", text(boris, R.id.code));
        assertEquals("Birthday: 17.03", text(boris, R.id.birthday));
        assertEquals("Manager", text(boris, R.id.level));

        // The assertions fix only the outcomes. Choice 1 puts the second member first, while 2 and
        // 0 give the default order. The 1-then-0 pair checks that 0 replaces an earlier sort.
        sortBy(menu, 1);
        assertEquals("Clara Adler, Boris Zole", names(team));
        sortBy(menu, 2);
        assertEquals("Boris Zole, Clara Adler", names(team));
        sortBy(menu, 1);
        sortBy(menu, 0);
        assertEquals("Boris Zole, Clara Adler", names(team));

        // Tapping the row's main layout reveals its action buttons.
        click(row(team, 0).findViewById(R.id.mainLayout));
        // The row is fetched again because the tap changed what the adapter draws.
        View open = row(team, 0);
        assertEquals(View.VISIBLE, open.findViewById(R.id.buttonsLayout).getVisibility());
        click(open.findViewById(R.id.message));
        // Mail goes through a chooser, so the mailto intent sits in EXTRA_INTENT.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:boris@mail.example", mail.getDataString());
        click(open.findViewById(R.id.phone));
        AlertDialog call = (AlertDialog) ShadowDialog.getLatestDialog();
        click(call.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+37120000002", dial.getDataString());

        // A second tap closes the row, and it stays closed however often the list draws it.
        click(row(team, 0).findViewById(R.id.mainLayout));
        // Each pass builds a new view with no convertView, so the closed state must live in the
        // adapter, not in a recycled view.
        for (int draw = 0; draw < 2; draw++) {
            View closed = team.getAdapter().getView(0, null, team);
            assertEquals(View.GONE, closed.findViewById(R.id.buttonsLayout).getVisibility());
        }
    }

    @Test
    public void reportShowsColumnsRowsMonthsAndSearch() throws Exception {
        final MenuActivity menu = startLoggedIn("1000001", "secret1");
        ListView reports = openReports(menu);
        // Row 1 of the reports list opens the group report.
        clickRow(reports, 1);
        final ReportsDetailFragment detail = (ReportsDetailFragment) shown(menu);
        assertEquals("Group report", text(menu, R.id.title));
        final View view = detail.getView();
        final GridView body = (GridView) view.findViewById(R.id.reports);
        waitFor("the report", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Nine cells are three rows of three columns.
                return body.getAdapter().getCount() == 9;
            }
        });
        assertEquals("|Member|Name|Points(PV/GV)", cells((GridView) view.findViewById(R.id.headerGridView)));
        assertEquals("|1000001|Anna Berg|(200/920)|1000002|Boris Zole|(120/640)|1000003|Clara Adler|(80/80)", cells(body));
        assertEquals("November 2026", ((Button) view.findViewById(R.id.month2)).getText().toString());

        // Switching to the second month reloads the body, leaving one row of three cells.
        click(view.findViewById(R.id.month2));
        waitFor("November", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return body.getAdapter().getCount() == 3;
            }
        });
        assertEquals("|1000001|Anna Berg|(180/750)", cells(body));

        click(view.findViewById(R.id.month1));
        waitFor("December", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return body.getAdapter().getCount() == 9;
            }
        });
        // The cleared field's own refresh comes 100 ms later and would undo a search made before it.
        settle();
        ((EditText) view.findViewById(R.id.search)).setText("clara");
        // The lowercase query still matches a capitalized name, so the search ignores case.
        click(view.findViewById(R.id.btnSearch));
        waitFor("the search", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return body.getAdapter().getCount() == 3;
            }
        });
        assertEquals("|1000003|Clara Adler|(80/80)", cells(body));

        // With the server down, switching month must show the no-connection toast and hide the
        // progress view.
        server.down("");
        click(view.findViewById(R.id.month2));
        waitForToast(menu.getString(R.string.network_not_connection));
        assertEquals(View.GONE, view.findViewById(R.id.progress).getVisibility());
        menu.onBackPressed();
        // Reset so the next wait needs a new toast, not the one already shown.
        ShadowToast.reset();
        // Reloading the reports list must fail the same way and leave its progress view hidden.
        click(menu.findViewById(R.id.reload));
        waitForToast(menu.getString(R.string.network_not_connection));
        assertEquals(View.GONE, shown(menu).getView().findViewById(R.id.progress).getVisibility());
    }
}
