/*
 * Forwards soft keyboard key events to native code as a key code and an action code, next to the
 * JNI init and dispose pair.
 */
package com.norbedor.beachhead.bridge;

public class SoftInputManager_Bridge
{
   public static native void jniInit();
   public static native void jniDispose();

   public static native void handleSoftInput_KeyEvent(int lastKeyPressed, int keyAction);
}
