/*
 * Tests the banner the SDK adds to the window manager when a new message arrives, run under
 * Robolectric. Each test starts the engine against the test server and sets up a foreground
 * activity. It then polls with waitFor until SDK threads show the banner or call the display
 * listener. The tests cover the banner's text, the recorded events and the broadcast, opening the
 * message on a tap, hiding on a swipe or a timeout, and how the listener and the enabled switch
 * stop it from showing.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belmenia.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The in-app banner for a new message. */
public class InAppNotificationTest extends SdkTestCase {

    /**
     * Looks through the views the shadow window manager holds and returns the first one that
     * contains a title text view. It returns null when none does, and the tests read null as no
     * banner showing.
     */
    private View banner() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(R.id.titleTextView) != null) return view;
        }
        return null;
    }

    /**
     * Sends a down, a move and an up event over 100 ms, from x 10 to x 600 with y almost
     * unchanged. That is a horizontal drag of 590 pixels, after which the test expects the banner
     * to be gone.
     */
    private static void swipe(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 300, 12, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 600, 12, 0));
    }

    @Test
    public void aNewMessageShowsTheBannerWhoseTapOpensTheMessage() throws Exception {
        startEngine();
        // setup() takes the activity through create, start and resume, so a screen is in the
        // foreground while the SDK fetches the message.
        DummyActivity screen = Robolectric.buildActivity(DummyActivity.class).setup().get();
        waitFor(() -> banner() != null);
        assertEquals("Welcome to the beach", ((TextView) banner().findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Your first wave of reinforcements has landed.", ((TextView) banner().findViewById(R.id.bodyTextView)).getText().toString());
        // recorded() counts code 2002 events both in the local session and in sessions already
        // posted, so exactly one must exist in either place.
        assertEquals(1, recorded("2002"));
        // Takes the last broadcast with the message-received action and checks that it was
        // addressed to this app's package.
        assertEquals("only this app hears of the message", app.getPackageName(), shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Global.CARNIVAL_MESSAGE_RECEIVED.equals(i.getAction())).reduce((a, b) -> b).get().getPackage());
        // Every receiver registered for that action must require the package name plus the SDK's
        // suffix as its permission. distinct() collapses repeats, so exactly one entry is
        // expected.
        assertEquals(List.of(app.getPackageName() + Global.BROADCAST_PERMISSION_SUFFIX), shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(Global.CARNIVAL_MESSAGE_RECEIVED)).map(r -> r.broadcastPermission).distinct().toList());

        // A click on the banner's button starts the message screen with the message id as an extra
        // and records one 2003 event.
        banner().findViewById(R.id.interactionButton).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("m-text", opened.getStringExtra("com.belmenia.sdk.MESSAGE_ID"));
        assertEquals(1, recorded("2003"));

        // Idling the main looper after the swipe runs the dismissal, so the banner is already
        // removed when the null check runs.
        swipe(banner().findViewById(R.id.interactionButton));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(banner());
    }

    @Test
    public void theDisplayListenerCanDeclineTheBanner() throws Exception {
        final List<Message> offered = new ArrayList<Message>();
        // add() returns true, so `&& false` makes the listener always return false after it
        // records the message. The false result is what keeps the banner from showing.
        Carnival.setOnInAppNotificationDisplayListener(message -> offered.add(message) && false);
        startEngine();
        Robolectric.buildActivity(DummyActivity.class).setup();
        // The listener is called from the SDK's work, so the test polls until a message has been
        // offered.
        waitFor(() -> !offered.isEmpty());
        assertEquals("m-text", offered.get(0).getMessageID());
        assertTrue(offered.get(0).isShareable());
        // SimpleDateFormat parses in the JVM's default time zone, so the expected Date is 10:00
        // local time.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse("2026-11-01T10:00:00"), offered.get(0).getCreatedAt());
        assertNull(banner());
    }

    @Test
    public void withNotificationsOffNothingShowsUntilTheyAreTurnedOn() throws Exception {
        // Notifications are disabled before the engine starts, so the first fetched message cannot
        // raise a banner.
        Carnival.setInAppNotificationsEnabled(false);
        startEngine();
        // a pause without a stop, as under a dialog, leaves the screen able to show the banner
        DummyActivity screen = Robolectric.buildActivity(DummyActivity.class).setup().pause().resume().get();
        // The test waits for one session on the server before it checks for a banner, so the check
        // comes after the engine has done its startup work.
        waitFor(() -> server("/sessions.json").getJSONArray("sessions").length() == 1);
        assertNull(banner());

        // Turning notifications on is enough to show the banner; the test starts no new fetch.
        Carnival.setInAppNotificationsEnabled(true);
        waitFor(() -> banner() != null);
        // Advancing the main looper's clock by six seconds runs the banner's timed hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull("the banner hides after its time", banner());

        // a banner shows again after hiding
        InAppNotification notification = new InAppNotification.Builder(screen).setTitle("Again").setText("Twice").build();
        // The same notification object is shown, left to time out, and shown again. This checks
        // that an instance can be shown again after it hides.
        notification.show();
        waitFor(() -> banner() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(banner());
        notification.show();
        waitFor(() -> banner() != null);
    }
}
