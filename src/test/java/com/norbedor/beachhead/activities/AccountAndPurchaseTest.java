/*
 * Tests the game's Parse account flows and its in-app billing purchases, reading the callback
 * lines the engine received from AppTestCase's engine log. Parse is set up in a @Before method,
 * but a static flag means only the first call does the setup. The account test takes a guest
 * through cached login, a cancelled Facebook login, sign-up, renaming and name clashes. The
 * purchase test connects a Store billing stub and covers price loading, buying, validation and
 * consuming. It then checks failure results, reloading after a Play Games sign-in, and unbinding
 * on dispose.
 */
package com.norbedor.beachhead.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.FacebookActivity;
import com.norbedor.beachhead.AppTestCase;
import com.norbedor.beachhead.managers.GPlayManager;
import com.norbedor.beachhead.managers.ParseManager;
import com.norbedor.beachhead.managers.PurchaseManager;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The player account on Parse and in-app purchases, against parse-server. */
public class AccountAndPurchaseTest extends AppTestCase {
    /**
     * Full product ids are this package name plus a short name, and the trailing dot lets the
     * short name be appended directly. getCostString, however, is asked with the short name alone.
     */
    private static final String PACKAGE = "com.norbedor.beachhead.";
    /**
     * Static so the flag outlives each test instance; initialiseParse sets it after the first
     * setup.
     */
    private static boolean parseInitialised;

    /** The billing service a test binds: it sells what it is asked for, at fixed prices. */
    private static class Store extends IInAppBillingService.Stub {
        /**
         * Skus that getPurchases reports as already owned. The test fills this list before
         * connecting the stub.
         */
        final List<String> owned = new ArrayList<String>();
        /**
         * Purchase tokens passed to consumePurchase, in call order, so the test can see which
         * items were consumed.
         */
        final List<String> consumed = new ArrayList<String>();
        /**
         * Counts getSkuDetails calls; a forced sign-in must add exactly one.
         */
        int detailRequests;

        /**
         * Builds one JSON details string for each id in ITEM_ID_LIST, always in USD with response
         * code 0. Ids ending in "large" cost 4.99 and all others 0.99. For example, coins_large
         * gives 4.99, which the app reports as "4.99 USD".
         */
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            detailRequests++;
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":\"" + sku + "\",\"price\":\"" + (sku.endsWith("large") ? "4.99" : "0.99")
                        + "\",\"price_currency_code\":\"USD\",\"title\":\"" + sku + "\",\"description\":\"\"}");
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        /**
         * Always answers with code 0 and a PendingIntent for a purchase action that carries the
         * sku. The test never fires it; it only checks the request code the app used.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        /**
         * Returns every owned sku with a receipt() record and the signature "signature-" plus the
         * sku, keeping the three lists in the same order. The continuation token is ignored, so
         * all items come back in one reply.
         */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            for (String sku : owned) {
                data.add(receipt(sku));
                signatures.add("signature-" + sku);
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return reply;
        }

