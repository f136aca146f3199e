/*
 * Receives the response once a background license validation has completed.
 */
package com.lanvino.common.controller.license;

interface ILicenseValidatorListener
{
	public void onLicenseValidationFinished(LicenseResponse response);
}
