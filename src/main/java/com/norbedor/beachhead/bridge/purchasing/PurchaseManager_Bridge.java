/*
 * Native hooks for in-app purchasing. isConsumable asks native code whether an item ID is
 * consumable. The two callbacks report a purchase result, given as a response code, item ID and
 * receipt ID, and the completion of item loading.
 */
package com.norbedor.beachhead.bridge.purchasing;

public class PurchaseManager_Bridge 
{   
   public static native void jniInit();
   public static native void jniDispose();
   
   public static native boolean isConsumable(String itemId);
   public static native void onPurchaseItemComplete(int responseCode, String itemId, String receiptId);
   public static native void onLoadPurchaseItemsComplete();
}
