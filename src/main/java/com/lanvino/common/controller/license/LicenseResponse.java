/*
 * Carries the outcome of one license call: the HTTP status, the parsed license on success or the
 * parsed error, the license type it belongs to, and an internal status for failures that produced
 * no usable HTTP reply.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.LicenseServer.EInternalStatus;
import com.lanvino.common.controller.license.xml.element.ClientLicense;
import com.lanvino.common.controller.license.xml.element.Error;

public class LicenseResponse
{
	/**
	 * Stays 0 when no HTTP reply was received.
	 */
	private int _httpResponseCode;
	private ClientLicense _clientLicense = null;
	/**
	 * Error here is the imported xml element type, not java.lang.Error.
	 */
	private Error _error = null;
	private ELicenseType _licenseType = null;

	/**
	 * Defaults to eInternalOk, so a response with no recorded failure reads as OK even if neither
	 * a license nor an error was set.
	 */
	private EInternalStatus _internalStatus = EInternalStatus.eInternalOk;

	public int getHttpResponseCode()
	{
		return _httpResponseCode;
	}

	public void setHttpResponseCode(int httpResponseCode)
	{
		this._httpResponseCode = httpResponseCode;
	}

	public ClientLicense getClientLicense()
	{
		return _clientLicense;
	}

	public void setClientLicense(ClientLicense clientLicense)
	{
		this._clientLicense = clientLicense;
	}

	public Error getError()
	{
		return _error;
	}

	public void setError(Error error)
	{
		this._error = error;
	}

	public ELicenseType getLicenseType()
	{
		return _licenseType;
	}
	
	public void setLicenseType(ELicenseType licenseType)
	{
		this._licenseType = licenseType;
	}
	
	
	public EInternalStatus getInternalStatus()
	{
		return _internalStatus;
	}

	/**
	 * Returns this so that callers can set the status and reassign or return the response in one
	 * expression.
	 */
	public LicenseResponse setInternalStatus(EInternalStatus eInternalStatus)
	{
		this._internalStatus = eInternalStatus;
		return this;
	}


}
