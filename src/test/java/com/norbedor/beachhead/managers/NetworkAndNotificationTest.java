/*
 * Checks how the network and notification managers read Android services and answer the engine.
 * Wi-Fi status follows the connectivity service's Wi-Fi entry, and the internet check answers
 * later through a bridge callback. A scheduled notification becomes an alarm, then goes through
 * the receiver to a posted notification whose tap relaunches the main activity with the
 * notification's fields as extras. Cancelling removes the alarm.
 */
package com.norbedor.beachhead.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norbedor.beachhead.AppTestCase;
import com.norbedor.beachhead.R;
import com.norbedor.beachhead.managers.extra.LocalNotificationReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Network status and local notifications. */
public class NetworkAndNotificationTest extends AppTestCase {

    @Test
    public void wifiStatusAndInternetCheckReachTheEngine() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi entry counts as enabled only while its state is connected; a disconnected
        // entry and a missing one both give false.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkManager.isWifiEnabled());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(NetworkManager.isWifiEnabled());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertFalse("no Wi-Fi on the device", NetworkManager.isWifiEnabled());

        NetworkManager.isInternetEnabled();
        // The answer comes back through a callback rather than a return value, so the test polls
        // the recorded calls until it shows up.
        waitFor(() -> engineCalls().contains("NetworkManager_Bridge.isInternetEnabledCB(false)"));
    }

    @Test
    public void aScheduledNotificationIsPostedAndItsTapRelaunchesTheApp() {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        long before = System.currentTimeMillis();
        LocalNotificationManager.scheduleNotification(7, "Reinforcements", "Your troops are ready", 90.9, "{\"unit\":\"tank\"}");
        // Scheduling id 7 twice must leave one alarm: the second call with the same id replaces
        // the first rather than adding another.
        LocalNotificationManager.scheduleNotification(7, "Reinforcements", "Your troops are ready", 90.9, "{\"unit\":\"tank\"}");
        assertEquals("the same id replaces its alarm", 1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A delay of 90.9 seconds must land exactly 90000 ms after some moment between the two
        // clock reads, so the fraction of a second is dropped.
        assertTrue(alarm.triggerAtTime >= before + 90000 && alarm.triggerAtTime <= System.currentTimeMillis() + 90000);

        // The alarm's pending intent carries what the receiver needs, including the icon resource,
        // so the receiver is fed that exact intent.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(R.drawable.ui_notification_icon, fired.getIntExtra("icon", 0));
        new LocalNotificationReceiver().onReceive(activity, fired);

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("Reinforcements", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your troops are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ui_notification_icon, notification.getSmallIcon().getResId());
        FrameLayout parent = new FrameLayout(activity);
        // The message is checked by inflating the custom content view into a throwaway parent and
        // reading its text view.
        TextView text = notification.contentView.apply(activity, parent).findViewById(R.id.notification_text);
        assertEquals("Your troops are ready", text.getText().toString());

        // Broadcasting the content intent acts as the tap; draining the main looper lets the
        // resulting activity start be recorded.
        activity.sendBroadcast(shadowOf(notification.contentIntent).getSavedIntent());
        idleMain();
        Intent relaunch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(activity.getComponentName(), relaunch.getComponent());
        assertEquals("Your troops are ready", relaunch.getStringExtra("launch_notification_message"));
        assertEquals("Reinforcements", relaunch.getStringExtra("launch_notification_title"));
        assertEquals(7, relaunch.getIntExtra("launch_notification_requestCode", 0));
        assertEquals("{\"unit\":\"tank\"}", relaunch.getStringExtra("launch_notification_jsonData"));

        // Cancelling by the same id 7 must remove the pending alarm.
        LocalNotificationManager.cancelNotification(7);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void aBroadcastWithoutExtrasPostsNothing() {
        // An intent with no extras must leave the notification manager empty rather than post a
        // blank notification.
        new LocalNotificationReceiver().onReceive(activity, new Intent());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }
}
