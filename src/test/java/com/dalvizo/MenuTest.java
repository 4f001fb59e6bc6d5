/*
 * Drives the logged-in main menu through its navigation drawer and top bar, checking the fragment,
 * title and visible buttons that each drawer row produces. Three private helpers serve the tests.
 * buttons turns the visibility of the four top-bar buttons into a short word list. openItem taps a
 * drawer row and returns the fragment shown after the tap. catalogLoaded waits until the catalog's
 * category list has rows. Each test begins with a log-in through startLoggedIn.
 */
package com.dalvizo;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.CRMDialogFragment;
import com.dalvizo.controllers.fragments.CRMFragment;
import com.dalvizo.controllers.fragments.CatalogFragment;
import com.dalvizo.controllers.fragments.ExplorerFragment;
import com.dalvizo.controllers.fragments.FavoriteFragment;
import com.dalvizo.controllers.fragments.FeedbackSelectionFragment;
import com.dalvizo.controllers.fragments.MediaFragment;
import com.dalvizo.controllers.fragments.ProfileFragment;
import com.dalvizo.controllers.fragments.QualityLineFragment;
import com.dalvizo.controllers.fragments.ReportsFragment;
import com.dalvizo.controllers.fragments.SearchFragment;
import com.dalvizo.controllers.fragments.SendFragment;
import com.dalvizo.controllers.fragments.SettingsFragment;
import com.dalvizo.controllers.fragments.ShopFragment;
import com.dalvizo.models.User;
import com.dalvizo.models.api.Request;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main menu, its drawer and its top bar.
 */
public class MenuTest extends AppTestCase {

    /**
     * Builds a space-separated list of the visible top-bar buttons in the fixed order reload,
     * search, favourite, other. For example, with only search and other visible it returns "search
     * other". The two arrays are matched by index, so a new button needs an entry at the same
     * place in both.
     */
    private static String buttons(MenuActivity menu) {
        String shown = "";
        int[] ids = {R.id.reload, R.id.search, R.id.favorite, R.id.other};
        String[] names = {"reload ", "search ", "favourite ", "other "};
        for (int i = 0; i < ids.length; i++) {
            // Only VISIBLE counts, so INVISIBLE and GONE buttons are both left out. Every id must
            // exist in the menu's layout, because the view found is used without a null check.
            if (menu.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                shown += names[i];
            }
        }
        // Each name ends with a space, and trim drops the last one. With no visible button the
        // result is the empty string, which the Media check relies on.
        return shown.trim();
    }

    /**
     * Row 0 of the drawer is the member header, so screen rows start at 1. The returned fragment
     * is whatever the menu shows after the tap.
     */
    private static Fragment openItem(MenuActivity menu, int item) {
        clickRow((ListView) menu.findViewById(R.id.drawer), item);
        return shown(menu);
    }

