/*
 * Plain holder for one settings-GUI key. The id, type, parent group and optional tag are fixed at
 * construction. The display name and preference name are filled in afterwards through setters and
 * read back by the getters.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.IGuiGroupKey;
import com.lanvino.common.controller.settings.branding.IGuiKey;

public class GuiKey implements IGuiKey
{
	private int mId;
	private String mName;
	private String mPrefName;
	private EGuiKeyType mType;
	private IGuiGroupKey mGroup;
	/**
	 * Arbitrary caller data; it is null when the three-argument constructor is used.
	 */
	private Object mTag;

	public GuiKey( int id, EGuiKeyType type, IGuiGroupKey group )
	{
		mId = id;
		mType = type;
		mGroup = group;
		mTag = null;
	}

	public GuiKey( int id, EGuiKeyType type, IGuiGroupKey group, Object tag )
	{
		mId = id;
		mType = type;
		mGroup = group;
		mTag = tag;
	}

	@Override
	public int getId()
	{
		return mId;
	}

	@Override
	public String getName()
	{
		return mName;
	}

	/**
	 * The name and preference name stay null until their setters run, so readers must cope with
	 * null.
	 */
	public void setName( String name )
	{
		mName = name;
	}

	@Override
	public String getPrefName()
	{
		return mPrefName;
	}
	
	public void setPrefName( String prefName )
	{
		mPrefName = prefName;
	}

	@Override
	public EGuiKeyType getType()
	{
		return mType;
	}

	@Override
	public IGuiGroupKey getGroup()
	{
		return mGroup;
	}
	
	@Override
	public Object getTag()
	{
		return mTag;
	}

}
