// Stand-in for the Android Market licensing library (LVL). There is no licence server here: every
// check is answered NOT_LICENSED, handed to the policy, and the callback is told dontAllow().
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	private final Policy mPolicy;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		mPolicy = policy;
	}

	/**
	 * Never contacts the licensing service, unlike LVL.
	 */
	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		ResponseData data = new ResponseData();
		data.responseCode = 1; // NOT_LICENSED
		data.timestamp = System.currentTimeMillis();
		data.extra = "";
		mPolicy.processServerResponse(Policy.LicenseResponse.NOT_LICENSED, data);
		callback.dontAllow();
	}

	public synchronized void onDestroy() {
	}
}
