/*
 * Checks the profile screen's member data and photo upload, and the settings screen's change of
 * country. The upload test follows the chain the app starts: a choice dialog, a gallery pick, a
 * crop, then an upload whose stored path is read back from the test server. The settings test runs
 * the country list in its own activity and hands its result back to the menu. It then waits for
 * the settings view to be rebuilt for the new country, and checks that the session survives the
 * switch.
 */
package com.dalvizo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalvizo.components.Preference;
import com.dalvizo.controllers.LanguageActivity;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.ProfileFragment;
import com.dalvizo.controllers.fragments.SettingsFragment;
import com.dalvizo.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile with its photo upload, and the change of country and language.
 */
public class ProfileSettingsTest extends AppTestCase {

    @Test
    public void profileShowsMemberAndUploadsNewPhoto() throws Exception {
        // The profile picture is later checked to be a bitmap. The test therefore waits until the
        // member photo file is present in the public pictures folder.
        final MenuActivity menu = startLoggedIn("1000001", "secret1");
        waitFor("the member's photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_PICTURES), "DALVIZO_photo.jpg").exists();
            }
        });
        // Tapping the photo in the drawer header opens the profile.
        click(row((ListView) menu.findViewById(R.id.drawer), 0).findViewById(R.id.photo));
        ProfileFragment profile = (ProfileFragment) shown(menu);
        final View view = profile.getView();
        assertEquals("Anna Berg", text(view, R.id.name));
        assertEquals("\u21161000001", text(view, R.id.member_id));
        assertEquals("Director", text(view, R.id.status));
        assertTrue(((ImageView) view.findViewById(R.id.picture)).getDrawable() instanceof BitmapDrawable);

        // Writes a 40 by 40 single-colour PNG into the cache folder. This file is returned as the
        // gallery pick below. The stream is closed before the pick, so the file is complete when
        // it is read.
        File picked = new File(menu.getCacheDir(), "picked.png");
        Bitmap square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        square.eraseColor(0xFF00AA00);
        FileOutputStream out = new FileOutputStream(picked);
        square.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // The photo button opens a choice dialog. Item 1 leads to an ACTION_PICK request, which is
        // answered with the file's URI.
        click(view.findViewById(R.id.ButtonClick));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(menu).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // After the pick the app asks for a crop. The crop result carries no data, and the
        // progress bar appears as soon as it arrives.
        ShadowActivity.IntentForResult crop = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        shadowOf(menu).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, view.findViewById(R.id.progressBar1).getVisibility());

        // The upload counts as finished once the progress bar is GONE. The toast and the server
        // record then confirm it.
        waitFor("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.findViewById(R.id.progressBar1).getVisibility() == View.GONE;
            }
        });
        assertEquals("The photo has been uploaded", ShadowToast.getTextOfLatestToast());
        String photo = server.member("1000001").get("photo");
        // The stored path begins with the member id and a dash. The stored upload must exist and
        // hold at least one byte.
        assertTrue(photo.startsWith("upload/avatars/1000001-"));
        assertNotNull(server.upload(photo));
        assertTrue(server.upload(photo).length > 0);
    }

    @Test
    public void settingsChangeCountryAndLanguage() throws Exception {
        final MenuActivity menu = startLoggedIn("1000001", "secret1");
        // Row 10 of the drawer is settings, which shows the country saved at log-in.
        clickRow((ListView) menu.findViewById(R.id.drawer), 10);
        final SettingsFragment settings = (SettingsFragment) shown(menu);
        assertEquals("Germany", text(settings.getView(), R.id.country));

        click(settings.getView().findViewById(R.id.countryLayout));
        // The country row starts the language screen for a result, with the back extra set to
        // true.
        ShadowActivity.IntentForResult choose = shadowOf(menu).getNextStartedActivityForResult();
        assertTrue(choose.intent.getBooleanExtra("back", false));
        // A started activity is only recorded by Robolectric, not run, so the language screen is
        // built separately from the recorded intent.
        final LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, choose.intent).setup().get();
        waitFor("the countries", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) language.findViewById(R.id.lvCountry)).getAdapter() != null;
            }
        });
        // Row 1 is the second country. Choosing it finishes the screen with RESULT_OK and switches
        // the base URL to that country's host before the menu receives the result.
        clickRow((ListView) language.findViewById(R.id.lvCountry), 1);
        assertTrue(language.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(language).getResultCode());
        assertEquals("https://lv.app-host.example/", CCApplication.getBaseURL());

        // The result is passed to the menu by hand. Settings then shows the changing_language
        // indicator until its reload ends.
        shadowOf(menu).receiveResult(choose.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.changing_language).getVisibility());
        final View before = settings.getView();
        // The reload counts as done once the fragment's root view is a different object from the
        // one captured before it.
        waitFor("the reload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shown(menu);
                return settings.getView() != before;
            }
        });
        assertEquals("Latvia", text(settings.getView(), R.id.country));
        assertFalse(settings.getView().findViewById(R.id.changing_language).getVisibility() == View.VISIBLE);
        assertEquals("Settings", text(menu, R.id.title));

        // The session goes on in the new country: its reports come, and no exit happens.
        openReports(menu);
        assertNotNull(get(User.class, "instance"));
        assertNotNull(Preference.getValue("session_id"));
    }
}
