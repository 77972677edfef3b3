package com.norbedor.beachhead;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.norbedor.beachhead.activities.MainActivity;
import com.norbedor.beachhead.core.AppCore;
import com.norbedor.beachhead.host.DeviceHost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Launches the app as the host does before each test, and reads what the engine stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * BEACHHEAD_ENGINE_LOG must be set: new File(null) throws when this class loads.
     */
    private static final File ENGINE_LOG = new File(System.getenv("BEACHHEAD_ENGINE_LOG"));

    protected ActivityController<? extends Activity> controller;
    protected MainActivity activity;

    @Before
    public void launchApp() throws Exception {
        engineReset();
        DeviceHost.prepareDevice();
        controller = DeviceHost.launch();
        activity = (MainActivity) controller.get();
    }

    protected static void engineReset() throws IOException {
        // Creates the file or empties it, so later reads see only calls made from now on.
        Files.write(ENGINE_LOG.toPath(), new byte[0]);
    }

    protected static List<String> engineCalls() {
        try {
            // A log file that does not exist reads as no calls.
            return ENGINE_LOG.exists() ? Files.readAllLines(ENGINE_LOG.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static int engineCount(String call) {
        // Counts only whole lines equal to the call.
        return Collections.frequency(engineCalls(), call);
    }

    protected static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    protected static void assertEngineGot(String call) {
        assertTrue("the engine did not get " + call + " in " + engineCalls(), engineCalls().contains(call));
    }

    /**
     * Runs what is due on the main looper one task at a time, stopping the render loop before
     * each: code that re-enters the loop would make an idle() of the looper endless.
     */
    protected static void idleMain() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The loop is stopped before the first task too, since that task may enter it.
        AppCore.exitMainLoop();
        while (!main.isIdle()) {
            main.runOneTask();
            AppCore.exitMainLoop();
        }
    }

    /** Steps the main looper until the condition holds, for work done on other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Runs what is already due before the condition is first checked.
        idleMain();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idleMain();
        }
    }
}
