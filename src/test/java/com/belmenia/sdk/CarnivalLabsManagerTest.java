package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.norbedor.beachhead.AppTestCase;
import com.norbedor.beachhead.managers.CarnivalLabsManager;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Game messages, called by the engine while MainActivity runs. */
public class CarnivalLabsManagerTest extends AppTestCase {

    /**
     * Static SDK state outlives a test, so the engine, the event tracker singleton, the preference
     * context and the base URL are reset before each one.
     */
    @Before
    public void resetSdk() {
        Carnival.stopEngine();
        EventTracker.instance = null;
        PreferenceStore.setContext(activity.getApplication());
        Global.setBaseURL(SdkTestCase.BASE_URL);
    }

    private void countBroadcast(int count) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(Carnival.ACTION_MESSAGE_COUNT_UPDATE).putExtra(Carnival.EXTRA_UNREAD_MESSAGE_COUNT, count));
        // Runs the main looper so the broadcast is delivered before the count is dispatched to the
        // engine.
        idleMain();
        CarnivalLabsManager.dispatchMessageCount();
    }

    private static String tagsOnServer() throws Exception {
        return SdkTestCase.server(".json").getJSONObject("device").getJSONArray("tags").toString();
    }

    private static boolean logged(String message) {
        return logged("PRJava_CarnivalLabsManager", message);
    }

    @Test
    public void gameMessagesStartTheEngineCountMessagesAndEditTags() throws Exception {
        CarnivalLabsManager.initialise(SdkTestCase.SENDER_ID, SdkTestCase.APP_KEY);
        assertTrue(Carnival.getInstance().isStarted());
        // Starting through the game manager leaves in-app notifications off.
        assertFalse(Carnival.isInAppNotificationsEnabled());
        waitFor(() -> Device.fromCache() != null && Message.getUnreadMessageCount() == 6);
        CarnivalLabsManager.dispatchMessageCount();
        assertEngineGot("CarnivalLabsManager_Bridge.updateMessageCountsCB(6)");

        countBroadcast(3);
        assertEngineGot("CarnivalLabsManager_Bridge.updateMessageCountsCB(3)");
        // While paused, count updates are not forwarded, and resuming forwards them again.
        CarnivalLabsManager.onPause();
        countBroadcast(7);
        assertEquals(0, engineCount("CarnivalLabsManager_Bridge.updateMessageCountsCB(7)"));
        CarnivalLabsManager.onResume();
        countBroadcast(9);
        assertEngineGot("CarnivalLabsManager_Bridge.updateMessageCountsCB(9)");

        CarnivalLabsManager.showMessageStream();
        assertEquals(CarnivalStreamActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        CompletableFuture<java.util.List<String>> set = new CompletableFuture<java.util.List<String>>();
        // Duplicate tags are kept in order, so "pacific" stays twice.
        Carnival.setTagsWithResponse(Arrays.asList("pacific", "veteran", "pacific"), SdkTestCase.tags(set));
        SdkTestCase.await(set);
        CarnivalLabsManager.addTag("rookie");
        // The added tag is logged with index 3, after the three already set.
        waitFor(() -> logged("Tag'3 = 'rookie'"));
        assertEquals("[\"pacific\",\"veteran\",\"pacific\",\"rookie\"]", tagsOnServer());

        Carnival.setTagsWithResponse(Arrays.asList("pacific", "veteran", "pacific"), null);
        // Removing a tag drops every copy of it.
        CarnivalLabsManager.removeTag("pacific");
        waitFor(() -> logged("removeTag - setTags Succeeded"));
        assertEquals("[\"veteran\"]", tagsOnServer());
        // A missing tag triggers a second getTags but no new tag list, so the found-old-tag line
        // is logged only once.
        CarnivalLabsManager.removeTag("missing");
        waitFor(() -> logged("removeTag/getTags Succeeded") && ShadowLog.getLogsForTag("PRJava_CarnivalLabsManager").stream()
                .filter(item -> item.msg.equals("removeTag/getTags Succeeded")).count() == 2);
        assertEquals(1, ShadowLog.getLogsForTag("PRJava_CarnivalLabsManager").stream()
                .filter(item -> item.msg.equals("removeTag - found old tag, set new tag list")).count());

        CarnivalLabsManager.replaceTag("veteran", "general");
        // Replacing the only tag puts the new one at index 0.
        waitFor(() -> logged("Tag'0 = 'general'"));
        assertEquals("[\"general\"]", tagsOnServer());
    }
}
