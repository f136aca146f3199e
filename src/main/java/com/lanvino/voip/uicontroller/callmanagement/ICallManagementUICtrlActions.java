/*
 * Requests UI code may make of the call management UI controller: item lookup by name, active rule
 * query and request, web view load reporting and holding a selected item.
 */
package com.lanvino.voip.uicontroller.callmanagement;

import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface ICallManagementUICtrlActions extends IUICtrlEvents
{
	/**
	 * A single state, since the controller keeps no distinct UI states.
	 */
	enum ECallManagementUIState implements IUIStateEnum {
		eDefault,
	}

	CallManagementItem getItem(String name);

	boolean hasActiveRule();

	void webViewFinishedLoading(String url, String title);

	void requestActiveRule();
	
	CallManagementItem getCallManagementItem();
	
	void setCallManagementItem(CallManagementItem ci);
}
