/*
 * Edits the logged user's first name, last name and mail. The fields start from the stored User,
 * and Salva sends them with the user's token behind a blocking spinner that the delegate callbacks
 * dismiss. On success the stored profile is replaced with the server's reply and the screen
 * closes. A 401 or 403 wipes the stored user and offers login; any other error shows the server's
 * body.
 */
package com.talraro.talraro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.models.User;
import com.talraro.talraro.network.NetworkManager;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Lets the user complete first name, last name and mail, and stores the profile sent back.
 */
public class ProfileActivity extends AppCompatActivity implements NetworkManager.UpdateProfileDelegate {

    private EditText nome, cognome, mail;
    /**
     * Created anew on each Salva tap and dismissed by whichever callback arrives; it is null until
     * the first tap.
     */
    ProgressDialog popupSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        final User user = User.getInstance(this);
        nome = (EditText) findViewById(R.id.editProfileNome);
        cognome = (EditText) findViewById(R.id.editProfileCognome);
        mail = (EditText) findViewById(R.id.editProfileMail);
        nome.setText(user.getName());
        cognome.setText(user.getLastName());
        mail.setText(user.getEmail());

        Button salvaButton = (Button) findViewById(R.id.buttonProfileSalva);
        salvaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupSpinner = new ProgressDialog(ProfileActivity.this);
                popupSpinner.setMessage("Salvataggio");
                // Not cancelable, so the user cannot dismiss the spinner and send again while a
                // request runs.
                popupSpinner.setCancelable(false);
                popupSpinner.show();
                // Set right before the request, because the manager copies the delegate when the
                // request is made.
                NetworkManager.getInstance().setUpdateProfileDelegate(ProfileActivity.this);
                NetworkManager.getInstance().doUpdateProfile(user.getToken(), nome.getText().toString(),
                        cognome.getText().toString(), mail.getText().toString());
            }
        });
    }

    @Override
    public void updateProfileSuccess(String content) {
        if (popupSpinner != null)
            popupSpinner.dismiss();
        try {
            // finish runs only after the profile is stored. A reply that is not JSON leaves the
            // screen open with the spinner gone.
            User.getInstance(this).setProfile(new JSONObject(content));
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateProfileError(int code, String content) {
        if (popupSpinner != null)
            popupSpinner.dismiss();
        // These statuses mean the token is no longer accepted, so the stored user is cleared
        // before login is offered.
        if (code == 401 || code == 403) {
            User.getInstance(this).clearAndSave();
            Utility.createErrorAlertDialogDetail(this, "Errore nell'autenticazione. Rieffettua il login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
        }
        else
            Utility.createErrorWebDialogDetail(this, content);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
