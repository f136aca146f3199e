/*
 * Declares the operations a provisioning controller offers: login and logout, forced reload, and
 * access to the last provisioning requests and the element-to-setting map. It also covers storing
 * onboarding values and saving, restoring and removing cookies.
 */
package com.lanvino.common.controller.provisioning;

import android.content.Context;

import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.Map;

public interface IProvisioningCtrlActions {

    void logIn(String aUsername, String aPassword, String aDomain, boolean aPersistCredentials);

    void logInPush();

    void logOut();

    void forceReload();

    void initializeGuiKeyMap(Map<String, IGuiKey> aGuiKeysMap);

    ProvisioningCtrl.ProvRequest getLastFinishedProvRequest();

    ProvisioningCtrl.ProvRequest getLastLoginProvRequest();

    String getLocalFailedToConnectPageName();

    String getLocalConnectingPageName();

    EProvisioningLoginState getLoginState();

    ProvisioningMap getProvMap();

    /**
     * Stores a key/value pair that getCcsOnboardingData can later return for the same key.
     */
    void saveCcsOnboardingData(String key, String value);

    // return data aquired during onboarding phase
    String getCcsOnboardingData(String key);

    // return ccs onboarding url address
    String getCcsOnboardingURL();


    boolean revertCookies(String userId, Context context);

    String getSavedCookies();

    void removeAllCookies();

    void saveAllCookies(String json, Context context);

    void logLastProvisioningResponse();
}
