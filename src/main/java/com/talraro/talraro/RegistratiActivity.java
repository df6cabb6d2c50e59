/*
 * Collects name, surname, mail and password, and refuses to send while any of them is empty. It
 * then posts the registration behind a spinner that cannot be cancelled. On success the server
 * body is ignored, and the typed mail and password go back to the caller as a JSON string. On
 * error the server's body is shown after a fixed prefix.
 */
package com.talraro.talraro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.network.NetworkManager;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Registration by mail. On success it returns to LoginActivity a "response" extra with the email
 * and password, so that the login follows by itself.
 */
public class RegistratiActivity extends AppCompatActivity implements NetworkManager.RegistratiDelegate {

    private EditText nome, cognome, mail, password;
    ProgressDialog popupSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrati);

        nome = (EditText) findViewById(R.id.editRegistratiNome);
        cognome = (EditText) findViewById(R.id.editRegistratiCognome);
        mail = (EditText) findViewById(R.id.editRegistratiMail);
        password = (EditText) findViewById(R.id.editRegistratiPassword);
        Button registratiButton = (Button) findViewById(R.id.buttonRegistrati);
        registratiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in order, so only the first empty one is reported. Text made
                // only of spaces counts as filled.
                if (nome.getText().toString().equals(""))
                    showAlert("Inserisci il nome");
                else if (cognome.getText().toString().equals(""))
                    showAlert("Inserisci il cognome");
                else if (mail.getText().toString().equals(""))
                    showAlert("Inserisci la mail");
                else if (password.getText().toString().equals(""))
                    showAlert("Inserisci la password");
                else {
                    popupSpinner = new ProgressDialog(RegistratiActivity.this);
                    popupSpinner.setMessage("Registrazione");
                    popupSpinner.setCancelable(false);
                    popupSpinner.show();
                    // Registered right before the call, because the manager copies the delegate
                    // when the request is made.
                    NetworkManager.getInstance().setRegistratiDelegate(RegistratiActivity.this);
                    NetworkManager.getInstance().doRegistrati(nome.getText().toString(), cognome.getText().toString(),
                            mail.getText().toString(), password.getText().toString());
                }
            }
        });
    }

    /**
     * Shows a local validation message in a plain alert, unlike the network errors, which go
     * through Utility.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistratiActivity.this);
        builder.setTitle("Talraro")
                .setMessage(message)
                .setPositiveButton("Ok", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void registratiSuccess(String content) {
        if (popupSpinner != null)
            popupSpinner.dismiss();
        try {
            // Built from the fields rather than from content, so the caller gets back exactly the
            // mail and password that were typed, under the keys "email" and "password".
            JSONObject response = new JSONObject();
            response.put("email", mail.getText().toString());
            response.put("password", password.getText().toString());
            Intent intent = new Intent();
            intent.putExtra("response", response.toString());
            // RESULT_OK with this extra is what the caller receives. On a JSONException neither is
            // set, and the screen stays open.
            setResult(RESULT_OK, intent);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void registratiError(int code, String content) {
        if (popupSpinner != null)
            popupSpinner.dismiss();
        // The server's body may be HTML, so it is shown in the WebView dialog.
        Utility.createErrorWebDialogDetail(this, "Errore nella registrazione: " + content);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
