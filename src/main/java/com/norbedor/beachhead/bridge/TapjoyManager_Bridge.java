/*
 * Declares only the native jniInit and jniDispose pair for the Tapjoy manager.
 */
package com.norbedor.beachhead.bridge;

public class TapjoyManager_Bridge
{
   public static native void jniInit();
   public static native void jniDispose();
}
