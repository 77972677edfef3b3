/*
 * Declares the native entry points through which Java forwards app setup, activity lifecycle
 * events, surface changes and per-frame ticks to native code. Every method is static and native,
 * so this class keeps no state of its own.
 */
package com.norbedor.beachhead.bridge;

import android.content.res.AssetManager;
import android.view.Surface;

public class AppMain_Bridge
{          
   /**
    * Gives native initialisation the asset manager, external files directory, window width, height
    * and DPI, and an OS type code; disposeNativeApp is its counterpart.
    */
   public static native void initialiseNativeApp(AssetManager assetManager, String externalFilesDir, int windowWidth, int windowHeight, int windowDPI, int osType);
   public static native void disposeNativeApp();
   
   public static native void jniInit();
   public static native void jniDispose();
   
   public static native void onCreate();
   public static native void onStart();
   public static native void onRestart();
   public static native void onResume();
   
   public static native void onSurfaceCreated(Surface nativeSurface);
   public static native void onSurfaceChanged(Surface nativeSurface, int format, int width, int height );
   public static native void onSurfaceDestroyed(Surface nativeSurface);
   public static native void onWindowFocusChanged(boolean hasFocus);
   public static native void onPause();

   public static native void onStop();
   public static native void onDestroy();
   
   /**
    * Advances native code by one step; how often it runs is up to the caller.
    */
   public static native void tick();
}
