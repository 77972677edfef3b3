/*
 * Wraps AdColony rewarded (V4VC) ads. initialise registers one reward listener that forwards each
 * reward's success flag and amount to the bridge. showV4VCAd plays an ad for a zone.
 * getRewardsRemaining reports how many rewards a zone can still give, or zero when the zone is
 * unusable.
 */
package com.norbedor.beachhead.managers;

import com.norbedor.beachhead.bridge.advertising.AdColonyManager_Bridge;
import com.norbedor.beachhead.core.AppCore;
import com.norbedor.beachhead.core.LogType;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

public class AdColonyManager
{
    private static String LOG_TAG = "AdColonyManager";
    private static AdColonyV4VCListener sm_v4vcListener = null;

    public static void initialise()
    {
        // The null check means repeated calls register only one listener.
        if (sm_v4vcListener == null)
        {
            AppCore.log(LogType.VERBOSE, LOG_TAG, "showV4VCAd");
            sm_v4vcListener = new AdColonyV4VCListener ()
            {
                @Override
                public void onAdColonyV4VCReward (AdColonyV4VCReward _reward)
                {
                    AppCore.log(LogType.VERBOSE, LOG_TAG, "AdColonyV4VCListener fired");
                    AdColonyManager_Bridge.onVirtualCurrencyReward (_reward.success(), _reward.amount());
                }
            };
            AdColony.addV4VCListener (sm_v4vcListener);
        }
    }

    public static void showV4VCAd(String _zoneID)
    {
        // The ad asks the user to confirm before it plays and shows a result dialog afterwards.
        AdColonyV4VCAd ad = new AdColonyV4VCAd (_zoneID).withConfirmationDialog().withResultsDialog();
        ad.show();
    }

    public static int getRewardsRemaining(String _zoneID)
    {
        String status = AdColony.statusForZone(_zoneID);
        int rewardsAvailable = AdColony.getRemainingV4VCForZone(_zoneID);
        // Returns 0 unless the zone status is exactly "active" and the remaining count is
        // positive; for example, status "active" with -1 remaining gives 0, and status "loading"
        // with 3 remaining also gives 0.
        if (!"active".equals(status) || rewardsAvailable <= 0)
        {
            rewardsAvailable = 0;
        }
        return rewardsAvailable;
    }
}
