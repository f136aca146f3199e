/*
 * Observer contract for the widget UI controller; it adds no callbacks.
 */
package com.lanvino.voip.uicontroller.widget;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IWidgetUICtrlObserver extends IUICtrlObserver
{
}
