/*
 * Checks that logged custom events and message impressions are stored locally as CSV lines and
 * sent with sessions that follow the activity lifecycle. stored reads the local store back with
 * 13-digit timestamps masked as date so lines compare as text, and codes lists the codes or names
 * in a posted session. The second test plants lines straight into the preference set holding the
 * events to see which ones are kept.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Custom events, impressions and sessions. */
public class EventTrackerTest extends SdkTestCase {

    private static List<String> stored() {
        List<String> events = new ArrayList<String>();
        // Masks each 13-digit millisecond timestamp between commas:
        // custom,wave_won,1500000000000,null becomes custom,wave_won,date,null.
        for (Event event : new Session().getEvents()) events.add(event.toCsv().replaceAll(",\\d{13},", ",date,"));
        return events;
    }

    private static List<String> codes(JSONObject session, String list) throws Exception {
        List<String> codes = new ArrayList<String>();
        JSONArray events = session.getJSONArray(list);
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // Standard events carry a code and custom ones a name, so one list serves both arrays.
            codes.add(event.has("code") ? event.getString("code") : event.getString("name"));
        }
        return codes;
    }

    @Test
    public void eventsAreKeptAndPostedWithTheSessionsOfTheActivityLifecycle() throws Exception {
        startEngine();
        ActivityController<DummyActivity> screen = Robolectric.buildActivity(DummyActivity.class).create().start().resume();
        waitFor(() -> server("/sessions.json").getJSONArray("sessions").length() == 1);
        // Resuming the first activity posts a session whose only event code is 1100.
        assertEquals(List.of("1100"), codes(server("/sessions.json").getJSONArray("sessions").getJSONObject(0), "events"));

        Carnival.logEvent("wave_won");
        // A source may be given as the constant or as its matching string; an unknown source and
        // an empty name are dropped, leaving 4 stored events with the impression.
        Carnival.logEvent(EventSource.SOURCE_MIXPANEL, "level_up");
        Carnival.logEvent("Mixpanel", "rank_up");
        Carnival.logEvent("Not a source", "refused");
        Carnival.logEvent("");
        Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_IN_APP_VIEW, new Message("{\"id\":\"m-text\"}"));
        // The short sleep gives the stores time to be written before they are read.
        Thread.sleep(50);
        List<String> events = stored();
        assertTrue(events.contains("custom,wave_won,date,null"));
        assertTrue(events.contains("custom,level_up,date,Mixpanel"));
        assertTrue(events.contains("custom,rank_up,date,Mixpanel"));
        assertEquals(4, events.size());
        // The impression is stored as a session line with code 2002 and message id m-text.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("session,2002,date,null,m-text,null,")));

        // a rotation keeps the session; leaving the app ends it and posts it with its events
        screen.recreate();
        // Stopping ends the session: its post carries 2002 and 1000 among its events plus the 3
        // custom events, and the local store then empties.
        screen.pause().stop();
        waitFor(() -> server("/sessions.json").getJSONArray("sessions").length() == 2);
        JSONObject ended = server("/sessions.json").getJSONArray("sessions").getJSONObject(1);
        assertTrue(codes(ended, "events").containsAll(List.of("2002", "1000")));
        assertEquals(3, codes(ended, "custom_events").size());
        waitFor(() -> stored().isEmpty());

        // a failed post keeps the events for the next one
        Global.setBaseURL("http://127.0.0.1:9");
        Carnival.init(app, APP_KEY);
        Carnival.logEvent("offline");
        // Waits up to 20 seconds on the post's future; with the failing base URL the event stays
        // stored, and after the URL is restored the next post clears it.
        WebServicesHelper.postSession(new Session()).get(20, TimeUnit.SECONDS);
        assertEquals(List.of("custom,offline,date,null"), stored());
        Global.setBaseURL(BASE_URL);
        Carnival.init(app, APP_KEY);
        WebServicesHelper.postSession(new Session()).get(20, TimeUnit.SECONDS);
        assertFalse(stored().contains("custom,offline,date,null"));

        // backing out of the last screen ends the session and posts it too
        startEngine();
        int posted = server("/sessions.json").getJSONArray("sessions").length();
        ActivityController<DummyActivity> last = Robolectric.buildActivity(DummyActivity.class).create().start().resume();
        waitFor(() -> server("/sessions.json").getJSONArray("sessions").length() == posted + 1);
        last.get().finish();
        last.pause().stop().destroy();
        waitFor(() -> server("/sessions.json").getJSONArray("sessions").length() == posted + 2);
        // The ending session carries only code 1000.
        assertEquals(List.of("1000"), codes(server("/sessions.json").getJSONArray("sessions").getJSONObject(posted + 1), "events"));
    }

    @Test
    public void theEventStoreDropsLinesItCannotRead() throws Exception {
        startEngine();
        // Of the planted lines, the one with an extra field, the session line in this shape and
        // the unknown type are dropped, while a custom name containing a comma is kept.
        app.getSharedPreferences("CorePushPrefs", android.content.Context.MODE_PRIVATE).edit().putStringSet(
                "com.belmenia.sdk.CSV_EVENTS_SET", new java.util.HashSet<String>(List.of("custom,kept,1500000000000,null",
                        "custom,a,b,c,d", "session,1100,1500000000000,null,null,null", "unknown,x",
                        "custom,won, then lost,1500000000000,Mixpanel"))).commit();
        assertEquals(Set.of("custom,kept,date,null", "custom,won, then lost,date,Mixpanel"), new HashSet<String>(stored()));
        // events are equal by their fields, not by a shared hash code
        assertFalse(CustomEvent.createEventFromCsv("custom,Aa,1500000000000,null").equals(CustomEvent.createEventFromCsv("custom,BB,1500000000000,null")));
    }
}
