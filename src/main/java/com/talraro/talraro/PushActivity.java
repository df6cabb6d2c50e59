/*
 * Has no screen of its own. It writes the one-shot "mainFragment" preference that
 * MainActivity.onResume consumes, then starts MainActivity and closes itself.
 */
package com.talraro.talraro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Target of the push notification: opens MainActivity on the notifications screen.
 */
public class PushActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences.Editor editor = getSharedPreferences("com.talraro.preferences", Context.MODE_PRIVATE).edit();
        editor.putString("mainFragment", "notificheFragment");
        // commit writes synchronously, so the value is stored before MainActivity can resume and
        // read it.
        editor.commit();
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes any screens stacked above an existing MainActivity, so back from the
        // notifications does not return into them.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
