// Stand-in for Play services' Google sign-in screen (outside service): it always answers cancelled.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;

public class SignInActivity extends Activity {

    /** String extra of an answer that signs in: the account's server auth code. */
    public static final String EXTRA_SERVER_AUTH_CODE = "server_auth_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
