/*
 * Receives the Amazon in-app purchasing SDK callbacks and hands each outcome to the
 * AmazonBillingImpl passed in at construction, which holds all billing state. User-id results are
 * forwarded directly, with null standing for failure. Item-data results are only logged.
 * Purchase-update and purchase responses are applied only when isCurrentUser accepts their user
 * id. Receipts, revoked SKUs and successful purchases are then processed on AsyncTask background
 * threads that call back into the same AmazonBillingImpl. Purchase updates arrive in pages: each
 * SUCCESSFUL page requests the next one when more remain, and stores the offset in the impl.
 */
package com.lanvino.common.controller.billing.amazon;

import android.content.Context;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.lanvino.common.util.Log;

import java.util.Set;

/**
 * Keeps no state of its own beyond the AmazonBillingImpl reference; every decision about users,
 * pending purchases and offsets is made by that object.
 */
public class AmazonBillingPurchasingObserver extends BasePurchasingObserver {
    
    /** This is the main billing class */
    private AmazonBillingImpl mBillingImpl;
    
    /**
     * @param context
     */
    public AmazonBillingPurchasingObserver(AmazonBillingImpl billingImpl, Context context) {
        super(context);
        
        // Every callback except onSdkAvailable and onItemDataResponse dereferences this field
        // without a check, so it must be non-null before the SDK delivers responses.
        mBillingImpl = billingImpl;
    }

    /**
     * Called when the SDK is ready to use. Only logs whether the app is running in test mode.
     */
    @Override
    public void onSdkAvailable(boolean isTestMode) {
        Log.i("AmazonBillingPurchasingObserver", "onSdkAvailable: isTestMode: " + isTestMode);
    }
    
    /**
     * Maps the status to a single processGetUserIdResponse call: the real id on SUCCESSFUL, null
     * on FAILED. Any other status value makes no call at all.
     */
    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        Log.i("AmazonBillingPurchasingObserver", "onGetUserIdResponse: requestId (" + 
                getUserIdResponse.getRequestId() + ") userIdRequestStatus: " + 
                getUserIdResponse.getUserIdRequestStatus() + ")");
        
