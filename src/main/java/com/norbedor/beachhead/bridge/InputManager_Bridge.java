/*
 * Forwards touch, gesture and hardware back-button input from Java to native code through static
 * native methods.
 */
package com.norbedor.beachhead.bridge;

public class InputManager_Bridge
{
   public static native void jniInit();
   public static native void jniDispose();

   /**
    * Each touch call carries a finger index so native code can follow several pointers at once,
    * plus that finger's x and y.
    */
   public static native void touchDown(int fingerNum, float x, float y);
   public static native void touchMove(int fingerNum, float x, float y);
   public static native void touchUp(int fingerNum, float x, float y);
   public static native void touchCancel(int fingerNum, float x, float y);

   public static native void moveVelocityChanged(float moveDist_X, float moveDist_Y);
   
   /**
    * Zoom calls pass the zoom factor and the centre point of the gesture.
    */
   public static native void zoomIn(float zoom, float centreX, float centreY);
   public static native void zoomOut(float zoom, float centreX, float centreY);

   public static native void handleHardwareBackButton();
}
