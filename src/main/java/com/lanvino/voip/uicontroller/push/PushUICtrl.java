/*
 * Thin UI-layer facade over the push controller. Each push action is forwarded unchanged to the
 * push controller's events interface, which is fetched once at construction. The class acts as its
 * own actions interface and observer, and has only the single idle state.
 */
package com.lanvino.voip.uicontroller.push;

import android.util.Log;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class PushUICtrl extends SpecUICtrl<IPushUICtrlObserver, IPushUICtrlActions, IPushUICtrlActions.EPushUIState>
                       implements IUIBaseType.PushInterface, IPushUICtrlActions, IPushUICtrlObserver
{
				
	private IController mController;
	
	private IPushCtrlActions mPushCtrl;

	public PushUICtrl(IController ctrl, IUIController uiController)
	{
		Log.d("PushUICtrl", "Creating Push UI Controller");
		mController = ctrl;
		
		// Resolved once here and reused by every forwarding method; if getPushCtrl() returns null,
		// construction fails with a NullPointerException.
		mPushCtrl = mController.getPushCtrl().getEvents();
	}

	// IPushUICtrlActions
	@Override
	public void saveGcmRegistrationId(String id, int appVersion)
	{
		mPushCtrl.saveGcmRegistrationId(id, appVersion);
	}

	@Override
	public String getGcmRegistrationId(int appVersion)
	{
		return mPushCtrl.getGcmRegistrationId(appVersion);
	}
	
	@Override
	public void registerToPushServer(boolean activate) {
		mPushCtrl.registerToPushServer(activate);
		
	}
	
	@Override
	public void prepareAppShutdown() {
		mPushCtrl.prepareAppShutdown();
		
	}

	/**
	 * Returns this object, so callers reach the forwarding methods above.
	 */
	@Override
	public IPushUICtrlActions getUICtrlEvents()
	{
		return this;
	}

	/**
	 * Nothing to release, because no observer was attached in the constructor.
	 */
	@Override
	public void onUiCtrlShutDown()
	{
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> source)
	{
	}
}
