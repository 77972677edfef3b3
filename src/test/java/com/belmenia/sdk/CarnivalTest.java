/*
 * Drives the SDK's public static calls against the test server set up by SdkTestCase, then reads
 * back the JSON that server holds at paths such as .json and /messages.json to check what arrived.
 * Asynchronous calls are bridged with CompletableFuture handlers and await, or polled with waitFor
 * until the server state matches. Each test starts the engine itself, and some point the base URL
 * at a local address to force I/O failures.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The messaging SDK's public calls against the device-API replacement. */
public class CarnivalTest extends SdkTestCase {

    /**
     * Expects startEngine to reject the key with IllegalArgumentException and leave the engine
     * stopped; reaching fail means the key was accepted.
     */
    private static void assertRefused(String key, Context context) {
        try {
            Carnival.startEngine(context, key);
            fail("accepted " + key);
        } catch (IllegalArgumentException expected) {
            assertFalse(Carnival.getInstance().isStarted());
        }
    }

    @Test
    public void startEngineChecksItsArgumentsThenRegistersTheDeviceAndItsToken() throws Exception {
        try {
            Carnival.startEngine(null, APP_KEY);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Both a null key and APP_KEY without its first character must be refused.
        assertRefused(null, app);
        assertRefused(APP_KEY.substring(1), app);

        // Set before start so the stored icon id can be checked in the CorePushPrefs preferences
        // below.
        Carnival.setNotificationIcon(0x7f020000);
        Device device = startEngine();
        String id = device.getDeviceId();
        // The device id is persisted under a preference key suffixed with the app key.
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(app).getString("CARNIVAL_KEY_DEVICE_ID" + APP_KEY, null));
        assertEquals(SENDER_ID, GCMHelper.getGcmProjectId());
        assertEquals(0x7f020000, app.getSharedPreferences("CorePushPrefs", Context.MODE_PRIVATE).getInt(Carnival.NOTIFICATION_ICON, 0));
        // Token registration completes asynchronously, so the server's device record is polled
        // until its token equals the value built from the sender id and package name.
        waitFor(() -> ("gcm-" + SENDER_ID + "-" + app.getPackageName()).equals(server(".json").getJSONObject("device").optString("token")));

        // a known id is looked up again; an id the server does not know is replaced by a new device
        Carnival.stopEngine();
        // Restarting with the stored id yields the same device.
        assertEquals(id, startEngine().getDeviceId());
        Carnival.stopEngine();
        // Plants an id the server does not know, so the next start must create a fresh device.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CARNIVAL_KEY_DEVICE_ID" + APP_KEY, "gone").commit();
        String replaced = startEngine().getDeviceId();
        assertNotEquals("gone", replaced);
        assertNotEquals(id, replaced);

        // Changing the base URL is expected to stop a running engine.
        Global.setBaseURL("http://127.0.0.1:9");
        assertFalse("a base URL change stops the engine", Carnival.getInstance().isStarted());
    }

    @Test
    public void tagsAreStoredOnTheServer() throws Exception {
        startEngine();
        CompletableFuture<List<String>> set = new CompletableFuture<List<String>>();
        // setTagsWithResponse reports the stored list back, and getTags reads the same list from
        // the server in the same order.
        Carnival.setTagsWithResponse(Arrays.asList("veteran", "pacific"), tags(set));
        assertEquals(Arrays.asList("veteran", "pacific"), await(set));
        CompletableFuture<List<String>> got = new CompletableFuture<List<String>>();
        Carnival.getTags(tags(got));
        assertEquals(Arrays.asList("veteran", "pacific"), await(got));
        // setTags takes no callback, so the server record is polled; the new list replaces the old
        // one entirely.
        Carnival.setTags(Collections.singletonList("rookie"));
        waitFor(() -> server(".json").getJSONObject("device").getJSONArray("tags").toString().equals("[\"rookie\"]"));
    }

