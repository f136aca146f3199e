/*
 * Callbacks a controller raises when the active-rule state changes or a web view must be refreshed
 * for an item.
 */
package com.lanvino.common.controller.callmanagement;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ICallManagementCtrlObserver extends IRealCtrlObserver {
    void onActiveRuleUpdated(boolean hasActiveRule);
	
	void onRefreshWebView(CallManagementItem type);
}
