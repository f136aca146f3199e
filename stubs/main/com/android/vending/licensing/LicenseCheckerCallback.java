// Stand-in for the Android Market licensing library (LVL): receives the outcome of a licence
// check. Only the members this app uses.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	/** Errors in the app's own use of the licensing service. */
	enum ApplicationErrorCode {
		INVALID_PACKAGE_NAME,
		NON_MATCHING_UID,
		NOT_MARKET_MANAGED,
		CHECK_IN_PROGRESS,
		INVALID_PUBLIC_KEY,
		MISSING_PERMISSION
	}

	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);
}
