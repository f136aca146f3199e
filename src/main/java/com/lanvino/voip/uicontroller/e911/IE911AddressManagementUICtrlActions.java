package com.lanvino.voip.uicontroller.e911;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * E911 address queries and page-load reports the UI can send to this controller.
 */
public interface IE911AddressManagementUICtrlActions extends IUICtrlEvents {
	/** The address is reported to observers, so the UI controller stays idle. */
	enum E911AddressManagementUiState implements IUIStateEnum {
		eIdle
	}


	String getFormattedE911Address();
	void requestE911Address();
	void webViewFinishedLoading(String url, String title);
}
