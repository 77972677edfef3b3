/*
 * Declares the native JNI pair for the MixPanel manager and its initialiseCB callback into native
 * code.
 */
package com.norbedor.beachhead.bridge.metrics;

public class MixPanelManager_Bridge
{
   public static native void jniInit();
   public static native void jniDispose();
   
   public static native void initialiseCB();
}
