package com.lanvino.voip.uicontroller.widget;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Adds nothing beyond the base events contract.
 */
public interface IWidgetUICtrlActions extends IUICtrlEvents
{
	/** The widget controller only broadcasts to the widget; it has no states of its own. */
	public enum EWidgetUICtrlState implements IUIStateEnum { eIdle }
}
