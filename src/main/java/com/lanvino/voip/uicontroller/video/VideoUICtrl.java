/*
 * Thin UI-side facade over the real video controller: each per-call video request is passed
 * straight to it, and its boolean result is returned unchanged. The constructor attaches this
 * object as an observer of the video controller and onUiCtrlShutDown detaches it, so each created
 * instance must be shut down to leave no registration behind.
 */
package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class VideoUICtrl extends SpecUICtrl< IVideoUICtrlObserver, IVideoUICtrlEvents, IVideoUICtrlEvents.EVideoUIState >
                          	implements IVideoCtrlObserver,
                          	IUIBaseType.VideoInterface, IVideoUICtrlEvents {
	private UIController mUIController;
	/**
	 * Kept so that shutdown can reach the same video controller observable for detaching.
	 */
	private IRealCtrlBase<IControllerObserver,IController> mCtrl;
	private IVideoCtrlEvents mVideoCtrl;


	public VideoUICtrl( UIController uiController,  IRealCtrlBase<IControllerObserver,IController> ctrl ) 
	{
		mUIController = uiController;
        mCtrl = ctrl;
        // Resolves the video controller's events once; every forwarding method below uses this
        // cached reference.
        mVideoCtrl = mCtrl.getEvents().getVideoCtrl().getEvents();
        mCtrl.getEvents().getVideoCtrl().getObservable().attachObserver( this );
    }

	 //-----------------------------------------------------
    //---to ----------> RealController ---------------------
    //-----------------------------------------------------
	
	@Override
	public IVideoUICtrlEvents getUICtrlEvents()
    {
        return this;
    }

	@Override
    public void onUiCtrlShutDown(){
        mCtrl.getEvents().getVideoCtrl().getObservable().detachObserver( this );
    }
	
	@Override
    public void onRCShuttingDown( IRealCtrlBase< ? extends IRealCtrlObserver, ? > aRealCtrl ){
        
    }

	/**
	 * Returns whatever the real controller reports; the call id is not checked here.
	 */
	@Override
	public boolean addVideo( int aCallId) {
		return mVideoCtrl.addVideo( aCallId );
	}

	@Override
	public boolean removeVideo( int aCallId) {
		return mVideoCtrl.removeVideo( aCallId );
	}
	
	@Override
	public boolean pauseVideoTransmit( int aCallId ) {
		return mVideoCtrl.pauseVideoTransmit( aCallId );
	}

	@Override
	public boolean resumeVideoTransmit( int aCallId ) {
		return mVideoCtrl.resumeVideoTransmit( aCallId );
	}

	@Override
	public boolean isVideoTransmitStarted( int aCallId ) {
		return mVideoCtrl.isVideoTransmitStarted( aCallId );
	}
	
}
