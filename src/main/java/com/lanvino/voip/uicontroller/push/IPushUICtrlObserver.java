/*
 * Marker observer type for the push UI controller; it declares no callbacks.
 */
package com.lanvino.voip.uicontroller.push;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IPushUICtrlObserver extends IUICtrlObserver {
}
