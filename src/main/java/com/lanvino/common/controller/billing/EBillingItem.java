/*
 * Lists the purchasable items, each tied to a setting that, when true, makes isPurchased report
 * the item as bought without a store purchase.
 */
package com.lanvino.common.controller.billing;

import com.lanvino.common.controller.settings.ESetting;

public enum EBillingItem {

	G729Codec(ESetting.FeatureAutoBuyG729),
	IMPSFeature(ESetting.FeatureAutoBuyImps),
	BroadWorksFeature(ESetting.FeatureAutoBuyBW),
	VideoFeature(ESetting.FeatureAutoBuyVideo),
	AMRWBCodec(ESetting.FeatureAutoBuyAmrwb),
	;
	private ESetting mAutoBuySetting = null;
	
	private EBillingItem(ESetting autoBuySetting) {
		mAutoBuySetting = autoBuySetting;
	}
	
	public ESetting getAutoBuySetting() {
		return mAutoBuySetting;
	}
	
}
