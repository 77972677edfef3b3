/*
 * Stand-in for the Tapjoy SDK (ads service, absent here): logs what it is given.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Only logs each call; connect returns true whatever key it gets.
 */
public class Tapjoy {
    public static boolean connect(Context context, String sdkKey) {
        Log.i("Tapjoy", "connect " + sdkKey);
        return true;
    }

    public static void onActivityStart(Activity activity) {
        Log.i("Tapjoy", "onActivityStart " + activity.getClass().getSimpleName());
    }

    public static void onActivityStop(Activity activity) {
        Log.i("Tapjoy", "onActivityStop " + activity.getClass().getSimpleName());
    }

    public static void actionComplete(String actionId) {
        Log.i("Tapjoy", "actionComplete " + actionId);
    }
}
