/*
 * Commands a license controller accepts: checking and validating licenses per type, cancelling
 * validation, and configuring the key source and subscriber limits.
 */
package com.lanvino.common.controller.license;

public interface ILicenseCtrlActions
{
	public boolean isLicensed(ELicenseType licenseType);
	public void validateLicense(ELicenseType licenseType, String licenseKey);
	public void cancelValidation(ELicenseType licenseType);
	public void setKeySourceUrl(String url);
	public void setUserPortionAor(String sipAddress);

	public void setMaximumSubscribers(int maximumSubscribers);
}
