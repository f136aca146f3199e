/*
 * Settings-GUI key that also acts as a group, holding child keys and child groups in insertion
 * order on top of what GuiKey stores. Each list is created lazily on its first add. The getters
 * return a fresh array copy, which is empty but never null when nothing was added.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.IGuiGroupKey;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.ArrayList;

public class GuiGroupKey extends GuiKey implements IGuiGroupKey
{
	private ArrayList<IGuiKey> mKeys = null;
	private ArrayList<IGuiGroupKey> mSubgroups = null;
	
	/**
	 * The tag is always null for groups, because the three-argument GuiKey constructor is used.
	 */
	public GuiGroupKey( int id, EGuiKeyType type, IGuiGroupKey group )
	{
		super(id, type, group);
	}

	@Override
	public IGuiKey[] getKeys()
	{
		if(mKeys != null)
		{
			IGuiKey[] array = new IGuiKey[mKeys.size()];
			return mKeys.toArray(array);
		}
		return new IGuiKey[0];
	}
	
	@Override
	public IGuiGroupKey[] getSubgroups()
	{
		if(mSubgroups != null)
		{
			IGuiGroupKey[] array = new IGuiGroupKey[mSubgroups.size()];
			return mSubgroups.toArray(array);
		}
		return new IGuiGroupKey[0];
	}
	
	/**
	 * Duplicates are not checked, so adding the same key twice lists it twice.
	 */
	public void addKey(IGuiKey key)
	{
		if(mKeys == null)
			mKeys = new ArrayList<IGuiKey>();
		mKeys.add(key);
	}
	
	public void addSubgroup(IGuiGroupKey key)
	{
		if(mSubgroups == null)
			mSubgroups = new ArrayList<IGuiGroupKey>();
		mSubgroups.add(key);
	}
}
