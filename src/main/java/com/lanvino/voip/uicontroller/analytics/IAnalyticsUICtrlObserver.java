package com.lanvino.voip.uicontroller.analytics;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Marker observer type for analytics UI; it declares no callbacks of its own.
 */
public interface IAnalyticsUICtrlObserver extends IUICtrlObserver {
}
