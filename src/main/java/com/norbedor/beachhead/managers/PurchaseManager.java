/*
 * Runs Google Play in-app purchases and checks each receipt on a Parse cloud function before the
 * game is told about it. Loading reads the item-to-store-id pairs from the Parse "Purchases" table
 * and pulls the price details from Play. It then handles purchases the account already owns.
 * purchaseItem starts the Play buy screen, and the result comes back through onActivityResult
 * under request code 1001. From there it goes to beginValidation. All state is static and shared,
 * sm_service must be bound through serviceConnection before anything reaches Play, and results go
 * to native code through PurchaseManager_Bridge.onPurchaseItemComplete.
 */
package com.norbedor.beachhead.managers;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.norbedor.beachhead.bridge.purchasing.PurchaseManager_Bridge;
import com.norbedor.beachhead.core.AppCore;
import com.norbedor.beachhead.core.LogType;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of interface to facilitate in-app purchases
 */
public class PurchaseManager {

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // Member Data
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    private static String LOG_TAG = "PurchaseManager";         // Logging tag, for easy identification

    /**
     * Holds the Play listing details for one store product id, built from one getSkuDetails JSON
     * entry. Price and CCode are later joined into the display string by getCostString.
     */
    private static class SkuDetail {

        public String ProductId;
        public String Price;
        public String CCode;
        public String Title;
        public String Description;

        public SkuDetail(String _productId, String _price, String _ccode, String _title, String _description) {

            ProductId = _productId;
            Price = _price;
            CCode = _ccode;
            Title = _title;
            Description = _description;
        }
    }

    /**
     * Holds a purchase that is waiting for cloud validation. If the receipt text does not parse as
     * JSON, the warning is logged and Reciept keeps its default null, while the other fields are
     * still set.
     */
    private static class PendingPurchase {

        public JSONObject Reciept;
        public String Signature;
        public String ProductId;
        public String PurchaseToken;
        /**
         * Decides what a successful validation does: a consumable is consumed on Play, and any
         * other purchase is added to sm_ownedNonConsumables.
         */
        public Boolean IsConsumable;

        public PendingPurchase(String _receipt, String _signature, String _productId, String _token, Boolean _consumable) {
            try {
                Reciept = new JSONObject(_receipt);
            } catch (JSONException e) {
                // TODO: Fail gracefully
                AppCore.log(LogType.WARN, LOG_TAG, "PendingPurchase CTor - Unable to convert Receipt into JSONObject: " + e);
            }
            Signature = _signature;
            ProductId = _productId;
            PurchaseToken = _token;
            IsConsumable = _consumable;
        }
    }


    /**
     * new Handler() binds to the looper of the thread that loads this class, so the consume
     * runnables posted here run on that thread and not inside the cloud call or its callback.
     */
    private static Handler sm_consumeHandler = new Handler();       // Handler used to consume purchases
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. The Play calls
     * below check it first, apart from the posted consume runnables.
     */
    private static IInAppBillingService sm_service;                // Reference to the Google In App Billing service java object
    private static String sm_currentSku = "";                      // Stores the item currently being purchased
    /**
     * Only one purchase is tracked at a time. Each owned consumable and each buy result replaces
     * it, and the background validation callbacks read this field when they run, not when they
     * were created.
     */
    private static PendingPurchase sm_pendingPurchase;
    /**
     * Keyed by the Play productId, which is the store id and not the game's item id.
     */
    private static Map<String,SkuDetail> sm_skuDetails = new HashMap<String,SkuDetail>();
    private static Map<String,String> sm_itemIdStoreIdMap = new HashMap<String,String>();
    private static Map<String,String> sm_storeIdItemIdMap = new HashMap<String,String>();
    /**
     * Holds Play store ids. Entries are appended without a duplicate check, so every load that
     * finds an owned item adds it again.
     */
    private static ArrayList<String> sm_ownedNonConsumables = new ArrayList<String>();


    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // Member Functions
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean ownsNonConsumable(String _sku) {
        // _sku must be a store id, because the list holds Play product ids and not game item ids.
        return sm_ownedNonConsumables.contains(_sku);
    }

