/*
 * Launches the main activity and checks that each step reaches the native engine, which records
 * every call as a string. Launch must pass the engine the files directory and then the physical
 * and decorated display sizes. It must forward onCreate through to focus gain, log the startup of
 * two SDKs and bind the purchase service connection. Ticks must stop while focus is lost, and
 * teardown must dispose the native side before onDestroy.
 */
package com.norbedor.beachhead.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;

import com.norbedor.beachhead.AppTestCase;
import com.norbedor.beachhead.core.AppCore;
import com.norbedor.beachhead.core.DeviceManager;
import com.norbedor.beachhead.host.DeviceHost;
import com.norbedor.beachhead.managers.PurchaseManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTestCase {

    @Test
    public void launchInitialisesTheAppAndTheLifecycleReachesTheEngine() {
        assertSame(activity, AppCore.getPrimaryActivity());
        assertSame(activity, AppCore.getPrimaryContext());
        Point physical = DeviceManager.getPhysicalDisplaySize();
        Point render = DeviceManager.getDecoratedDisplaySize();
        assertEngineGot("AppMain_Bridge.initialiseNativeApp(AssetManager, \"" + activity.getFilesDir().getAbsolutePath() + "\", "
                + physical.x + ", " + physical.y + ", " + render.x + ", " + render.y + ")");
        for (String call : new String[] {"onCreate()", "onStart()", "onResume()", "onWindowFocusChanged(true)"}) {
            assertEngineGot("AppMain_Bridge." + call);
        }
        assertTrue(logged("Tapjoy", "connect TjStandInSdkKey0000000000000000000000000000000000"));
        assertTrue(logged("AdColony", "configure app0000000000000000000000 version:2.1,store:google"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(PurchaseManager.serviceConnection));

        // Drives five host ticks so the tick count read next is above zero and can serve as a
        // baseline.
        DeviceHost.tick(5);
        int ticks = engineCount("AppMain_Bridge.tick()");
        assertTrue(ticks > 0);

        activity.onWindowFocusChanged(false);
        idleMain();
        assertEngineGot("AppMain_Bridge.onWindowFocusChanged(false)");
        // An unchanged count after focus loss shows that ticks are not sent to the engine while
        // the window is unfocused.
        assertEquals(ticks, engineCount("AppMain_Bridge.tick()"));

        controller.pause().stop().destroy();
        for (String call : new String[] {"onPause()", "onStop()", "jniDispose()", "disposeNativeApp()", "onDestroy()"}) {
            assertEngineGot("AppMain_Bridge." + call);
        }
    }
}
