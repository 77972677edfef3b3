/*
 * Stand-in for the Play Games sample helper BaseGameUtils: the error dialog of a failed sign-in
 * and the start of a connection failure's resolution.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class BaseGameUtils {
    private BaseGameUtils() {
    }

    public static Dialog showActivityResultError(Activity activity, int requestCode, int actResp, int errorDescription) {
        // Ignores actResp and does not show the dialog, unlike the sample helper.
        return makeSimpleDialog(activity, activity.getString(errorDescription));
    }

    /** Starts the resolution and answers true, or shows the fallback message and answers false. */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
                                                   int requestCode, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // reported as when there is no resolution
            }
        }
        makeSimpleDialog(activity, fallbackErrorMessage).show();
        return false;
    }

    private static Dialog makeSimpleDialog(Activity activity, String text) {
        return new AlertDialog.Builder(activity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
    }
}
