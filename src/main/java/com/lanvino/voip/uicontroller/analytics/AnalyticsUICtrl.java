/*
 * Bridges UI code to the analytics controller: the constructor takes the analytics events
 * interface from the core controller and registers itself as an observer, and collectAnalyticsData
 * passes each event on unchanged. onRCShuttingDown detaches the observer and drops the events
 * reference, ending the forwarding.
 */
package com.lanvino.voip.uicontroller.analytics;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * UI controller that forwards analytics events to the analytics controller.
 */
public class AnalyticsUICtrl extends SpecUICtrl<IAnalyticsUICtrlObserver, IAnalyticsUICtrlActions, IAnalyticsUICtrlActions.EAnalyticsUIState> 
														implements IAnalyticsCtrlObserver, IUIBaseType.AnalyticsInterface, IAnalyticsUICtrlActions
{

	private IController mController;
	private IUIController mUIController;
	private IAnalyticsCtrlActions mAnalyticsController;
	
	
	
	public AnalyticsUICtrl(IController ctrl, IUIController uiCtrl) {
		mController = ctrl;
		mUIController = uiCtrl;
        // Both lookups go through mController, so it must be assigned first.
        mAnalyticsController = mController.getAnalyticsCtrl().getEvents();
        mController.getAnalyticsCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IAnalyticsUICtrlActions getUICtrlEvents() {
		// The controller implements its own action interface, so it serves as its own events
		// object.
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		
	}

	@Override
	public void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents intent) {
		mAnalyticsController.collectAnalyticsData(intent);
	}
	
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rc) {
		mController.getAnalyticsCtrl().getObservable().detachObserver(this);
		// After this the field is null, so collectAnalyticsData must not be called once the real
		// controller has shut down.
		mAnalyticsController = null;
	}

	
}