    /**
     * Builds the store id list from Parse and then asks Play for the listing details of those ids.
     * If the Parse query fails, the bundle has no ITEM_ID_LIST, but the Play request is still
     * made.
     */
    private static void loadSkuDetails() {

        AppCore.log(LogType.VERBOSE, LOG_TAG, "load sku details");
        // retrieve and load the sku details
        try {
            Bundle skuListBundle = new Bundle();
            ArrayList<String> skuArray = new ArrayList<String>();

            // query the item id / store id pairs from the Purchases table
            try {
                ParseQuery<ParseObject> skuQuery = ParseQuery.getQuery("Purchases");
                // find() blocks until Parse returns every row of the table.
                List<ParseObject> skuList = skuQuery.find();
                for (ParseObject po : skuList) {
                    // Rows missing either column are skipped, so they have no mapping and no
                    // price.
                    if (po.has("product_id") && po.has("android_product")) {
                        sm_itemIdStoreIdMap.put(po.getString("product_id"), po.getString("android_product"));
                        sm_storeIdItemIdMap.put(po.getString("android_product"), po.getString("product_id"));
                        skuArray.add(po.getString("android_product"));
                    }
                }
                skuListBundle.putStringArrayList("ITEM_ID_LIST", skuArray);
            } catch (ParseException e) {
                AppCore.log(LogType.VERBOSE, LOG_TAG, "GetSkuList failed: " + e.toString());
            }

            if (sm_service != null) {
                // get the skuDetails from Google Play
                Bundle skuDetails = sm_service.getSkuDetails(3, AppCore.getPrimaryActivity().getPackageName(), "inapp", skuListBundle);
                AppCore.log(LogType.VERBOSE, LOG_TAG, "skuDetails = " + skuDetails.toString());
                // A zero response code is treated as success. On any other code the detail map is
                // left as it was, since entries are only ever added or overwritten and never
                // cleared.
                if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                    ArrayList<String> skuDetailsArray = skuDetails.getStringArrayList("DETAILS_LIST");
                    for (int i = 0; i < skuDetailsArray.size(); ++i) {
                        try {
                            JSONObject js = new JSONObject(skuDetailsArray.get(i));
                            sm_skuDetails.put(js.getString("productId"), new SkuDetail(js.getString("productId"),
                                    js.getString("price"),
                                    js.getString("price_currency_code"),
                                    js.getString("title"),
                                    js.getString("description")
                            ));
                        } catch (JSONException e) {
                            // A malformed or incomplete entry is logged and skipped, and the
                            // remaining entries are still loaded.
                            AppCore.log(LogType.VERBOSE, LOG_TAG, "getSkuDetails: " + e.toString());
                        }
                    }
                }
            }

        } catch (RemoteException e) {
            AppCore.log(LogType.VERBOSE, LOG_TAG, "loadPurchaseItems - getSkuDetails - lvl1 Exception: " + e.toString());
        }
    }

    private static void awardOwnedPurchases() {

        AppCore.log(LogType.VERBOSE, LOG_TAG, "consume owned purchases");

        // get the owned purchases from Google Play
        try {
            if (sm_service != null) {
                Bundle ownedItems = sm_service.getPurchases(3, AppCore.getPrimaryActivity().getPackageName(), "inapp", null);
                AppCore.log(LogType.VERBOSE, LOG_TAG, "ownedItems = " + ownedItems.toString());

                if (ownedItems.getInt("RESPONSE_CODE") == 0) {
                    // The three lists run in parallel, so index i in each one describes the same
                    // purchase.
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> purchaseSigList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String sku = ownedSkus.get(i);
                        String purchaseData = purchaseDataList.get(i);
                        String purchaseSig = purchaseSigList.get(i);
                        try {
                            JSONObject jo = new JSONObject(purchaseData);
                            String pToken = jo.getString("purchaseToken");
                            // The store id is turned back into a game item id for the consumable
                            // check. A store id that is not in the Purchases map passes null to
                            // the bridge.
                            if (PurchaseManager_Bridge.isConsumable(sm_storeIdItemIdMap.get(sku))) {
                                // Each owned consumable replaces the pending purchase and is
                                // validated at once in awarding mode. That call blocks and copies
                                // the token before any consume is posted, so the next loop pass
                                // can safely overwrite the field.
                                sm_pendingPurchase = new PendingPurchase(purchaseData, purchaseSig, sku, pToken, true);
                                beginValidation(true);
                            } else {
                                // Owned non-consumables are recorded as owned with no cloud
                                // validation.
                                sm_ownedNonConsumables.add(sku);
                            }
                        } catch (JSONException e) {
                            AppCore.log(LogType.VERBOSE, LOG_TAG, "loadPurchaseItems - getPurchases - lvl2 Exception: " + e.toString());
                        }
                    }
                }
            }

        } catch (RemoteException e) {
            AppCore.log(LogType.VERBOSE, LOG_TAG, "loadPurchaseItems - getPurchases lvl1 Exception: " + e.toString());
        }
    }

    /**
     * Prices and the id maps have to be loaded first, because awardOwnedPurchases uses
     * sm_storeIdItemIdMap to classify owned items. The bridge is told loading finished only after
     * both steps. initialiseInternal runs the same two steps without that notice.
     */
    public static void loadPurchaseItems() {

        loadSkuDetails();
        awardOwnedPurchases();
        PurchaseManager_Bridge.onLoadPurchaseItemsComplete();
    }

    public static void initialiseInternal() {

        loadSkuDetails();
        awardOwnedPurchases();
    }

    public static String getCostString(String _itemId) {

        String storeId = sm_itemIdStoreIdMap.get(_itemId);
        // Maps the item id to its store id and joins price and currency code. For example, price
        // "$0.99" and code "USD" give "$0.99 USD". If no details exist for the store id, because
        // they never loaded or the item is unmapped, it returns "SIGN_IN".
        return sm_skuDetails.containsKey(storeId) ? sm_skuDetails.get(storeId).Price + " " + sm_skuDetails.get(storeId).CCode : "SIGN_IN";
    }

    /**
     * Call the cloud function "awardPurchase" to award the item to the player.
     */

    private static boolean doCloudAward(String _sku) {
        boolean _success = false;
        // Reports success only when the blocking cloud call returns an object without an "error"
        // key. A ParseException is logged, and the method returns false.
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("purchaseId", _sku);
            ParseObject obj = ParseCloud.callFunction("awardPurchase", map);
            if (obj != null && !obj.has("error")) {
                _success = true;
            }
        } catch (ParseException exc) {
            AppCore.log(LogType.VERBOSE, LOG_TAG, exc.toString());
        }
        return _success;
    }

    /**
     * Execute a purchase request, based on the specified identifier.
     *
     * @param _sku Information about the item to be purchased
     */

    public static void purchaseItem(String _sku) {

        sm_currentSku = _sku;
        try {
            // Failures found before the buy screen opens are reported right away. On success, the
            // result arrives later through onActivityResult.
            if (sm_service == null) {
                PurchaseManager_Bridge.onPurchaseItemComplete(6, "service is null", "NULL");
                return;
            }
            // The developer payload, the last argument, is left empty.
            Bundle buyIntentBundle = sm_service.getBuyIntent(3, AppCore.getPrimaryActivity().getPackageName(), _sku, "inapp", "");
            int billingResponse = buyIntentBundle.getInt("RESPONSE_CODE");
            if (billingResponse == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                try {
                    // The request code 1001 must match the check in onActivityResult, or the buy
                    // result is ignored.
                    AppCore.getPrimaryActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                } catch (IntentSender.SendIntentException e) {
                    PurchaseManager_Bridge.onPurchaseItemComplete(billingResponse, "SendIntentException", "NULL");
                }
            } else {
                PurchaseManager_Bridge.onPurchaseItemComplete(billingResponse, "", "");
            }
        } catch (RemoteException e) {
            PurchaseManager_Bridge.onPurchaseItemComplete(6, "", "");
        }
    }

    /**
     * Whatever binds the billing service must pass this connection, because that is the only place
     * sm_service gets set or cleared.
     */
    public static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            sm_service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sm_service = IInAppBillingService.Stub.asInterface(service);
        }
    };

    public static void dispose() {

        if (sm_service != null) {
            // Unbinds only while a service is connected, since sm_service is null before
            // connection and after disconnection.
            AppCore.getPrimaryActivity().unbindService(serviceConnection);
        }
    }

    public static void onActivityResult(int _requestCode, int _resultCode, Intent _data) {

        // Results for any other request code are ignored here.
        if (_requestCode == 1001) {
            // A missing RESPONSE_CODE extra defaults to zero, so only the activity result code can
            // mark such a result as failed.
            int responseCode = _data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = _data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = _data.getStringExtra("INAPP_DATA_SIGNATURE");

            // -1 is Activity.RESULT_OK
            if (_resultCode == -1 && responseCode == 0) {
                try {
                    if (purchaseData != null) {
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");
                        String purchaseToken = jo.getString("purchaseToken");
                        // Whether the item is consumable comes from mapping the Play productId
                        // back to the game item id.
                        sm_pendingPurchase = new PendingPurchase(purchaseData, dataSignature, sku, purchaseToken, PurchaseManager_Bridge.isConsumable(sm_storeIdItemIdMap.get(sku)));
                        // begin server side validation
                        beginValidation(false);
                    } else {
                        PurchaseManager_Bridge.onPurchaseItemComplete(6, "", "");
                        AppCore.enterMainLoop();
                    }

                } catch (JSONException e) {
                    PurchaseManager_Bridge.onPurchaseItemComplete(6, "", "");
                    AppCore.enterMainLoop();
                }
            } else {
                PurchaseManager_Bridge.onPurchaseItemComplete(responseCode, "", "");
                AppCore.enterMainLoop();
            }
        }
    }

    /**
     * Has two modes. Awarding mode (true) re-handles owned consumables with a blocking cloud call
     * and sends nothing to the bridge. Purchase mode (false) validates a new buy in the background
     * and always ends with a report to the bridge.
     */
    private static void beginValidation(Boolean _isAwarding) {

        if (sm_pendingPurchase.ProductId == "") {
            AppCore.log(LogType.WARN, LOG_TAG, "::beginValidation - Unknown product id " + sm_pendingPurchase.ProductId);
            if (_isAwarding) return;
            PurchaseManager_Bridge.onPurchaseItemComplete(6, "", "");
            AppCore.enterMainLoop();
        }

        // These three keys are the arguments of the validatePurchase_Android cloud function.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("receipt", sm_pendingPurchase.Reciept.toString());
        params.put("signature", sm_pendingPurchase.Signature);
        params.put("item", sm_pendingPurchase.ProductId);

        if (_isAwarding == true) {
            // capture the purchase now, as sm_pendingPurchase may be replaced before the consume runs
            final String purchaseToken = sm_pendingPurchase.PurchaseToken;
            final String productId = sm_pendingPurchase.ProductId;
            // call the cloud code function awarding the item synchronously
            try {
                Map<String, Object> obj = ParseCloud.callFunction("validatePurchase_Android", params);
                // A response holding "errorCode" is only logged in awarding mode, and the purchase
                // is not consumed.
                if (obj != null && obj.containsKey("errorCode")) {
                    AppCore.log(LogType.VERBOSE, LOG_TAG, "beginValidation(awarding) returned error: " + obj.get("errorString"));
                } else {
                    sm_consumeHandler.post(new Runnable() {
                        public void run() {
                            try {
                                // Uses the token captured above, so a later pending purchase
                                // cannot change which purchase gets consumed.
                                int response = sm_service.consumePurchase(3, AppCore.getPrimaryActivity().getPackageName(), purchaseToken);
                                if (response != 0) {
                                    AppCore.log(LogType.FATAL, LOG_TAG, "beginValidation(awarding) Couldn't consume item id on google play '" + productId + "'");
                                }
                            } catch (RemoteException e) {
                                AppCore.log(LogType.VERBOSE, LOG_TAG, "beginValidation(awarding) ConsumeHandler Exception: " + e.toString());
                            }
                        }
                    });
                }
            } catch (ParseException exc) {
                // The receipt provided failed Play Store server side validation
                AppCore.log(LogType.FATAL, LOG_TAG, "beginValidation(awarding): " + exc.toString());
                AppCore.log(LogType.FATAL, LOG_TAG, "beginValidation(awarding): - consuming in the event of an invalid receipt!!");
                // Even a validation that throws still consumes the owned purchase, so it is not
                // returned by getPurchases on the next load.
                sm_consumeHandler.post(new Runnable() {
                    public void run() {
                        try {
                            int response = sm_service.consumePurchase(3, AppCore.getPrimaryActivity().getPackageName(), purchaseToken);
                            if (response != 0) {
                                AppCore.log(LogType.FATAL, LOG_TAG, "beginValidation(awarding) Couldn't consume item id on google play '" + productId + "'");
                            }
                        } catch (RemoteException e) {
                            AppCore.log(LogType.VERBOSE, LOG_TAG, "beginValidation(awarding) ConsumeHandler Exception: " + e.toString());
                        }
                    }
                });
            }
        } else {
            // call the cloud code function asynchronously
            ParseCloud.callFunctionInBackground("validatePurchase_Android", params, new FunctionCallback<Map<String, Object>>() {
                // Runs once the background cloud call finishes. A ParseException and a response
                // holding "errorCode" are both reported as code 6.
                public void done(Map<String, Object> response, ParseException e) {
                    if (e != null) {
                        // The receipt provided failed Play Store server side validation
                        AppCore.log(LogType.FATAL, LOG_TAG, "validatePurchase: " + e.toString());
                        PurchaseManager_Bridge.onPurchaseItemComplete(6, "", "");
                        AppCore.enterMainLoop();
                    } else {
                        // The receipt provided passed server side validation
                        try {
                            if (response != null && response.containsKey("errorCode")) {
                                AppCore.log(LogType.VERBOSE, LOG_TAG, "validatePurchase returned error: " + response.get("errorString"));
                                PurchaseManager_Bridge.onPurchaseItemComplete(6, "", "");
                                AppCore.enterMainLoop();
                            } else if (sm_pendingPurchase.IsConsumable == true) {
                                // For a consumable, the success report is sent from the posted
                                // runnable after the consume attempt, so it follows the consume
                                // call.
                                sm_consumeHandler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            // Reads sm_pendingPurchase when the runnable runs, not
                                            // when it was posted.
                                            int response = sm_service.consumePurchase(3, AppCore.getPrimaryActivity().getPackageName(), sm_pendingPurchase.PurchaseToken);
                                            if (response != 0) {
                                                AppCore.log(LogType.FATAL, LOG_TAG, "Couldn't consume item id on google play '" + sm_pendingPurchase.ProductId + "'");
                                            }
                                            // Success is reported with the receipt and signature
                                            // even when consumePurchase returns a non-zero code,
                                            // which is only logged.
                                            PurchaseManager_Bridge.onPurchaseItemComplete(0, sm_pendingPurchase.Reciept.toString(), sm_pendingPurchase.Signature);
                                            AppCore.enterMainLoop();
                                        } catch (RemoteException e) {
                                            AppCore.log(LogType.VERBOSE, LOG_TAG, "ConsumeHandler Exception: " + e.toString());
                                        }
                                    }
                                });
                            } else {
                                // remember the non-consumable as owned
                                sm_ownedNonConsumables.add(sm_pendingPurchase.ProductId);
                                PurchaseManager_Bridge.onPurchaseItemComplete(0, sm_pendingPurchase.Reciept.toString(), sm_pendingPurchase.Signature);
                                AppCore.enterMainLoop();
                            }
                        } catch (Exception exception) {
                            AppCore.log(LogType.VERBOSE, LOG_TAG, "JSON Exception: " + exception.getMessage());
                            PurchaseManager_Bridge.onPurchaseItemComplete(6, "", "");
                            AppCore.enterMainLoop();
                        }
                    }
                }
            });
        }
    }

}
