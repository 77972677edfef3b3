/*
 * The host: stands in for the device that runs the app. It launches the manifest's launcher
 * activity on Robolectric through create, start, resume and window focus, fires the surface
 * callbacks, lets the render loop tick a few frames, then pauses, stops and destroys it, printing
 * the app's log. The device it gives has GLES 2.0 and a signed package, the host's part.
 */
package com.norbedor.beachhead.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.norbedor.beachhead.core.AppCore;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class DeviceHost {

    public static void main(String[] args) {
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.out));
        System.exit(core.run(Device.class).wasSuccessful() ? 0 : 1);
    }

    /** A device with GLES 2.0 whose package is signed and holds the permissions it asks for. */
    public static void prepareDevice() throws PackageManager.NameNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        String[] permissions = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // no advertising-id service on this device
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("30820122")};
    }

    /** Launches the launcher activity through create, start, resume, focus and its surface. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, launcher);
        controller.create().start().postCreate(null).resume();
        // making the window visible idles the main looper, where the render loop re-posts itself
        AppCore.exitMainLoop();
        controller.visible();
        controller.get().onWindowFocusChanged(true);
        SurfaceView surface = (SurfaceView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, surface.getWidth(), surface.getHeight());
        }
        return controller;
    }

    /** Runs a few frames of the render loop, which re-posts itself on the main looper. */
    public static void tick(int frames) {
        for (int i = 0; i < frames; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        @Test
        public void run() throws Exception {
            ShadowLog.stream = System.out;
            prepareDevice();
            ActivityController<? extends Activity> controller = launch();
            tick(3);
            controller.pause().stop().destroy();
        }
    }
}
