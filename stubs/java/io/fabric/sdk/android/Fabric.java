/*
 * Stand-in for Fabric (crash reporting service, absent here): starts the kits it is given and
 * logs them.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        // Logs kits; initializes none.
        for (Kit kit : kits) {
            Log.i("Fabric", "with " + kit.getClass().getName());
        }
        return new Fabric();
    }
}
