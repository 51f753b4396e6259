/*
 * Picks a PurchasingModel from the device manufacturer and forwards lifecycle events and purchase
 * requests to it. onStart registers the model's observer with the activity and onResume requests
 * the user ID, so registration comes first in the Android lifecycle. onDestroy disposes of the
 * model, and the other methods pass straight through.
 */
package com.bravalia.robomaze;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

public class PurchasingEngine {
    private final PurchasingModel purchasingModel;
    private final Activity baseActivity;
    /**
     * This is only set through setCurrentUser and is null until then.
     */
    private String currentUser;

    public PurchasingEngine(PurchasingActivityCallbacks purchasingActivity, Activity baseActivity){
        String manufacturer = Build.MANUFACTURER;
        // The comparison is made after upper-casing, so "Amazon" also matches. Every other
        // manufacturer gets GooglePurchasingModel.
        if(manufacturer.toUpperCase().equals("AMAZON")){
            purchasingModel = new AmazonPurchasingModel(purchasingActivity, baseActivity);
        } else {
            purchasingModel = new GooglePurchasingModel(purchasingActivity);
        }

        this.baseActivity = baseActivity;
    }

    public void onStart(){
        purchasingModel.registerObserver(baseActivity);
    }

    public void onResume() {
        purchasingModel.initiateGetUserIdRequest();
    }

    public void buyProduct(String productSKU) {
        purchasingModel.buyProduct(productSKU);
    }

    public String getCurrentUser() {
        return currentUser;
    }
    public void setCurrentUser(String userId){
        currentUser = userId;
    }


    public void onDestroy() {
        purchasingModel.dispose();
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return purchasingModel.handleActivityResult(requestCode, resultCode, data);
    }

    public void initiateInventoryQuery() {
        purchasingModel.getInventory();
    }
}
