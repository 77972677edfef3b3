/*
 * Stand-in for AdColony's rewarded video ad: showing it in an active zone with rewards left
 * rewards every listener and uses one reward up; otherwise the listeners get a failed reward.
 */
package com.jirbo.adcolony;

import android.util.Log;

public class AdColonyV4VCAd {
    private final String zoneId;

    public AdColonyV4VCAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public AdColonyV4VCAd withConfirmationDialog() {
        return this;
    }

    public AdColonyV4VCAd withResultsDialog() {
        return this;
    }

    public boolean show() {
        int remaining = AdColony.getRemainingV4VCForZone(zoneId);
        boolean success = remaining > 0;
        if (success) {
            AdColony.zones.put(zoneId, remaining - 1);
        }
        Log.i("AdColony", "show " + zoneId + " success=" + success);
        for (AdColonyV4VCListener listener : AdColony.listeners) {
            // Listeners are rewarded at once; no video is played.
            listener.onAdColonyV4VCReward(new AdColonyV4VCReward(success, success ? 1 : 0));
        }
        return success;
    }
}
