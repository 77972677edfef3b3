/*
 * Feeds push intents through the broadcast receiver and through GcmIntentService run directly,
 * then reads each posted notification back from the shadow NotificationManager by id. push builds
 * an intent from key, value pairs, and opens returns the last intent the notification's content
 * PendingIntent would start. Plain pushes are looked up under "123".hashCode() and pushes with
 * _nid under the hash of that id; with the engine started, the message behind the _nid decides
 * what the notification shows and opens.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.norbedor.beachhead.R;
import com.norbedor.beachhead.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

/** Push messages, from the GCM broadcast to the notification. */
public class GcmIntentServiceTest extends SdkTestCase {

    /**
     * An empty subclass, used to check that the class override changes which service the broadcast
     * starts.
     */
    public static class OwnNotifications extends GcmIntentService {
    }

    private static Intent push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments come in key, value pairs, so their count must be even.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    private Notification handle(Intent intent, int id) {
        // Runs the service's intent handling synchronously on the test thread.
        Robolectric.buildIntentService(GcmIntentService.class, intent).create().handleIntent();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static Intent opens(Notification notification) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // The last of the saved intents is taken as the one a tap opens.
        return intents[intents.length - 1];
    }

    @Test
    public void aBroadcastStartsTheNotificationServiceWithAWakeLock() {
        // Limited to the app's package so only its own receiver gets the broadcast.
        app.sendBroadcast(push("alert", "hi").setPackage(app.getPackageName()));
        // Idling the main looper delivers the broadcast before the started service is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The receiver holds a wake lock as it starts the service.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        Carnival.setNotificationClassOverride(OwnNotifications.class);
        app.sendBroadcast(push("alert", "hi").setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(OwnNotifications.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void plainPushesPostTheirNotifications() {
        // Send errors, deleted-message notices and heartbeats post no notification.
        assertNull(handle(push("alert", "error").putExtra("message_type", "send_error"), "123".hashCode()));
        assertNull(handle(push("alert", "gone").putExtra("message_type", "deleted_messages"), "123".hashCode()));
        assertNull(handle(push("heartbeat", "true"), "123".hashCode()));

        // A _u extra makes the notification open that URL with ACTION_VIEW.
        Notification url = handle(push("alert", "Patch notes", "_u", "https://beachhead.example/patch"), "123".hashCode());
        assertEquals(Intent.ACTION_VIEW, opens(url).getAction());
        assertEquals("https://beachhead.example/patch", opens(url).getDataString());

        // badge becomes the notification number and sound default sets DEFAULT_ALL; with no _u or
        // _nid the tap opens MainActivity.
        Notification plain = handle(push("alert", "Supplies landed", "badge", "3", "sound", "default"), "123".hashCode());
        assertEquals("Supplies landed", plain.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, plain.number);
        assertEquals(Notification.DEFAULT_ALL, plain.defaults);
        assertEquals(MainActivity.class.getName(), opens(plain).getComponent().getClassName());

        // a _nid before the engine starts gets the default notification, here opening the responder
        Carnival.setNotificationResponder(new Intent("com.norbedor.beachhead.OPEN_INBOX"));
        // Posted under the hash of the _nid rather than 123; the responder is cleared afterwards
        // so the default applies again.
        Notification early = handle(push("alert", "Orders", "_nid", "n-call"), "n-call".hashCode());
        assertEquals("com.norbedor.beachhead.OPEN_INBOX", opens(early).getAction());
        Carnival.setNotificationResponder(null);
    }

    @Test
    public void pushesOfMessagesPostTheMessage() throws Exception {
        startEngine();
        // The custom icon must become the small icon of message notifications.
        Carnival.setNotificationIcon(R.drawable.ui_notification_icon);

        // With the engine started, n-text resolves to message m-text: its text fills the big-text
        // style and the tap opens MessageActivity with that message id.
        Notification text = handle(push("alert", "Welcome", "_nid", "n-text"), "n-text".hashCode());
        assertEquals("Your first wave of reinforcements has landed.", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(MessageActivity.class.getName(), opens(text).getComponent().getClassName());
        assertEquals("m-text", opens(text).getStringExtra("com.belmenia.sdk.MESSAGE_ID"));
        assertEquals(R.drawable.ui_notification_icon, text.getSmallIcon().getResId());
        // A received-message broadcast is also sent; the latest one carries the message JSON with
        // id m-text.
        Intent received = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Global.CARNIVAL_MESSAGE_RECEIVED.equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals("m-text", new JSONObject(received.getStringExtra(Global.CARNIVAL_MESSAGE)).getString("id"));

        // n-image gives a big-picture style whose bitmap must be 64 by 40.
        Notification image = handle(push("alert", "Island", "_nid", "n-image"), "n-image".hashCode());
        Bitmap picture = image.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals("the placeholder island.png, not the fallback", "64x40", picture.getWidth() + "x" + picture.getHeight());
        // Posting n-image must leave the message id in the earlier n-text notification's intent
        // unchanged.
        assertEquals("each notification opens its own message", "m-text", opens(text).getStringExtra("com.belmenia.sdk.MESSAGE_ID"));

        // n-call opens FakePhoneCallActivity with a caller name taken from the message.
        Notification call = handle(push("alert", "Orders", "_nid", "n-call"), "n-call".hashCode());
        assertEquals(FakePhoneCallActivity.class.getName(), opens(call).getComponent().getClassName());
        assertEquals("General Norbedor", opens(call).getStringExtra(FakePhoneCallActivity.EXTRA_CALLER_NAME));

        // n-push opens MainActivity, just as a plain push does.
        Notification pushOnly = handle(push("alert", "Supplies", "_nid", "n-push"), "n-push".hashCode());
        assertEquals(MainActivity.class.getName(), opens(pushOnly).getComponent().getClassName());
    }
}
