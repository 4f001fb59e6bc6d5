/*
 * Robolectric tests for the web-based messages and chat screens, and for the media library.
 * Robolectric's WebView fetches no pages, so loadPage fetches them with HttpURLConnection and
 * follows each redirect through the page's WebViewClient. The chat test swaps the fragment's
 * private web view, by reflection, for one that records loadUrl calls. This exposes the JavaScript
 * the Send button builds. The media test goes from categories to thumbnails, then to the photo
 * viewer and the video player, checking the share and download intents along the way.
 */
package com.dalvizo;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalvizo.controllers.ImageFragment;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.VideoActivity;
import com.dalvizo.controllers.fragments.ExplorerFragment;
import com.dalvizo.controllers.fragments.MediaFragment;
import com.dalvizo.controllers.fragments.MediaImagesFragment;
import com.dalvizo.controllers.fragments.MessangerFragment;
import com.dalvizo.models.MediaImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages and chat in web pages, and the media library.
 */
public class WebMediaTest extends AppTestCase {

    /**
     * Joins each row's tvTitle with ", ", in adapter order.
     */
    private static String titles(ListView list) {
        String shown = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown += (i == 0 ? "" : ", ") + text(row(list, i), R.id.tvTitle);
        }
        return shown;
    }

    /**
     * Loads what the web view was last asked to load, as a device's web view does: each redirect
     * goes to the page's client first and the cookies that it sets go along; the final page is
     * reported finished with its title. Returns the final page.
     */
    private static String loadPage(WebView web) throws Exception {
        // Starts from whatever the fragment last asked the web view to load.
        String url = shadowOf(web).getLastLoadedUrl();
        // Holds only the name=value part of the latest Set-Cookie. For example, "a=1; Path=/"
        // becomes "a=1".
        String cookie = "";
        while (true) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed automatically, so each 302 can go to the client first.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cookie", cookie);
            // Reading a header sends the request, so the cookie property has to be set before this
            // line.
            if (connection.getHeaderField("Set-Cookie") != null) {
                cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
            }
            // Any status other than 302 is treated as the final page.
            if (connection.getResponseCode() != 302) {
                // The "\A" delimiter makes the whole body a single token.
                String html = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                // Robolectric's web view gives the URL it was asked for as the page's title.
                Field title = ShadowWebView.class.getDeclaredField("originalUrl");
                title.setAccessible(true);
                // Stores the text between the title tags as the page title; without a title tag,
                // replaceAll leaves the whole html.
                title.set(shadowOf(web), html.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
                // The title is set before onPageFinished, so the client can read it there.
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
                return html;
            }
            String next = connection.getHeaderField("Location");
            // If the client takes over the redirect, it may load a URL itself, so the loop fetches
            // what the web view was last asked for; otherwise it follows Location.
            url = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next) ? shadowOf(web).getLastLoadedUrl() : next;
        }
    }

    @Test
    public void messageLinkOpensChatThatSendsThroughThePage() throws Exception {
        MenuActivity menu = startLoggedIn("1000001", "secret1");
        // Drawer row 6 is the messages page.
        clickRow((ListView) menu.findViewById(R.id.drawer), 6);
        ExplorerFragment messages = (ExplorerFragment) shown(menu);
        WebView page = (WebView) messages.getView().findViewById(R.id.explorer);
        assertTrue(loadPage(page).contains("<a href=\"/mobile/Message/dialog.php?id=1000002\">Boris Zole</a>"));
        assertEquals("Messages", text(menu, R.id.title));
        assertEquals(View.VISIBLE, page.getVisibility());
        // A phone link with no app to take it leaves the page as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes starting an activity with no matching app throw; the client
        // must still return true and keep the page.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:+49301234567"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        String dialog = "https://de.app-host.example/mobile/Message/dialog.php?id=1000002";
        // Opening a dialog link is handled in the app and shows the chat fragment.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, dialog));

        MessangerFragment chat = (MessangerFragment) shown(menu);
        final List<String> loaded = new ArrayList<>();
        WebView chatPage = new WebView(menu) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        };
        // The private field is reached by reflection because the fragment gives no other way to
        // read it.
        java.lang.reflect.Field web = MessangerFragment.class.getDeclaredField("web");
        web.setAccessible(true);
        WebView shownChat = (WebView) web.get(chat);
        assertEquals(dialog, shadowOf(shownChat).getLastLoadedUrl());
        // A mail link goes to the mail app; the chat stays loaded and shown.
        int visibility = shownChat.getVisibility();
        assertTrue(shadowOf(shownChat).getWebViewClient().shouldOverrideUrlLoading(shownChat, "mailto:boris@mail.example"));
        assertEquals(dialog, shadowOf(shownChat).getLastLoadedUrl());
        assertEquals(visibility, shownChat.getVisibility());
        // The recording view goes in only after the real one has been checked, so loaded holds
        // just the send's calls.
        web.set(chat, chatPage);

        ((android.widget.EditText) chat.getView().findViewById(R.id.Send_text)).setText("It's 100% ready\nsee you");
        click(chat.getView().findViewById(R.id.Send));
        // The text arrives escaped: the apostrophe as \', % as %25 and the newline as %0A. It is
        // passed as the third argument, after two ids.
        assertEquals("javascript:gogo4('1000002','27502','It\\'s 100%25 ready%0Asee you')", loaded.get(0));
        // A scroll call follows the send, and the input is then cleared.
        assertEquals("javascript:scroll()", loaded.get(1));
        assertEquals("", text(chat.getView(), R.id.Send_text));
    }

    @Test
    public void mediaShowsCategoriesPhotosAndVideo() throws Exception {
        final MenuActivity menu = startLoggedIn("1000001", "secret1");
        // Drawer row 2 is the media library.
        clickRow((ListView) menu.findViewById(R.id.drawer), 2);
        assertTrue(shown(menu) instanceof MediaFragment);
        waitFor("the media categories", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) menu.findViewById(R.id.lvCategories)).getAdapter().getCount() == 2;
            }
        });
        ListView categories = (ListView) menu.findViewById(R.id.lvCategories);
        assertEquals("EVENTS, PRODUCTS", titles(categories));

        // The first category opens its subcategories; back returns to the top list.
        clickRow(categories, 0);
        ListView events = (ListView) shown(menu).getView().findViewById(R.id.lvCategories);
        assertEquals("TRAININGS, SUMMIT 2026", titles(events));
        menu.onBackPressed();

        clickRow((ListView) menu.findViewById(R.id.lvCategories), 1);
        final MediaImagesFragment media = (MediaImagesFragment) shown(menu);
        assertEquals("Products", text(menu, R.id.title));
        final GridView grid = (GridView) media.getView().findViewById(R.id.images);
        waitFor("the thumbnails", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ready only once all three cells have their thumbnail decoded into a
                // BitmapDrawable.
                if (grid.getAdapter().getCount() != 3) {
                    return false;
                }
                for (int i = 0; i < 3; i++) {
                    ImageView thumbnail = (ImageView) row(grid, i).findViewById(R.id.image);
                    if (!(thumbnail.getDrawable() instanceof BitmapDrawable)) {
                        return false;
                    }
                }
                return true;
            }
        });

        // Grid item 2 opens the viewer with two images, at index 1. Item 1 is the video opened
        // below, so the viewer holds only the photos.
        clickRow(grid, 2);
        ImageFragment viewer = (ImageFragment) shown(menu);
        assertEquals(2, viewer.images.size());
        assertEquals(1, viewer.currentPosition);
        assertEquals("https://de.app-host.example/upload/media/p2.png", ((MediaImage) viewer.images.get(1)).getBigUrl());
        click(viewer.getView().findViewById(R.id.share));
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://de.app-host.example/upload/media/p2.png", share.getStringExtra(Intent.EXTRA_TEXT));
        // Saving finishes asynchronously; only the toast shows it is done.
        click(viewer.getView().findViewById(R.id.download));
        waitFor("the saved photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "The photo has been saved".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        });
        menu.onBackPressed();

        clickRow((GridView) shown(menu).getView().findViewById(R.id.images), 1);
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // The extra holds only a video id.
        assertEquals("76979871", video.getStringExtra("url"));
        // setup runs the activity through create, start and resume, so its views exist for the
        // click.
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        click(player.findViewById(R.id.share));
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing turns the id into a full video page link.
        assertEquals("https://vimeo.com/76979871", link.getStringExtra(Intent.EXTRA_TEXT));
    }
}
