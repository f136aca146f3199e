/*
 * Maps the build's billing type string to EBillingType once and caches it; "none" and any unknown
 * string map to None.
 */
package com.lanvino.common.controller.billing;

import com.lanvino.common.util.Utils;

public class BillingUtils {

	private static EBillingType mBillingType = null;
	
	public static EBillingType getBillingType() {

		if(mBillingType == null) {
			
			String billingTypeStr = Utils.getBillingType();
			
			if(billingTypeStr.equals("none"))
				mBillingType = EBillingType.None;
			else if(billingTypeStr.equals("google"))
				mBillingType = EBillingType.Google;
			else if(billingTypeStr.equals("amazon"))
				mBillingType = EBillingType.Amazon;
			else
				mBillingType = EBillingType.None;
			
		}
		
		return mBillingType;
		
	}
	
	public static boolean isBillingAvailable() {
		// Reads only the cache, so it returns false until getBillingType has run once.
		return mBillingType != null && mBillingType != EBillingType.None;
	}

	
}
