/*
 * Native hooks for the Carnival manager; updateMessageCountsCB hands native code the current
 * message count.
 */
package com.norbedor.beachhead.bridge.advertising;

public class CarnivalLabsManager_Bridge
{
   public static native void jniInit();
   public static native void jniDispose();
   
   public static native void updateMessageCountsCB(int messageCount);
}
