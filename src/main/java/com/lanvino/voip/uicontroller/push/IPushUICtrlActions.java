package com.lanvino.voip.uicontroller.push;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side actions for push registration; the push UI controller forwards each of these to the push
 * controller.
 */
public interface IPushUICtrlActions extends IUICtrlEvents {
	/** Push registration has no UI states of its own. */
	enum EPushUIState implements IUIStateEnum {
		eIdle
	}

	
	void saveGcmRegistrationId(String regId, int appVersion);
	
	String getGcmRegistrationId(int appVersion);
	
	void registerToPushServer(boolean activate);
	
	void prepareAppShutdown();
}
