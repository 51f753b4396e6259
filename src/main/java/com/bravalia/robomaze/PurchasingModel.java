/*
 * Abstracts one store's purchasing flow: observer registration, the user ID request, buying a SKU,
 * the inventory query, activity results and teardown.
 */
package com.bravalia.robomaze;

import android.app.Activity;
import android.content.Intent;

public interface PurchasingModel {
     void registerObserver(Activity baseActivity);

     void initiateGetUserIdRequest();

     void buyProduct(String productSKU);

     void getInventory();

    void dispose();

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
