// Stand-in for the Amazon in-app purchasing SDK (billing service, not rebuilt): the user's past purchases.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final String mUserId;
	private final PurchaseUpdatesRequestStatus mStatus;
	private final Set<Receipt> mReceipts;
	private final Set<String> mRevokedSkus;
	private final Offset mOffset;
	private final boolean mMore;

	public PurchaseUpdatesResponse(String userId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts,
			Set<String> revokedSkus, Offset offset, boolean more) {
		mUserId = userId;
		mStatus = status;
		mReceipts = receipts;
		mRevokedSkus = revokedSkus;
		mOffset = offset;
		mMore = more;
	}

	public String getUserId() { return mUserId; }
	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return mStatus; }
	public Set<Receipt> getReceipts() { return mReceipts; }
	public Set<String> getRevokedSkus() { return mRevokedSkus; }
	public Offset getOffset() { return mOffset; }
	public boolean isMore() { return mMore; }
}
