/*
 * Native hooks for the AdColony manager; onVirtualCurrencyReward reports whether a reward
 * succeeded and its currency amount.
 */
package com.norbedor.beachhead.bridge.advertising;

public class AdColonyManager_Bridge
{
   public static native void jniInit();
   public static native void jniDispose();
   
   public static native void onVirtualCurrencyReward(boolean success, int amount);
}
