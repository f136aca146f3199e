/*
 * Callbacks a license controller observer receives when a requested license check finishes or a
 * license is refused.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ILicenseCtrlObserver extends IRealCtrlObserver
{
	public void onRequestedLicenseVerified1(ELicenseType licenseType, boolean isLicensed, String errorString, ELicenseVerificationError extendedErrorInfo);
	public void onLicenseNotAllowed();
	
}
