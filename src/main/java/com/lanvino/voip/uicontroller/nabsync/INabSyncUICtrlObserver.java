/*
 * Marker observer type for the address book sync UI controller.
 */
package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface INabSyncUICtrlObserver extends IUICtrlObserver {

}
