/*
 * Drives the login screen under Robolectric against the backend reached through TestSupport. Each
 * test fills the mail and password fields or presses a social button, then checks three things:
 * the dialogs the screen shows, the User singleton, and whether the activity finishes. The helpers
 * all read the one activity field, rebuilt in setUp after TestSupport.reset. Dialog text is read
 * from ShadowDialog's latest dialog, either from its android.R.id.message view or from the HTML
 * last loaded into a WebView inside it. Started screens are answered with receiveResult, which
 * hands the screen the result its started activity returns.
 */
package com.talraro.talraro;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.talraro.talraro.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Rebuilt in setUp and rebuilt again inside socialLogin. Every helper reads this field, so
     * reassigning it points them all at the new screen.
     */
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // setup() runs the activity through create, start and resume, so its views and click
        // listeners exist before a test touches them. Reset runs first, so the screen is built
        // after it.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Job 14: mail and password log in through push token, profile and content, then the screen closes. */
    @Test
    public void mailLogin() throws Exception {
        // A fresh account per test keeps runs from colliding on an existing mail. The name
        // assertion below relies on the name this account is created with.
        String mail = TestSupport.newAccount();
        login(mail, "secret");
        // Finishing is the last step of the chain, so once it holds, the user and the content can
        // be checked.
        TestSupport.waitFor("the login chain", activity::isFinishing);
        User user = User.getInstance(activity);
        assertTrue(user.isLogged());
        assertEquals(mail, user.getEmail());
        assertEquals("Anna", user.getName());
        assertTrue(TalraroApplication.getFullContent().isSetted());
    }

    /** Empty fields are stopped with an alert; a wrong password shows the backend's error and logs nobody in. */
    @Test
    public void mailLoginErrors() throws Exception {
        // Each empty-field case is stopped by a plain alert without waiting, so message() can read
        // it right after the click.
        login("", "");
        assertEquals("Inserisci la mail", message());
        login("someone@example.com", "");
        assertEquals("Inserisci la password", message());
        // The spinner is captured first. The wait ends when a newer dialog replaces it as the
        // latest one, and that dialog is the error.
        login(TestSupport.newAccount(), "wrong");
        Dialog spinner = ShadowDialog.getLatestDialog();
        TestSupport.waitFor("the error", () -> ShadowDialog.getLatestDialog() != spinner);
        assertTrue(webText().startsWith("Error on Login: "));
        assertFalse(User.getInstance(activity).isLogged());
        assertFalse(activity.isFinishing());
    }

    /** A known mail gets the success message; an unknown one closes the spinner and shows the error. */
    @Test
    public void passwordRecovery() throws Exception {
        // recover(null) types nothing into the dialog, so this case passes only if the recovery
        // dialog starts from the mail typed in the login field.
        String mail = TestSupport.newAccount();
        ((EditText) activity.findViewById(R.id.editLoginMail)).setText(mail);
        recover(null);
        TestSupport.waitFor("the success message", () -> "Email di recupero inviata!".equals(message()));

        // A random address keeps this mail from matching any registered account.
        recover("nobody-" + UUID.randomUUID() + "@example.com");
        // The error is recognised by a WebView appearing in the latest dialog, while the success
        // case above was read as a plain message alert.
        TestSupport.waitFor("the error", () -> TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.webkit.WebView.class) != null);
        assertTrue(webText().contains("Email non registrata."));
    }

    /** Registration opens RegistratiActivity for a result; its result logs the new account in. */
    @Test
    public void registrationThenLogin() throws Exception {
        activity.findViewById(R.id.buttonLoginRegistrati).performClick();
        // getNextStartedActivityForResult pops the start recorded by the click. It gives both the
        // intent and the request code, to check now and to answer later.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RegistratiActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(98, started.requestCode);

        // The registration screen is built from the very intent the login screen sent, so whatever
        // extras it carries reach it.
        RegistratiActivity registrati = Robolectric.buildActivity(RegistratiActivity.class, started.intent).setup().get();
        String mail = "reg-" + UUID.randomUUID() + "@example.com";
        ((EditText) registrati.findViewById(R.id.editRegistratiNome)).setText("Luca");
        ((EditText) registrati.findViewById(R.id.editRegistratiCognome)).setText("Verdi");
        ((EditText) registrati.findViewById(R.id.editRegistratiMail)).setText(mail);
        ((EditText) registrati.findViewById(R.id.editRegistratiPassword)).setText("pw123");
        registrati.findViewById(R.id.buttonRegistrati).performClick();
        TestSupport.waitFor("the registration", registrati::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(registrati).getResultCode());

        // The registration screen's result intent is handed back under the original intent, which
        // is what lets the login screen log the new account in.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(registrati).getResultIntent());
        TestSupport.waitFor("the login chain", activity::isFinishing);
        assertTrue(User.getInstance(activity).isLogged());
        assertEquals("Luca", User.getInstance(activity).getName());
    }

    /** Job 15: the Facebook and Google buttons start the sign-in screens; their token / code logs in. */
    @Test
    public void socialLogin() throws Exception {
        Intent facebook = startSocial(R.id.loginLayoutFacebook, FacebookActivity.class, FacebookActivity.REQUEST_CODE);
        shadowOf(activity).receiveResult(facebook, Activity.RESULT_OK,
                new Intent().putExtra(FacebookActivity.EXTRA_ACCESS_TOKEN, "fb-" + UUID.randomUUID()));
        TestSupport.waitFor("the facebook login", activity::isFinishing);
        assertTrue(User.getInstance(activity).isLogged());

        // The first screen has finished, so a second one is built for the Google path. The user is
        // cleared first, so the logged-in check below can only pass through the Google login.
        User.getInstance(activity).clearAndSave();
        // Reassigning the field makes startSocial and the later checks act on the new screen.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent google = startSocial(R.id.loginLayoutGooglePlus, SignInActivity.class, 99);
        shadowOf(activity).receiveResult(google, Activity.RESULT_OK,
                new Intent().putExtra(SignInActivity.EXTRA_SERVER_AUTH_CODE, "g-" + UUID.randomUUID()));
        TestSupport.waitFor("the google login", activity::isFinishing);
        assertTrue(User.getInstance(activity).isLogged());
    }

    /** A cancelled sign-in screen shows the error and leaves the user logged out. */
    @Test
    public void socialLoginCancelled() throws Exception {
        Intent facebook = startSocial(R.id.loginLayoutFacebook, FacebookActivity.class, FacebookActivity.REQUEST_CODE);
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The cancelled result is checked without any wait: the spinner must already be closed and
        // the error shown.
        shadowOf(activity).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        assertFalse(spinner.isShowing());
        assertTrue(webText().contains("Error on facebook login"));

        Intent google = startSocial(R.id.loginLayoutGooglePlus, SignInActivity.class, 99);
        // Google gets an empty intent where Facebook got null, so both forms of a cancelled result
        // are exercised.
        shadowOf(activity).receiveResult(google, Activity.RESULT_CANCELED, new Intent());
        assertTrue(webText().contains("Error on google login"));
        assertFalse(User.getInstance(activity).isLogged());
        assertFalse(activity.isFinishing());
    }

    /**
     * Types both fields and presses the mail button without waiting, so each caller checks or
     * waits for the outcome itself.
     */
    private void login(String mail, String password) {
        ((EditText) activity.findViewById(R.id.editLoginMail)).setText(mail);
        ((EditText) activity.findViewById(R.id.editLoginPassword)).setText(password);
        activity.findViewById(R.id.buttonLoginUserPassword).performClick();
    }

    /** Opens the recovery dialog, puts the mail in it unless null, and presses OK. */
    private void recover(String mail) throws Exception {
        activity.findViewById(R.id.loginRecuperaPasswordText).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (mail != null) TestSupport.find(dialog.getWindow().getDecorView(), EditText.class).setText(mail);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when a dialog newer than the recovery dialog is the latest, so callers
        // start waiting for the answer from that point.
        TestSupport.waitFor("the spinner", () -> ShadowDialog.getLatestDialog() != dialog);
    }

    /**
     * Clicks a social button and asserts which screen it started for a result and with which
     * request code. It returns the intent that receiveResult must be given to route the answer.
     */
    private Intent startSocial(int button, Class<?> screen, int requestCode) {
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /**
     * Returns null when no dialog was shown or the latest dialog has no android.R.id.message view.
     */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Returns the HTML last passed to loadDataWithBaseURL on the WebView inside the latest dialog.
     * Callers use it only after an error dialog has appeared.
     */
    private static String webText() {
        return shadowOf(TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.webkit.WebView.class))
                .getLastLoadDataWithBaseURL().data;
    }
}
