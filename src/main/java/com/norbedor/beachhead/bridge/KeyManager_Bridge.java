/*
 * Returns advertising, attribution and analytics identifiers and tokens from native code as
 * strings, so Java keeps no copy of them here.
 */
package com.norbedor.beachhead.bridge;

public class KeyManager_Bridge
{
   public static native String getAdColonyAppId();
   public static native String getAdColonyZoneStore();
   public static native String getAdColonyZoneInternal();
   public static native String getAdColonyZoneExternal();
   
   public static native String getTapjoyConnect();
   public static native String getAdjustAppToken();
   public static native String getMixPanelToken();
}
