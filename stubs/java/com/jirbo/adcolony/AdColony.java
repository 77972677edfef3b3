/*
 * Stand-in for the AdColony SDK (ads service, absent here). Configured zones are active and
 * offer a fixed number of rewarded videos (REWARDS_PER_ZONE); each shown ad uses one up.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdColony {
    static final int REWARDS_PER_ZONE = 5;
    static final Map<String, Integer> zones = new HashMap<String, Integer>();
    static final List<AdColonyV4VCListener> listeners = new ArrayList<AdColonyV4VCListener>();

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        Log.i("AdColony", "configure " + appId + " " + clientOptions);
        for (String zone : zoneIds) {
            if (!zones.containsKey(zone)) {
                zones.put(zone, REWARDS_PER_ZONE);
            }
        }
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        listeners.add(listener);
    }

    public static String statusForZone(String zoneId) {
        // Only active or invalid here; AdColony also reports states such as loading and off.
        return zones.containsKey(zoneId) ? "active" : "invalid";
    }

    public static int getRemainingV4VCForZone(String zoneId) {
        Integer remaining = zones.get(zoneId);
        return remaining != null ? remaining : 0;
    }

    public static void pause() {
        Log.i("AdColony", "pause");
    }

    public static void resume(Activity activity) {
        Log.i("AdColony", "resume");
    }
}
