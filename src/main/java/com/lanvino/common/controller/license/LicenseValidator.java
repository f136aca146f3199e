package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.xml.element.LicenseRequest;

/**
 * Used by LicenseHelper's AsyncTask.
 * Sends the license request to the license server, unless a response is
 * already given, in which case it waits briefly and returns that response.
 */
public class LicenseValidator implements ILicenseValidator
{
	@Override
	public LicenseResponse validateLicense(ELicenseType licenseType, LicenseRequest licenseRequest, LicenseResponse resp, String licenseServerUrl)
	{
		LicenseResponse licenseResponse = resp;
		
		// The 2000 ms pause runs on the background thread. An interrupt ends it early, and the
		// given response is still returned.
		if(resp != null)
		{
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else
		{
			licenseResponse = LicenseServer.validateLicense(licenseType, licenseRequest, licenseServerUrl);
		}
		
		return licenseResponse;
	}

}
