package com.lanvino.voip.uicontroller.im.rogers;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface ISmsSyncUICtrlEvents extends IUICtrlEvents {
	enum ESmsSyncUIState implements IUIStateEnum {
		eDefault
	}

	/**
	 * Starts the SMS Sync process.
	 */
	void startSmsSync();
	
	/**
	 * Pauses the SMS Sync process.
	 */
	void pauseSmsSync();
	
	/**
	 * Requests older messages for a given ImSession.
	 * 
	 * @param session
	 * @param pageItemLimit
	 */
	void requestOlderMessagesForImSession(ImSession session, int pageItemLimit);
	
	/**
	 * @return true if more messages can be requested.
	 */
	boolean canRequestMoreMessages();
	
	/**
	 * Called when the main activity stops; in SmsSyncUICtrl this pauses the sync and notifies
	 * observers as paused.
	 */
	void onMainActStopped();
}
