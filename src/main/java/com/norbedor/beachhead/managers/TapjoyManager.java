package com.norbedor.beachhead.managers;

import com.tapjoy.Tapjoy;

/**
 * Implementation of interface to third party ads library Tapjoy
 */
public class TapjoyManager {

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // Member Functions
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void reachedPPE(String _engagementId) {

        // Reports the engagement id to Tapjoy as a completed action.
        Tapjoy.actionComplete(_engagementId);
    }
}
