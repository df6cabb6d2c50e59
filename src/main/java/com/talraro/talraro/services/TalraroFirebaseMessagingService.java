/*
 * Turns incoming Firebase data messages into a system notification. onMessageReceived takes the
 * value under the message key of the data payload and, when one is present, passes it to
 * showNotification. That method builds a high-priority notification that opens PushActivity when
 * tapped. Messages without that key produce no notification.
 */
package com.talraro.talraro.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.talraro.talraro.PushActivity;
import com.talraro.talraro.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class TalraroFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        String message = null;
        // Messages with no message entry in the data payload are dropped without any notification.
        if (remoteMessage.getData() != null) {
            message  = remoteMessage.getData().get("message");
        }

        if (message != null) {
            showNotification(this, message);
        }
    }

    /**
     * Funzione che crea una notifica che ha come testo il messaggio e che al tocco apre PushActivity
     * @param context contesto dell'app, ServiceContext
     * @param message messaggio scritto nella notifica
     */
    public static void showNotification(Context context, String message) {

        Intent intent = new Intent(context, PushActivity.class);
        // FLAG_ONE_SHOT lets this pending intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // Must match the channel created below; on Android O and later a notification posted to a
        // channel that does not exist is not shown.
        String channelId = "cine_channel_id";
        // Lights blink red, 1000 ms on and 1000 ms off. On Android O and later, the channel's
        // settings govern importance, sound and light instead of these builder values.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.icon_logo)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_logo))
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(message)
                        .setTicker(message)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setDefaults(NotificationCompat.DEFAULT_SOUND)
                        .setLights(Color.RED,1000,1000)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change its importance, so later
            // edits to these values do not reach devices that already have the channel.
            CharSequence name = "cine_channel_name";
            String description = "cine_channel_desc";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            channel.setLightColor(Color.CYAN);
            channel.canShowBadge();
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 101 makes each new notification replace the one still shown instead of
        // stacking.
        notificationManager.notify(101, mBuilder.build());
    }

}
