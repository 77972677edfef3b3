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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Job 25: the in-app banner for a new message. */
public class InAppNotificationTest extends SdkTestCase {

    private View banner() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(R.id.titleTextView) != null) return view;
        }
        return null;
    }

    private static void swipe(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 300, 12, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 600, 12, 0));
    }

    @Test
    public void aNewMessageShowsTheBannerWhoseTapOpensTheMessage() throws Exception {
        startEngine();
        DummyActivity screen = Robolectric.buildActivity(DummyActivity.class).setup().get();
        waitFor(() -> banner() != null);
        assertEquals("Welcome to the beach", ((TextView) banner().findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Your first wave of reinforcements has landed.", ((TextView) banner().findViewById(R.id.bodyTextView)).getText().toString());
        assertEquals(1, recorded("2002"));

        banner().findViewById(R.id.interactionButton).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("m-text", opened.getStringExtra("com.belmenia.sdk.MESSAGE_ID"));
        assertEquals(1, recorded("2003"));

        swipe(banner().findViewById(R.id.interactionButton));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(banner());
    }

    @Test
    public void theDisplayListenerCanDeclineTheBanner() throws Exception {
        final List<String> offered = new ArrayList<String>();
        Carnival.setOnInAppNotificationDisplayListener(message -> offered.add(message.getMessageID()) && false);
        startEngine();
        Robolectric.buildActivity(DummyActivity.class).setup();
        waitFor(() -> !offered.isEmpty());
        assertEquals("m-text", offered.get(0));
        assertNull(banner());
    }

    @Test
    public void withNotificationsOffNothingShowsUntilTheyAreTurnedOn() throws Exception {
        Carnival.setInAppNotificationsEnabled(false);
        startEngine();
        Robolectric.buildActivity(DummyActivity.class).setup();
        waitFor(() -> server("/sessions.json").getJSONArray("sessions").length() == 1);
        assertNull(banner());

        Carnival.setInAppNotificationsEnabled(true);
        waitFor(() -> banner() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull("the banner hides after its time", banner());
    }
}
