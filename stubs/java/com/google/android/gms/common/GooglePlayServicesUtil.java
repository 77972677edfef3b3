/*
 * Stand-in for Google Play services' GooglePlayServicesUtil. The stand-in services are always
 * present, so availability answers SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS; Play services checks installation.
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }
}
