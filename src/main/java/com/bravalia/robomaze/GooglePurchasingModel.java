package com.bravalia.robomaze;

import android.app.Activity;
import android.content.Intent;

import com.bravalia.robomaze.util.IabHelper;
import com.bravalia.robomaze.util.IabResult;
import com.bravalia.robomaze.util.Inventory;
import com.bravalia.robomaze.util.Purchase;

import java.util.ArrayList;
import java.util.Random;

/**
 * Google Play billing implementation of PurchasingModel, built on IabHelper. Setup happens in
 * registerObserver, and every other entry point returns early while mHelper is null.
 */
public class GooglePurchasingModel implements PurchasingModel {
    // Debug tag, for logging
    private final String TAG = "GooglePurchasingModel";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The helper object
    private IabHelper mHelper;

    /**
     * Kept so that a failed purchase with response 7 can report which SKU is already owned,
     * because the failure callback gets no Purchase to read it from.
     */
    private String attemptingToPurchaseThisSKU;
    private final PurchasingActivityCallbacks purchasingCallbacks;

    private Activity baseActivity;

    public GooglePurchasingModel(PurchasingActivityCallbacks purchasingCallbacks) {
        this.purchasingCallbacks = purchasingCallbacks;
    }

    /**
     * Subtracts from each byte a value in 0..4 taken from a Random with a fixed seed, so every
     * call uses the same sequence. addOneString adds that same sequence, so for the letters, dots
     * and underscores of the SKUs the two undo each other. Example: if the first draws are 3 and
     * 1, "cd" becomes "`c".
     */
    public byte[] subtractOneString(byte[] data) {
        Random generator = new Random(474747);
        byte[] newData = new byte[data.length];

        for(int j = 0; j < data.length; ++j){
            newData[j] = (byte)(data[j] - generator.nextInt(5));
        }
        return newData;
    }

