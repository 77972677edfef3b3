/*
 * Records session start, session end and custom analytics events by turning each event into a CSV
 * line and storing it in a string set in app-private SharedPreferences. getEvents reads that set
 * back and parses each line into an Event, and toJson sorts the parsed events into session and
 * custom arrays. The set sits under one fixed key, so every Session instance reads and writes the
 * same stored events until clearCache removes them. Because storage is a set, identical CSV lines
 * are kept once and the order they come back in is not defined.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Session {

    private static final String TAG = Session.class.getSimpleName();

    /**
     * Single preference key for the stored CSV lines of all sessions, not just this instance.
     */
    private static final String KEY_CSV_EVENTS_SET = "com.belmenia.sdk.CSV_EVENTS_SET";

    public static final String JSON_SESSION = "session";
    public static final String JSON_EVENTS = "events";
    public static final String JSON_CUSTOM_EVENTS = "custom_events";

    private Date sessionStartTime;

    private String notificationId;

    private String sessionHash;

    public Session() {
        this(null);
    }

    public Session(String notificationId) {
        this.notificationId = notificationId;
        // A fresh random UUID per instance; addEvent stamps it on session events that carry no
        // hash of their own.
        sessionHash = UUID.randomUUID().toString();
        // end() measures the duration from here, the construction time, not from the call to
        // start().
        sessionStartTime = new Date();
    }

    /**
     * Drops every stored event at once; commit writes synchronously, so a following getEvents
     * returns an empty list.
     */
    public static void clearCache() {
        SharedPreferences appSharedPrefs = Carnival.getInstance().getApplicationContext().getSharedPreferences(Global.PREFS_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.remove(KEY_CSV_EVENTS_SET);
        prefsEditor.commit();
    }

    public void start() {
        SessionEvent sessionStartEvent = new SessionEvent(SessionEvent.EVENT_SESSION_START);
        sessionStartEvent.setNotificationId(notificationId);
        addEvent(sessionStartEvent);
    }


    public void end() {
        Date sessionEndTime = new Date();
        SessionEvent sessionEvent = new SessionEvent(SessionEvent.EVENT_SESSION_END);
        sessionEvent.setNotificationId(notificationId);
        // Duration in whole seconds, truncated by integer division: a session lasting 90500 ms
        // stores the value 90.
        sessionEvent.setValue((sessionEndTime.getTime() - sessionStartTime.getTime())/1000L);
        addEvent(sessionEvent);
    }

    public JSONObject toJson() {
        // Events come from the shared preferences, so they include those added through other
        // Session instances.
        List<Event> events = getEvents();

        JSONObject session = new JSONObject();
        JSONObject jsonEvents = new JSONObject();
        JSONArray sessionEvents = new JSONArray();
        JSONArray customEvents = new JSONArray();

        try {
            for (Event event : events) {
                // Events of any other type are left out of the JSON.
                if (event.getType() == EventType.TYPE_SESSION) {
                    sessionEvents.put(event.toJson());
                } else if (event.getType() == EventType.TYPE_CUSTOM) {
                    customEvents.put(event.toJson());
                }
            }
            // jsonEvents is attached before it is filled; the outer object holds the same
            // instance, so the result is {"session":{"events":[...],"custom_events":[...]}}.
            session.put(JSON_SESSION, jsonEvents);
            jsonEvents.put(JSON_EVENTS, sessionEvents);
            jsonEvents.put(JSON_CUSTOM_EVENTS, customEvents);
        } catch (JSONException exception) {
        }

        return session;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public ArrayList<Event> getEvents() {
        SharedPreferences appSharedPrefs = Carnival.getInstance().getApplicationContext().getSharedPreferences(Global.PREFS_KEY,
                Context.MODE_PRIVATE);
        // A missing key yields an empty set and therefore an empty list.
        Set<String> eventSet = appSharedPrefs.getStringSet(KEY_CSV_EVENTS_SET, new HashSet<String>());
        return createEventsFromCsvSet(eventSet);
    }

    public void addEvent(SessionEvent event) {
        // A hash already set on the event is kept; only an empty or null one is replaced with this
        // session's hash.
        if (TextUtils.isEmpty(event.getSessionHash())) {
            event.setSessionHash(sessionHash);
        }
        saveEventCsv(event);
    }

    public void addEvent(CustomEvent event) {
        saveEventCsv(event);
    }

    private void saveEventCsv(Event event) {
        SharedPreferences appSharedPrefs = Carnival.getInstance().getApplicationContext().getSharedPreferences(Global.PREFS_KEY,
                Context.MODE_PRIVATE);
        // Copy the stored set; the instance returned by getStringSet must not be modified
        Set<String> eventSet = new HashSet<String>(appSharedPrefs.getStringSet(KEY_CSV_EVENTS_SET, new HashSet<String>()));
        // Adding a CSV line that is already stored leaves the set unchanged.
        eventSet.add(event.toCsv());
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so
        // the next getEvents already sees the event.
        appSharedPrefs.edit().putStringSet(KEY_CSV_EVENTS_SET, eventSet).apply();
    }

    private ArrayList<Event> createEventsFromCsvSet(Set<String> eventCsvSet) {
        ArrayList<Event> events = new ArrayList<Event>();
        for (String eventCsv : eventCsvSet) {
            try {
                // The first CSV token picks the parser; a line starting with neither prefix is
                // skipped.
                if (eventCsv.startsWith("session")) {
                    events.add(SessionEvent.createEventFromCsv(eventCsv));
                } else if (eventCsv.startsWith("custom")) {
                    events.add(CustomEvent.createEventFromCsv(eventCsv));
                }
            } catch (ParseException exception) {} // Just ignore the events
        }
        return events;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getSessionHash() {
        return sessionHash;
    }

}
