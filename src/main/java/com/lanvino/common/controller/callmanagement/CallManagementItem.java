/*
 * Holds one call management tab entry with its name, URL, icon, active flag and optional
 * sub-items.
 */
package com.lanvino.common.controller.callmanagement;

import java.util.ArrayList;
import java.util.List;

public class CallManagementItem 
{
	private Boolean mActive = false;
	private String mName;
	private String mRuleName;
	private String mUrl;
	private String mIconName;
	private List<CallManagementItem> mSubItems = new ArrayList<CallManagementItem>();

	public CallManagementItem(String aName, String aUrl, String aIcon)
	{
		mName = aName;
		// Rule name is the text after the last underscore, or the whole name when there is none;
		// for example "call_management_BlockNumbers" gives "BlockNumbers".
		mRuleName = aName.substring( aName.lastIndexOf("_") + 1 );
		mUrl = aUrl;
		mIconName = aIcon;
	}
	
	public String getName() 
	{
		return mName;
	}

	
	public String getUrl()
	{
		return mUrl;
	}

	public String getRuleName() {
		return mRuleName;
	}
	
	public Boolean isActive()
	{
		return mActive;
	}

	public void setActive(Boolean aActive)
	{
		mActive = aActive;
	}
	
	public Boolean hasSubItems()
	{
		return !mSubItems.isEmpty();
	}
	
	public List<CallManagementItem> getSubItems()
	{
		return mSubItems;
	}
	
	public void addSubItem(CallManagementItem aItem)
	{	
		mSubItems.add( aItem );
	}
}
