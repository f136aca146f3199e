package com.lanvino.voip.uicontroller.remotedebug;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side actions for the remote debug session.
 */
public interface IRemoteDebugUICtrlActions extends IUICtrlEvents 
{
	/** The session's state is reported as status messages, so the UI controller stays idle. */
	enum ERemoteDebugUIState implements IUIStateEnum {
		eIdle
	}

	void start(String secretWord);
	boolean isConnected();
	void disconnect();
}