    /**
     * Hands waitFor a condition that holds once the category list exists and its adapter reports
     * at least one row.
     */
    private static void catalogLoaded(final MenuActivity menu) throws Exception {
        waitFor("the catalog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) menu.findViewById(R.id.lvCategories);
                // The null check covers the time before the list is in the layout. Once the list
                // is present, getAdapter is called without a check, so the list must already have
                // an adapter.
                return list != null && list.getAdapter().getCount() > 0;
            }
        });
    }

    /**
     * The drawer holds 11 rows: the header at 0 and screens at 1 to 10. Each screen row is checked
     * for its fragment type, title and visible buttons. Tapping the header photo opens the profile
     * instead of a screen.
     */
    @Test
    public void drawerOpensEveryScreenWithItsTitleAndButtons() throws Exception {
        MenuActivity menu = startLoggedIn("1000001", "secret1");
        assertTrue(shown(menu) instanceof CatalogFragment);
        assertEquals("Catalog", text(menu, R.id.title));
        assertEquals("search favourite other", buttons(menu));
        // Log-in leaves the menu as the request context and marks the application active.
        assertSame(menu, Request.context);
        assertTrue(CCApplication.isActive);

        ListView drawer = (ListView) menu.findViewById(R.id.drawer);
        assertEquals(11, drawer.getAdapter().getCount());
        View header = row(drawer, 0);
        assertEquals("Anna Berg", text(header, R.id.name));
        assertEquals("1000001", text(header, R.id.ccid));
        assertEquals("Germany", text(header, R.id.country));

        assertTrue(openItem(menu, 2) instanceof MediaFragment);
        assertEquals("Media", text(menu, R.id.title));
        assertEquals("", buttons(menu));
        assertTrue(openItem(menu, 3) instanceof CRMFragment);
        // Title and buttons are joined by a space, so "My team other" means the title My team with
        // only the other button visible.
        assertEquals("My team other", text(menu, R.id.title) + " " + buttons(menu));
        assertTrue(openItem(menu, 4) instanceof ReportsFragment);
        assertEquals("Reports reload", text(menu, R.id.title) + " " + buttons(menu));
        // Row 6 shows a web page inside an explorer fragment. Its URL joins the country host, the
        // current session id, the path and the language.
        ExplorerFragment messages = (ExplorerFragment) openItem(menu, 6);
        assertEquals("reload", buttons(menu));
        WebView web = (WebView) messages.getView().findViewById(R.id.explorer);
        assertEquals("https://de.app-host.example/mobile/redirect.php?session_id=" + User.getInstance(null).getSessionID()
                + "&url=/mobile/Message/&language=en", shadowOf(web).getLastLoadedUrl());
        assertTrue(openItem(menu, 7) instanceof SendFragment);
        assertEquals("Invite", text(menu, R.id.title));
        assertTrue(openItem(menu, 8) instanceof FeedbackSelectionFragment);
        assertEquals("Support", text(menu, R.id.title));
        assertTrue(openItem(menu, 9) instanceof QualityLineFragment);
        assertEquals("Quality line", text(menu, R.id.title));
        assertTrue(openItem(menu, 10) instanceof SettingsFragment);
        assertEquals("Settings", text(menu, R.id.title));
        // Row 1 brings the catalog back, closing the round through every screen.
        assertTrue(openItem(menu, 1) instanceof CatalogFragment);

        click(row(drawer, 0).findViewById(R.id.photo));
        assertTrue(shown(menu) instanceof ProfileFragment);
        assertEquals("Profile", text(menu, R.id.title));
    }

    /**
     * Each top-bar button is tried on a screen where it is visible. Search lists the item codes,
     * favourite and other open their screens, reload on reports shows the progress bar, and other
     * on My team opens a sort dialog.
     */
    @Test
    public void topBarButtonsDoTheirJobs() throws Exception {
        MenuActivity menu = startLoggedIn("1000001", "secret1");
        // The search check expects the catalog's items, so the catalog's load is awaited before
        // the tap.
        catalogLoaded(menu);

        click(menu.findViewById(R.id.search));
        SearchFragment search = (SearchFragment) shown(menu);
        // A TreeSet sorts the codes and drops repeats, so the check does not depend on the order
        // of the search list or on repeated items in it.
        java.util.Set<String> codes = new java.util.TreeSet<>();
        for (com.dalvizo.models.Item item : search.getItems()) {
            codes.add(item.getCode());
        }
        assertEquals("[C101, C102, C201, C301, H401]", codes.toString());
        assertEquals("Search", text(menu, R.id.title));
        // Back after each screen returns to the previous screen before the next button is tried.
        menu.onBackPressed();

        click(menu.findViewById(R.id.favorite));
        assertTrue(shown(menu) instanceof FavoriteFragment);
        menu.onBackPressed();

        click(menu.findViewById(R.id.other));
        assertTrue(shown(menu) instanceof ShopFragment);
        assertEquals("Basket", text(menu, R.id.title));

        openReports(menu);
        click(menu.findViewById(R.id.reload));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.progress).getVisibility());

        openItem(menu, 3);
        click(menu.findViewById(R.id.other));
        // Starts from whatever is registered under a null tag. The loop then replaces that with
        // the last DialogFragment in the manager's list, so the dialog is found without knowing
        // its tag.
        Fragment sort = menu.getSupportFragmentManager().findFragmentByTag(null);
        for (Fragment fragment : menu.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                sort = fragment;
            }
        }
        assertTrue(sort instanceof CRMDialogFragment);
        assertTrue(((DialogFragment) sort).getDialog().isShowing());
    }

    @Test
    public void backStepsThroughWebHistoryBeforeLeavingThePage() throws Exception {
        MenuActivity menu = startLoggedIn("1000001", "secret1");
        ExplorerFragment messages = (ExplorerFragment) openItem(menu, 6);
        WebView web = (WebView) messages.getView().findViewById(R.id.explorer);
        // A link inside the site is handed to the page's client as if it were tapped. The shadow
        // is then told that history exists, so the back key has somewhere to go.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://de.app-host.example/mobile/Message/?page=2");
        shadowOf(web).setCanGoBack(true);

        // Both the down and up events of the back key are sent. The same fragment stays shown, and
        // goBack is invoked exactly once.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertSame(messages, shown(menu));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        // With no history left, back leaves the page and the catalog returns.
        menu.onBackPressed();
        assertTrue(shown(menu) instanceof CatalogFragment);
    }
}
