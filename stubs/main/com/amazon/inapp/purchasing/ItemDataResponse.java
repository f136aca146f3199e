// Stand-in for the Amazon in-app purchasing SDK (billing service, not rebuilt): answer to an item data request.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class ItemDataResponse {
	public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

	private final ItemDataRequestStatus mStatus;
	private final Set<String> mUnavailableSkus;

	public ItemDataResponse(ItemDataRequestStatus status, Set<String> unavailableSkus) {
		mStatus = status;
		mUnavailableSkus = unavailableSkus;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() { return mStatus; }
	public Set<String> getUnavailableSkus() { return mUnavailableSkus; }
}