    /**
     * Completes with true on success and false on failure, so await returns the outcome instead of
     * throwing.
     */
    private static Carnival.AttributesHandler attributes(CompletableFuture<Boolean> done) {
        return new Carnival.AttributesHandler() {
            @Override
            public void onSuccess() {
                done.complete(true);
            }

            @Override
            public void onFailure(Error error) {
                done.complete(false);
            }
        };
    }

    /**
     * The device's custom attributes keyed by name, each holding a type and a value.
     */
    private static JSONObject custom() throws Exception {
        return server(".json").getJSONObject("device").getJSONObject("custom");
    }

    @Test
    public void attributesReachTheDeviceWithTheirTypes() throws Exception {
        startEngine();
        CompletableFuture<Boolean> done = new CompletableFuture<Boolean>();
        Carnival.setAttribute("rank", "sergeant");
        java.util.Locale locale = java.util.Locale.getDefault();
        // kills is set under the tr-TR default locale and must still arrive typed integer; the
        // locale is restored straight after so later calls are unaffected.
        java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
        Carnival.setAttribute("kills", 42);
        java.util.Locale.setDefault(locale);
        Carnival.setAttribute("accuracy", 0.75f);
        // 1500000000000 milliseconds must arrive as 1500000000 seconds, as checked below.
        Carnival.setAttribute("enlisted", new Date(1500000000000L));
        Carnival.setAttribute("veteran", true);
        // Only this last call takes a handler, yet the checks below need the earlier attributes to
        // have arrived too.
        Carnival.setAttribute("medals", new ArrayList<String>(Arrays.asList("gold", "silver")), attributes(done));
        assertTrue(await(done));
        JSONObject custom = custom();
        // String and integer attributes are compared as whole JSON objects; the others by single
        // fields.
        assertEquals("{\"type\":\"string\",\"value\":\"sergeant\"}", custom.getJSONObject("rank").toString());
        assertEquals("{\"type\":\"integer\",\"value\":42}", custom.getJSONObject("kills").toString());
        assertEquals("float", custom.getJSONObject("accuracy").getString("type"));
        assertEquals(1500000000L, custom.getJSONObject("enlisted").getLong("value"));
        assertEquals("date", custom.getJSONObject("enlisted").getString("type"));
        assertEquals("boolean", custom.getJSONObject("veteran").getString("type"));
        assertEquals(new JSONArray(Arrays.asList("gold", "silver")).toString(), custom.getJSONObject("medals").getJSONArray("value").toString());

        try {
            // A list of Long is rejected at once with an exception rather than through a handler.
            Carnival.setAttribute("scores", new ArrayList<Long>(Collections.singletonList(1L)));
            fail("a list of Long is refused");
        } catch (IllegalArgumentException expected) {
        }

        CompletableFuture<Boolean> emptied = new CompletableFuture<Boolean>();
        // Setting an empty list removes the attribute, as the has("medals") check below shows.
        Carnival.setAttribute("medals", new ArrayList<String>(), attributes(emptied));
        assertTrue(await(emptied));
        CompletableFuture<Boolean> removed = new CompletableFuture<Boolean>();
        Carnival.removeAttribute("rank", attributes(removed));
        assertTrue(await(removed));
        assertFalse(custom().has("medals"));
        assertFalse(custom().has("rank"));

        CompletableFuture<Integer> unknown = new CompletableFuture<Integer>();
        // Removing an unknown key reports status -1; the test accepts it from either callback.
        WebServicesHelper.removeAttribute("no-such-key", new WebServicesHelper.ResponseHandler<Void>() {
            @Override
            public void onSuccess(int statusCode, Void nothing) {
                unknown.complete(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                unknown.complete(statusCode);
            }
        });
        assertEquals(Integer.valueOf(-1), await(unknown));
    }

    @Test
    public void identityLocationAndGeoIpReachTheDevice() throws Exception {
        // an id under the old key waits for an app key to move under
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CARNIVAL_KEY_DEVICE_ID", "legacy-id").commit();
        assertNull(new Device().getDeviceId());
        // init alone, without a full start, is enough to carry the legacy id over.
        Carnival.init(app, APP_KEY);
        assertEquals("legacy-id", new Device().getDeviceId());
        Carnival.stopEngine();

        try {
            // The handler form of getDeviceId throws IllegalStateException while the engine is
            // stopped.
            Carnival.getDeviceId(null);
            fail("getDeviceId before start");
        } catch (IllegalStateException expected) {
        }
        // setUniqueId works before start and is stored locally at once.
        Carnival.setUniqueId("before-start");
        assertEquals("before-start", new Device().getUniqueId());

        String id = startEngine().getDeviceId();
        // Once started, the no-argument getDeviceId returns the id directly, and the handler form
        // delivers the same value.
        assertEquals(id, Carnival.getDeviceId());
        CompletableFuture<String> deviceId = new CompletableFuture<String>();
        Carnival.getDeviceId(new Carnival.CarnivalHandler<String>() {
            @Override
            public void onSuccess(String value) {
                deviceId.complete(value);
            }

            @Override
            public void onFailure(Error error) {
                deviceId.completeExceptionally(error);
            }
        });
        assertEquals(id, await(deviceId));

        CompletableFuture<Boolean> userSet = new CompletableFuture<Boolean>();
        Carnival.setUserId("player-7", new Carnival.CarnivalHandler<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                userSet.complete(true);
            }

            @Override
            public void onFailure(Error error) {
                userSet.complete(false);
            }
        });
        assertTrue(await(userSet));
        Carnival.setUniqueId("unique-7");
        // Turning geo IP tracking off shows up on the device record as disabled_geoip_tracking
        // true.
        Carnival.setGeoIpTrackingEnabled(false);
        Location location = new Location("gps");
        location.setLatitude(12.5);
        location.setLongitude(-70.25);
        // 1500000000123 ms must be posted as date 1500000000, the milliseconds dropped.
        location.setTime(1500000000123L);
        Carnival.updateLocation(location);
        // Polls until the location post lands; the device fields are checked after it, by which
        // time the earlier updates must be there too.
        waitFor(() -> server("/locations.json").getJSONArray("locations").length() == 1);

