/*
 * Callback that UI observers receive when the E911 address changes.
 */
package com.lanvino.voip.uicontroller.e911;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IE911AddressManagementUICtrlObserver extends IUICtrlObserver {

    void onE911AddressUpdated();
}
