/*
 * Tests ProfileActivity's form against the backend. After a fresh login the form is filled from
 * the stored User. Saving sends the edited names to the backend, keeps the returned profile in
 * User and finishes the activity. The second test swaps the session key for one the backend
 * refuses: saving then shows an authentication alert and clears the login, and the alert's
 * positive button starts LoginActivity.
 */
package com.talraro.talraro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.talraro.talraro.models.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Job 16: the form shows the profile; saving sends it to the backend and keeps the answer in User. */
    @Test
    public void saveProfile() throws Exception {
        // The assertions expect a new account from loginNewAccount to carry the names Anna and
        // Bianchi; the e-mail differs for each account, so it is read back from User.
        String token = TestSupport.loginNewAccount(RuntimeEnvironment.getApplication());
        String mail = User.getInstance(RuntimeEnvironment.getApplication()).getEmail();
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Anna", text(activity, R.id.editProfileNome));
        assertEquals("Bianchi", text(activity, R.id.editProfileCognome));
        assertEquals(mail, text(activity, R.id.editProfileMail));

        ((EditText) activity.findViewById(R.id.editProfileNome)).setText("Giulia");
        ((EditText) activity.findViewById(R.id.editProfileCognome)).setText("Neri");
        activity.findViewById(R.id.buttonProfileSalva).performClick();
        // Saving is asynchronous; the activity finishing is the sign that the backend accepted the
        // change.
        TestSupport.waitFor("the save", activity::isFinishing);
        assertEquals("Giulia", User.getInstance(activity).getName());
        assertEquals("Neri", User.getInstance(activity).getLastName());
        // Reading the profile back from the backend shows the new name was stored there and that
        // the untouched e-mail was kept.
        JSONObject saved = new JSONObject(TestSupport.http("GET", "api/profile/", token, null));
        assertEquals("Giulia", saved.getString("first_name"));
        assertEquals(mail, saved.getString("email"));
    }

    /** A refused session key clears the user and the alert's OK opens the login. */
    @Test
    public void unauthorisedSaveAsksLogin() throws Exception {
        TestSupport.loginNewAccount(RuntimeEnvironment.getApplication());
        // The backend doesn't know this key, so the save is answered as unauthorised.
        User.getInstance(RuntimeEnvironment.getApplication()).setToken("not-a-key");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        activity.findViewById(R.id.buttonProfileSalva).performClick();
        // The failure is detected by the user being logged out, which the error handling does
        // before showing the alert.
        TestSupport.waitFor("the error", () -> !User.getInstance(activity).isLogged());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Errore nell'autenticazione. Rieffettua il login", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Unlike a successful save, the failure leaves the activity open.
        assertFalse(activity.isFinishing());
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers the button's listener through a message on the main looper, so the
        // looper is drained before the started activity is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(ProfileActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
