package com.lanvino.voip.uicontroller.im.rogers;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Receives sync state changes from the SMS sync UI controller; started and paused also fire when
 * the controller resumes or pauses on its own.
 */
public interface ISmsSyncUICtrlObserver extends IUICtrlObserver {
	/**
	 * Indicates that the UI-controller has started the SMS-synchronization.
	 */
	void onSmsSyncStarted();
	
	/**
	 * Indicates that the UI-controller has paused the SMS-synchronization.
	 */
	void onSmsSyncPaused();
	
	/**
	 * Indicates that the synchronization failed.
	 */
	void onSmsSyncFailed();
	
	/**
	 * Indicates that the synchronization succeeded.
	 */
	void onSmsSyncSucceeded();
}
