/*
 * Receives purchase results: inventory SKU lists, purchase successes, already-owned SKUs and an
 * update signal.
 */
package com.bravalia.robomaze;

import java.util.ArrayList;

public interface PurchasingActivityCallbacks {
    void onInventorySuccess(ArrayList<String> skus);

    void onPurchaseUpdate();

    void onPurchaseSuccess(String sku);

    void onAlreadyOwned(String sku);
}
