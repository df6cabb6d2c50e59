/*
 * Builds the embed address from the id in the intent extra and loads it with autoplay on into a
 * WebView that fills the screen.
 */
package com.talraro.talraro;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Plays the YouTube video whose id is in the "trailer_url" extra.
 */
public class PlayTrailerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_trailer);

        WebView webView = (WebView) findViewById(R.id.playTrailerWebView);
        // JavaScript is turned on because the embedded video player runs on it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("trailer_url") + "?autoplay=1");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
