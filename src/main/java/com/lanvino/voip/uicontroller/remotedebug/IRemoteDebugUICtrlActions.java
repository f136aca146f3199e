package com.lanvino.voip.uicontroller.remotedebug;

import com.lanvino.common.uicf.IUICtrlEvents;

/**
 * UI-side actions for the remote debug session.
 */
public interface IRemoteDebugUICtrlActions extends IUICtrlEvents 
{
	void start(String secretWord);
	boolean isConnected();
	void disconnect();
}
