/*
 * Listener callbacks for provisioning login state changes and provisioning errors.
 */
package com.lanvino.common.controller.provisioning;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IProvisioningCtrlObserver  extends IRealCtrlObserver {

	void onProvisioningLoginStateChanged(EProvisioningLoginState aNewState);

	void onProvisioningError(ProvisioningError aError);
}
