/*
 * Lists the kinds of provisioning failure that a ProvisioningError carries to observers.
 */
package com.lanvino.common.controller.provisioning;

public enum EProvisioningError {

    ErrorContactingProvServer,
    UnableToRetreiveProvData,
    ErrorParsingProvResponse,
    Unauthorized,
    ProvLoginError,
    LicenseVerificationError,
    RequiredFieldMissing,
    SikpReLoginError,
    NoNetworkConnectivity,
    ;
}
