package com.lanvino.voip.uicontroller.e911;

import com.lanvino.common.uicf.IUICtrlEvents;

/**
 * E911 address queries and page-load reports the UI can send to this controller.
 */
public interface IE911AddressManagementUICtrlActions extends IUICtrlEvents {

	String getFormattedE911Address();
	void requestE911Address();
	void webViewFinishedLoading(String url, String title);
}
