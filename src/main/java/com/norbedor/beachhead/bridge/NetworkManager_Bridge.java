/*
 * Native hooks for network status; isInternetEnabledCB receives the result of GoogleQueryTask's
 * reachability check.
 */
package com.norbedor.beachhead.bridge;

public class NetworkManager_Bridge
{
   public static native void jniInit();
   public static native void jniDispose();
   
   public static native void isInternetEnabledCB(boolean is_internet_enabled);
}
