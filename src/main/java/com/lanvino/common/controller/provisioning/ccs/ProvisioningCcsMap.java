package com.lanvino.common.controller.provisioning.ccs;

import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.EnumSet;
import java.util.Map;

/**
 * Provisioning map of the settings document that ProvisioningCcsXmlHandler reads. An element is
 * named after the setting it carries, under the section it appears in: "CoreData/SipT1Timeout",
 * "Account/UserName", "GuiBehaviour/FeatureVideo", "LdapData/LdapServer". Codecs, DNS servers,
 * dial plan rules and the SopiClient extension have names of their own. Licence, billing and
 * stored account data are not provisioned.
 */
public class ProvisioningCcsMap extends ProvisioningMap {

    /** Groups whose settings a provisioning server may set in the core and application data. */
    private static final EnumSet<ESettingGroup> DATA_GROUPS = EnumSet.of(
            ESettingGroup.General, ESettingGroup.CallSettings, ESettingGroup.CallForwarding,
            ESettingGroup.MediaSettings, ESettingGroup.VideoSettings, ESettingGroup.SipSettings,
            ESettingGroup.SipExtSettings, ESettingGroup.TravStrategySettings, ESettingGroup.ProvisioningSettings,
            ESettingGroup.MessagingSettings, ESettingGroup.NotificationSettings, ESettingGroup.OtherSettings,
            ESettingGroup.LoggingSettings, ESettingGroup.HttpSettings, ESettingGroup.PushSettings,
            ESettingGroup.RemoteDebuging, ESettingGroup.PhoneNumberFormatting, ESettingGroup.MiscSettings,
            ESettingGroup.IMAPSyncSettings, ESettingGroup.NabSyncSettings, ESettingGroup.ItspSettings,
            ESettingGroup.HelpSettings, ESettingGroup.AnalyticsSettings, ESettingGroup.SocialMediaShareSettings,
            ESettingGroup.OnboardingSettings, ESettingGroup.CustomPrefixCalling, ESettingGroup.BroadWorksData,
            ESettingGroup.RogersData, ESettingGroup.GenbandData);

    /**
     * Each row pairs the element name after "SopiClient_" with the EAccSetting constant it sets.
     * The constant is found with valueOf, so a name missing from EAccSetting throws
     * IllegalArgumentException while the map is built.
     */
    private static final String[][] SOPI_CLIENT_EXT = {
            { "mobileDN", "GenbandMobileDn" },
            { "mobileDataCallingMode", "GenbandMobileDataCallingMode" },
            { "presenceMode", "GenbandPresenceMode" },
            { "presenceListUri", "GenbandPresenceListUri" },
            { "imMessageMode", "GenbandIMMessageMode" },
            { "imMessageKey", "GenbandImMessageKey" },
    };

    public ProvisioningCcsMap(Map<String, IGuiKey> aProvGuiKeysMap) {
        super(aProvGuiKeysMap);
    }

    @Override
    protected void initMap() {
        for (ESetting setting : ESetting.values()) {
            ESettingGroup group = setting.getGroup();
            // A setting of these groups can be set from either the CoreData or the AppData
            // section; both keys point to the same setting.
            if (DATA_GROUPS.contains(group)) {
                mProvMap.put("CoreData/" + setting.name(), setting);
                mProvMap.put("AppData/" + setting.name(), setting);
            } else if (group == ESettingGroup.AppFeatures && !setting.name().startsWith("FeatureAutoBuy")) {
                // Automatic purchases count as licensed, so they stay with the branding.
                mProvMap.put("GuiBehaviour/" + setting.name(), setting);
            } else if (group == ESettingGroup.CustomColorsSettings || group == ESettingGroup.ColorSettings) {
                mProvMap.put("GuiData/" + setting.name(), setting);
            } else if (group == ESettingGroup.LdapSettings) {
                mProvMap.put("LdapData/" + setting.name(), setting);
            }
        }

        // An LDAP attribute mapping carries the filter under LdapData and the attribute under
        // LdapMapData; both settings share the name.
        for (ESetting setting : ESetting.values()) {
            // Only the LDAP mapping group is handled here, and no earlier branch takes it, so
            // these keys are added without replacing others.
            if (setting.getGroup() == ESettingGroup.LdapMapListData) {
                mProvMap.put("LdapData/" + setting.name(), setting);
                mProvMap.put("LdapMapData/" + setting.name(), setting);
            }
        }

        // Each codec has a separate setting per network, keyed as "CoreData/CodecWifi/<codec>" and
        // "CoreData/CodecCell/<codec>".
        for (ECodecType codec : ECodecType.values()) {
            mProvMap.put("CoreData/CodecWifi/" + codec.name(), codec.getWifiSetting());
            mProvMap.put("CoreData/CodecCell/" + codec.name(), codec.getCellSetting());
        }

        mProvMap.put("CoreData/dns/dnsServer1", ESetting.DnsServer1);
        mProvMap.put("CoreData/dns/dnsServer2", ESetting.DnsServer2);

        for (EAccSetting accSetting : EAccSetting.values()) {
            mProvMap.put("Account/" + accSetting.name(), accSetting);
        }
        // This lowercase name is added besides the enum-named "Account/Type" key, and both set the
        // same setting.
        mProvMap.put("Account/type", EAccSetting.Type);
        // The names that ProvisioningData reads to match an account that already exists.
        mProvMap.put("Account/accountName", EAccSetting.AccountName);
        mProvMap.put("Account/username", EAccSetting.UserName);
        mProvMap.put("Account/domain", EAccSetting.Domain);
        // Rule1 to Rule8 map to DialPlan1 to DialPlan8. Raising the bound needs matching DialPlan
        // constants, or valueOf throws.
        for (int rule = 1; rule <= 8; rule++) {
            mProvMap.put("Account/Rule" + rule, EAccSetting.valueOf("DialPlan" + rule));
        }

        // An extension is accepted both in AppData and in Account, and both set the same account
        // setting.
        for (String[] ext : SOPI_CLIENT_EXT) {
            EAccSetting accSetting = EAccSetting.valueOf(ext[1]);
            mProvMap.put("AppData/SopiClient_" + ext[0], accSetting);
            mProvMap.put("Account/SopiClient_" + ext[0], accSetting);
        }
    }
}
