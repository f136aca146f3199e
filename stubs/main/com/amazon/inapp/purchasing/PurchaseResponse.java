// Stand-in for the Amazon in-app purchasing SDK (billing service, not rebuilt): answer to a purchase request.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

	private final String mRequestId;
	private final String mUserId;
	private final PurchaseRequestStatus mStatus;
	private final Receipt mReceipt;

	public PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, Receipt receipt) {
		mRequestId = requestId;
		mUserId = userId;
		mStatus = status;
		mReceipt = receipt;
	}

	public String getRequestId() { return mRequestId; }
	public String getUserId() { return mUserId; }
	public PurchaseRequestStatus getPurchaseRequestStatus() { return mStatus; }
	public Receipt getReceipt() { return mReceipt; }

	@Override
	public String toString() {
		return "PurchaseResponse(" + mRequestId + ", " + mStatus + ")";
	}
}
