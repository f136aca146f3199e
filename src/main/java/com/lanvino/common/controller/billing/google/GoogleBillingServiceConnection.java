package com.lanvino.common.controller.billing.google;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the connection to the market's billing service, which this build can't
 * reach. It answers as a market with billing and no purchases does: billing is supported, a
 * restore finds nothing, and every purchase request comes back unpaid (canceled). Answers are
 * posted to the main thread, as the market's broadcasts arrive. Only a test's own call into
 * GoogleBillingImpl can report an item as purchased.
 */
public class GoogleBillingServiceConnection {

	private static final String TAG = "GoogleBillingServiceConnection";

	/** Base of the pending requests, keyed by request id. */
	abstract class BillingRequest {
		final long mRequestId;

		BillingRequest() {
			// The counter is shared by all connections and starts ids at 1, so the -1 default read
			// in handleCommand matches no request.
			mRequestId = ++sNextRequestId;
		}

		abstract void responseCodeReceived(GoogleBillingConsts.ResponseCode responseCode);
	}

	class RequestPurchase extends BillingRequest {
		final String mProductId;
		final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void responseCodeReceived(GoogleBillingConsts.ResponseCode responseCode) {
			mBillingImpl.responseCodeReceived(this, responseCode);
		}
	}

	class RestoreTransactions extends BillingRequest {
		@Override
		void responseCodeReceived(GoogleBillingConsts.ResponseCode responseCode) {
			mBillingImpl.responseCodeReceived(this, responseCode);
		}
	}

	private static long sNextRequestId = 0;

	private final GoogleBillingImpl mBillingImpl;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<Long, BillingRequest> mPendingRequests = new HashMap<Long, BillingRequest>();

	public GoogleBillingServiceConnection(GoogleBillingImpl billingImpl, Context context, ISettingsCtrlActions settingsCtrl) {
		mBillingImpl = billingImpl;
	}

	public boolean checkBillingSupported() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Posted rather than called, so the answer arrives after this method returns, as a
				// broadcast would.
				mBillingImpl.checkBillingSupportedResponse(true);
			}
		});
		return true;
	}

	public boolean requestPurchase(final String productId, final String developerPayload) {
		if (productId == null) {
			return false;
		}
		final RequestPurchase request = new RequestPurchase(productId, developerPayload);
		// send posts the response code first; the main handler runs posts in order, so
		// RESULT_USER_CANCELED arrives before the CANCELED purchase state.
		send(request, GoogleBillingConsts.ResponseCode.RESULT_USER_CANCELED);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// No order id, and the current time as the purchase time.
				mBillingImpl.purchaseResponse(GoogleBillingConsts.PurchaseState.CANCELED, productId, "", System.currentTimeMillis(), developerPayload);
			}
		});
		return true;
	}

	public boolean restoreTransactions() {
		send(new RestoreTransactions(), GoogleBillingConsts.ResponseCode.RESULT_OK);
		return true;
	}

	/**
	 * Commands forwarded from GoogleBillingReceiver. A response code is matched to its pending
	 * request. Purchase state changes need the market's signature, which nothing here can give, so
	 * they are not applied.
	 */
	public void handleCommand(Intent intent, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (GoogleBillingConsts.ACTION_RESPONSE_CODE.equals(action)) {
			// A missing request id reads as -1 and matches no pending request.
			long requestId = intent.getLongExtra(GoogleBillingConsts.EXTRA_REQUEST_ID, -1);
			// A missing response code reads as RESULT_ERROR.
			int index = intent.getIntExtra(GoogleBillingConsts.EXTRA_RESPONSE_CODE, GoogleBillingConsts.ResponseCode.RESULT_ERROR.ordinal());
			// Removed on the first answer, so a second answer for the same id is dropped.
			BillingRequest request = mPendingRequests.remove(requestId);
			if (request != null) {
				request.responseCodeReceived(GoogleBillingConsts.ResponseCode.valueOf(index));
			}
		} else {
			Log.w(TAG, "handleCommand - not applied: " + action);
		}
	}

	/** Queues the request and posts the market's answer to it as a RESPONSE_CODE command. */
	private void send(BillingRequest request, GoogleBillingConsts.ResponseCode answer) {
		// Stored before the answer is posted, so the posted command finds the request.
		mPendingRequests.put(request.mRequestId, request);
		final Intent response = new Intent(GoogleBillingConsts.ACTION_RESPONSE_CODE);
		response.putExtra(GoogleBillingConsts.EXTRA_REQUEST_ID, request.mRequestId);
		response.putExtra(GoogleBillingConsts.EXTRA_RESPONSE_CODE, answer.ordinal());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				handleCommand(response, 0);
			}
		});
	}
}