    @Override
    public void registerObserver(Activity baseActivity) {
        this.baseActivity = baseActivity;

        // Create the helper, passing it our context and the public key to verify signatures with
        String base64EncodedPublicKey = "PIMDIkENCgmqlkkG:{4CCTGGEAPEBU;EPIMEEkODAQHBuUv62vomyT}pD6mzdH8H8[[ZSdax6w:SuO7Isu|amVNnZq4Z5lZ-44qZaQNC5IkvRcr7wk;+:VIl6smh{l[Kvfbpq4J<oqbl][xRe2,SLeDozgRNTQ\\0xW\\NxsPWz.VfwWj28eO9dpyulvhO9[JZo|sm2iGqO{8zwmil|ih{w06Q;FbgMqPPexMg<RyqbLryX2gdE,2fKq[[VP2[5:XCuO1hT6DIT|=GlqexOoQMwJLh[:o9SKOvqQ18defHJ{8Brrzg/6xkH,[En<zTpWq74VsCNJ1/6cEWK|gdunlr=K[Myd]tPfZYOsXzsGE/QXYstSLXVUF3LA{WpeIKMGtXKxMFBTBB";

        byte[] base64here = base64EncodedPublicKey.getBytes();
        byte[] subtractOneStringBytes = subtractOneString(base64here);
        String subtractedBase64Encoded = ""; try { subtractedBase64Encoded = new String(subtractOneStringBytes, "UTF-8"); } catch (Exception e) {}
        base64EncodedPublicKey = subtractedBase64Encoded;

        // The check runs on the decoded key, not on the literal above.
        if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");

        mHelper = new IabHelper(baseActivity, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // If setup fails, no inventory query runs and mHelper stays non-null, so buyProduct
            // and getInventory still call into the helper.
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    private byte[] addOneString(byte[] data) {
        Random generator = new Random(474747);
        byte[] newData = new byte[data.length];

        for(int j = 0; j < data.length; ++j){
            newData[j] = (byte)(data[j] + generator.nextInt(5));
        }
        return newData;
    }

    @Override
    public void buyProduct(final String SKU) {
        if (mHelper == null) return;

        // Must be set before the flow is launched, because the purchase listener reads it on
        // failure.
        attemptingToPurchaseThisSKU = SKU;

        // Android's default charset is UTF-8, so this encoding matches the UTF-8 decoding used in
        // verifyDeveloperPayload.
        byte[] data = attemptingToPurchaseThisSKU.getBytes();
        byte[] addOneStringBytes = addOneString(data);
        String skuAddOneEncoded = ""; try { skuAddOneEncoded = new String(addOneStringBytes, "UTF-8"); } catch (Exception e) {}

        // The developer payload is the SKU with each byte shifted; verifyDeveloperPayload() reverses it.
        String payload = skuAddOneEncoded;
        try {
            // Clears IabHelper's in-progress flag first, so the launch is not refused because an
            // earlier async operation never finished.
            mHelper.flagEndAsync();
            mHelper.launchPurchaseFlow(baseActivity, SKU, RC_REQUEST, mPurchaseFinishedListener, payload);
        } catch (Throwable e) { }
    }

    @Override
    public void initiateGetUserIdRequest() {
    }


    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                // Response 7 is Play Billing's "item already owned". It is reported with the SKU
                // remembered in buyProduct.
                if(result.getResponse() == 7) {
                    purchasingCallbacks.onAlreadyOwned(attemptingToPurchaseThisSKU);
                }
                return;
            }
            // A purchase whose payload does not decode to its own SKU gets no success callback and
            // is not consumed.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            // Success is reported before consumption starts, and a failed consumption does not
            // take it back.
            purchasingCallbacks.onPurchaseSuccess(purchase.getSku());

            // if this is product that can receive more than one purchase (like a consumable)
            // we must consume the purchase for it to be able to be repurchased.
            if(purchase.getSku().equals("com.bravalia.robomaze.ten_hints_consumable")) {
                // Only the hint pack is consumed. Robot SKUs stay owned and are restored by the
                // inventory query.
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
            }
            else {
                // Collect the owned robot SKUs
                ArrayList<String> skuList = new ArrayList<String>();
                // Only the three robot SKUs are restored, and each must pass the same payload
                // check as a fresh purchase.
                Purchase purchase = inventory.getPurchase("com.bravalia.robomaze.blue_robot");
                if(purchase != null && verifyDeveloperPayload(purchase)) {
                    skuList.add("com.bravalia.robomaze.blue_robot");
                }

                purchase = inventory.getPurchase("com.bravalia.robomaze.pink_robot");
                if(purchase != null && verifyDeveloperPayload(purchase)) {
                    skuList.add("com.bravalia.robomaze.pink_robot");
                }

                purchase = inventory.getPurchase("com.bravalia.robomaze.orange_robot");
                if(purchase != null && verifyDeveloperPayload(purchase)) {
                    skuList.add("com.bravalia.robomaze.orange_robot");
                }

                // An empty list sends no callback, so owning nothing looks the same to callers as
                // a failed query.
                if(!skuList.isEmpty()) {
                    purchasingCallbacks.onInventorySuccess(skuList);
                }
            }
        }
    };

    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (!result.isSuccess()) {
                complain("Error while consuming: " + result);
            }
        }
    };

    /**
     * Reverses the shift applied in buyProduct. A payload made as addOneString(sku) loses the same
     * seeded draws here and matches the SKU exactly.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // The payload must decode back to the purchased SKU
        String sku = p.getSku();
        byte[] payloadByte = payload.getBytes();
        byte[] subtractOneStringBytes = subtractOneString(payloadByte);
        String subtractedPayloadString = ""; try { subtractedPayloadString = new String(subtractOneStringBytes, "UTF-8"); } catch (Exception e) {}

        return sku.equals(subtractedPayloadString);
    }

    private void complain(String message) {
    }

    @Override
    public void dispose() {
        if (mHelper != null) {
            try
            {
                mHelper.dispose();
            }
            catch(Exception e)
            {
            }
            // Cleared even if dispose threw, so later calls and the setup callback treat the model
            // as disposed.
            mHelper = null;
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false once disposed, so the caller handles the result itself.
        if (mHelper == null) return false;
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void getInventory() {
        if (mHelper == null) return;
        mHelper.queryInventoryAsync(mGotInventoryListener);
    }

}
