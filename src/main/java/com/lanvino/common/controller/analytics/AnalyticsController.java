/*
 * Routes every analytics event to one collector chosen when the object is built. The constructor
 * reads the brand name and creates either the brand-specific collector or the generic one. Both
 * collectAnalyticsData overloads then pass their argument unchanged to that single delegate.
 * getEvents hands out this object, so callers always go through the chosen delegate.
 */
package com.lanvino.common.controller.analytics;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController;
import com.lanvino.common.controller.analytics.rogers.RogersAnalyticsController;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Utils;

public class AnalyticsController extends RCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> implements IAnalyticsCtrlActions {
    /**
     * Set once in the constructor from the brand name, and it decides which delegate is created.
     */
    boolean isRogersBrand = false;
    IController mController;
    ISettingsCtrlActions mSettingsCtrl;
    /**
     * Both collect overloads forward to this delegate, which the constructor assigns.
     */
    IAnalyticsCtrlActions mRegisteredAnalyticsCtrl;

    @Override
    public void shutDown() throws Throwable {
	}

    public AnalyticsController(IController _controller) {
		mController = _controller;
        // The controller's settings controller must already exist here, because calling
        // getEvents() on a null would throw during construction.
        mSettingsCtrl = mController.getSettingsCtrl().getEvents();

        String brandName = Utils.getBrandName();
        // This is a substring match, not equality, so any brand name that includes the marker
        // selects the brand-specific collector.
        isRogersBrand = brandName.contains("Rogers");

        if(isRogersBrand) {
            mRegisteredAnalyticsCtrl = new RogersAnalyticsController(mController);

        } else {
            mRegisteredAnalyticsCtrl = new GenericAnalyticsController(mController);
        }
    }

    @Override
    public IAnalyticsCtrlActions getEvents() {
        // Callers get the facade rather than the delegate, which keeps the brand choice hidden
        // behind this class.
        return this;
    }

    @Override
    public void collectAnalyticsData(EAnalyticsEvents analyticsEvent) {
        mRegisteredAnalyticsCtrl.collectAnalyticsData(analyticsEvent);
    }

    @Override
    public void collectAnalyticsData(AnalyticsData analyticsData) {
        mRegisteredAnalyticsCtrl.collectAnalyticsData(analyticsData);
    }
}
