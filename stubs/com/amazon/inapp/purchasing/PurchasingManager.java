package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for PurchasingManager of Amazon's in-app purchasing API (v1). No store and no network:
 * it answers unpaid. Each answer reaches the observer registered at the time of the call, posted
 * on the main thread after the call returns:
 * - registerObserver: onSdkAvailable(true) (a local stand-in counts as sandbox mode);
 * - initiateGetUserIdRequest: SUCCESSFUL with the user id LOCAL_USER_ID;
 * - initiatePurchaseUpdatesRequest: SUCCESSFUL with a receipt for each SKU set paid (none by default);
 * - initiatePurchaseRequest: FAILED, unless setPaid named the SKU: then SUCCESSFUL with its receipt.
 * A SKU containing "consumable" is a CONSUMABLE item, any other is ENTITLED.
 */
public final class PurchasingManager {
    public static final String LOCAL_USER_ID = "local-user";

    private static final Set<String> paidSkus = new HashSet<String>();
    private static BasePurchasingObserver observer;
    private static int lastRequestId;

    private PurchasingManager() {
    }

    /** For tests only: from now on a purchase of this SKU succeeds and purchase updates list it. */
    public static void setPaid(String sku) {
        paidSkus.add(sku);
    }

    public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        post(new Runnable() {
            public void run() {
                purchasingObserver.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final BasePurchasingObserver o = observer;
        post(new Runnable() {
            public void run() {
                o.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, LOCAL_USER_ID));
            }
        });
        return nextRequestId();
    }

    public static String initiatePurchaseRequest(String sku) {
        final BasePurchasingObserver o = observer;
        final PurchaseResponse response = paidSkus.contains(sku)
                ? new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt(sku))
                : new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        post(new Runnable() {
            public void run() {
                o.onPurchaseResponse(response);
            }
        });
        return nextRequestId();
    }

    /**
     * The offset is ignored and every paid SKU is listed on each call; Amazon's API returns only
     * the updates after the given offset.
     */
    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final BasePurchasingObserver o = observer;
        final Set<Receipt> receipts = new HashSet<Receipt>();
        for (String sku : paidSkus) {
            receipts.add(receipt(sku));
        }
        post(new Runnable() {
            public void run() {
                o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts));
            }
        });
        return nextRequestId();
    }

    private static Receipt receipt(String sku) {
        return new Receipt(sku, sku.contains("consumable") ? Item.ItemType.CONSUMABLE : Item.ItemType.ENTITLED);
    }

    private static String nextRequestId() {
        return Integer.toString(++lastRequestId);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
