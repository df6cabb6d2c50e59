/*
 * Checks that PlayTrailerActivity turns the trailer_url extra into an embed address, loads it in
 * its WebView and enables JavaScript there. The test starts the activity with an intent carrying
 * the value and reads the address the WebView last loaded.
 */
package com.talraro.talraro;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayTrailerActivityTest {

    @Test
    public void loadsTheEmbedAddress() throws Exception {
        TestSupport.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayTrailerActivity.class).putExtra("trailer_url", "aB3dE5fG7hI");
        PlayTrailerActivity activity = Robolectric.buildActivity(PlayTrailerActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.playTrailerWebView);
        // The extra's value sits between the embed path and the autoplay=1 query, so the player
        // starts playing without a tap.
        assertEquals("https://www.youtube.com/embed/aB3dE5fG7hI?autoplay=1", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }
}
