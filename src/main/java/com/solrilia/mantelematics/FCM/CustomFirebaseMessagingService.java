/*
 * Turns incoming push messages into device alerts. onMessageReceived logs each message. If the
 * message has a notification payload, its body is only logged. Otherwise the data map's message,
 * deviceId and deviceName go to sendNotificationAlert, which posts a system notification that
 * opens DeviceDetailActivity. New tokens only produce a log line.
 */
package com.solrilia.mantelematics.FCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solrilia.mantelematics.DeviceDetailActivity;
import com.solrilia.mantelematics.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    private  static String TAG = "CustomService";

    public CustomFirebaseMessagingService() {
        super();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        } else {
            // This branch runs for data-only messages and for messages with neither payload; any
            // absent key reads as null and is passed on as is.
            Map<String, String> data = remoteMessage.getData();
            String message = data.get("message");
            String deviceId = data.get("deviceId");
            String deviceName = data.get("deviceName");
            String type = data.get("type");
            sendNotificationAlert(message, deviceId, deviceName, type);
        }
    }

    @Override
    public void onNewToken(String s) {
        // The token value itself is not logged, stored or sent by this method.
        Log.d(TAG, "Refreshed token received");
    }

    private void sendNotificationAlert(String body, String vehicleId, String deviceName, String type) {

        Intent intent = new Intent(this, DeviceDetailActivity.class);
        // The deviceId from the payload travels under the extra name vehicleId.
        intent.putExtra("vehicleId", vehicleId);
        intent.putExtra("deviceName", deviceName);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is fixed, so every alert reuses one PendingIntent slot.
        // FLAG_UPDATE_CURRENT swaps in the newest extras, and FLAG_ONE_SHOT lets it fire only
        // once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String title = getString(R.string.app_name);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_alert_icon)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps a single channel, so repeating this
            // on every alert adds nothing. Below Oreo the builder's channelId is ignored.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // With the fixed id 0, a new alert replaces the one still shown. For example, alerts for
        // two devices leave only the second visible.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
