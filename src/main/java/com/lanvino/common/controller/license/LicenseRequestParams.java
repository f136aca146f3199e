/*
 * Bundles the arguments that one background validation needs. The request starts empty for the
 * caller to fill; the type, the preset response and the server URL stay null until assigned.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.xml.element.LicenseRequest;

class LicenseRequestParams
{
    public ELicenseType mLicenseType;
    public LicenseRequest mLicenseRequest;
    public LicenseResponse mLicenseResponse;
    public String mCpLicenseServerUrl;
    
    LicenseRequestParams()
    {
        mLicenseRequest = new LicenseRequest();
    }
}
