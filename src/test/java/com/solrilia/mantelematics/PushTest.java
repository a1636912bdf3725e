/*
 * Robolectric tests for push notifications. The first test covers the notifications switch on the
 * device detail screen for vehicle "101": turning it on or off must store the state in the
 * "devices" preferences under the vehicle id, subscribe to or drop the FirebaseMessaging topic of
 * the same id, and show the stored state when the screen is built again. The other tests cover
 * CustomFirebaseMessagingService: a data message must post a notification on the default channel
 * whose tap reopens DeviceDetailActivity for that device, and a message carrying only a
 * notification part must post nothing.
 */
package com.solrilia.mantelematics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Switch;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.solrilia.mantelematics.FCM.CustomFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Each call builds and resumes a new DeviceDetailActivity with the two extras it needs, so the
     * state of a later switch can only come from what was stored, not from an earlier view.
     */
    static Switch openSwitch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class)
                .putExtra("vehicleId", "101").putExtra("deviceName", "Camión 101");
        return Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get().findViewById(R.id.notifications);
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void switchSubscribesAndItsStateIsShownAgain() throws Exception {
        App.loggedIn();
        SharedPreferences devices = RuntimeEnvironment.getApplication().getSharedPreferences("devices", Context.MODE_PRIVATE);
        Switch push = openSwitch();
        assertFalse(push.isChecked());

        push.setChecked(true);
        // Runs any work that the change of the switch posted to the main looper before the checks
        // read preferences and topics.
        shadowOf(Looper.getMainLooper()).idle();
        // The default of false means this passes only if true was actually stored under "101".
        assertTrue(devices.getBoolean("101", false));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("101"));
        // A separately built screen must read the saved state back and show the switch as on.
        assertTrue(openSwitch().isChecked());

        push.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        // The default here is true, so the check passes only when false is stored, not when the
        // key is simply missing.
        assertFalse(devices.getBoolean("101", true));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("101"));
        assertFalse(openSwitch().isChecked());
    }

    @Test
    public void dataMessagePostsANotificationThatOpensTheDevice() throws Exception {
        CustomFirebaseMessagingService service = Robolectric.setupService(CustomFirebaseMessagingService.class);
        // A pure data message, with no notification part, whose "type" is "Alert".
        service.onMessageReceived(new RemoteMessage("server", Map.of("message", "Temperatura alta",
                "deviceId", "102", "deviceName", "Camión 102", "type", "Alert"), null));

        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(service.getString(R.string.default_notification_channel_id), posted.getChannelId());
        assertEquals("Temperatura alta", shadowOf(posted).getContentText());
        // The saved intent is the Intent wrapped by the notification's PendingIntent, which is
        // what a tap would start.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(DeviceDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("102", open.getStringExtra("vehicleId"));
        assertEquals("Camión 102", open.getStringExtra("deviceName"));

        // This message has no "type" key but must still post a notification that carries its own
        // text and vehicle id.
        service.onMessageReceived(new RemoteMessage("server", Map.of("message", "Ralentí",
                "deviceId", "201", "deviceName", "Tractor 201"), null));
        posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Ralentí", shadowOf(posted).getContentText());
        assertEquals("201", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("vehicleId"));
    }

    @Test
    public void notificationMessageIsOnlyLogged() {
        CustomFirebaseMessagingService service = Robolectric.setupService(CustomFirebaseMessagingService.class);
        // A message with no data, only a notification body, must be logged without posting
        // anything.
        service.onMessageReceived(new RemoteMessage("server", null, new RemoteMessage.Notification("Hola")));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
