/*
 * Native hooks for system features; showAlertCB passes one string, named url, back to native code.
 */
package com.norbedor.beachhead.bridge;

public class SystemManager_Bridge
{
   public static native void jniInit();
   public static native void jniDispose();
   
   public static native void showAlertCB(String url);
}
