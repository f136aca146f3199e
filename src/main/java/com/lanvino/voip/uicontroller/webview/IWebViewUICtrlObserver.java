package com.lanvino.voip.uicontroller.webview;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the web view UI controller, which keeps its screens itself and reports nothing.
 */
public interface IWebViewUICtrlObserver extends IUICtrlObserver {
}
