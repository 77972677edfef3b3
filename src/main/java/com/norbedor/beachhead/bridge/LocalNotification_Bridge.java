/*
 * Declares only the native jniInit and jniDispose pair for local notifications.
 */
package com.norbedor.beachhead.bridge;

public class LocalNotification_Bridge
{
   public static native void jniInit();
   public static native void jniDispose();
}
