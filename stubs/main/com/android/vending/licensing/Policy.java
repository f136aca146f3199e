// Stand-in for the Android Market licensing library (LVL): Policy decides from the licence
// server's answers whether the app may run. Only the members this app calls.
package com.android.vending.licensing;

public interface Policy {

	/** What the licence server answered. */
	enum LicenseResponse {
		LICENSED,
		NOT_LICENSED,
		RETRY
	}

	boolean allowAccess();

	void processServerResponse(LicenseResponse response, ResponseData rawData);
}