        /**
         * Records the token and returns 0, so every consume succeeds.
         */
        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            return 0;
        }
    }

    /**
     * A purchase record in the JSON form the app parses, whose purchase token is "token-" plus the
     * sku. For example, the sku for coins_large gets token-com.norbedor.beachhead.coins_large,
     * which the test later looks for in consumed.
     */
    private static String receipt(String sku) {
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
    }

    @Before
    public void initialiseParse() {
        // Initialisation runs only once; the flag makes every later @Before call skip it.
        if (!parseInitialised) {
            ParseManager.initialiseParse("beachhead-app", "beachhead-client", System.getProperty("parse.url"));
            parseInitialised = true;
        }
    }

    /**
     * Walks the whole engine log and keeps overwriting the match, so it returns the last call with
     * the prefix, or null when none matches.
     */
    private String lastCall(String prefix) {
        String last = null;
        for (String call : engineCalls()) if (call.startsWith(prefix)) last = call;
        return last;
    }

    /**
     * Starts Facebook authentication and checks that it opened the Facebook activity for a result.
     * It then answers as cancelled and waits for the engine callback. With no Parse user the
     * callback reports failure; with a user logged in it reports that user.
     */
    private void facebookLoginCancelled() throws Exception {
        ParseManager.authenticateFacebook("100000000000001");
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        activity.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
        waitFor(() -> lastCall("ParseManager_Bridge.authenticateFacebookCB") != null);
    }

    @Test
    public void aGuestSignsUpKeepsAnAccountAndRenamesIt() throws Exception {
        // Before any sign-up there is no cached user, so the callback reports false.
        ParseManager.checkCachedLogIn();
        assertEngineGot("ParseManager_Bridge.checkCachedLogInCB(false, \"\", \"No Cached user was Found\")");
        facebookLoginCancelled();
        assertEngineGot("ParseManager_Bridge.authenticateFacebookCB(false, \"\", \"Parse User was NULL\")");

        // A random suffix keeps the name unique on a server that outlives each run.
        String name = "Sarge-" + UUID.randomUUID();
        ParseManager.loginAsGuest(name);
        waitFor(() -> lastCall("ParseManager_Bridge.loginAsGuestCB") != null);
        ParseUser user = ParseUser.getCurrentUser();
        // A success callback carries true, the user's object id and the session token. The same
        // tuple is expected from the later callbacks for this user.
        String success = "(true, \"" + user.getObjectId() + "\", \"" + user.getSessionToken() + "\")";
        assertEquals("ParseManager_Bridge.loginAsGuestCB" + success, lastCall("ParseManager_Bridge.loginAsGuestCB"));
        assertEquals(name, user.getUsername());

        ParseManager.checkCachedLogIn();
        assertEngineGot("ParseManager_Bridge.checkCachedLogInCB" + success);
        // The log is cleared so that lastCall sees only the next Facebook callback, not the
        // earlier failure.
        engineReset();
        facebookLoginCancelled();
        assertEquals("ParseManager_Bridge.authenticateFacebookCB" + success, lastCall("ParseManager_Bridge.authenticateFacebookCB"));

        String newName = name + "-renamed";
        ParseManager.setUsername(newName);
        waitFor(() -> lastCall("ParseManager_Bridge.setUsernameCB") != null);
        assertEquals("ParseManager_Bridge.setUsernameCB" + success, lastCall("ParseManager_Bridge.setUsernameCB"));

        // another player takes the old name: signing up with it, or renaming to it, fails
        ParseUser.logOut();
        // The first account now holds newName, so this sign-up fails with the username-taken
        // message.
        ParseManager.loginAsGuest(newName);
        waitFor(() -> lastCall("ParseManager_Bridge.loginAsGuestCB") != null);
        assertEquals("ParseManager_Bridge.loginAsGuestCB(false, \"\", \"Account already exists for this username.\")",
                lastCall("ParseManager_Bridge.loginAsGuestCB"));
        ParseManager.loginAsGuest(name + "-other");
        // The earlier failure is still the last entry, so the wait needs a call that starts with
        // true rather than any call at all.
        waitFor(() -> lastCall("ParseManager_Bridge.loginAsGuestCB").startsWith("ParseManager_Bridge.loginAsGuestCB(true"));
        engineReset();
        ParseManager.setUsername(newName);
        waitFor(() -> lastCall("ParseManager_Bridge.setUsernameCB") != null);
        assertEquals("ParseManager_Bridge.setUsernameCB(false, \"\", \"Not Logged In!\")", lastCall("ParseManager_Bridge.setUsernameCB"));
    }

    @Test
    public void purchasesAreLoadedBoughtValidatedAndConsumed() throws Exception {
        // With no billing service connected yet, the purchase fails at once with code 6 and the
        // message "service is null".
        PurchaseManager.purchaseItem(PACKAGE + "coins_small");
        assertEngineGot("PurchaseManager_Bridge.onPurchaseItemComplete(6, \"service is null\", \"NULL\")");

        Store store = new Store();
        store.owned.addAll(Arrays.asList(PACKAGE + "coins_large", PACKAGE + "unlock_campaign"));
        // The stub is handed to the app's service connection directly, as if the billing service
        // had bound.
        PurchaseManager.serviceConnection.onServiceConnected(new ComponentName("com.android.vending", "InAppBillingService"), store);
        // Loading prices also reads owned purchases. The owned consumable is validated and
        // consumed, while the non-consumable is kept as owned.
        PurchaseManager.loadPurchaseItems();
        idleMain();
        assertEngineGot("PurchaseManager_Bridge.onLoadPurchaseItemsComplete()");
        assertEquals("0.99 USD", PurchaseManager.getCostString("coins_small"));
        assertEquals("4.99 USD", PurchaseManager.getCostString("coins_large"));
        // An id with no details gives SIGN_IN instead of a price.
        assertEquals("SIGN_IN", PurchaseManager.getCostString("no_such_item"));
        assertEquals("the owned consumable is validated and consumed", Arrays.asList("token-" + PACKAGE + "coins_large"), store.consumed);
        assertTrue(PurchaseManager.ownsNonConsumable(PACKAGE + "unlock_campaign"));
        assertFalse(PurchaseManager.ownsNonConsumable(PACKAGE + "coins_large"));

        // a purchase: the buy intent, then the result through the activity
        String sku = PACKAGE + "coins_small";
        PurchaseManager.purchaseItem(sku);
        // The purchase is started for a result with request code 1001, and the results below are
        // delivered back with that code.
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", receipt(sku)).putExtra("INAPP_DATA_SIGNATURE", "signature-1"));
        // Waiting on the code-0 prefix skips the earlier code-6 failure. The success line repeats
        // the receipt, re-serialised as JSON, and the signature.
        waitFor(() -> lastCall("PurchaseManager_Bridge.onPurchaseItemComplete(0") != null);
        assertEquals("PurchaseManager_Bridge.onPurchaseItemComplete(0, \"" + new JSONObject(receipt(sku)) + "\", \"signature-1\")",
                lastCall("PurchaseManager_Bridge.onPurchaseItemComplete(0"));
        assertTrue(store.consumed.contains("token-" + sku));

        // a non-consumable: validated and answered, not consumed
        String unlock = PACKAGE + "unlock_campaign";
        // No purchaseItem call comes before this result; the activity result alone drives
        // validation.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", receipt(unlock)).putExtra("INAPP_DATA_SIGNATURE", "signature-2"));
        // The wait is on the signature because the earlier success with signature-1 already
        // matches the code-0 prefix.
        waitFor(() -> lastCall("PurchaseManager_Bridge.onPurchaseItemComplete(0").endsWith("\"signature-2\")"));
        assertFalse(store.consumed.contains("token-" + unlock));

        // failures: an unsigned receipt, a cancelled purchase, a result without data
        engineReset();
        // A signature of "NULL" is treated as unsigned, and the purchase fails with code 6 and
        // empty strings.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", receipt(sku)).putExtra("INAPP_DATA_SIGNATURE", "NULL"));
        waitFor(() -> lastCall("PurchaseManager_Bridge.onPurchaseItemComplete") != null);
        assertEquals("PurchaseManager_Bridge.onPurchaseItemComplete(6, \"\", \"\")", lastCall("PurchaseManager_Bridge.onPurchaseItemComplete"));
        engineReset();
        // A cancel passes its response code 1 through to the engine as it is.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEngineGot("PurchaseManager_Bridge.onPurchaseItemComplete(1, \"\", \"\")");
        engineReset();
        // A result with code 0 but no purchase data still fails with code 6.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        assertEngineGot("PurchaseManager_Bridge.onPurchaseItemComplete(6, \"\", \"\")");

        // a forced Play Games sign-in reloads the store
        int requests = store.detailRequests;
        // A Google account is added before Play Games is set up. After the forced sign-in, exactly
        // one more details request is expected.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        GPlayManager.initialise();
        GPlayManager.forceSignIn();
        idleMain();
        assertEquals(requests + 1, store.detailRequests);

        // dispose() must unbind the same connection the stub was handed through, which the shadow
        // application records.
        PurchaseManager.dispose();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(PurchaseManager.serviceConnection));
    }
}
