/*
 * Follows a push message from its receipt to the screen it names, and checks what happens when the
 * session is lost. The push test first shows that a message with only a title posts no
 * notification. It then sends a full message as an ordered broadcast, runs the service that the
 * broadcast starts, and follows the notification's tap intent through a silent log-in to the
 * pushed page. The session test expires every session on the test server. It then waits for the
 * app to return to its start activity with its session state cleared.
 */
package com.dalvizo;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalvizo.components.Preference;
import com.dalvizo.controllers.MainActivity;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.ExplorerFragment;
import com.dalvizo.gcm.GcmService;
import com.dalvizo.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A pushed message that leads to its page, and the session's upkeep.
 */
public class PushSessionTest extends AppTestCase {

    @Test
    public void pushedMessageNotifiesAndOpensItsPage() throws Exception {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // This intent has a title but no message and no Params. The service runs, yet notification
        // id 101 stays empty.
        Intent bare = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "No page");
        Robolectric.buildService(GcmService.class, bare).create().startCommand(0, 1);
        assertNull(shadowOf(notifications).getNotification(101));

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "New message")
                .putExtra("message", "Boris wrote to you")
                .putExtra("Params", "{\"action\": \"page\", \"detail\": \"mobile/Message/dialog.php?id=1000002\"}");
        // The broadcast is limited to the app's package. settle lets the receiver run, and the
        // service it starts is only recorded, so the service is built and started by hand below.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(push.setPackage("com.dalvizo"), null);
        settle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(GcmService.class, service).create().startCommand(0, 1);

        Notification notification = shadowOf(notifications).getNotification(101);
        assertEquals("New message", shadowOf(notification).getContentTitle().toString());
        assertEquals("Boris wrote to you", shadowOf(notification).getContentText().toString());
        // The intent saved in the notification's content intent is the one a tap would send. It is
        // reused below to start MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Stored credentials with auto_auth set, plus a cleared User instance, set up a later
        // start that must log in again.
        chosenCountry();
        Preference.setValue("member_id", "1000001");
        Preference.setValue("id", "1000001");
        Preference.setValue("password", "secret1");
        Preference.setValue("auto_auth", "1");
        set(User.class, "instance", null);
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        final Intent[] next = new Intent[1];
        waitFor("the main menu", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = nextStarted();
                return next[0] != null;
            }
        });
        // The menu started after log-in opens the page given in the Params detail on the country
        // host, and the pending notification is cleared. Back then returns to the catalog.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next[0]).setup().get();
        ExplorerFragment page = (ExplorerFragment) shown(menu);
        assertEquals("https://de.app-host.example/mobile/Message/dialog.php?id=1000002",
                shadowOf((WebView) page.getView().findViewById(R.id.explorer)).getLastLoadedUrl());
        assertNull(CCApplication.getNotification());
        menu.onBackPressed();
        assertEquals("Catalog", text(menu, R.id.title));
    }

    @Test
    public void sessionIsRefreshedAndItsLossLeadsBackToStart() throws Exception {
        final MenuActivity menu = startLoggedIn("1000002", "secret2");
        // The basket count of 2 for this member shows the logged-in session is in use before it is
        // expired.
        waitFor("the basket count", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return User.getInstance(null).getBasketCount() == 2;
            }
        });

        // Once the server drops all sessions, tapping a drawer row sends the request that meets
        // the loss.
        server.expireSessions();
        clickRow((ListView) menu.findViewById(R.id.drawer), 1);
        waitFor("the way back to the start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = nextStarted();
                return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
            }
        });
        // Leaving for the start screen also removes the saved session id and the User instance.
        assertNull(Preference.getValue("session_id"));
        assertNull(get(User.class, "instance"));
    }
}
