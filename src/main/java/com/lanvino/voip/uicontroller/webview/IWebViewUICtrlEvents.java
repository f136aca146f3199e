package com.lanvino.voip.uicontroller.webview;

import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.customWebview.CustomWebViewScreen;

public interface IWebViewUICtrlEvents extends IUICtrlEvents
{
	/** The web view screens keep their own state, so the UI controller stays idle. */
	enum EWebViewUIState implements IUIStateEnum {
		eIdle
	}

    //
    // User events (User input, View callbacks, etc.)
    //
	public void showWebView(MainActivity aMainActivity, CallManagementItem cmItem);
	/**
	 * Only closes the screen if it is both cached and the one currently shown.
	 */
	public void removeWebView(MainActivity aMainActivity, CustomWebViewScreen customWebViewScreen);
    public void refreshCallManagementWebView(CallManagementItem cmItem);
    /**
     * Refreshes every cached web view whose item does not equal the given one.
     */
    public void refreshAllCallManagementWebViewsExceptCurrent(CallManagementItem currentItem);
    public void refreshAllCallManagementWebViews();
    public void clearWebViews(MainActivity aMainActivity);
	
}
