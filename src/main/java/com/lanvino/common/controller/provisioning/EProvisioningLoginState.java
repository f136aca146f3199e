/*
 * The three login stages passed to provisioning observers on each change.
 */
package com.lanvino.common.controller.provisioning;

public enum EProvisioningLoginState {

    LoggedOut,
    TryingToLogin,
    LoggedIn,
    ;
}
