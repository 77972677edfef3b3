package com.norbedor.beachhead.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * Answers questions about the device and the display of the primary activity held by AppCore.
 */
public class DeviceManager
{
    /**
     * reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower, so
     * 2.0 is 0x20000 and 3.1 is 0x30001.
     */
    private static final int GLES_VERSION_2 = 0x20000;

    public static boolean isActivityFullscreen()
    {
        Activity activity = AppCore.getPrimaryActivity();
        // The flag is read from the current window attributes on each call, so later flag changes
        // are seen.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static boolean deviceSupportsGLES20()
    {
        ActivityManager activityManager = (ActivityManager) AppCore.getPrimaryActivity().getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= GLES_VERSION_2;
    }

    /**
     * The real size of the display, system decorations included.
     */
    public static Point getPhysicalDisplaySize()
    {
        Point size = new Point();
        // getRealSize includes the status and navigation bars, while getSize below leaves them
        // out.
        getDisplay().getRealSize(size);
        return size;
    }

    /**
     * The size the app can draw in, the display less the system decorations.
     */
    public static Point getDecoratedDisplaySize()
    {
        Point size = new Point();
        getDisplay().getSize(size);
        return size;
    }

    private static Display getDisplay()
    {
        return AppCore.getPrimaryActivity().getWindowManager().getDefaultDisplay();
    }
}
