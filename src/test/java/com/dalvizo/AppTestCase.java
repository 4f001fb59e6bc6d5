package com.dalvizo;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvizo.components.Preference;
import com.dalvizo.controllers.LanguageActivity;
import com.dalvizo.controllers.LoginActivity;
import com.dalvizo.controllers.MainActivity;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.models.Favorite;
import com.dalvizo.models.User;
import com.dalvizo.models.api.GETRequest;
import com.dalvizo.models.api.Request;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the stand-in server, which starts once for the run. Each
 * test starts from a fresh server state, and the app's process-wide state is dropped after it, as
 * when the process ends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static StubServer server;
    private final List<Throwable> backgroundFailures = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @Before
    public void freshState() throws Exception {
        server.reset();
        // Crashes on the app's own threads fail the test instead of reaching the crash reporter.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                synchronized (backgroundFailures) {
                    backgroundFailures.add(e);
                }
            }
        });
    }

    @After
    public void endProcess() throws Exception {
        User user = (User) get(User.class, "instance");
        if (user != null) {
            user.cleanUpdateSession();
        }
        // Answers still on their way are handled now, not in the next test's process.
        settle();
        set(User.class, "instance", null);
        set(Favorite.class, "obj", null);
        set(GETRequest.class, "lastCallNoSession", 0);
        set(Picasso.class, "singleton", null);
        Request.context = null;
        CCApplication.isActive = false;
        CCApplication.doneNotification();
        synchronized (backgroundFailures) {
            if (!backgroundFailures.isEmpty()) {
                throw new AssertionError("crash on a background thread", backgroundFailures.get(0));
            }
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds. The device clock
     * moves on with the real one, so delayed messages of the app's looper threads come due.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Lets the looper and the app's threads settle for a moment, for checks that nothing happens.
     */
    protected static void waitForToast(final String text) throws Exception {
        waitFor("the toast \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    protected static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * A first start, up to the country list that the server sent.
     */
    protected static LanguageActivity languageScreen() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = nextStarted();
        assertEquals(LanguageActivity.class.getName(), next.getComponent().getClassName());
        final LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class, next).setup().get();
        waitFor("the countries", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(R.id.lvCountry);
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        return activity;
    }

    /**
     * A first start that chooses Germany and English, up to the log-in screen.
     */
    protected static LoginActivity logInScreen() throws Exception {
        LanguageActivity language = languageScreen();
        clickRow((ListView) language.findViewById(R.id.lvCountry), 0);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn2));
        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /**
     * The stored state of an app that chose Germany and English earlier, as the process finds it
     * on a later start.
     */
    protected static void chosenCountry() {
        Preference.getInstance(RuntimeEnvironment.getApplication());
        Preference.setValue("mobile_shop", "1");
        Preference.setValue("language", "en");
        Preference.setValue("country", "Germany");
        Preference.setValue("location_code", "de");
        Preference.setValue("last_version_app", CCApplication.version());
        Preference.setValue("number_support", "+49301234567");
    }

    /**
     * A later start of a member who logged in before: MainActivity logs in silently and opens
     * the main menu, which shows the catalog.
     */
    protected MenuActivity startLoggedIn(String memberId, String password) throws Exception {
        chosenCountry();
        Preference.setValue("member_id", memberId);
        Preference.setValue("id", memberId);
        Preference.setValue("password", password);
        Preference.setValue("auto_auth", "1");
        set(User.class, "instance", null);
        Robolectric.buildActivity(MainActivity.class).setup();
        final Intent[] next = new Intent[1];
        waitFor("the main menu", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertTrue(next[0].getComponent().getClassName().endsWith("MenuActivity"));
        return Robolectric.buildActivity(MenuActivity.class, next[0]).setup().get();
    }

    /**
     * Opens Reports from the drawer and waits for the server's list of reports.
     */
    protected static ListView openReports(MenuActivity menu) throws Exception {
        clickRow((ListView) menu.findViewById(R.id.drawer), 4);
        final ListView reports = (ListView) menu.findViewById(R.id.categories);
        waitFor("the reports", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reports.getAdapter().getCount() == 2;
            }
        });
        return reports;
    }

    protected static Fragment shown(FragmentActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void click(View view) {
        assertNotNull(view);
        assertTrue("not clickable: " + view, view.performClick());
        ShadowLooper.idleMainLooper();
    }

    /**
     * The row as the list shows it, or a fresh one when the list has not laid it out.
     */
    protected static View row(AdapterView<?> list, int position) {
        ShadowLooper.idleMainLooper();
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        return child != null ? child : list.getAdapter().getView(position, null, list);
    }

    protected static void clickRow(AdapterView<?> list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    protected static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    protected static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
