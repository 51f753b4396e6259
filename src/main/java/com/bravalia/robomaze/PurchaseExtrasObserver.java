/*
 * Receives callbacks from the Amazon in-app purchasing SDK and turns them into calls on a
 * PurchasingActivityCallbacks. When the SDK becomes available it requests the user ID. On that
 * response it checks the status in a background task and at once asks for the full purchase
 * history. The history's ENTITLED SKUs go to onInventorySuccess in one batch, and the SKU of a
 * successful purchase goes to onPurchaseSuccess. Item data responses are handed to a background
 * task.
 */
package com.bravalia.robomaze;

import android.app.Activity;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class PurchaseExtrasObserver extends BasePurchasingObserver {

    /**
     * The activity this observer was registered with.
     */
    private final Activity baseActivity;

    /**
     * onPurchaseResponse skips its call when this is null, but the other paths call it directly,
     * so they need a non-null value.
     */
    private final PurchasingActivityCallbacks purchasingCallbacks;

    private static final String TAG = "Amazon-IAP";

    public PurchaseExtrasObserver(Activity purchasingActivity, PurchasingActivityCallbacks purchasingCallbacks) {
        super(purchasingActivity);
        this.baseActivity = purchasingActivity;
        this.purchasingCallbacks = purchasingCallbacks;
    }
  /*
   * Initiate a GetUserId request once the SDK is available.
   *
   * (non-Javadoc)
   * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onSdkAvailable(boolean)
   */

    @Override
    public void onSdkAvailable(final boolean isSandboxMode) {
        // The request is made whether or not isSandboxMode is set.
        PurchasingManager.initiateGetUserIdRequest();
    }

  /*
   * (non-Javadoc)
   * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onGetUserIdResponse(com.amazon.inapp.purchasing.GetUserIdResponse)
   */

    @Override
    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
        // The response is checked on a background thread. The result of the check is not passed to
        // anyone. The purchase history is asked for next, so owned items are restored.
        new GetUserIdAsyncTask().execute(getUserIdResponse);
        // Offset.BEGINNING asks for the history from its start, so past entitlements come back in
        // onPurchaseUpdatesResponse. This request is sent without waiting for the user ID task to
        // finish.
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);

    }

  /*
   * (non-Javadoc)
   * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onPurchaseUpdatesResponse(com.amazon
   * .inapp.purchasing.PurchaseUpdatesResponse)
   */

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // A new list is built for each response, so only this response's SKUs are reported.
        final ArrayList<String> skus = new ArrayList<String>();
        switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
            case SUCCESSFUL:
                for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {

                    // Only ENTITLED receipts are kept, and receipts of any other item type are
                    // skipped.
                    switch (receipt.getItemType()) {
                        case ENTITLED:
                            skus.add(receipt.getSku());
                            break;
                    }
                }

                break;
            // Other responses are ignored
            case FAILED:
                break;

            case NOT_SUPPORTED:
                break;
        }
        // A FAILED or NOT_SUPPORTED status, or a history with no entitled receipts, leaves the
        // list empty, and then no callback is made at all.
        if (!skus.isEmpty()) {
            purchasingCallbacks.onInventorySuccess(skus);

        }
    }

  /*
   * (non-Javadoc)
   * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onItemDataResponse(com.amazon.inapp.purchasing.ItemDataResponse)
   */

    @Override
    public void onItemDataResponse(final ItemDataResponse itemDataResponse) {

        // The response is processed on a worker thread, and this method returns at once.
        new ItemDataAsyncTask().execute(itemDataResponse);
    }

  /*
   * (non-Javadoc)
   * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onPurchaseResponse(com.amazon.inapp.purchasing.PurchaseResponse)
   */

    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        // A null response, null callbacks, a non-SUCCESSFUL status, or a null receipt or SKU each
        // drop the response silently. The item type is not checked here, so a successful purchase
        // of any type is reported, on the calling thread, and onPurchaseUpdate is not signalled.
        if (purchaseResponse != null && purchasingCallbacks != null &&
                purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL &&
                purchaseResponse.getReceipt() != null &&
                purchaseResponse.getReceipt().getSku() != null) {
            purchasingCallbacks.onPurchaseSuccess(purchaseResponse.getReceipt().getSku());

        }
  }


    /**
     * Checks whether the user ID request succeeded.
     */
    private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
		/*
     * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */

        @Override
        protected Boolean doInBackground(final GetUserIdResponse... params) {
            // Only the first argument is read, and onGetUserIdResponse passes exactly one.
            final GetUserIdResponse getUserIdResponse = params[0];
            Boolean returnValue = false;
            // Any status other than SUCCESSFUL leaves the result false.
            if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {

                final String userId = getUserIdResponse.getUserId();
                returnValue = true;
            }

            return returnValue;
        }




    }

    /**
     * Reports the given SKUs as inventory and then signals a purchase update on the main thread.
     */
    private class InventoryAsyncTask extends AsyncTask<ArrayList<String>, Void, Boolean> {

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */

        @Override
        protected Boolean doInBackground(final ArrayList<String>... skus) {
            // This runs on a worker thread, so onInventorySuccess is called off the main thread
            // here. It always reports success.
            purchasingCallbacks.onInventorySuccess(skus[0]);
            return true;
        }


        /**
         * onPostExecute runs on the main thread after doInBackground, so onPurchaseUpdate always
         * comes after onInventorySuccess.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                purchasingCallbacks.onPurchaseUpdate();
            }

        }
    }


    /**
     * Handles a PurchaseResponse. A successful consumable purchase is reported to the callbacks.
     */
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */

        @Override
        protected Boolean doInBackground(final PurchaseResponse... params) {
            final PurchaseResponse purchaseResponse = params[0];
            switch (purchaseResponse.getPurchaseRequestStatus()) {
                case SUCCESSFUL:
                    final Receipt receipt = purchaseResponse.getReceipt();

                    // Only CONSUMABLE receipts are reported. A successful purchase of another type
                    // breaks out and the task returns false.
                    switch (receipt.getItemType()) {

                        case CONSUMABLE:
                            // This runs on the worker thread, and onPurchaseSuccess is called
                            // before the receipt is passed to printReceipt.
                            purchasingCallbacks.onPurchaseSuccess(receipt.getSku());
                            printReceipt(purchaseResponse.getReceipt());
                            return true;
                    }

                    break;

                // INVALID_SKU and FAILED return false, and any other status reaches the final
                // return false.
                case INVALID_SKU:

                    return false;

                case FAILED:

                    return false;
            }
            return false;
        }

        /**
         * This runs on the main thread, and onPurchaseUpdate follows only a reported consumable
         * purchase.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                purchasingCallbacks.onPurchaseUpdate();
            }

        }
    }

    /**
     * Walks through the item data returned in an ItemDataResponse.
     */
    private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */

        @Override
        protected Void doInBackground(final ItemDataResponse... params) {
            final ItemDataResponse itemDataResponse = params[0];
            // SUCCESSFUL_WITH_UNAVAILABLE_SKUS falls through into SUCCESSFUL, so both statuses
            // reach the item-data loop. FAILED and any other status skip it.
            switch (itemDataResponse.getItemDataRequestStatus()) {
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    final Set<String> unavailableSkus = itemDataResponse.getUnavailableSkus();

                    for (final String s : unavailableSkus) {
                    }

                    // $FALL-THROUGH$
                case SUCCESSFUL:
                    final Map<String, Item> items = itemDataResponse.getItemData();

                    for (final String key : items.keySet()) {
                        final Item item = items.get(key);
                    }

                    break;
                case FAILED:
                    break;
            }

            return null;
        }
    }

    private void printReceipt(final Receipt receipt) {
    }

}
