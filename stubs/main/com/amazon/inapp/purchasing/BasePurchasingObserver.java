// Stand-in for the Amazon in-app purchasing SDK (billing service, not rebuilt): receives the SDK's answers.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
	private final Context mContext;

	public BasePurchasingObserver(Context context) {
		mContext = context;
	}

	public void onSdkAvailable(boolean isTestMode) {}
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {}
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {}
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {}
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {}
}
