/*
 * Callbacks that carry provisioning login state changes, errors with a filled-in message, and the
 * registration event dialog request to UI observers.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IProvisioningUiCtrlObserver
    extends IUICtrlObserver {

    void onProvisioningLoginStateChanged(EProvisioningLoginState loginState);

    void onProvisioningError(ProvisioningError provisioningError);
    
    void showRegeventDialog();

}