        GetUserIdResponse.GetUserIdRequestStatus status = getUserIdResponse.getUserIdRequestStatus();
        switch(status){
            case SUCCESSFUL:
                String userId = getUserIdResponse.getUserId();
                Log.i("AmazonBillingPurchasingObserver", "onGetUserIdResponse: userId (" + userId + ")");
                mBillingImpl.processGetUserIdResponse(userId);
                break;
            case FAILED:
                // Passing null is how the impl learns that the user-id request failed, since no
                // separate failure method is called.
                mBillingImpl.processGetUserIdResponse(null);
                break;
        }
    }
    
    /**
     * Only logs. Neither success nor failure changes any state or triggers a retry here.
     */
    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        ItemDataResponse.ItemDataRequestStatus status = itemDataResponse.getItemDataRequestStatus();
        Log.i("AmazonBillingPurchasingObserver", "onItemDataResponse: itemDataRequestStatus (" + 
                status + ")");
        
        switch(status){
            case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                Set<String> unavailableSkus = itemDataResponse.getUnavailableSkus();
                // Builds a comma-separated list for the log, using an empty string to detect the
                // first element; for SKUs "a" and "b" the result is "a, b", and for an empty set
                // it stays "".
                String unavailableSkusStr = "";
                for(String sku : unavailableSkus){
                    if(!unavailableSkusStr.equals("")){
                        unavailableSkusStr += ", ";
                    }
                    unavailableSkusStr += sku;
                }
                Log.i("AmazonBillingPurchasingObserver", "onItemDataResponse: unavailable skus: " + 
                        unavailableSkusStr);
                // Falls through to the next case
            case SUCCESSFUL:
                Log.d("AmazonBillingPurchasingObserver", "onItemDataResponse: successful. The item " + 
                        "data map in this response includes the valid SKUs");
                break;
            case FAILED:
                Log.d("AmazonBillingPurchasingObserver", "onItemDataResponse: failed, should retry " + 
                        "request");
                break;
        }
    }
    
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        String userId = purchaseUpdatesResponse.getUserId();
        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status = purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus();
        Log.i("AmazonBillingPurchasingObserver", "onPurchaseUpdatesResponse: userId (" + 
                userId + ") purchaseUpdatesRequestStatus (" + status + ")");
        
        // Test and verify that the current user matches the userId that is contained in the response.
        if(!mBillingImpl.isCurrentUser(userId)){
            // TODO: handle situation in which they don't match
            Log.w("AmazonBillingPurchasingObserver", "onPurchaseUpdatesResponse: userId (" + 
                    userId + ") in response is NOT the same as current user!");
        }else{
            // Reached only when the response user matches the current user; for a mismatch,
            // receipts, revoked SKUs and the offset are all ignored.
            switch(status){
            case SUCCESSFUL:
                Set<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
                Set<String> revokedSkus = purchaseUpdatesResponse.getRevokedSkus();
                
                Log.i("AmazonBillingPurchasingObserver", "onPurchaseUpdatesResponse: (" + 
                        receipts.size() + ") receipts and (" + revokedSkus.size() + ") revoked SKUs");
                
                // Starts a background task only when there is something to apply, so an empty page
                // costs no thread.
                if(!receipts.isEmpty() || !revokedSkus.isEmpty()){
                    // The user id is taken from the response itself, which at this point has
                    // already passed the isCurrentUser check.
                    AmazonBillingImpl.PurchaseUpdatesData purchaseUpdatesResponseData = new AmazonBillingImpl.PurchaseUpdatesData(
                            purchaseUpdatesResponse.getUserId(), receipts, revokedSkus);
                    new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponseData);
                }
                
                // Request more data if available
                Offset offset = purchaseUpdatesResponse.getOffset();
                // The next page's response re-enters this method, so pages keep chaining until a
                // response reports no more updates.
                if(purchaseUpdatesResponse.isMore()){
                    Log.i("AmazonBillingPurchasingObserver", "onPurchaseUpdatesResponse: more " + 
                            "updates, call initiatePurchaseUpdatesRequest with offset: " + offset);
                    PurchasingManager.initiatePurchaseUpdatesRequest(offset);
                }
                
                // Remember the offset for the next updates request
                mBillingImpl.setPurchaseUpdatesOffset(offset);
                
                break;
            // The stored offset is not touched on failure, so it still points at the last
            // successfully handled page.
            case FAILED:
                Log.i("AmazonBillingPurchasingObserver", "onPurchaseUpdatesResponse: FAILED: " +
                        "response: " + purchaseUpdatesResponse);
                break;
            }
        }
    }
    
    
    /**
     * Handles the Purchase response. The callback's parameter includes the RequestId, userId, 
     * and PurchaseRequestStatus, which indicates the status of the initiatePurchaseRequest call.
     * If the status of the response is SUCCESSFUL, then the receipt parameter should contain the 
     * receipt of the purchase. The item type of the receipt is currently not checked. 
     * If the status of the response is INVALID_SKU, the request to purchase was not for a valid 
     * product. If the status of the response is ALREADY_ENTITLED, the customer has already 
     * purchased the item.
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        // Like purchase updates, the response is applied only when its user id matches the current
        // user; a mismatch is only logged.
        String requestId = purchaseResponse.getRequestId();
        String userId = purchaseResponse.getUserId();
        PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
        Log.i("AmazonBillingPurchasingObserver", "onPurchaseResponse: requestId (" + 
                requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");
        
        // Verify that the userId in the response matches the expected user. If they don't match, 
        // then it could mean that we did not clean up memory of the last user.
        if(!mBillingImpl.isCurrentUser(userId)){
            Log.i("AmazonBillingPurchasingObserver", "onPurchaseResponse: userId (" + userId + 
                    ") in response is NOT the same as current user!");
        }else{
            String sku = null;
            
            switch(status){
            case SUCCESSFUL:
                // Fulfill the Purchase!
                Receipt receipt = purchaseResponse.getReceipt();
                Log.i("AmazonBillingPurchasingObserver", 
                        "onPurchaseResponse: receipt itemType (" + receipt.getItemType() + ")" + 
                        " SKU (" + receipt.getSku() + ")" + 
                        " purchaseToken (" + receipt.getPurchaseToken() + ")");
                
                // Get the purchase data that we wrote to memory when we initiated the purchase request
                AmazonBillingImpl.PurchaseData purchaseDataForRequestId = mBillingImpl.updatePurchaseData(purchaseResponse);
                // updatePurchaseData returns null when the impl has no record of a purchase
                // started with this requestId, and in that case no fulfillment runs.
                if(purchaseDataForRequestId == null){
                    Log.i("AmazonBillingPurchasingObserver", "onPurchaseResponse: could not find " + 
                            "purchase data for requestId (" + purchaseResponse.getRequestId() + 
                            "), skipping fulfillment");
                    
                }else{
                    // The receipt was valid in the response, so fulfill the purchase in the background.
                    Log.i("AmazonBillingPurchasingObserver", "onPurchaseResponse: fulfill purchase " + 
                            "with AsyncTask");
                    // Fulfillment runs off the main thread; the callback returns right after
                    // scheduling it.
                    new PurchaseResponseSuccessAsyncTask().execute(purchaseDataForRequestId);
                }
                
                break;
            case ALREADY_ENTITLED:
                Log.i("AmazonBillingPurchasingObserver", "onPurchaseResponse: already entitled " + 
                        "for sku ( " + sku + ")");
                
                // The whole response is passed along, so the impl can look up the request by its
                // own fields.
                mBillingImpl.purchaseResponseAlreadyEntitled(purchaseResponse);
                
                break;
            case INVALID_SKU:
                Log.i("AmazonBillingPurchasingObserver", "onPurchaseResponse: invalid SKU! Should " +
                        "never get here!");

                // The response is delegated unchanged, leaving any cleanup of the pending request
                // to the impl.
                mBillingImpl.purchaseResponseInvalidSKU(purchaseResponse);

                break;
            case FAILED:
                Log.i("AmazonBillingPurchasingObserver", "onPurchaseResponse: failed so remove " + 
                        "purchase request from local storage");
                
                // Per the log text, the impl is expected to drop the stored purchase request for
                // this response.
                mBillingImpl.purchaseResponseFailed(purchaseResponse);
                
                break;
            }
        }
    }
    
    /**
     * Applies one page of purchase updates on a background thread. All receipts are handled first,
     * then all revoked SKUs, one call to the impl per entry, in set iteration order.
     */
    private class PurchaseUpdatesAsyncTask extends AsyncTask<AmazonBillingImpl.PurchaseUpdatesData, Void, Boolean> {
        @Override
        protected Boolean doInBackground(AmazonBillingImpl.PurchaseUpdatesData... data){
            // Only the first argument is read; the observer always calls execute with exactly one
            // PurchaseUpdatesData.
            AmazonBillingImpl.PurchaseUpdatesData purchaseUpdatesData = data[0];
            
            // SUCCESSFUL RECEIPTS
            Set<Receipt> receipts = purchaseUpdatesData.getReceipts();
            for(Receipt receipt : receipts){
                mBillingImpl.purchaseUpdatesResponseSuccess(purchaseUpdatesData, receipt);
                
                Log.i("AmazonBillingPurchasingObserver", "PurchaseUpdatesAsyncTask.doInBackground: " +
                        "completed for receipt with purchaseToken (" + receipt.getPurchaseToken() + ")");
            }
            
            // REVOKED SKUS
            Set<String> revokedSkus = purchaseUpdatesData.getRevokedSkus();
            for(String revokedSku : revokedSkus){
                mBillingImpl.purchaseUpdatesResponseSuccessRevokedSku(purchaseUpdatesData, revokedSku);
                
                Log.i("AmazonBillingPurchasingObserver", "PurchaseUpdatesAsyncTask.doInBackground: " +
                        "completed for rrevoked SKU (" + revokedSku + ")");
            }
            
            // The result is not read anywhere, since neither task overrides onPostExecute.
            return true;
        }
    }
    
    /**
     * Runs purchaseResponseSuccess for one purchase off the main thread, for the PurchaseData
     * returned by updatePurchaseData.
     */
    private class PurchaseResponseSuccessAsyncTask extends AsyncTask<AmazonBillingImpl.PurchaseData, Void, Boolean> {
        @Override
        protected Boolean doInBackground(AmazonBillingImpl.PurchaseData... data){
            // execute is always called with a single non-null PurchaseData, so only index 0 is
            // used.
            AmazonBillingImpl.PurchaseData purchaseData = data[0];
            
            mBillingImpl.purchaseResponseSuccess(purchaseData);
            
            Log.d("AmazonBillingPurchasingObserver", "PurchaseResponseSuccessAsyncTask." + 
                    "doInBackground: completed for requestId (" + purchaseData.getRequestId() + ")");
            
            return true;
        }
    }
}
