/*
 * Marker subtype of the provisioning observer with no added callbacks.
 */
package com.lanvino.voip.uicontroller.provisioning;

public interface IProvisioningUiCtrlObserverCallMgmt extends IProvisioningUiCtrlObserver{

}
