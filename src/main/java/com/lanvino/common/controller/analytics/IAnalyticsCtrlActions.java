/*
 * Declares the two ways to report an event: as a bare type, or with parameters.
 */
package com.lanvino.common.controller.analytics;

import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;

public interface IAnalyticsCtrlActions {
    void collectAnalyticsData(EAnalyticsEvents analyticsEvent);
    void collectAnalyticsData(AnalyticsData analyticsData);
}
