/*
 * Holds each license type's state machine and the check timing supplied by the server. Enum
 * constants are single instances, so these fields are mutable process-wide state shared by every
 * user of a constant. extractDataFromClientLicense copies timing and expiry from a server reply,
 * and setTimeOfLastLicCheck records when a check ran. updateCurrentLicenseState then moves the
 * state using both values, and isLicensed reads the result through the current ELicenseState.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.xml.element.ClientLicense;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.util.Log;

public enum ELicenseType
{
	eBaseLicense,
	eG729License;
	
	/**
	 * Each type starts unlicensed with an empty entered key until a check succeeds or a key is
	 * set.
	 */
	private ELicenseState mCurrentLicenseState = ELicenseState.eNotLicensed;
	private String mEnteredKey = "";
	
	/**
	 * All timing fields are in seconds and stay 0 until extractDataFromClientLicense or the
	 * setters fill them.
	 */
	private long mInitialCheckDelayInSec;
	private long mMinimumCheckIntervalInSec;
	private long mCheckIntervalRangePercent;
	private long mTimeOfLastLicCheckInSec;
	private long mExpireTimeInSec;
	
	public boolean isLicensed()
	{
		return mCurrentLicenseState.isLicensed();
	}

	void setCurrentLicenseState(ELicenseState licenseState)
	{
		mCurrentLicenseState = licenseState;
	}
	
	ELicenseState getCurrentLicenseState()
	{
		return mCurrentLicenseState;
	}

	String getBrand(ISettings<ESetting> settings)
	{
		// Reads the brand from the settings entry that belongs to this type.
		if(this == eBaseLicense)
			return settings.getStr(ESetting.BaseLicenseBrand);
		else if(this == eG729License)
			return settings.getStr(ESetting.G729LicenseBrand);
		else
			return null;
	}

	/**
	 * A successful request always yields eLicensedPreviousAttemptSuccessful. A failure never
	 * promotes eNotLicensed or eLicenseExpired; it can only demote a licensed state.
	 */
	void updateCurrentLicenseState(boolean bSuccessfulRequest)
	{
		if(bSuccessfulRequest)
		{
			mCurrentLicenseState = ELicenseState.eLicensedPreviousAttemptSuccessful;
		}
		else
		{
			switch(mCurrentLicenseState)
			{
				case eLicensedPreviousAttemptSuccessful:
				case eLicensedPreviousAttemptNotSuccessful:
					// Compares the stored last-check time, so that time must be set before this
					// call. For example, a last check at 1000 with expiry 900 gives
					// eLicenseExpired, while expiry 1200 keeps the type licensed but marks the
					// attempt unsuccessful.
					if(mTimeOfLastLicCheckInSec > mExpireTimeInSec)
					{
						mCurrentLicenseState = ELicenseState.eLicenseExpired;
					}
					else
						mCurrentLicenseState = ELicenseState.eLicensedPreviousAttemptNotSuccessful;
					break;
					
				case eNotLicensed:
				case eLicenseExpired:
					break;
					
				default:
					Log.e("unexpected license state, mCurrentLicenseState=" + mCurrentLicenseState);
					break;
			}
		}
	}
	
	void setTimeOfLastLicCheck(long time)
	{
		mTimeOfLastLicCheckInSec = time;
	}
	
	long getTimeOfLastLicCheck()
	{
		return mTimeOfLastLicCheckInSec;
	}
	
	void setInitialCheckDelay(long inititialCheckIntervalInSec)
	{
		mInitialCheckDelayInSec = inititialCheckIntervalInSec;
	}
	
	long getInitialCheckDelay()
	{
		return mInitialCheckDelayInSec;
	}

	void setMinimumCheckInterval(long minCheckIntervalInSec)
	{
		mMinimumCheckIntervalInSec = minCheckIntervalInSec;
	}
	
	long getMinimumCheckIntervalInSec()
	{
		return mMinimumCheckIntervalInSec;
	}

	void setCheckIntervalRangePercent(long checkIntervalRangePercent)
	{
		mCheckIntervalRangePercent = checkIntervalRangePercent;
	}

	long getCheckIntervalRangePercent()
	{
		return mCheckIntervalRangePercent;
	}

	void setExpireTime(long expTimeInSec)
	{
		mExpireTimeInSec = expTimeInSec;
	}

	long getExpireTime()
	{
		return mExpireTimeInSec;
	}
	
	void setEnteredKey(String enteredKey)
	{
		mEnteredKey = enteredKey;
	}
	
	String getEnteredKey()
	{
		return mEnteredKey;
	}
	
	/**
	 * Copies the refresh timing and the expiry from the parsed server license; the last-check time
	 * is not changed here.
	 */
	void extractDataFromClientLicense(ClientLicense clientLicense)
	{
		setCheckIntervalRangePercent(clientLicense.getRefresh().getCheckIntervalRangePercent());
		setInitialCheckDelay(clientLicense.getRefresh().getInitialCheckDelaySeconds());
		setMinimumCheckInterval(clientLicense.getRefresh().getMinimumCheckIntervalSeconds());
		setExpireTime(clientLicense.getExpires());
	}
}
