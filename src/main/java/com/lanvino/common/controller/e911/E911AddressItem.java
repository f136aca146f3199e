/*
 * Holds one emergency address as separate text fields plus a hash string, and formats it as a
 * single line. Fields start empty, and the setters turn null into an empty string, while the
 * seven-argument constructor stores its arguments as given. The copy constructor lets the
 * management controller keep independent current and last-notified snapshots.
 */
package com.lanvino.common.controller.e911;

import android.text.TextUtils;

public class E911AddressItem 
{
	private String mStreetNumber = "";
	private String mStreetName = "";
	private String mSuiteApt = "";
	private String mCity = "";
	private String mProvince = "";
	private String mPostalCode = "";
	/**
	 * The management controller compares this value to decide whether the address changed; it
	 * takes no part in formatting.
	 */
	private String mHash = "";
	
	E911AddressItem() 
	{
	}
	
	/**
	 * Package-private; unlike the setters, it does not replace null arguments with empty strings.
	 */
	E911AddressItem(String aStreetNumber, String aStreetName, String aSuiteApt, String aCity, String aProvince, 
			String aPostalCode, String aHash) 
	{
		mStreetNumber = aStreetNumber;
		mStreetName = aStreetName;
		mSuiteApt = aSuiteApt;
		mCity = aCity;
		mProvince = aProvince;
		mPostalCode = aPostalCode;
		mHash = aHash;
	}
	
	/**
	 * Copies every field through the private getters, so later setter calls on either object do
	 * not affect the other.
	 */
	public E911AddressItem(E911AddressItem E911Item)
	{
		this(
			E911Item.getStreetNumber(),
			E911Item.getStreetName(),
			E911Item.getSuite(),
			E911Item.getCity(),
			E911Item.getProvince(),
			E911Item.getPostalCode(),
			E911Item.getHash());
	}
	
	private String getStreetNumber()
	{
		return mStreetNumber;
	}
	
	private String getStreetName()
	{
		return mStreetName;
	}
	
	private String getSuite()
	{
		return mSuiteApt;
	}
	
	private String getCity()
	{
		return mCity;
	}
	
	private String getProvince()
	{
		return mProvince;
	}
	
	private String getPostalCode()
	{
		return mPostalCode;
	}
	
	public String getHash()
	{
		return mHash;
	}
	
	public void setStreetNumber(String aStreetNumber)
	{
		if (aStreetNumber == null)
			mStreetNumber = "";
		else
			mStreetNumber = aStreetNumber;
	}
	
	public void setStreetName(String aStreetName)
	{
		if (aStreetName == null)
			mStreetName = "";
		else
			mStreetName = aStreetName;
	}
	
	public void setSuiteApartment(String aSuiteApt)
	{
		if (aSuiteApt == null)
			mSuiteApt = "";
		else
			mSuiteApt = aSuiteApt;
	}
	
	public void setCity(String aCity)
	{
		if (aCity == null)
			mCity = "";
		else
			mCity = aCity;
	}
	
	public void setProvince(String aProvince)
	{
		if (aProvince == null)
			mProvince = "";
		else
			mProvince = aProvince;
	}
	
	public void setPostalCode(String aPostalCode)
	{
		if (aPostalCode == null)
			mPostalCode = "";
		else
			mPostalCode = aPostalCode;
	}
	
	public void setHash(String aHash)
	{
		if (aHash == null)
			mHash = "";
		else
			mHash = aHash;
	}
	
	/**
	 * Returns an empty string unless street number, street name, city and postal code are all
	 * non-empty, with TextUtils treating null as empty. Province is never part of the output.
	 * Example: "12", "Main St", "Town", "A1B" gives "12 Main St, Town A1B", and adding suite "4"
	 * gives "12 Main St 4, Town A1B".
	 */
	public String getFormattedE911Address()
	{
		String address = new String();
		if (TextUtils.isEmpty(mStreetNumber) || 
				TextUtils.isEmpty(mStreetName) || 
				TextUtils.isEmpty(mCity) ||
				TextUtils.isEmpty(mPostalCode))
		{
			// Emergency address not complete
			return address;
		}
		else
		{
			if (TextUtils.isEmpty(mSuiteApt))
			{
				address = mStreetNumber + " " + mStreetName + ", " + 
						mCity + " " + mPostalCode;
			}
			else
			{
				address = mStreetNumber + " " + mStreetName + " " + 
						mSuiteApt + ", " + mCity + " " + mPostalCode;
			}
		}
		
		return address;
	}
}
