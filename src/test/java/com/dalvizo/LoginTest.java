/*
 * Checks logging in, password recovery and two-step registration on the log-in screen reached by a
 * first start with Germany and English chosen. Some messages come from the app's own checks and
 * appear at once; others come from the server and are awaited. login() opens the screen and
 * asserts that the log-in form is shown. started() and shows() build conditions for waitFor.
 * secondStep() takes registration through the sponsor lookup to the member form, which the two
 * registration tests then fill.
 */
package com.dalvizo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvizo.components.Preference;
import com.dalvizo.controllers.LoginActivity;
import com.dalvizo.controllers.MainActivity;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.AuthFragment;
import com.dalvizo.controllers.fragments.PasswordRecoveryFragment;
import com.dalvizo.controllers.fragments.RegistrationStepFirstFragment;
import com.dalvizo.controllers.fragments.RegistrationStepSecondFragment;
import com.dalvizo.models.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log in, recover the password, register a new member.
 */
public class LoginTest extends AppTestCase {

    private LoginActivity login() throws Exception {
        LoginActivity activity = logInScreen();
        assertTrue(shown(activity) instanceof AuthFragment);
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Uses peek rather than get, so the started intent stays queued and can be checked again
     * later.
     */
    private static Callable<Boolean> started(final Class<?> screen) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(screen.getName());
            }
        };
    }

    /**
     * The condition holds only when the view exists, is visible and shows exactly the given text,
     * so a hidden view with stale text does not count.
     */
    private static Callable<Boolean> shows(final Activity activity, final int id, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = activity.findViewById(id);
                return view != null && view.getVisibility() == View.VISIBLE
                        && text.equals(((TextView) view).getText().toString());
            }
        };
    }

    @Test
    public void logInOpensMainMenuAndKeepsTheMember() throws Exception {
        // The remember box is left as it is. Because it starts checked, auto_auth is "1" and the
        // password is stored, as the later checks show.
        LoginActivity activity = login();
        type(activity, R.id.member_id, "1000001");
        type(activity, R.id.password, "secret1");
        click(activity.findViewById(R.id.AuthCCI));

        waitFor("the main menu", started(MenuActivity.class));
        assertTrue(activity.isFinishing());
        User user = User.getInstance(null);
        assertEquals("Anna", user.getName());
        assertEquals("Director", user.getStatus());
        assertEquals(user.getSessionID(), Preference.getValue("session_id"));
        assertEquals("1", Preference.getValue("auto_auth"));
        assertEquals("secret1", Preference.getValue("password"));
    }

    @Test
    public void logInWithoutRememberingKeepsNoPasswordAndNeedsNoWifiInfo() throws Exception {
        // Without wifi info the log-in must still go through; unchecking the box stores auto_auth
        // "0" and removes the password.
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        LoginActivity activity = login();
        ((CheckBox) activity.findViewById(R.id.save_checkbox)).setChecked(false);
        type(activity, R.id.member_id, "1000001");
        type(activity, R.id.password, "secret1");
        click(activity.findViewById(R.id.AuthCCI));

        waitFor("the main menu", started(MenuActivity.class));
        assertEquals("0", Preference.getValue("auto_auth"));
        assertNull(Preference.getValue("password"));
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity activity = login();
        type(activity, R.id.member_id, "1000001");
        type(activity, R.id.password, "guess");
        click(activity.findViewById(R.id.AuthCCI));
        // The server's own message is shown in responsecci, and the progress bar is gone again.
        waitFor("the message", shows(activity, R.id.responsecci, "Wrong password"));
        assertEquals(View.GONE, activity.findViewById(R.id.Progress).getVisibility());
    }

    @Test
    public void passwordRecoveryShowsServerAnswerAndReturnsToLogIn() throws Exception {
        LoginActivity activity = login();
        click(activity.findViewById(R.id.btnPasswordRecovery));
        assertTrue(shown(activity) instanceof PasswordRecoveryFragment);
        Button send = (Button) activity.findViewById(R.id.btnSend);
        type(activity, R.id.member_id, "1000002");
        // Send stays disabled with only the member number filled; it is enabled once the e-mail is
        // filled too.
        assertFalse(send.isEnabled());
        type(activity, R.id.etEmail, "boris@mail.example");
        assertTrue(send.isEnabled());
        click(send);

        waitFor("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A letter to set a new password has been sent to boris@mail.example",
                shadowOf(dialog).getMessage().toString());
        // Confirming the server's answer goes back to the log-in form.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(shown(activity) instanceof AuthFragment);
    }

    @Test
    public void passwordRecoveryChecksTheEmail() throws Exception {
        LoginActivity activity = login();
        click(activity.findViewById(R.id.btnPasswordRecovery));
        shown(activity);
        type(activity, R.id.member_id, "1000002");
        type(activity, R.id.etEmail, "boris-at-mail");
        click(activity.findViewById(R.id.btnSend));
        // The e-mail format is checked before any request, so the message is there at once, with
        // no wait.
        assertEquals(activity.getString(R.string.password_recovery_email_error), text(activity, R.id.responsecci));

        type(activity, R.id.etEmail, "anna@mail.example");
        click(activity.findViewById(R.id.btnSend));
        // A well-formed e-mail that does not belong to the member is refused by the server, and
        // its text is shown.
        waitFor("the server's refusal", shows(activity, R.id.responsecci,
                "This e-mail does not belong to member 1000002"));

        // With no network info, the no-connection message appears at once instead of a request
        // being sent.
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        click(activity.findViewById(R.id.btnSend));
        assertTrue(shows(activity, R.id.responsecci, activity.getString(R.string.network_not_connection)).call());
    }

    private LoginActivity secondStep() throws Exception {
        final LoginActivity activity = login();
        click(activity.findViewById(R.id.Rega));
        assertTrue(shown(activity) instanceof RegistrationStepFirstFragment);
        Button search = (Button) activity.findViewById(R.id.Rega);
        EditText memberId = (EditText) activity.findViewById(R.id.member_id);
        // Typing key by key sends each character through the field's input handling. From
        // "10000x01" the x is dropped, which leaves "1000001".
        for (char key : "10000x01".toCharArray()) {
            memberId.getText().append(key);
        }
        assertEquals("1000001", text(activity, R.id.member_id));
        assertTrue(search.isEnabled());
        // The same button first searches for the sponsor. After the sponsor's name appears, its
        // label changes to continue, and the second click moves on to step two.
        click(search);
        waitFor("the sponsor", shows(activity, R.id.hint, "Anna Berg"));
        assertEquals(activity.getString(R.string.registration_continue), search.getText().toString());
        click(search);

        assertTrue(shown(activity) instanceof RegistrationStepSecondFragment);
        waitFor("the form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.form).getVisibility() == View.VISIBLE;
            }
        });
        return activity;
    }

    /**
     * Fills every field with a valid value; each case below then breaks just one of them.
     */
    private static void fillForm(Activity activity) {
        type(activity, R.id.FirstName, "Maria");
        type(activity, R.id.LastName, "Lange");
        type(activity, R.id.EMail, "maria@mail.example");
        ((RadioButton) activity.findViewById(R.id.GenderF)).setChecked(true);
        type(activity, R.id.date_birth, "12.04.1990");
        type(activity, R.id.City, "Berlin");
        type(activity, R.id.Address, "Main street 1");
        type(activity, R.id.Phone, "+4915100000");
        type(activity, R.id.etPass, "secret9");
        type(activity, R.id.etCheckPass, "secret9");
    }

    @Test
    public void registrationCreatesMemberUnderTheSponsor() throws Exception {
        final LoginActivity activity = secondStep();
        // Sending an empty form stops at the first check, the first name.
        click(activity.findViewById(R.id.Reg));
        assertEquals(activity.getString(R.string.registration_error_name_blank), ShadowToast.getTextOfLatestToast());

        fillForm(activity);
        click(activity.findViewById(R.id.Reg));

        waitFor("the confirmation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        // The server has created member 1000100 under sponsor 1000001. The country DE comes from
        // the location chosen at first start.
        Map<String, String> member = server.member("1000100");
        assertNotNull(member);
        assertEquals("1000001", member.get("sponsor"));
        assertEquals("secret9", member.get("password"));
        assertEquals("F", member.get("gender"));
        assertEquals("DE", member.get("country"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your member number is 1000100. A confirmation letter has been sent to maria@mail.example.",
                shadowOf(dialog).getMessage().toString());
        // The negative button of the confirmation restarts MainActivity.
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(started(MainActivity.class).call());
    }

    @Test
    public void registrationFormChecksEachField() throws Exception {
        final LoginActivity activity = secondStep();
        // Each row gives a view id name, a wrong value and the expected toast. The dates check a
        // day that does not exist and a date in the future.
        String[][] cases = {
                {"FirstName", "Jo", "The first name is too short"},
                {"LastName", "", "Enter your last name"},
                {"EMail", "maria@mail", "Check the e-mail address"},
                {"date_birth", "31.02.1990", "Enter the date of birth as dd.mm.yyyy"},
                {"date_birth", "01.01.2999", "Enter the date of birth as dd.mm.yyyy"},
                {"City", "Ri", "The city name is too short"},
                {"Phone", "+1234", "A phone number is + and 5 to 12 digits"},
                {"etPass", "abc", "A password needs at least 6 characters"},
                {"etCheckPass", "secret8", "The passwords do not match"},
        };
        for (String[] wrong : cases) {
            fillForm(activity);
            // The id is looked up by name, and the field name serves as the assertion message, so
            // a failure shows which field broke.
            type(activity, activity.getResources().getIdentifier(wrong[0], "id", "com.dalvizo"), wrong[1]);
            click(activity.findViewById(R.id.Reg));
            assertEquals(wrong[0], wrong[2], ShadowToast.getTextOfLatestToast());
        }

        fillForm(activity);
        // An address that passes the app's checks but is already registered is refused by the
        // server, and the form stays shown.
        type(activity, R.id.EMail, "anna@mail.example");
        click(activity.findViewById(R.id.Reg));
        waitFor("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "The e-mail anna@mail.example is already registered".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_content).getVisibility());
    }

    @Test
    public void unknownSponsorIsRefused() throws Exception {
        LoginActivity activity = login();
        click(activity.findViewById(R.id.Rega));
        shown(activity);
        type(activity, R.id.member_id, "1234567");
        click(activity.findViewById(R.id.Rega));
        waitFor("the refusal", shows(activity, R.id.hint, "Unknown member number 1234567"));
        // After an unknown number, the search button stays disabled.
        assertFalse(activity.findViewById(R.id.Rega).isEnabled());
    }
}
