/*
 * Implements PurchasingModel on the static PurchasingManager API of Amazon in-app purchasing.
 * Construction registers a PurchaseExtrasObserver that forwards results to the given callbacks;
 * purchase, user ID and inventory requests are fire-and-forget calls whose answers arrive through
 * that observer. It has nothing to dispose and consumes no activity results.
 */
package com.bravalia.robomaze;

import android.app.Activity;
import android.content.Intent;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;

public class AmazonPurchasingModel implements PurchasingModel {

    private final PurchasingActivityCallbacks purchasingCallbacks;

    public AmazonPurchasingModel(PurchasingActivityCallbacks purchasingCallbacks, Activity activity) {
        this.purchasingCallbacks = purchasingCallbacks;
        registerObserver(activity);
    }

    @Override
    public void registerObserver(Activity activity) {
        PurchaseExtrasObserver purchaseExtrasObserver = new PurchaseExtrasObserver(activity, purchasingCallbacks);
        PurchasingManager.registerObserver(purchaseExtrasObserver);
    }

    @Override
    public void buyProduct(String productSKU) {
        PurchasingManager.initiatePurchaseRequest(productSKU);
    }

    @Override
    public void initiateGetUserIdRequest() {
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void getInventory() {
        // Offset.BEGINNING asks for the whole purchase history, not just changes since the last
        // request.
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }
}
