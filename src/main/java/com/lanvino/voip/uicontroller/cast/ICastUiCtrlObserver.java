package com.lanvino.voip.uicontroller.cast;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the cast UI controller, which only passes requests through and reports nothing.
 */
public interface ICastUiCtrlObserver extends IUICtrlObserver {
}
