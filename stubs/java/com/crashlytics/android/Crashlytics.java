/*
 * Stand-in for Crashlytics (crash reporting service, absent here): logs what it is given.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    /**
     * Logs only; nothing reaches Crashlytics.
     */
    public static void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "setUserIdentifier " + identifier);
    }

    public static void setUserName(String name) {
        Log.i("Crashlytics", "setUserName " + name);
    }

    public static void log(String message) {
        Log.i("Crashlytics", "log " + message);
    }
}
