/*
 * Callbacks UI components implement to learn of active rule updates and of web view refreshes for
 * an item.
 */
package com.lanvino.voip.uicontroller.callmanagement;

import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface ICallManagementUICtrlObserver extends IUICtrlObserver
{

	void onActiveRuleUpdated(boolean isFromTitleHash);

	void onRefreshWebview(CallManagementItem aCi);
	
}
