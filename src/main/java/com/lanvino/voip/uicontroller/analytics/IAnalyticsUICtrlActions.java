/*
 * Declares the one action a UI caller can invoke on the analytics UI controller, plus a state enum
 * with a single value.
 */
package com.lanvino.voip.uicontroller.analytics;

import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IAnalyticsUICtrlActions extends IUICtrlEvents {
	
	enum EAnalyticsUIState implements IUIStateEnum {
		eIdle,
		;
	}
	
	void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents intent);	
}
