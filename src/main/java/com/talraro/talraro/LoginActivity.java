/*
 * Signs a user in by e-mail and password, through Facebook or Google, or straight after
 * registration, then runs a chain of network calls before closing. Every entry point shows a
 * non-cancelable progress dialog held in popupSpinner and hands the credentials to the shared
 * NetworkManager, whose replies come back through the delegate methods below. loginSuccess saves
 * the returned key as the user's token and registers the push token. Either push outcome downloads
 * the profile, the profile reply starts the full content download, and the content reply checks
 * the version, stores the content and finishes. Failures along the chain dismiss the dialog and
 * show an error.
 */
package com.talraro.talraro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.models.LocationProvider;
import com.talraro.talraro.models.User;
import com.talraro.talraro.network.NetworkManager;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The login and password-recovery delegates are registered on the NetworkManager singleton once,
 * during onCreate. The push, profile and content delegates are each set just before the request
 * whose reply they receive.
 */
public class LoginActivity extends AppCompatActivity implements
        NetworkManager.LoginDelegate,
        NetworkManager.ProfileDownloadDelegate,
        NetworkManager.RegisterFCMDelegate,
        NetworkManager.FullContentDelegate,
        NetworkManager.RecuperaPasswordDelegate
{

    private RelativeLayout faceebookLayout;
    private RelativeLayout googlePlusLayout;
    private TextView recuperaPasswordText;
    /**
     * Created in setFacebookCallback during onCreate. onActivityResult forwards results to it,
     * which is how the Facebook callback registered there receives its outcome.
     */
    private CallbackManager facebookCallbackManager;

    /**
     * These two request codes tell onActivityResult which launched screen a result belongs to, so
     * their values must differ.
     */
    private int GOOGLE_RC_SIGN_IN = 99;
    private int REGISTER_RETURN_CODE = 98;

    /**
     * Used both as the ID-token audience and as the server-auth-code client ID when the Google
     * sign-in options are built.
     */
    private static String GOOGLE_SERVER_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com";
    private GoogleApiClient mGoogleApiClient;

    private EditText username, password;
    private Button loginButton, registratiButton;
    /**
     * A new dialog is created at the start of each request flow and dismissed by the callback that
     * ends it. The null checks guard callbacks that run when no dialog has been created yet.
     */
    ProgressDialog popupSpinner;

    /**
     * Assigned only in loginSuccess. The push and profile callbacks read its token, so they depend
     * on loginSuccess having run first.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialized before setFacebookCallback uses LoginManager and its
        // CallbackManager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_login_2);

        username = (EditText) findViewById(R.id.editLoginMail);
        password = (EditText) findViewById(R.id.editLoginPassword);
        // Masking the field in code can replace its typeface, so the font from assets is applied
        // again right after.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/MONTSERRAT-REGULAR.OTF"));
        loginButton = (Button) findViewById(R.id.buttonLoginUserPassword);
        ImageButton backButton = (ImageButton)findViewById(R.id.loginBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        registratiButton = (Button)findViewById(R.id.buttonLoginRegistrati);
        recuperaPasswordText = (TextView)findViewById(R.id.loginRecuperaPasswordText);
        faceebookLayout = (RelativeLayout)findViewById(R.id.loginLayoutFacebook);
        googlePlusLayout = (RelativeLayout)findViewById(R.id.loginLayoutGooglePlus);

        NetworkManager.getInstance().setLoginDelegate(this);

        // Each setter wires one entry point. setGoogleCallback also builds the GoogleApiClient
        // that the Google click needs.
        setMailLogin();
        setFacebookCallback();
        setGoogleCallback();
        setRegistratiClick();
        setRecuperaPasswordClick();
    }


    private void setMailLogin(){
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The e-mail is checked before the password, so if both are empty only the e-mail
                // prompt appears. Input made only of spaces counts as filled.
                if(username.getText().toString().equals("")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle("Talraro")
                            .setMessage("Inserisci la mail")
                            .setPositiveButton("Ok", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else if(password.getText().toString().equals("")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle("Talraro")
                            .setMessage("Inserisci la password")
                            .setPositiveButton("Ok", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else{
                    popupSpinner = new ProgressDialog(LoginActivity.this);
                    popupSpinner.setMessage("Login");
                    popupSpinner.setCancelable(false);
                    popupSpinner.show();
                    // The "mail" tag selects plain credential login. The reply arrives in
                    // loginSuccess or loginError.
                    NetworkManager.getInstance().doLogin("mail", username.getText().toString(), password.getText().toString());
                }
            }
        });
    }


    private void setFacebookCallback(){
        faceebookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupSpinner = new ProgressDialog(LoginActivity.this);
                popupSpinner.setMessage("Login");
                popupSpinner.setCancelable(false);
                popupSpinner.show();
                // Asks for profile and e-mail read permissions. The outcome reaches the callback
                // registered below through onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email"));
            }
        });

        // The callback is registered at setup, before any click, so that a login result always has
        // a receiver.
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        JSONObject params = new JSONObject();
                        try {
                            // Only the Facebook access token string is sent, wrapped in a JSON
                            // object under "access_token" and tagged "facebook".
                            params.put("access_token", loginResult.getAccessToken().getToken());
                            NetworkManager.getInstance().doSocialLogin("facebook", params.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onCancel() {
                        // Cancelling is handled like an error: the dialog is dismissed and the
                        // message is shown.
                        if(popupSpinner != null)
                            popupSpinner.dismiss();
                        showLoginError("Error on facebook login");
                    }
                    @Override
                    public void onError(FacebookException exception) {
                        if(popupSpinner != null)
                            popupSpinner.dismiss();
                        showLoginError("Error on facebook login");
                    }
                });
    }


    public void setGoogleCallback(){
        // Requests the e-mail, an ID token and a server auth code. Only the server auth code is
        // forwarded, in handleGoogleSignInResult.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestIdToken(GOOGLE_SERVER_ID)
                .requestServerAuthCode(GOOGLE_SERVER_ID).build();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(LoginActivity.this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setTitle("Talraro")
                                .setMessage("Errore Google Login " + connectionResult.getErrorMessage())
                                .setPositiveButton("Ok", null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        googlePlusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupSpinner = new ProgressDialog(LoginActivity.this);
                popupSpinner.setMessage("Login");
                popupSpinner.setCancelable(false);
                popupSpinner.show();
                // The sign-in screen is started under GOOGLE_RC_SIGN_IN, which onActivityResult
                // routes to handleGoogleSignInResult.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, GOOGLE_RC_SIGN_IN);
            }
        });
    }


    public void setRegistratiClick(){
        registratiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, RegistratiActivity.class);
                // Started for a result so that a successful registration returns the new
                // credentials, which onActivityResult uses to log in automatically.
                LoginActivity.this.startActivityForResult(i, REGISTER_RETURN_CODE);
            }
        });
    }


    public void setRecuperaPasswordClick(){
        NetworkManager.getInstance().setRecuperaPasswordDelegate(this);
        recuperaPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecuperaPasswordDialog();
            }
        });
    }

    private void showRecuperaPasswordDialog(){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final EditText edittext = new EditText(this);
        LinearLayout ll = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        ll.addView(edittext);

        // setPadding takes pixels, not dp, so the visible margin changes with screen density.
        ll.setPadding(56, 0, 56, 0);
        // The field is prefilled with whatever is already in the main e-mail field.
        edittext.setText(username.getText().toString());
        edittext.setLayoutParams(lp);

        alert.setMessage("Inserisci la mail");
        alert.setTitle("Talraro");
        alert.setView(ll);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String mail = edittext.getText().toString().toLowerCase().trim();
                popupSpinner = new ProgressDialog(LoginActivity.this);
                popupSpinner.setMessage("Loading...");
                popupSpinner.setCancelable(false);
                popupSpinner.show();
                NetworkManager.getInstance().doRecuperaPassword(mail);
            }
        });

        alert.setNegativeButton("ANNULLA", null);
        alert.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager first, whatever its request code.
        // This is because the Facebook login result arrives under the SDK's own code, not under
        // either of the two codes checked below.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        if(requestCode == GOOGLE_RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        }
        else if(requestCode == REGISTER_RETURN_CODE){
            // Only RESULT_OK is handled. A cancelled registration leaves the form unchanged.
            if(resultCode == RESULT_OK) {
                try {
                    // The registration screen returns a JSON string in the "response" extra. Its
                    // "email" and "password" fill the form and are then sent to doLogin. optString
                    // gives an empty string for a missing key.
                    String responseText = data.getStringExtra("response");
                    JSONObject resObject = new JSONObject(responseText);
                    username.setText(resObject.optString("email"));
                    password.setText(resObject.optString("password"));
                    popupSpinner = new ProgressDialog(LoginActivity.this);
                    popupSpinner.setMessage("Login");
                    popupSpinner.setCancelable(false);
                    popupSpinner.show();
                    NetworkManager.getInstance().doLogin("mail", username.getText().toString(), password.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void handleGoogleSignInResult(GoogleSignInResult result) {
        // On success, the account's server auth code is sent under the key "code" with the
        // "google" tag.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            JSONObject params = new JSONObject();
            try {
                params.put("code", acct.getServerAuthCode());
                params.put("code", acct.getServerAuthCode());
                NetworkManager.getInstance().doSocialLogin("google", params.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else{
            // Any unsuccessful result, including the user backing out, dismisses the dialog and
            // shows the error.
            if(popupSpinner != null)
                popupSpinner.dismiss();
            showLoginError("Error on google login");
        }
    }

    @Override
    public void loginSuccess(String social, String content) {
        try {
            // The reply must be JSON with a string "key", which becomes the user's token for the
            // requests that follow. A reply without it is passed to loginError with code 0.
            String key = new JSONObject(content).getString("key");
            user = User.getInstance(this);
            user.setToken(key);
            // Firebase's current registration token is sent together with the key. It can be null
            // if none has been generated yet.
            String pushToken = FirebaseInstanceId.getInstance().getToken();
            Log.d("loginSuccess", "sending push token");
            // Answers records one sign-up event per attempt, tagged with the login method. This
            // one marks success; loginError records the failure.
            Answers.getInstance().logSignUp(new SignUpEvent().putMethod(social).putSuccess(true));
            NetworkManager.getInstance().setRegisterFCMDelegate(this);
            NetworkManager.getInstance().doRegisterPush(key, pushToken, true);

        } catch (JSONException e) {
            e.printStackTrace();
            loginError(social, 0, content);
        }
    }

    @Override
    public void loginError(String social, int code, String response) {
        if(popupSpinner != null)
            popupSpinner.dismiss();
        Answers.getInstance().logSignUp(new SignUpEvent().putMethod(social).putSuccess(false));
        showLoginError(response);
    }

    @Override
    public void onGetProfileSuccess(String response) {
        try {
            // The logged flag and profile are set before the content download starts. A 401 or 403
            // from that download later resets the user in contentDownloadError.
            user.setLogged(true);
            user.setProfile(new JSONObject(response));
            NetworkManager.getInstance().setFullContentDelegate(this);
            // The content request uses the token saved in loginSuccess and the current location
            // from the LocationProvider singleton.
            NetworkManager.getInstance().doFullContentDownload(user.getToken(), LocationProvider.getInstance(this).getLocation());
        } catch (JSONException e) {
            e.printStackTrace();
            onGetProfileError(0, response);
        }
    }

    @Override
    public void onGetProfileError(int code, String response) {
        if(popupSpinner != null)
            popupSpinner.dismiss();
        // clearAndSave runs on the user set up in loginSuccess, so a failed profile step does not
        // leave that user as it was.
        user.clearAndSave();
        showLoginError(response);
    }

    private void showLoginError(String response){
        // Login-stage failures end here. The server response or a fixed text is appended after a
        // common prefix.
        Utility.createErrorWebDialogDetail(this,"Error on Login: " + response );
    }

    @Override
    public void registerPushListSuccess(String content) {
        Log.d("registerPushListSuccess", content);
        NetworkManager.getInstance().setProfileDownloadDelegate(this);
        NetworkManager.getInstance().downloadProfile(user.getToken());
    }

    /**
     * A push-registration failure does not stop the login. Success and error both only log the
     * reply and continue to the profile download.
     */
    @Override
    public void registerPushListError(int code, String content) {
        Log.d("registerPushListError", content);
        NetworkManager.getInstance().setProfileDownloadDelegate(this);
        NetworkManager.getInstance().downloadProfile(user.getToken());
    }

    @Override
    public void contentDownloadSucess(String content) {
        if(popupSpinner != null)
            popupSpinner.dismiss();

        // The content is checked against the app version first. An outdated app gets the
        // invalid-version notice, stays on this screen, and the content is not stored.
        if(!TalraroApplication.isValidVersion(LoginActivity.this, content)){
            Utility.showInvalidVesion(LoginActivity.this);
        }
        else{
            TalraroApplication.getFullContent().setContent(content);
            // Finishing closes the login screen once the content is stored.
            this.finish();
        }
    }

    @Override
    public void contentDownloadError(int code, String content) {
        if(popupSpinner != null)
            popupSpinner.dismiss();

        // 401 and 403 mean the new token was refused, so the user is reset and asked to log in
        // again. Other codes show the general login error.
        if(code == 401 || code == 403){
            User.getInstance(this).clearAndSave();
            Utility.createErrorAlertDialogDetail(this,"Errore nell'autenticazione. Rieffettua il login");
        }
        else
            showLoginError(content);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that Calligraphy can apply custom fonts to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void recuperaSuccess(String response) {
        if(popupSpinner != null)
            popupSpinner.dismiss();
        // The success notice is shown through the same alert helper used for errors.
        Utility.createErrorAlertDialogDetail(this,"Email di recupero inviata!" );
    }

    @Override
    public void recuperaError(int code, String response) {
        if(popupSpinner != null)
            popupSpinner.dismiss();
        // Recovery failures show the raw response, without the login prefix that showLoginError
        // adds.
        Utility.createErrorWebDialogDetail(this, response);
    }
}
