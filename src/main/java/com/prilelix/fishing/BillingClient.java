/*
 * Wraps the store's in-app billing service for one app. startSetup binds the service and records
 * whether in-app items and subscriptions are supported. queryInventory, launchPurchaseFlow and
 * consume each call checkSetupDone first, so they work only after setup has succeeded. Queries and
 * consumptions call the service on a new thread and post their result to the main-thread handler,
 * where the disposed flag set by dispose can silence them. A purchase starts in
 * launchPurchaseFlow, which stores the request code and listener, and finishes in
 * handleActivityResult, to which the host activity must forward its activity results.
 */
package com.prilelix.fishing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing helper over the store's billing service (billing API version 3). It binds the
 * service, asks it for owned items, item details, purchases and consumptions, and reports what the
 * store answers. Every purchase the store reports is checked against the app's public key; a
 * purchase whose signature fails is dropped.
 */
public class BillingClient {
    private static final String TAG = "InAppBilling";
    /**
     * Passed as the version argument of every service call; setup asks isBillingSupported with
     * this same version.
     */
    private static final int API_VERSION = 3;

    // The store's response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // The helper's own result codes
    public static final int RESULT_REMOTE_EXCEPTION = -1001;
    public static final int RESULT_BAD_RESPONSE = -1002;
    public static final int RESULT_VERIFICATION_FAILED = -1003;
    public static final int RESULT_SEND_INTENT_FAILED = -1004;
    public static final int RESULT_USER_CANCELLED = -1005;
    public static final int RESULT_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int RESULT_UNKNOWN_ERROR = -1008;

    // The store's bundle keys
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * getPurchases returns this key when more owned items remain; queryPurchases passes it back to
     * fetch the next page.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * Key under which querySkuDetails puts its SKU list in the request bundle for getSkuDetails.
     */
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * launchPurchaseFlow buys only ITEM_TYPE_INAPP items; subscriptions are only read back as
     * owned items.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // How the store's billing service is bound
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * setPackage limits the bind intent to this one package, so no other app that declares the
     * action can receive it.
     */
    public static final String STORE_PACKAGE = "com.android.vending";

    /**
     * Called synchronously from startSetup when binding fails; otherwise called from
     * onServiceConnected.
     */
    interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    /**
     * inventory is null whenever result is a failure, and non-null on success.
     */
    interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    /**
     * purchase is null whenever result is not a success.
     */
    interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /**
     * Takes the purchase first and the result second, the reverse of the other listeners.
     */
    interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /**
     * True once the service is bound and supports in-app billing; false again after dispose().
     */
    boolean setupDone = false;

    /**
     * Set by dispose and never cleared; the callbacks that queryInventory and consume post check
     * it on the main thread, so results still being worked out in the background are dropped
     * rather than delivered.
     */
    private boolean disposed = false;
    private boolean debugLog = false;
    /**
     * Set by the second isBillingSupported call during setup; queryInventory reads it to decide
     * whether to fetch owned subscriptions too.
     */
    private boolean subscriptionsSupported = false;
    /**
     * Holds the application context, so bindService in startSetup and unbindService in dispose run
     * on the same context whatever the caller's lifetime.
     */
    private Context context;
    /**
     * A base64 X.509 key, decoded again by verifyPurchase on every check.
     */
    private String publicKey;
    /**
     * Bound to the main looper, so results from background threads reach listeners on the main
     * thread.
     */
    private Handler handler;
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose; background tasks copy it
     * into a local before they start.
     */
    private IInAppBillingService service = null;
    private ServiceConnection serviceConn = null;
    /**
     * requestCode, purchasingItemType and purchaseListener are set together by launchPurchaseFlow;
     * a non-null purchaseListener marks a purchase in flight, and handleActivityResult uses the
     * other two to match the result and build the Purchase.
     */
    private int requestCode;
    private String purchasingItemType;
    private PurchaseFinishedListener purchaseListener = null;

    public BillingClient(Context context, String publicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void setDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * Binds the store's billing service; the listener hears on the main thread whether the store
     * supports in-app billing.
     */
    public void startSetup(final SetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // setupDone becomes true only when the in-app check returns OK, whatever the subscription
        // check returns.
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                String packageName = context.getPackageName();
                BillingResult result;
                try {
                    // In-app support is required. A non-OK code here becomes the result as it
                    // stands; for example, 3 gives "Error checking for billing v3 support.
                    // (response: 3:Billing Unavailable)".
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new BillingResult(response, "Error checking for billing v3 support.");
                    } else {
                        // Subscription support is optional: a non-OK answer only leaves
                        // subscriptionsSupported false, and setup still succeeds.
                        response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
                        subscriptionsSupported = (response == BILLING_RESPONSE_RESULT_OK);
                        setupDone = true;
                        result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                    }
                } catch (RemoteException e) {
                    // setupDone stays false here, so the later operations still throw.
                    result = new BillingResult(RESULT_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onSetupFinished(result);
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(STORE_PACKAGE);
        // A false return means no service could be bound; the listener is told at once on the
        // calling thread.
        if (!context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                                                       "Billing service unavailable on device."));
        }
    }