        JSONObject device = server(".json").getJSONObject("device");
        assertEquals("player-7", device.getString("user_id"));
        assertEquals("unique-7", device.getString("advertiser_id"));
        assertTrue(device.getBoolean("disabled_geoip_tracking"));
        JSONObject posted = server("/locations.json").getJSONArray("locations").getJSONObject(0);
        // Coordinates arrive as strings, 12.5 and -70.25.
        assertEquals("12.5", posted.getString("latitude"));
        assertEquals("-70.25", posted.getString("longitude"));
        assertEquals(1500000000L, posted.getLong("date"));
    }

    @Test
    public void theInboxIsReadMarkedAndDeleted() throws Exception {
        startEngine();
        // Synchronized because the receiver adds counts on the main thread while the test thread
        // reads them.
        final List<Integer> counts = Collections.synchronizedList(new ArrayList<Integer>());
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                counts.add(intent.getIntExtra(Carnival.EXTRA_UNREAD_MESSAGE_COUNT, -1));
            }
        }, new IntentFilter(Carnival.ACTION_MESSAGE_COUNT_UPDATE));
        // Resets the count so the broadcasts below start from a known value.
        Message.setUnreadMessageCount(0);

        CompletableFuture<ArrayList<Message>> inbox = new CompletableFuture<ArrayList<Message>>();
        Carnival.getMessages(new Carnival.MessagesHandler() {
            @Override
            public void onSuccess(ArrayList<Message> messages) {
                inbox.complete(messages);
            }

            @Override
            public void onFailure(Error error) {
                inbox.completeExceptionally(error);
            }
        });
        ArrayList<Message> messages = await(inbox);
        // The server holds six messages; fetching them caches each by id and broadcasts an unread
        // count of 6.
        assertEquals(6, messages.size());
        assertEquals("Welcome to the beach", Carnival.getInstance().getCachedMessage("m-text").getTitle());
        waitFor(() -> counts.contains(6));

        // Marking one read updates the Message object at once and takes the server count from 6 to
        // 5.
        Carnival.setMessageRead(messages.get(0), null);
        assertTrue(messages.get(0).isRead());
        waitFor(() -> server("/messages/unread_count.json").getInt("unread_count") == 5);
        CompletableFuture<Boolean> read = new CompletableFuture<Boolean>();
        // Messages 1 and 2 are marked read in one call, taking the count to 3.
        Carnival.setMessagesRead(messages.subList(1, 3), new Carnival.MessagesReadHandler() {
            @Override
            public void onSuccess() {
                read.complete(true);
            }

            @Override
            public void onFailure(Error error) {
                read.complete(false);
            }
        });
        assertTrue("the handler hears of the success", await(read));
        waitFor(() -> counts.contains(3));
        // An empty list must trigger neither callback; fail inside them fires only if one is
        // called.
        Carnival.setMessagesRead(new ArrayList<Message>(), new Carnival.MessagesReadHandler() {
            @Override
            public void onSuccess() {
                fail("nothing is sent for an empty list");
            }

            @Override
            public void onFailure(Error error) {
                fail("nothing is sent for an empty list");
            }
        });

        CompletableFuture<Boolean> deleted = new CompletableFuture<Boolean>();
        // Deletes the sixth message: the server then lists 5, and no count broadcast follows, so
        // the last count seen stays 3.
        Carnival.deleteMessage(messages.get(5), new Carnival.MessageDeletedHandler() {
            @Override
            public void onSuccess() {
                deleted.complete(true);
            }

            @Override
            public void onFailure(Error error) {
                deleted.complete(false);
            }
        });
        assertTrue(await(deleted));
        assertEquals(5, server("/messages.json").getJSONArray("messages").length());
        assertEquals("deleting sends no count", Integer.valueOf(3), counts.get(counts.size() - 1));
        // Asking for the count fetches it anew; with messages 0 to 2 read and 5 deleted, 2 unread
        // remain, and the return value is read after that broadcast arrives.
        Carnival.getUnreadMessageCount();
        waitFor(() -> counts.contains(2));
        assertEquals(2, Carnival.getUnreadMessageCount());
    }

    /**
     * Runs one WebServicesHelper call and returns the status its failure callback reports; a
     * success completes the future exceptionally so await fails the test.
     */
    private static <T> int failureStatus(java.util.function.Consumer<WebServicesHelper.ResponseHandler<T>> call) throws Exception {
        CompletableFuture<Integer> status = new CompletableFuture<Integer>();
        call.accept(new WebServicesHelper.ResponseHandler<T>() {
            @Override
            public void onSuccess(int statusCode, T result) {
                status.completeExceptionally(new AssertionError("succeeded"));
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                status.complete(statusCode);
            }
        });
        return await(status);
    }

    @Test
    public void failuresReachTheHandlerWithTheirStatus() throws Exception {
        startEngine();
        // A 404 from the server reaches onFailure as 404.
        assertEquals("an HTTP failure gives its status", 404,
                CarnivalTest.<Message>failureStatus(handler -> WebServicesHelper.getMessage("no-such-message", handler)));
        // With an id the server does not know stored, the stream page request also fails with 404.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CARNIVAL_KEY_DEVICE_ID" + APP_KEY, "gone").commit();
        assertEquals("so does the stream page's", 404, CarnivalTest.<String>failureStatus(WebServicesHelper::getStreamHtml));
        Global.setBaseURL("http://127.0.0.1:9");
        // Re-initialised after the base URL change, so the calls below fail on I/O and report
        // status 0.
        Carnival.init(app, APP_KEY);
        assertEquals("an I/O failure gives 0", 0, CarnivalTest.<Message>failureStatus(handler -> WebServicesHelper.getMessage("m-text", handler)));
        assertEquals(0, CarnivalTest.<Void>failureStatus(handler -> WebServicesHelper.putGeoIpEnabled(true, handler)));
    }
}
