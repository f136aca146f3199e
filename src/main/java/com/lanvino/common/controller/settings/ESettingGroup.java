/*
 * Defines the named groups that settings belong to, arranged as a tree through each constant's
 * parent. Roots have a null parent, and the rest sit directly under GlobalSettings or AppStorage,
 * so the tree is at most two levels deep. Each group also carries a persister, fixed to the
 * default one at construction, and isSubgroupOf walks the parent chain to test membership.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.persister.ISettingsPersister;
import com.lanvino.common.controller.settings.persister.SettingsPersister;

public enum ESettingGroup {
    
    AppFeatures(null),
    
    /**
     * A parent must be declared above its children, because naming an enum constant in an earlier
     * constant's arguments is an illegal forward reference.
     */
    GlobalSettings(null),
    LicenseSettings(GlobalSettings),
    ProvisioningSettings(GlobalSettings),
    ItspSettings(GlobalSettings),
    HelpSettings(GlobalSettings),
    EulaSettings(GlobalSettings),
    SipExtSettings(GlobalSettings),
    HttpSettings(GlobalSettings),
    AccountsSettings(GlobalSettings),
    MiscSettings(GlobalSettings),
    CallSettings(GlobalSettings),
    MessagingSettings(GlobalSettings),
    CustomColorsSettings(GlobalSettings),
    OtherSettings(GlobalSettings),
    OnboardingSettings(GlobalSettings),
    TravStrategySettings(GlobalSettings),
    MediaSettings(GlobalSettings),
    AudioCodecSettings(GlobalSettings),
    VideoCodecSettings(GlobalSettings),
    AccountRegIssues(GlobalSettings),
    SipSettings(GlobalSettings),
    LoggingSettings(GlobalSettings),
    VideoSettings(GlobalSettings),
    NotificationSettings(GlobalSettings),
    LdapSettings(GlobalSettings),
    CallForwarding(GlobalSettings),
    General(GlobalSettings), 
    NabSyncSettings(GlobalSettings),   
    SocialMediaShareSettings(GlobalSettings),    
    RemoteDebuging(GlobalSettings),
    IMAPSyncSettings(GlobalSettings),
    AnalyticsSettings(GlobalSettings),
    CustomPrefixCalling(GlobalSettings),
    
    AppStorage(null),
    LicenseData(AppStorage),
    MarketLicenseData(AppStorage),
    EulaData(AppStorage),
    BroadWorksData(AppStorage),
    PhytterData(AppStorage),
    GenbandData(AppStorage),
    CommLogData(AppStorage),
    RogersData(AppStorage),
    Billing(AppStorage),
    TravStrategyData(AppStorage),
    AppRatingData(AppStorage),
    SettingsData(AppStorage),
    AccountsData(AppStorage),
    OtherData(AppStorage),
    ColorSettings(AppStorage),
    LdapMapListData(AppStorage),
    AccountTemplatesData(AppStorage),
    PushSettings(AppStorage),       
    ContactDiscoveryData(AppStorage),       

    PhoneNumberFormatting(null),
    
    // TEST group:
    Test(null)
    
    ;

    /**
     * Null marks a root group, which is where isSubgroupOf stops recursing.
     */
    private ESettingGroup mParent;
    private ISettingsPersister mPersister;
    
    private ESettingGroup(ESettingGroup a_parent) {
        mParent = a_parent;
        // Every constant gets the same default persister, and this private field is assigned
        // nowhere else in the enum.
        mPersister = SettingsPersister.DefaultPersister;
    }

    public ISettingsPersister getPersister() {
        return mPersister;
    }

    /** Checks if this group is a (direct or indirect) subgroup of given group */
    public boolean isSubgroupOf(ESettingGroup a_group) {
        // A group is not its own subgroup. LicenseSettings.isSubgroupOf(GlobalSettings) is true at
        // the first step, while GlobalSettings.isSubgroupOf(GlobalSettings) is false because its
        // parent is null.
        return (mParent == null) ? false : (mParent == a_group) ? true : mParent.isSubgroupOf(a_group);
    }
    
}
