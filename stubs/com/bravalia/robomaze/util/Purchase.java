package com.bravalia.robomaze.util;

/**
 * Stand-in for Purchase of Google's in-app billing v3 helper: the SKU bought and the developer
 * payload the purchase flow was given, echoed back as the store does.
 */
public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;

    /**
     * No order id, token or signature, unlike the sample.
     */
    Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
