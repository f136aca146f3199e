/*
 * Keeps the More tab's skip-account-template-screen flag in memory and returns itself as its own
 * events interface. Both shutdown callbacks do nothing, so the flag survives them.
 */
package com.lanvino.voip.uicontroller.more_tab;

import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;

public class MoreTabUiController
extends SpecUICtrl<IMoreTabUiCtrlObserver, IMoreTabUiCtrlEvents, IMoreTabUiCtrlEvents.EMoreTabUiCtrlState>
implements IUIBaseType.MoreTab, IMoreTabUiCtrlEvents
{
	/**
	 * False until setSkipAccTemplateScreen is called, and held only in this object, not stored
	 * anywhere else.
	 */
	private boolean mSkip;
	
	@Override
	public IMoreTabUiCtrlEvents getUICtrlEvents() {
		return this;
	}
	
	@Override
	public void onUiCtrlShutDown() 
	{
	}
	
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) 
	{

	}
	
	@Override
	public void setSkipAccTemplateScreen(boolean skip) 
	{
		mSkip = skip;	
	}
	

	@Override
	public boolean getSkipAccTemplateScreen() 
	{
		return mSkip;
	}




}
