/*
 * Robolectric tests for the support, invitation and quality-line screens. Each test logs a member
 * in through AppTestCase, opens a screen from the drawer, then clicks and types as a user would.
 * It then checks the intents started, the toasts shown, the form fields, and the messages and
 * uploads the fake server records. Server requests finish asynchronously, so the tests poll with
 * waitFor rather than asserting right after a click. Pictures is registered under the media store
 * authority, so the attachment picker's lookup resolves to a file the test writes first.
 */
package com.dalvizo;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.FeedbackFragment;
import com.dalvizo.controllers.fragments.SendFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Support by phone or letter, invitations, and the quality line.
 */
public class SupportTest extends AppTestCase {

    /**
     * Set by open and driven by every test that calls it; tests that read it never start the
     * activity themselves.
     */
    private MenuActivity menu;

    /**
     * Opens the drawer row at position item (8 support, 7 invitations, 9 quality line in these
     * tests). It clicks only after the member's profile has loaded, because the screens prefill
     * their fields from it.
     */
    private void open(int item) throws Exception {
        menu = startLoggedIn("1000001", "secret1");
        waitFor("the member's data", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Calling equals on the literal means a null e-mail reads as not yet loaded
                // instead of throwing.
                return "anna@mail.example".equals(com.dalvizo.models.User.getInstance(null).getEmail());
            }
        });
        clickRow((ListView) menu.findViewById(R.id.drawer), item);
    }

    /**
     * Sets the text directly, so no key events or input filters run.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * True only when the server holds exactly count messages and some toast has been shown, so a
     * second send keeps it false.
     */
    private Callable<Boolean> messages(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any toast satisfies this, which is why tests call ShadowToast.reset before the
                // send they wait for.
                return server.messages().size() == count && ShadowToast.getLatestToast() != null;
            }
        };
    }

    @Test
    public void supportCallsOrSendsALetter() throws Exception {
        open(8);
        // The phone button asks for confirmation first; the call starts only from the dialog's
        // positive button.
        click(menu.findViewById(R.id.phone));
        AlertDialog call = (AlertDialog) ShadowDialog.getLatestDialog();
        click(call.getButton(DialogInterface.BUTTON_POSITIVE));
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // checked once.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+49301234567", dial.getDataString());

        click(menu.findViewById(R.id.letter));
        // Name and e-mail come prefilled from the loaded profile, which is what open waited for.
        View letter = ((FeedbackFragment) shown(menu)).getView();
        assertEquals("Anna", text(letter, R.id.name));
        assertEquals("anna@mail.example", text(letter, R.id.email));
        // An empty name must be refused on the device with a toast, before any request is made.
        type(letter, R.id.name, "");
        click(letter.findViewById(R.id.submit));
        assertEquals("Enter your name", ShadowToast.getTextOfLatestToast());

        // Without this, the earlier validation toast would already satisfy the toast check in
        // messages(1).
        ShadowToast.reset();
        type(letter, R.id.name, "Anna");
        type(letter, R.id.comment, "Where is my order?");
        click(letter.findViewById(R.id.submit));
        waitFor("the letter", messages(1));
        Map<String, String> sent = server.messages().get(0);
        assertEquals("support", sent.get("kind"));
        // The body is the typed comment, then a newline, a space, the number sign and the member
        // number.
        assertEquals("Where is my order?\n \u21161000001", sent.get("MESSAGE"));
        assertEquals("1000001", sent.get("club_number"));
        assertEquals("+4915112345", sent.get("user_phone"));
        assertEquals("Germany", sent.get("user_country"));
        assertEquals("Your message has been sent", ShadowToast.getTextOfLatestToast());
        // A successful send clears the comment so the same text is not sent twice by accident.
        assertEquals("", text(letter, R.id.comment));
    }

    @Test
    public void invitationsCountDownAndTheirErrorsShow() throws Exception {
        open(7);
        View invite = ((SendFragment) shown(menu)).getView();
        assertEquals("ANNA01", text(invite, R.id.refCode));
        click(invite.findViewById(R.id.share));
        // Sharing goes through a chooser, so the real share intent is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://de.app-host.example/registration/?REF_CODE=ANNA01", share.getStringExtra(Intent.EXTRA_TEXT));

        // A malformed address is rejected locally, so the answer is already shown without waiting
        // for the server.
        type(invite, R.id.email, "not an address");
        click(invite.findViewById(R.id.Send));
        assertEquals("Check the e-mail address", text(invite, R.id.responsecci));

        // The expected answers line up by index with emails. The count starts at 3 and drops to 2,
        // 1 and 0 on each success. The second address is refused and leaves the count at 2, and
        // the fifth send finds none left.
        String[] expected = {"Invitation sent. Invitations left: 2", "Check the e-mail address",
                "Invitation sent. Invitations left: 1", "Invitation sent. Invitations left: 0", "No invitations left"};
        String[] emails = {"friend1@mail.example", "boris@mail.example", "friend2@mail.example",
                "friend3@mail.example", "friend4@mail.example"};
        for (int i = 0; i < emails.length; i++) {
            type(invite, R.id.email, emails[i]);
            click(invite.findViewById(R.id.Send));
            // Send is fetched again each round; the answer text is read only once it is visible.
            final View send = invite.findViewById(R.id.Send);
            waitFor("the answer", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return send.getVisibility() == View.VISIBLE;
                }
            });
            assertEquals(expected[i], text(invite, R.id.responsecci));
        }
    }

    /**
     * The device's media store, holding one picture.
     */
    public static class Pictures extends ContentProvider {
        /**
         * Static because the test cannot reach the instance Robolectric creates. It must be set
         * before the provider is queried.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets the same single row, with _ID 1 and the file path, whatever the
            // uri, projection or selection.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{1, path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Reports a PNG type for every uri.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored; the picker only reads from this provider.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void qualityLineSendsMessageWithAttachment() throws Exception {
        open(9);
        View form = shown(menu).getView();
        // An empty comment is refused with a toast before anything is sent.
        click(form.findViewById(R.id.submit));
        assertEquals("Write your message", ShadowToast.getTextOfLatestToast());

        File picture = new File(menu.getCacheDir(), "scratch.png");
        // The byte pattern wraps as it goes; at i = 40, 280 becomes 24. A truncated or reordered
        // upload therefore fails the comparison at the end.
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        FileOutputStream out = new FileOutputStream(picture);
        out.write(bytes);
        out.close();
        // The path must be in place before any query reads it.
        Pictures.path = picture.getPath();
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);

        click(form.findViewById(R.id.llAttach));
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = types.getListView();
        // The first choice of the attachment dialog is the image picker, as the next assertion on
        // the pick intent shows.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // Returning an item uri makes the app query the provider, read the DATA column and show
        // that file's name.
        shadowOf(menu).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertEquals("scratch.png", text(form, R.id.tvAttach));

        ShadowToast.reset();
        type(form, R.id.comment, "The seal was broken");
        click(form.findViewById(R.id.submit));
        waitFor("the message", messages(1));
        Map<String, String> sent = server.messages().get(0);
        assertEquals("quality", sent.get("kind"));
        assertEquals("The seal was broken", sent.get("MESSAGE"));
        assertEquals("anna@mail.example", sent.get("EMAIL"));
        assertEquals("1000001", sent.get("LOGIN"));
        assertEquals("scratch.png", sent.get("file"));
        // The bytes the server stored under file_path must equal the file written above, byte for
        // byte.
        assertArrayEquals(bytes, server.upload(sent.get("file_path")));
        assertEquals("1000001", sent.get("from"));
        assertEquals("Uploading 100%", text(form, R.id.tvProgressLoading));
        assertEquals("Your message has been sent", ShadowToast.getTextOfLatestToast());
        // After a successful send the attachment label is cleared.
        assertEquals("", text(form, R.id.tvAttach));
    }
}
