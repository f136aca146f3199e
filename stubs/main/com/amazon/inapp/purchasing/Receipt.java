// Stand-in for the Amazon in-app purchasing SDK (billing service, not rebuilt): the receipt of a purchase.
// Only the members this app uses.
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String mSku;
	private final String mItemType;
	private final String mPurchaseToken;

	public Receipt(String sku, String itemType, String purchaseToken) {
		mSku = sku;
		mItemType = itemType;
		mPurchaseToken = purchaseToken;
	}

	public String getSku() { return mSku; }
	public String getItemType() { return mItemType; }
	public String getPurchaseToken() { return mPurchaseToken; }
}
