package com.lanvino.common.controller.contact.facebook;

/**
 * One Facebook friend as the friend list gives it: id, first and last name and profile link.
 */
public class FacebookContactDataObject
{
	private String mId;
	private String mFirstName;
	private String mLastName;
	private String mLink;

	/**
	 * Values are stored as given, with no checks, and can't be changed afterwards.
	 */
	public FacebookContactDataObject(String aId, String aFirstName, String aLastName, String aLink)
	{
		mId = aId;
		mFirstName = aFirstName;
		mLastName = aLastName;
		mLink = aLink;
	}

	public String getId()
	{
		return mId;
	}

	public String getFirstName()
	{
		return mFirstName;
	}

	public String getLastName()
	{
		return mLastName;
	}

	public String getLink()
	{
		return mLink;
	}
}
