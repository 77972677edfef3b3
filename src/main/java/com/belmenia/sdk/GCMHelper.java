/*
 * Checks whether Google Play services, which GCM needs, are usable on the device, and keeps the
 * GCM project id in a static field for the rest of the SDK.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Checks whether GCM is available and holds the GCM project id.
 */
class GCMHelper {

    // Used to verify the correct environment is setup for GCM
    public static boolean checkPlayServices(Context context) {
        
        int toReturn = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context.getApplicationContext());

        if (toReturn != ConnectionResult.SUCCESS) {
            // Recoverable errors and unsupported devices differ only in the log message; both
            // return false.
            if (GooglePlayServicesUtil.isUserRecoverableError(toReturn)) {
                Log.d("Carnival", "Error registering for GCM, Will try again");
            } else {
                Log.d("Carnival", "This device does not support GCM.");
            }
            return false;
        }
        Log.d("Carnival", "This device supports GCM.");
        return true;
    }

    /**
     * Null until setGcmProjectId is called; the value is shared across the whole process.
     */
    private static String GcmProjectId;

    public static String getGcmProjectId() {
        return GcmProjectId;
    }

    public static void setGcmProjectId(String gcmProjectId) {
        GcmProjectId = gcmProjectId;
    }

}
