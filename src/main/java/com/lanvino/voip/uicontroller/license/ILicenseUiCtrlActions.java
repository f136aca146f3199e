/*
 * Declares what a license screen can ask of its UI controller. It can check whether a license type
 * is licensed, and it can start or cancel key validation for that type. It can also fetch the
 * prompt text, purchase link, error text and connection type it displays. The nested enum names
 * the UI state while a verification runs.
 */
package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface ILicenseUiCtrlActions extends IUICtrlEvents {

	public enum ELicenseUiCtrlState implements IUIStateEnum
	{
		eIdle,
		eVerifyingBaseLicense,
		eVerifyingG729License
	}

	public boolean isLicensed(ELicenseType eLicenseType);
	public void validateLicense(ELicenseType eLicenseType, String key);
	public void cancelValidation(ELicenseType eLicenseType);
	/**
	 * Gives the verifying state that validateLicense will enter for the given license type.
	 */
	public ELicenseUiCtrlState getVerifyingUiState(ELicenseType eLicenseType);
	public String getLicenseVerificationErrorMessage(ELicenseVerificationError err);
	public INetworkCtrlObserver.EConnType getConnectionType();
	public String getStringOnTheTop(ELicenseType eLicenseType);
	public String getPurchaseLink(ELicenseType eLicenseType);
}
