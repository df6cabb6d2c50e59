/*
 * Exercises the app's two push services. TalraroFirebaseMessagingService is called directly with
 * RemoteMessage data maps, and the posted notification is followed through PushActivity into
 * MainActivity. The trail ends at the notifications list. TalraroFirebaseInstanceIDService is
 * subclassed by RecordingService so that the backend's replies to a token registration can be
 * counted and read.
 */
package com.talraro.talraro;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.talraro.talraro.fragments.notifiche.NotificheListFragment;
import com.talraro.talraro.services.TalraroFirebaseInstanceIDService;
import com.talraro.talraro.services.TalraroFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Job 17: a push with a message posts a notification; it opens PushActivity, which opens the notifications screen. */
    @Test
    public void messageOpensNotifiche() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String token = TestSupport.loginNewAccount(context);
        TalraroFirebaseMessagingService service = Robolectric.buildService(TalraroFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A data map without a message key posts nothing, so the manager still holds no
        // notification.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("other", "x")));
        assertEquals(0, shadowOf(manager).size());
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "Nuovo film in sala")));
        // The notification is posted under id 101, and its text is the message value.
        Notification notification = shadowOf(manager).getNotification(101);
        assertEquals("Nuovo film in sala", notification.extras.getString(Notification.EXTRA_TEXT));

        // The content intent's saved intent is what tapping the notification would start.
        Intent push = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushActivity.class.getName(), push.getComponent().getClassName());
        PushActivity pushActivity = Robolectric.buildActivity(PushActivity.class, push).setup().get();
        // PushActivity only forwards: it is already finishing after its own setup and has started
        // MainActivity with the intent read next.
        assertTrue(pushActivity.isFinishing());
        Intent main = shadowOf(pushActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // The content is loaded and the fine location permission granted before MainActivity is
        // built from the forwarded intent.
        TalraroApplication.getFullContent().setContent(TestSupport.http("GET", "api/content/", token, null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        TestSupport.waitFor("the notifications screen", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.mainFragmentContainer) instanceof NotificheListFragment);
        // Reaching the notifications screen from a push must not write a mainFragment key to the
        // app's preferences.
        assertFalse(context.getSharedPreferences("com.talraro.preferences", Context.MODE_PRIVATE).contains("mainFragment"));
    }

    /** A new push token is sent for a logged-in user only. */
    @Test
    public void tokenRefreshSendsToken() throws Exception {
        RecordingService service = Robolectric.buildService(RecordingService.class).create().get();
        // This first refresh comes before any login; only the second one, after login, should
        // reach the backend, which the count of exactly one answer checks.
        service.onTokenRefresh();
        TestSupport.loginNewAccount(RuntimeEnvironment.getApplication());
        service.onTokenRefresh();
        TestSupport.waitFor("the backend's answer", () -> !service.answers.isEmpty());
        assertEquals(1, service.answers.size());
        JSONObject device = new JSONObject(service.answers.get(0));
        // The backend answers with the registered device: its registration_id is the current
        // Firebase token, and it is marked active.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device.getString("registration_id"));
        assertTrue(device.getBoolean("active"));
    }

    /** The app's service, keeping what the backend answers to it. */
    public static class RecordingService extends TalraroFirebaseInstanceIDService {
        /**
         * Filled by the two callbacks: success bodies are stored as they are, errors as status
         * code, space and body, so an error would fail the JSON parsing below.
         */
        final List<String> answers = new ArrayList<>();

        @Override
        public void registerPushListSuccess(String content) {
            answers.add(content);
        }

        @Override
        public void registerPushListError(int statusCode, String content) {
            answers.add(statusCode + " " + content);
        }
    }
}
