/*
 * Checks the sign-in, analytics, crash-reporting, rewarded-video and action-tracking managers
 * against their engine callbacks and log lines. The sign-in test is one sequence whose callback
 * counts build on each other. A first sign-in without an account starts a resolution activity,
 * later ones answer directly, and connection listeners fire once. The analytics test reads super
 * properties from the library instance and event names from its SQLite queue, which it polls until
 * the last event is written.
 */
package com.norbedor.beachhead.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.norbedor.beachhead.AppTestCase;
import com.norbedor.beachhead.R;
import com.norbedor.beachhead.core.AppCore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Play Games, analytics, crash reporting, rewarded video and Tapjoy. */
public class ServicesTest extends AppTestCase {

    @Test
    public void playGamesSignsInAndOut() {
        GPlayManager.initialise();
        AppCore.exitMainLoop();

        // first sign-in, no Google account: the failure starts the sign-in resolution
        GPlayManager.signIn();
        idleMain();
        // With no account the first sign-in fails into a resolution, started for result with
        // request code 9001; no callback has gone to the engine yet.
        assertEquals(9001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(0, engineCount("GPlayManager_Bridge.signInCallback()"));

        // the resolution fails: the dialog shows, and once closed the engine hears back
        GPlayManager.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.sign_in_failed), shadowOf(dialog).getMessage().toString());
        // Running one queued task while the dialog is still open shows the engine is not told
        // before the dialog closes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(0, engineCount("GPlayManager_Bridge.signInCallback()"));
        dialog.dismiss();
        idleMain();
        // Dismissing the dialog is what sends the first sign-in callback.
        assertEquals(1, engineCount("GPlayManager_Bridge.signInCallback()"));

        // later sign-ins are automatic: with an account they connect and run the listeners once
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        AtomicInteger listenerCalls = new AtomicInteger();
        // The first listener registers a second one while it runs; a total of 2 after both the
        // sign-in and the restart means each listener, the nested one included, runs exactly once.
        GPlayManager.addConnectionListener(() -> {
            listenerCalls.incrementAndGet();
            GPlayManager.addConnectionListener(listenerCalls::incrementAndGet);
        });
        GPlayManager.signIn();
        idleMain();
        assertTrue(GPlayManager.isConnected());
        // The automatic sign-in with an account connects and brings the callback count to 2.
        assertEquals(2, engineCount("GPlayManager_Bridge.signInCallback()"));
        GPlayManager.stop();
        assertFalse(GPlayManager.isConnected());
        GPlayManager.start();
        idleMain();
        assertTrue(GPlayManager.isConnected());
        assertEquals("a listener added by a listener runs too, once", 2, listenerCalls.get());

        GPlayManager.signOut();
        assertFalse(GPlayManager.isConnected());
        assertEngineGot("GPlayManager_Bridge.signOutCallback()");

        // a failed automatic sign-in answers at once, without a resolution
        shadowOf(AccountManager.get(activity)).removeAllAccounts();
        GPlayManager.signIn();
        idleMain();
        // A count of 4 with no activity started for result shows that a failed automatic sign-in
        // answers directly instead of starting a resolution.
        assertEquals(4, engineCount("GPlayManager_Bridge.signInCallback()"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Reads every queued event row, oldest first, and parses each data column as JSON; the
     * read-only database is closed even if parsing throws.
     */
    private static List<JSONObject> queuedEvents(Activity activity) throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT data FROM events ORDER BY _id", null)) {
            while (cursor.moveToNext()) events.add(new JSONObject(cursor.getString(0)));
        } finally {
            db.close();
        }
        return events;
    }

