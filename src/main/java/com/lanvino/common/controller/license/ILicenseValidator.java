/*
 * Contract for producing a LicenseResponse for one license type and request against a given server
 * URL.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.xml.element.LicenseRequest;

interface ILicenseValidator
{
	public LicenseResponse validateLicense(ELicenseType licenseType, LicenseRequest licenseRequest, LicenseResponse resp, String licenseServerUrl);
}
