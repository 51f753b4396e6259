package com.bravalia.robomaze.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Inventory of Google's in-app billing v3 helper: the purchases owned, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * Holds purchases only; the sample also keeps SKU details.
     */
    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }
}
