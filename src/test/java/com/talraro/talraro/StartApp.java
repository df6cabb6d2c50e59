package com.talraro.talraro;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Example start of the app (run by ./start.sh, not a test): launches the launcher activity against the
 * backend stand-in, waits for the content and prints the texts the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.reset();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TestSupport.waitFor("the content", () -> TalraroApplication.getFullContent().isSetted());
        Thread.sleep(500);
        TestSupport.waitFor("the screen", () -> true);
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        for (String text : TestSupport.visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}
