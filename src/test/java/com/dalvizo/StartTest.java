/*
 * Covers the first start, where a country and language are chosen, and later starts that log in
 * with stored credentials. languageScreen, startLoggedIn and chosenCountry come from the shared
 * base class. The tests check saved preferences, the base URL and the next activity that is
 * started, instead of running that activity.
 */
package com.dalvizo;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvizo.components.Preference;
import com.dalvizo.controllers.LanguageActivity;
import com.dalvizo.controllers.LoginActivity;
import com.dalvizo.controllers.MainActivity;
import com.dalvizo.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The first start's country and language choice, and the silent log-in of later
 * starts.
 */
public class StartTest extends AppTestCase {

    @Test
    public void firstStartChoosesCountryThenLanguageAndOpensLogIn() throws Exception {
        LanguageActivity activity = languageScreen();
        ListView list = (ListView) activity.findViewById(R.id.lvCountry);
        // Only the mobile-shop countries of the server are listed, with their languages.
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 lists its language codes, each followed by a space.
        assertEquals("Deutschland", text(row(list, 0), R.id.tvName));
        assertEquals("de en ru ", text(row(list, 0), R.id.tvLanguages));

        // Germany offers several languages, so a dialog asks which one to use. In this dialog btn2
        // is English and btn4 is hidden.
        clickRow(list, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button english = (Button) dialog.findViewById(R.id.btn2);
        assertEquals(View.VISIBLE, english.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn4).getVisibility());
        click(english);

        // One tap saves the language, country, base URL and support number, starts LoginActivity,
        // and finishes the language screen.
        assertEquals("en", Preference.getValue("language"));
        assertEquals("Germany", Preference.getValue("country"));
        assertEquals("https://de.app-host.example/", CCApplication.getBaseURL());
        assertEquals("+49301234567", Preference.getValue("number_support"));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void countryListFailureHidesProgressAndSaysSo() throws Exception {
        // With the server down, the country list fails. The screen shows the no-connection toast
        // and makes its progress INVISIBLE.
        server.down("");
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity only records the next activity, so LanguageActivity is built from that
        // recorded intent.
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class, nextStarted()).setup().get();
        waitForToast(activity.getString(R.string.network_not_connection));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void countryWithOneLanguageAppliesItWithoutDialog() throws Exception {
        LanguageActivity activity = languageScreen();
        // The second country has one language, so no dialog appears. That language is applied at
        // once, together with the mobile_shop flag.
        clickRow((ListView) activity.findViewById(R.id.lvCountry), 1);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("lv", Preference.getValue("language"));
        assertEquals("1", Preference.getValue("mobile_shop"));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void searchFiltersCountriesByPrefixAsYouType() throws Exception {
        LanguageActivity activity = languageScreen();
        ListView list = (ListView) activity.findViewById(R.id.lvCountry);
        EditText search = (EditText) activity.findViewById(R.id.search_bar);

        // Filtering is by prefix as text is typed: "La" leaves one country.
        search.setText("La");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Latvija", text(row(list, 0), R.id.tvName));
        // A tap on the filtered list picks the country shown, not the one at that place before.
        clickRow(list, 0);
        assertEquals("Latvia", Preference.getValue("country"));

        // Clearing the text restores both countries.
        search.setText("");
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void laterStartLogsInSilently() throws Exception {
        // startLoggedIn goes through the silent log-in, after which the User is authorised and
        // carries the member's first name.
        startLoggedIn("1000001", "secret1");
        assertTrue(User.getInstance(null).isAuth());
        assertEquals("Anna", User.getInstance(null).getName());
    }

    @Test
    public void failedSilentLogInOpensLogInWithError() throws Exception {
        chosenCountry();
        Preference.setValue("member_id", "1000001");
        Preference.setValue("id", "1000001");
        // The server rejects this stored password, so the silent log-in fails.
        Preference.setValue("password", "changed-elsewhere");
        Preference.setValue("auto_auth", "1");
        set(User.class, "instance", null);
        // Clearing the User instance above makes MainActivity log in from the stored values.
        Robolectric.buildActivity(MainActivity.class).setup();
        final Intent[] next = new Intent[1];
        waitFor("the log-in screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = nextStarted();
                return next[0] != null;
            }
        });
        // The failure starts LoginActivity with the response extra "error", and the log-in screen
        // shows it as "Error".
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("error", next[0].getStringExtra("response"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next[0]).setup().get();
        assertEquals("Error", text(login, R.id.responsecci));
    }
}