    @Test
    public void analyticsKeepsSuperPropertiesAndQueuesEvents() throws Exception {
        MixPanelManager.initialise();
        assertEngineGot("KeyManager_Bridge.getMixPanelToken()");
        assertEngineGot("MixPanelManager_Bridge.initialiseCB()");
        // Fetching the library instance by token gives direct access to its super properties and
        // people profile.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(activity, "0123456789abcdef0123456789abcdef");

        MixPanelManager.identify("player-1", true);
        MixPanelManager.trackRevenue("coins_small", 0.99f);
        MixPanelManager.trackRevenue("coins_large", 4.99f);
        MixPanelManager.setAssetVersion(12);
        MixPanelManager.setEnvironment("production");
        MixPanelManager.setVersion("1.5.368");
        MixPanelManager.setUsername("Sarge", true);
        MixPanelManager.startSession();
        MixPanelManager.sendEvent("wave_won", "{\"wave\":3}");
        MixPanelManager.sendEvent("quit", "");
        MixPanelManager.sendEvent("broken", "{wave:");

        JSONObject superProperties = mixpanel.getSuperProperties();
        assertEquals("player-1", superProperties.getString("UserId"));
        assertEquals("player-1", mixpanel.getDistinctId());
        assertEquals("people updates are sent for the same id", "player-1", mixpanel.getPeople().getDistinctId());
        assertEquals(2, superProperties.getInt("PurchaseCount"));
        // Two purchases of 0.99 and 4.99 add up to a count of 2 and a total of 5.98; the delta
        // absorbs float rounding.
        assertEquals(5.98, superProperties.getDouble("TotalRevenue"), 0.001);
        assertEquals(12, superProperties.getInt("AssetVersion"));
        assertEquals("production", superProperties.getString("Environment"));
        assertEquals("1.5.368", superProperties.getString("GameVersion"));
        assertEquals("Sarge", superProperties.getString("Username"));
        assertEquals(1, superProperties.getInt("SessionStart"));

        // the events are queued in order: wait for the last one tracked
        waitFor(() -> {
            try {
                return queuedEvents(activity).stream().anyMatch(event -> "quit".equals(event.optString("event")));
            } catch (SQLiteException notYetWritten) {
                return false;
            }
        });
        List<String> names = new ArrayList<String>();
        for (JSONObject event : queuedEvents(activity)) names.add(event.getString("event"));
        assertEquals(2, names.stream().filter("in_app_purchase"::equals).count());
        assertTrue(names.contains("SessionStart"));
        assertTrue(names.contains("wave_won"));
        assertTrue(names.contains("quit"));
        // quit with empty properties is still tracked, while the malformed JSON of broken drops
        // that event.
        assertFalse("malformed properties drop the event", names.contains("broken"));
        for (JSONObject event : queuedEvents(activity)) {
            if (event.getString("event").equals("wave_won")) assertEquals(3, event.getJSONObject("properties").getInt("wave"));
        }
    }

    @Test
    public void crashReportingKeepsTheLastTenBreadcrumbs() {
        // Before initialise the breadcrumb text is an empty pair of brackets.
        assertEquals("[]", CrashlyticsManager.getBreadcrumbs());
        CrashlyticsManager.initialise();
        assertEngineGot("CrashlyticsManager_Bridge.initialiseCB()");
        CrashlyticsManager.identify("player-1", false);
        CrashlyticsManager.setUsername("Sarge");
        assertTrue(logged("Crashlytics", "setUserIdentifier player-1"));
        assertTrue(logged("Crashlytics", "setUserName Sarge"));

        StringBuilder lastTen = new StringBuilder("[");
        // Twelve crumbs go in and only steps 3 to 12 are expected back; step 3 gets no leading
        // separator and each later one gets ", ", so the text reads [step3['m3'];, step4['m4'];, …
        // step12['m12'];].
        for (int i = 1; i <= 12; i++) {
            CrashlyticsManager.leaveBreadcrumb("Game", "step" + i, "m" + i);
            if (i > 2) lastTen.append(i > 3 ? ", " : "").append("step").append(i).append("['m").append(i).append("'];");
        }
        lastTen.append("]");
        assertEquals(lastTen.toString(), CrashlyticsManager.getBreadcrumbs());
        // The same text must also be written to the crash log.
        assertTrue(logged("Crashlytics", "log " + lastTen));
    }

    @Test
    public void rewardedVideoAnswersTheEngineThroughTheRewardListener() {
        AdColonyManager.initialise();
        AdColonyManager.showV4VCAd("vz00000000000000000002");
        // Exactly one reward call for the known zone shows that a single listener answers; an
        // unknown zone answers false with an amount of 0.
        assertEquals("one listener, one reward", 1, engineCount("AdColonyManager_Bridge.onVirtualCurrencyReward(true, 1)"));
        AdColonyManager.showV4VCAd("vz-unknown");
        assertEngineGot("AdColonyManager_Bridge.onVirtualCurrencyReward(false, 0)");
    }

    @Test
    public void tapjoyFollowsTheActivityAndCompletesActions() {
        // Activity start is logged during launch and stop after pause and stop, each naming the
        // activity; reaching a point logs it as a completed action.
        assertTrue(logged("Tapjoy", "onActivityStart MainActivity"));
        controller.pause().stop();
        assertTrue(logged("Tapjoy", "onActivityStop MainActivity"));
        TapjoyManager.reachedPPE("tutorial_done");
        assertTrue(logged("Tapjoy", "actionComplete tutorial_done"));
    }
}
