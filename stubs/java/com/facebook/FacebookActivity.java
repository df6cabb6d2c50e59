// Stand-in for the Facebook SDK's login screen (outside service): it always answers cancelled.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    /** Request code the login screen is started with. */
    public static final int REQUEST_CODE = 0xface;
    /** String extra of a RESULT_OK answer: the account's access token. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
