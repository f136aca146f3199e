/*
 * An observer type for the analytics controller that adds nothing to IRealCtrlObserver.
 */
package com.lanvino.common.controller.analytics;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IAnalyticsCtrlObserver extends IRealCtrlObserver {
}
