/*
 * Native callbacks that deliver the results of account operations. Each passes a success flag, a
 * value such as an ID or username, and an error message, so native code learns the outcome and its
 * detail in one call.
 */
package com.norbedor.beachhead.bridge;

public class ParseManager_Bridge
{
   public static native void jniInit();
   public static native void jniDispose();
   
   public static native void authenticateFacebookCB(boolean success, String facebookId, String errorMessage);
   public static native void loginAsGuestCB(boolean success, String userId, String errorMessage);
   public static native void checkCachedLogInCB(boolean success, String userId, String errorMessage);
   public static native void setUsernameCB(boolean success, String username, String errorMessage);
}