    public boolean subscriptionsSupported() {
        return subscriptionsSupported;
    }

    /**
     * Asks the store for the owned items (in-app, and subscriptions where supported) and, when
     * querySkuDetails is set, for the details of the owned and the given in-app SKUs. The store is
     * asked on a background thread; the listener hears on the main thread.
     */
    public void queryInventory(final boolean querySkuDetails, final List<String> moreSkus, final InventoryListener listener) {
        // Throws IllegalStateException on the caller's thread before any thread starts, so a
        // missing setup never reaches the listener.
        checkSetupDone("queryInventory");
        // Taken now; the thread keeps using this reference even if dispose clears the field in the
        // meantime.
        final IInAppBillingService s = service;
        final String packageName = context.getPackageName();
        new Thread(new Runnable() {
            public void run() {
                BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    // Owned in-app purchases must be added first, because querySkuDetails builds
                    // its SKU list from the owned items already in the inventory.
                    inventory = new Inventory();
                    queryPurchases(s, packageName, inventory, ITEM_TYPE_INAPP);
                    if (querySkuDetails) {
                        querySkuDetails(s, packageName, inventory, ITEM_TYPE_INAPP, moreSkus);
                    }
                    // Owned subscriptions get no details; querySkuDetails is asked only for in-app
                    // items.
                    if (subscriptionsSupported) {
                        queryPurchases(s, packageName, inventory, ITEM_TYPE_SUBS);
                    }
                } catch (RemoteException e) {
                    result = new BillingResult(RESULT_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                    inventory = null;
                } catch (JSONException e) {
                    result = new BillingResult(RESULT_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                    inventory = null;
                } catch (FishingException2 e) {
                    // A non-OK store code thrown by the helpers keeps its own BillingResult, so
                    // the listener sees the store's code rather than a generic one.
                    result = e.getError();
                    inventory = null;
                }

                final BillingResult finalResult = result;
                final Inventory finalInventory = inventory;
                // If dispose runs before this posted runnable executes, the result is silently
                // dropped.
                handler.post(new Runnable() {
                    public void run() {
                        if (!disposed) listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the store for the buy screen of an in-app SKU and starts it for a result with
     * requestCode; the result comes back through handleActivityResult. A refusal by the store is
     * reported to the listener at once. Throws IllegalStateException before setup is done.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        try {
            logDebug("Constructing buy intent for " + sku);
            // The last argument is the developer payload, sent empty.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            // A bundle with no RESPONSE_CODE counts as OK.
            int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.e(TAG, "Unable to buy item, error response: " + getResponseDesc(response));
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored only once the store has returned a buy intent; handleActivityResult relies on
            // all three values being set.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            this.purchasingItemType = ITEM_TYPE_INAPP;
            // The three zeros are flagsMask, flagsValues and extraFlags, and the empty Intent adds
            // no fill-in values.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a later result with the same request code is not taken for this
            // purchase.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(RESULT_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onPurchaseFinished(new BillingResult(RESULT_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false unless this is the result of the buy screen started by launchPurchaseFlow; the
     * purchase it carries is passed on only when its signature checks out.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or having no purchase in flight, leaves the result for the
        // caller to handle itself.
        if (purchaseListener == null || requestCode != this.requestCode) return false;
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so each buy-screen result is delivered only once.
        purchaseListener = null;

        BillingResult result;
        Purchase purchase = null;
        // The checks run in this order: cancellation, missing data, any other result code, then
        // the store's code inside the data. For example, RESULT_CANCELED with null data reports
        // -1005, not -1002.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(RESULT_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new BillingResult(RESULT_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new BillingResult(RESULT_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // A missing RESPONSE_CODE extra counts as OK.
            int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new BillingResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || dataSignature == null) {
                result = new BillingResult(RESULT_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
            } else {
                try {
                    // Parsed before verification so the failure message can name the SKU; the
                    // parsed purchase is discarded if the signature fails.
                    purchase = new Purchase(purchasingItemType, purchaseData, dataSignature);
                    if (verifyPurchase(purchaseData, dataSignature)) {
                        result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } else {
                        result = new BillingResult(RESULT_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                        purchase = null;
                    }
                } catch (JSONException e) {
                    result = new BillingResult(RESULT_BAD_RESPONSE, "Failed to parse purchase data.");
                    purchase = null;
                }
            }
        }
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Asks the store on a background thread to consume the purchase; the listener hears on the
     * main thread.
     */
    public void consume(final Purchase purchase, final ConsumeFinishedListener listener) {
        checkSetupDone("consume");
        final IInAppBillingService s = service;
        final String packageName = context.getPackageName();
        new Thread(new Runnable() {
            public void run() {
                BillingResult result;
                try {
                    // The store identifies the purchase only by its token; the SKU appears only in
                    // messages.
                    int response = s.consumePurchase(API_VERSION, packageName, purchase.getToken());
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        result = new BillingResult(response, "Successful consume of sku " + purchase.getSku());
                    } else {
                        result = new BillingResult(response, "Error consuming sku " + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new BillingResult(RESULT_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                }

                final BillingResult finalResult = result;
                handler.post(new Runnable() {
                    public void run() {
                        // The purchase is passed back whether or not the consume succeeded.
                        if (!disposed) listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Unbinds the service; no listener hears anything afterwards.
     */
    public void dispose() {
        logDebug("Disposing.");
        // Once setupDone is cleared, any later query, purchase or consume throws
        // IllegalStateException.
        setupDone = false;
        disposed = true;
        // With no purchase in flight, handleActivityResult returns false for a buy screen that is
        // still open.
        purchaseListener = null;
        if (serviceConn != null) {
            context.unbindService(serviceConn);
        }
        serviceConn = null;
        service = null;
    }

    /**
     * The code and the store's name for it, e.g. "4:Item Unavailable".
     */
    public static String getResponseDesc(int code) {
        // Codes outside the known set still come back with their number; for example, 42 gives
        // "42:Unknown".
        String desc;
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: desc = "OK"; break;
            case BILLING_RESPONSE_RESULT_USER_CANCELED: desc = "User Canceled"; break;
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: desc = "Service Unavailable"; break;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: desc = "Billing Unavailable"; break;
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: desc = "Item Unavailable"; break;
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: desc = "Developer Error"; break;
            case BILLING_RESPONSE_RESULT_ERROR: desc = "Error"; break;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: desc = "Item Already Owned"; break;
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: desc = "Item Not Owned"; break;
            case RESULT_REMOTE_EXCEPTION: desc = "Remote Exception during initialization"; break;
            case RESULT_BAD_RESPONSE: desc = "Bad Response Received"; break;
            case RESULT_VERIFICATION_FAILED: desc = "Purchase Signature Verification Failed"; break;
            case RESULT_SEND_INTENT_FAILED: desc = "Send Intent Failed"; break;
            case RESULT_USER_CANCELLED: desc = "User Cancelled"; break;
            case RESULT_UNKNOWN_PURCHASE_RESPONSE: desc = "Unknown Purchase Response"; break;
            case RESULT_UNKNOWN_ERROR: desc = "Unknown Error"; break;
            default: desc = "Unknown"; break;
        }
        return code + ":" + desc;
    }

    /** Private helpers **/

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Adds the owned items of one type to the inventory, following the store's continuation
     * tokens; items whose signature fails are left out.
     */
    private void queryPurchases(IInAppBillingService s, String packageName, Inventory inventory, String itemType)
            throws RemoteException, JSONException, FishingException2 {
        // null asks for the first page.
        String continueToken = null;
        do {
            Bundle owned = s.getPurchases(API_VERSION, packageName, itemType, continueToken);
            int response = owned.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new FishingException2(response, "Error refreshing inventory (querying owned items).");
            }

            ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The two lists run in parallel: signatureList.get(i) is the signature for
            // purchaseDataList.get(i).
            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                if (verifyPurchase(purchaseData, signature)) {
                    // The Purchase is built only after its signature has passed.
                    inventory.addPurchase(new Purchase(itemType, purchaseData, signature));
                } else {
                    Log.w(TAG, "Purchase signature verification failed, purchase dropped: " + purchaseData);
                }
            }
            // A missing or empty token ends the paging loop.
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
    }

    /**
     * Adds the details of the owned items of one type and of moreSkus to the inventory.
     */
    private void querySkuDetails(IInAppBillingService s, String packageName, Inventory inventory, String itemType, List<String> moreSkus)
            throws RemoteException, JSONException, FishingException2 {
        // Owned SKUs come first, then any moreSkus not already listed; owned [a] with moreSkus [a,
        // b] gives [a, b]. moreSkus must not be null, because the loop iterates over it.
        ArrayList<String> skuList = new ArrayList<String>(inventory.getAllOwnedSkus(itemType));
        for (String sku : moreSkus) {
            if (!skuList.contains(sku)) skuList.add(sku);
        }
        // With nothing to ask about, getSkuDetails is not called and the inventory gets no
        // details.
        if (skuList.isEmpty()) return;

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = s.getSkuDetails(API_VERSION, packageName, itemType, querySkus);
        int response = skuDetails.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new FishingException2(response, "Error refreshing inventory (querying prices of items).");
        }
        // Each JSON string in the reply becomes one SkuDetails of the queried type.
        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            inventory.addSkuDetails(new SkuDetails(itemType, json));
        }
    }

    /**
     * True only when the signature is a valid SHA1withRSA signature of the purchase data under the
     * app's public key (base64 X.509); anything that cannot be checked fails.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key factory and key are rebuilt on every call rather than kept.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(Charset.forName("UTF-8")));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        // Debug messages are logged only after setDebugLogging(true); the warnings and errors
        // elsewhere are logged either way.
        if (debugLog) Log.d(TAG, msg);
    }
}
