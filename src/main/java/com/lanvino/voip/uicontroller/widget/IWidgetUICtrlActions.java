package com.lanvino.voip.uicontroller.widget;

import com.lanvino.common.uicf.IUICtrlEvents;

/**
 * Adds nothing beyond the base events contract.
 */
public interface IWidgetUICtrlActions extends IUICtrlEvents
{
}
