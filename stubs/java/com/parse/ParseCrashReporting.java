/*
 * Stand-in for Parse's crash reporting module (not served by any registry): logs that it is on.
 */
package com.parse;

import android.content.Context;
import android.util.Log;

public class ParseCrashReporting {
    public static void enable(Context context) {
        Log.i("ParseCrashReporting", "enabled for " + context.getPackageName());
    }
}
