/*
 * Operations for provisioning login and logout, plus the UI state enum that ProvisioningUiCtrl
 * keeps in step with the controller's login state.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IProvisioningUiCtrlActions
    extends IUICtrlEvents {

    void logIn(String aUsername, String aPassword, String aUrl,
            boolean aRememberProvisioningPassword);

    void logOut();
    
    void logLastProvisioningResponse();
    
    EProvisioningLoginState getLoginState(); 

    
    /**
     * Each constant is assigned from the matching EProvisioningLoginState in ProvisioningUiCtrl.
     */
    public enum EProvisioningUiState
        implements IUIStateEnum {

        eLoggedOut,
        eTryingToLogin,
        eLoggedIn;
    }

}
