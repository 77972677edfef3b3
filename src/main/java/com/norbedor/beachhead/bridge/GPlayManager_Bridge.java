/*
 * Declares native hooks for Google Play sign-in: the JNI init and dispose pair and callbacks for
 * sign-in and sign-out.
 */
package com.norbedor.beachhead.bridge;

public class GPlayManager_Bridge
{
   public static native void jniInit();
   public static native void jniDispose();
   
   public static native void signInCallback();
   public static native void signOutCallback();
}
