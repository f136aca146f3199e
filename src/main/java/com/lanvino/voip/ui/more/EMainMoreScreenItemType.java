/*
 * Lists the entries of the main More screen in declaration order, each pairing a label string
 * resource with an icon drawable. The label is resolved through localization followed by branding
 * substitution.
 */
package com.lanvino.voip.ui.more;

import com.lanvino.common.util.LocalString;
import com.facebook.android.R;

enum EMainMoreScreenItemType {
    eExtraSettingsItemOne(R.string.tExtraSettingsItemOne, R.drawable.more_extra_item_one),
    eAccounts2(R.string.tAccounts, R.drawable.more_accounts),
    ePreferences(R.string.tPreferences, R.drawable.more_preferences),
    eAdvancedSettings(R.string.tAdvancedSettings, R.drawable.more_settings),
    /**
     * The call management entries carry 0 as their icon id, which is not a valid resource id.
     */
    eDoNotDisturb(R.string.call_management_DoNotDisturb,0),
    eForwardMyCalls(R.string.call_management_CallForwarding,0),
    eRingMyNumbers(R.string.call_management_RingMyNumbers,0),
    eBlockedNumbersWebView(R.string.call_management_BlockNumbers,0),
    e911WebView(R.string.call_management_911,0),
    eHelp(R.string.tHelp, R.drawable.more_help),
    eRemoteDebug(R.string.tSupportService, R.drawable.more_helpdesk),
    eAbout(R.string.tAboutApp, R.drawable.more_about),
    eSignOut(R.string.tLogoutButton, R.drawable.more_signout),
    eBaseLicence(R.string.tEnterLicenceKey, R.drawable.more_base_license),
    /**
     * eUpgradeToPremium and eUpgradeToPremiumInApp share the same label and icon, so only the
     * constant tells them apart.
     */
    eUpgradeToPremium(R.string.tPremiumFeatures, R.drawable.more_premium_features),
    eUpgradeToPremiumInApp(R.string.tPremiumFeatures, R.drawable.more_premium_features),
    eBroadWorks(R.string.tBroadWorks, R.drawable.more_broadband),
    eSocialMediaShare (R.string.tSocialMediaShareTitle, R.drawable.more_share),
    /**
     * eDivider carries 0 for both its label and icon ids.
     */
    eDivider(0,0)
    ;
    
    private int mStringResId;
    private int mImageResId;
    
    private EMainMoreScreenItemType(int stringResId, int imageResId) {
        mStringResId = stringResId;
        mImageResId = imageResId;
    }
    
    /**
     * Unlike the premium feature enum, which returns the localized text as is, this passes the
     * localized text through getBrandedString.
     */
    public String getString() {
    	return LocalString.getBrandedString(LocalString.getStr(mStringResId));
    }
    
    public int getImageResId() {
        return mImageResId;
    }
}
