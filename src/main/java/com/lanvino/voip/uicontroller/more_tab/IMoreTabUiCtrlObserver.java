package com.lanvino.voip.uicontroller.more_tab;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the More tab's UI controller; the controller fires no events of its own.
 */
public interface IMoreTabUiCtrlObserver extends IUICtrlObserver
{
}
