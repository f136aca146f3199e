/*
 * Connects the app's billing layer to the Amazon purchasing SDK. create registers the observer
 * that carries the SDK's answers back and reports billing as supported at once. purchase maps an
 * item to its SKU, starts the request and files it under the returned request id; purchase
 * responses take that entry out again and report the SKU's item as purchased or not. On each
 * resume the user id is asked for: a changed user resets all items and restarts purchase updates
 * from the beginning, while the same user resumes from the stored offset.
 */
package com.lanvino.common.controller.billing.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.IBillingImplListener;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Amazon billing implementation. Purchases go through the purchasing SDK; its answers come back
 * through AmazonBillingPurchasingObserver, which calls the process and response methods here.
 * Each purchase request is remembered by request id until its answer arrives.
 */
public class AmazonBillingImpl implements IBillingImpl {

	private static final String TAG = "AmazonBillingImpl";

	/** One page of a user's purchase updates. */
	public static class PurchaseUpdatesData {
		private final String mUserId;
		private final Set<Receipt> mReceipts;
		private final Set<String> mRevokedSkus;

		public PurchaseUpdatesData(String userId, Set<Receipt> receipts, Set<String> revokedSkus) {
			mUserId = userId;
			mReceipts = receipts;
			mRevokedSkus = revokedSkus;
		}

		public String getUserId() { return mUserId; }
		public Set<Receipt> getReceipts() { return mReceipts; }
		public Set<String> getRevokedSkus() { return mRevokedSkus; }
	}

	/** A purchase request in progress. */
	public static class PurchaseData {
		private final String mRequestId;
		private final String mSku;
		private String mPurchaseToken;

		public PurchaseData(String requestId, String sku) {
			mRequestId = requestId;
			mSku = sku;
		}

		public String getRequestId() { return mRequestId; }
		public String getSku() { return mSku; }
		public String getPurchaseToken() { return mPurchaseToken; }
	}

	private IBillingImplListener mListener = null;
	private ISettingsCtrlActions mSettingsCtrl;
	private String mCurrentUserId = null;
	/**
	 * Where the next purchase updates request starts; it goes back to BEGINNING whenever the user
	 * id changes.
	 */
	private Offset mPurchaseUpdatesOffset = Offset.BEGINNING;
	/**
	 * Guarded by this: purchase adds entries and updatePurchaseData removes them, and both are
	 * synchronized.
	 */
	private final Map<String, PurchaseData> mPendingPurchases = new HashMap<String, PurchaseData>();

	@Override
	public void create(Context appContext, ISettingsCtrlActions settingsCtrl, IBillingImplListener listener) {
		mListener = listener;
		mSettingsCtrl = settingsCtrl;
		PurchasingManager.registerObserver(new AmazonBillingPurchasingObserver(this, appContext));
		if (mListener != null) {
			// Support is reported without asking the SDK; a null user id later raises
			// AmazonBillingNotSupported instead.
			mListener.onBillingSupportedResult(true);
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public synchronized void purchase(EBillingItem item, Context activityContext) {
		String sku = AmazonBillingItemMap.getSku(item);
		if (sku == null) {
			Log.e(TAG, "purchase - no SKU for " + item);
			return;
		}
		String requestId = PurchasingManager.initiatePurchaseRequest(sku);
		// The key only exists once the request has started, and synchronization keeps a response
		// from looking it up before this put.
		mPendingPurchases.put(requestId, new PurchaseData(requestId, sku));
	}

	/** The user may change while the app is in the background, so it is asked again. */
	public void onActivityResumed() {
		PurchasingManager.initiateGetUserIdRequest();
	}

	void processGetUserIdResponse(String userId) {
		if (userId == null) {
			sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.AmazonBillingNotSupported, -1, ""));
			return;
		}
		// For example, null to "A" only stores "A" with no reset, since there was no earlier user;
		// a later "B" resets all items and restarts from BEGINNING.
		if (!userId.equals(mCurrentUserId)) {
			// Another user's purchases don't apply: start over from the first update.
			if (mCurrentUserId != null && mListener != null) {
				mListener.onResetAllItemsPurchasedState();
			}
			mCurrentUserId = userId;
			mPurchaseUpdatesOffset = Offset.BEGINNING;
			if (mSettingsCtrl != null) {
				mSettingsCtrl.set(ESetting.BillingAmazonCurrentUserId, userId);
			}
		}
		// Issued for a new user and for the same user alike, so each resume fetches updates from
		// the stored offset.
		PurchasingManager.initiatePurchaseUpdatesRequest(mPurchaseUpdatesOffset);
	}

	boolean isCurrentUser(String userId) {
		return userId != null && userId.equals(mCurrentUserId);
	}

	/**
	 * The offset is read by the next processGetUserIdResponse for the same user.
	 */
	void setPurchaseUpdatesOffset(Offset offset) {
		mPurchaseUpdatesOffset = offset;
	}

	/**
	 * Removing the entry means a repeated response with the same request id gets null; the token
	 * is set only when the response has a receipt.
	 */
	synchronized PurchaseData updatePurchaseData(PurchaseResponse purchaseResponse) {
		PurchaseData data = mPendingPurchases.remove(purchaseResponse.getRequestId());
		if (data != null && purchaseResponse.getReceipt() != null) {
			data.mPurchaseToken = purchaseResponse.getReceipt().getPurchaseToken();
		}
		return data;
	}

	/**
	 * Unlike the other response methods, this one takes data already returned by
	 * updatePurchaseData and does not check it for null.
	 */
	void purchaseResponseSuccess(PurchaseData purchaseData) {
		setPurchased(purchaseData.getSku(), true);
	}

	void purchaseResponseAlreadyEntitled(PurchaseResponse purchaseResponse) {
		PurchaseData data = updatePurchaseData(purchaseResponse);
		if (data != null) {
			setPurchased(data.getSku(), true);
		}
	}

	void purchaseResponseInvalidSKU(PurchaseResponse purchaseResponse) {
		PurchaseData data = updatePurchaseData(purchaseResponse);
		// An unknown request id still sends the notification, with an empty SKU.
		sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GenericError, -1,
				"Invalid item: " + (data == null ? "" : data.getSku())));
	}

	void purchaseResponseFailed(PurchaseResponse purchaseResponse) {
		PurchaseData data = updatePurchaseData(purchaseResponse);
		if (data != null) {
			// A failed purchase reports the item as not purchased, even if it was owned before.
			setPurchased(data.getSku(), false);
		}
	}

	void purchaseUpdatesResponseSuccess(PurchaseUpdatesData purchaseUpdatesData, Receipt receipt) {
		setPurchased(receipt.getSku(), true);
	}

	void purchaseUpdatesResponseSuccessRevokedSku(PurchaseUpdatesData purchaseUpdatesData, String revokedSku) {
		setPurchased(revokedSku, false);
	}

	/**
	 * SKUs with no matching item, or calls made before create sets a listener, are dropped
	 * silently.
	 */
	private void setPurchased(String sku, boolean purchased) {
		EBillingItem item = AmazonBillingItemMap.getItem(sku);
		if (item != null && mListener != null) {
			mListener.onItemPurchasedStateChange(item, purchased);
		}
	}

	private void sendNotification(BillingNotification notification) {
		if (mListener != null) {
			mListener.onBillingNotification(notification);
		}
	}
}
