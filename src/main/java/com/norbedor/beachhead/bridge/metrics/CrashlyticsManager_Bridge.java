/*
 * Declares native Crashlytics hooks: the JNI init and dispose pair, ndk_init, and the initialiseCB
 * callback into native code.
 */
package com.norbedor.beachhead.bridge.metrics;

public class CrashlyticsManager_Bridge
{
   public static native void jniInit();
   public static native void jniDispose();
   
   public static native void ndk_init();
   public static native void initialiseCB();
}
