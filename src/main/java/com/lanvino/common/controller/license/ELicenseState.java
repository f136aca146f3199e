/*
 * Models license states as two flags (did the last check succeed, is the app licensed) and maps a
 * stored ordinal back to a state.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.util.Log;

public enum ELicenseState
{
	eNotLicensed(false, false),
	eLicensedPreviousAttemptSuccessful(true, true),
	/**
	 * A failed recheck keeps isLicensed true; only eNotLicensed and eLicenseExpired report
	 * unlicensed.
	 */
	eLicensedPreviousAttemptNotSuccessful(false, true),
	eLicenseExpired(false, false);
	
	private boolean mPreviousLicenseCheckWasSuccessful;
	private boolean mbIsLicensed;

	ELicenseState(boolean bPreviousLicenseCheckWasSuccessful, boolean bIsLicensed)
	{
		mPreviousLicenseCheckWasSuccessful = bPreviousLicenseCheckWasSuccessful;
		mbIsLicensed = bIsLicensed;
	}

	public boolean getPreviousLicenseCheckWasSuccessful()
	{
		return mPreviousLicenseCheckWasSuccessful;
	}

	public boolean isLicensed()
	{
		return mbIsLicensed;
	}
	
	/**
	 * Matches by ordinal, so reordering the constants changes what stored ints decode to. A value
	 * with no matching constant is logged and returns null.
	 */
	static ELicenseState fromInt(int i)
	{
		ELicenseState eLState = null;
		for(ELicenseState lState : ELicenseState.values())
		{
			if (i == lState.ordinal())
			{	
				eLState = lState;
				break;
			}
		}
		if(eLState == null)
			Log.e("ELicenseState", "It is not possible to got LicenseControllerState from specified int, i=" + i);
		
		return eLState;
	}
	
}
