package com.belmenia.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Points the SDK at the messaging device-API replacement with its own Global.setBaseURL and starts
 * each test from a stopped engine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * The server takes this key as the Basic auth user name, with an empty password.
     */
    static final String APP_KEY = "b3b1071f99f3b02ed7170656284e577af67c21ef";
    static final String SENDER_ID = "412345678901";
    /**
     * Taken from the messaging.url system property; every address in these tests starts with it.
     */
    static final String BASE_URL = System.getProperty("messaging.url");

    protected Application app;

    @Before
    public void resetSdk() {
        // Stopping the engine and dropping the event tracker keep one test's device and events out
        // of the next.
        Carnival.stopEngine();
        EventTracker.instance = null;
        app = RuntimeEnvironment.getApplication();
        // The preference store needs the context before any SDK call that reads preferences.
        PreferenceStore.setContext(app);
        Global.setBaseURL(BASE_URL);
    }

    /** Starts the engine and waits for the device to be registered with the server. */
    protected Device startEngine() throws Exception {
        Carnival.startEngine(app, SENDER_ID, APP_KEY);
        // The cached device appears only once the server has registered it.
        waitFor(() -> Device.fromCache() != null);
        return Device.fromCache();
    }

    /** What the server keeps at a path of the registered device, read as the SDK would. */
    protected static JSONObject server(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + "/v6/devices/"
                + Device.fromCache().getDeviceId() + path).openConnection();
        // Encodes "<APP_KEY>:", the key followed by an empty password.
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((APP_KEY + ":").getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            // Wrapped so that callers see a single checked exception type.
            throw new IOException(e);
        }
    }

    /** The session events of a code recorded, kept here or already posted. */
    protected static int recorded(String code) throws Exception {
        int count = 0;
        // The trailing comma keeps code "200" from also counting "2000" events.
        for (Event event : new Session().getEvents()) if (event.toCsv().startsWith("session," + code + ",")) count++;
        // Events already posted are counted from the server's sessions.
        JSONArray sessions = server("/sessions.json").getJSONArray("sessions");
        for (int i = 0; i < sessions.length(); i++) {
            JSONArray events = sessions.getJSONObject(i).getJSONArray("events");
            for (int j = 0; j < events.length(); j++) if (events.getJSONObject(j).getString("code").equals(code)) count++;
        }
        return count;
    }

    /** Steps the main looper until the condition holds, for work done on the SDK's threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for at most 20 s, stepping the looper so that work the SDK's threads
        // post to the main thread can run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs what was posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T> T await(CompletableFuture<T> future) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!future.isDone()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The future is already done, so a zero wait is enough; a failure is rethrown as an
        // ExecutionException.
        return future.get(0, TimeUnit.SECONDS);
    }

    /** A handler of the SDK's that completes the future with what it is given. */
    protected static Carnival.TagsHandler tags(CompletableFuture<java.util.List<String>> future) {
        return new Carnival.TagsHandler() {
            @Override
            public void onSuccess(java.util.List<String> tags) {
                future.complete(tags);
            }

            @Override
            public void onFailure(Error error) {
                future.completeExceptionally(error);
            }
        };
    }
}
