/*
 * Declares the callback that UI observers receive when a requested license verification finishes,
 * with its outcome, failure text and error code.
 */
package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface ILicenseUiCtrlObserver extends IUICtrlObserver {
	public void onRequestedLicenseVerified2(ELicenseType eLicenseType, boolean bOk, String failDescription, ELicenseVerificationError err);
}
