/*
 * Declares the More tab UI controller's actions, a flag for skipping the account template screen,
 * and a single placeholder state.
 */
package com.lanvino.voip.uicontroller.more_tab;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IMoreTabUiCtrlEvents
extends IUICtrlEvents
{
	public enum EMoreTabUiCtrlState implements IUIStateEnum {eEmpty}
	
	public void setSkipAccTemplateScreen(boolean skip);
	public boolean getSkipAccTemplateScreen();
}
