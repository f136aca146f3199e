/*
 * Enumerates the base license kinds, each tied to the display string that getLicenseTypeString
 * returns.
 */
package com.lanvino.common.controller.license;

public enum EBaseLicenseType
{
	eFree             ("Free"),

	eTrial            ("Trial"),
    
    eAndroidMarket    ("Android Market"),

	eCounterpath      ("License Server");

	private String mLicenseString;

	EBaseLicenseType(String lType)
	{
		mLicenseString = lType;
	}


	public String getLicenseTypeString()
	{
		return mLicenseString;
	}

}
