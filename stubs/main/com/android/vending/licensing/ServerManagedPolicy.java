// Stand-in for the Android Market licensing library (LVL): a policy that allows access only after
// the licence server answered LICENSED. With the stand-in LicenseChecker (which always refuses)
// it never allows access.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

	private LicenseResponse mLastResponse = LicenseResponse.RETRY;

	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}

	@Override
	public boolean allowAccess() {
		return mLastResponse == LicenseResponse.LICENSED;
	}

	@Override
	public void processServerResponse(LicenseResponse response, ResponseData rawData) {
		// Kept in memory; LVL persists it.
		mLastResponse = response;
	}
}
