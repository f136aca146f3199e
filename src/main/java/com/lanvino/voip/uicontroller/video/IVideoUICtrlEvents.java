package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IVideoUICtrlEvents extends IUICtrlEvents {

    //
    // User events (User input, View callbacks, etc.)
    //
	public boolean addVideo( int aCallId);
	/**
	 * Each call returns whatever the video controller reports for the given call id.
	 */
	public boolean removeVideo( int aCallId);
	public boolean pauseVideoTransmit( int aCallId );
	public boolean resumeVideoTransmit( int aCallId );
	public boolean isVideoTransmitStarted( int aCallId);
	
    
    // States in view model of Video handling
    
    public static enum EVideoUIState implements IUIStateEnum
    {
    	/**
    	 * Capture and render start/stop, render change and remote orientation states of the video
    	 * view model.
    	 */
    	eCaptureStart,
    	eCaptureStop,
    	eRenderStart,
    	eRenderStop,
    	eRenderChange,
    	
    	eRemoteOrient
  
    }

}
