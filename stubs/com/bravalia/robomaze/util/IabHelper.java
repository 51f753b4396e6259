package com.bravalia.robomaze.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for IabHelper of Google's in-app billing v3 helper, which the project would have copied
 * in from Google's sample. No store and no network: it answers unpaid.
 * - Setup always succeeds. The public key is kept as given (not decoded, not checked).
 * - The inventory holds the purchases completed through any helper, until they are consumed: like
 *   the store's record of an account, it is kept for the whole process. clearStore() (test-only)
 *   empties it.
 * - launchPurchaseFlow starts a buy screen (an Intent with action BUY_ACTION and the SKU as extra
 *   EXTRA_SKU) for result, which nothing here answers. handleActivityResult for that request code
 *   completes the purchase only when resultCode is Activity.RESULT_OK (a test's own call);
 *   any other result code ends the flow as cancelled (response IABHELPER_USER_CANCELLED).
 * - A SKU still owned answers "already owned" (response 7) without starting the buy screen.
 * - The *Async calls answer on the main thread, after they return.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public static final String BUY_ACTION = "com.bravalia.robomaze.util.BUY";
    public static final String EXTRA_SKU = "sku";

    private static final String TAG = "IabHelper";

    private final String mSignatureBase64;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private static Inventory sInventory = new Inventory();
    private boolean mDebugLog;
    private boolean mDisposed;

    private int mRequestCode;
    private String mPurchasingItemSku;
    private String mPurchasingPayload;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Test-only: an empty store, as for an account that never bought anything. */
    public static void clearStore() {
        sInventory = new Inventory();
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("startSetup");
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        logDebug("queryInventoryAsync");
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), sInventory);
            }
        });
    }

    /**
     * Google's helper clears its in-progress flag here; this stub keeps no such flag.
     */
    public void flagEndAsync() {
    }

    /**
     * Google's helper throws IllegalStateException when setup is unfinished or another async call
     * is running; this stub checks neither.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("launchPurchaseFlow " + sku);
        if (sInventory.hasPurchase(sku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned"), null);
            return;
        }
        mRequestCode = requestCode;
        mPurchasingItemSku = sku;
        mPurchasingPayload = extraData;
        mPurchaseListener = listener;
        act.startActivityForResult(new Intent(BUY_ACTION).putExtra(EXTRA_SKU, sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (resultCode == Activity.RESULT_OK) {
            logDebug("Purchase successful: " + mPurchasingItemSku);
            Purchase purchase = new Purchase(mPurchasingItemSku, mPurchasingPayload);
            sInventory.addPurchase(purchase);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            // Any code but RESULT_OK lands here as cancelled; Google's helper reports cancelled
            // only for RESULT_CANCELED and reports other codes as an unknown response.
            logDebug("Purchase canceled: " + mPurchasingItemSku);
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        logDebug("consumeAsync " + purchase.getSku());
        sInventory.erasePurchase(purchase.getSku());
        post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    public void dispose() {
        logDebug("dispose");
        mDisposed = true;
        mPurchaseListener = null;
    }

    private void post(final Runnable r) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) r.run();
            }
        });
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
