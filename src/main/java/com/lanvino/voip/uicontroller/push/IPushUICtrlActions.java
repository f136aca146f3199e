package com.lanvino.voip.uicontroller.push;

import com.lanvino.common.uicf.IUICtrlEvents;

/**
 * UI-side actions for push registration; the push UI controller forwards each of these to the push
 * controller.
 */
public interface IPushUICtrlActions extends IUICtrlEvents {
	
	void saveGcmRegistrationId(String regId, int appVersion);
	
	String getGcmRegistrationId(int appVersion);
	
	void registerToPushServer(boolean activate);
	
	void prepareAppShutdown();
}
