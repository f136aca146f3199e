/*
 * Interface for the SIP stack entry point: init receives the controller, settings and accounts
 * controllers and may throw StackInitException, and getters return the sound and call managers.
 */
package com.lanvino.common.suainterface;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;

public interface ISipStackManager {

	void init(IController controller, ISettingsCtrlActions settingsCtrl, IAccountsCtrlActions accountsCtrl) throws StackInitException;
	
	SoundManager getSoundMgr();
	
	ICallManager getCallManger();	
	
	
}
