/*
 * Thin UI-side wrapper over the cast controller. The constructor fetches the cast controller's
 * events interface from the core controller once, and the two getters pass its media route
 * selector and video frame buffer straight through. Both shutdown hooks are empty because this
 * class attaches no observers and holds nothing to release.
 */
package com.lanvino.voip.uicontroller.cast;

import android.support.v7.media.MediaRouteSelector;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.cast.ICastCtrlActions;
import com.lanvino.common.controller.cast.video.VideoFrameBuffer;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class CastUiCtrl
	extends SpecUICtrl<ICastUiCtrlObserver, ICastUiCtrlActions, ICastUiCtrlActions.ECastUiCtrlState>
	implements IUIBaseType.Cast, ICastUiCtrlActions
{
	private IUIController	mUiCtrl;
	private IRealCtrlBase<IControllerObserver, IController> mController;
	private ICastCtrlActions mCastCtrl;

	public CastUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl)
	{
		mUiCtrl = uiCtrl;
		mController = ctrl;
		// Resolved once at construction, so the core controller must already provide its cast
		// controller when this object is built.
		mCastCtrl = mController.getEvents().getCastCtrl().getEvents();
	}

	@Override
	public ICastUiCtrlActions getUICtrlEvents()
	{
		return this;
	}

	public void onUiCtrlShutDown()
	{
		// empty
	}

	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> r)
	{
		// empty
	}

	public MediaRouteSelector getMediaRouteSelector()
	{
		return mCastCtrl.getMediaRouteSelector();
	}
	
	public VideoFrameBuffer getVideoFrameBuffer()
	{
		return mCastCtrl.getVideoFrameBuffer();
	}
}
