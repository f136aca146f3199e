/*
 * Fills the provisioning lookup table that pairs path strings with GUI keys for one branded build
 * of the settings screens. Each path is either a bare screen name such as "GuiViewAdvanced" or a
 * screen name, a slash and an item name such as "GuiViewAdvanced/vad". The constructor only hands
 * the IGuiKeyMap to the superclass. initMap then resolves every value through the inherited
 * mGuiKeyMap from a string resource id and stores it in the inherited mProvUiMap. Some paths are
 * stored with null in place of a resolved key.
 */
package com.lanvino.voip.uicontroller.provisioning.ccs;

import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiMap;
import com.facebook.android.R;

/**
 * Subclass whose only added behaviour is the contents of the path table; the table field, the key
 * map field and any other logic come from ProvisioningUiMap.
 */
public class ProvisioningUiCcsMap extends ProvisioningUiMap
{
    /**
     * Passes the key map to the superclass unchanged and does nothing else, so every table entry
     * comes from initMap.
     */
    public ProvisioningUiCcsMap(IGuiKeyMap iGuiKeyMap)
    {
        super(iGuiKeyMap);
    }

    /**
     * Each put resolves one string resource id through mGuiKeyMap.getGuiKey at the moment initMap
     * runs, so the stored values are whatever the key map returned then. Every path string below
     * is put exactly once, so no entry overwrites another.
     */
    @Override
    protected void initMap()
    {
        // Unlike most entries, this one resolves a "_GuiKey" resource rather than a "_PrefKey"
        // resource.
        mProvUiMap.put("GuiViewLogin/host", mGuiKeyMap.getGuiKey(R.string.ProvServerUrl_GuiKey));
        // The path is registered with null instead of a resolved key, so a lookup of this path
        // yields no GUI key from this table.
        mProvUiMap.put("GuiViewLogin/remember", null);
        // The same AutoLogin resource is used again for "GuiViewPreferences/autoLogin", so the
        // login path and the preferences path resolve to one GUI key.
        mProvUiMap.put("GuiViewLogin/autoLogin", mGuiKeyMap.getGuiKey(R.string.AutoLogin_PrefKey));


        // The bare screen name maps the preferences screen itself; the "GuiViewPreferences/..."
        // entries below map its items.
        mProvUiMap.put("GuiViewPreferences", mGuiKeyMap.getGuiKey(R.string.UserPrefsScreen_PrefKey));
        mProvUiMap.put("GuiViewPreferences/allow3g", mGuiKeyMap.getGuiKey(R.string.Allow3gCalls_PrefKey));
        mProvUiMap.put("GuiViewPreferences/wifiRadio", mGuiKeyMap.getGuiKey(R.string.WifiLock_PrefKey));
        mProvUiMap.put("GuiViewPreferences/callPlay", mGuiKeyMap.getGuiKey(R.string.PlayRingtone_PrefKey));
        mProvUiMap.put("GuiViewPreferences/callVibrate", mGuiKeyMap.getGuiKey(R.string.Vibrate_PrefKey));
        mProvUiMap.put("GuiViewPreferences/callRingtone", mGuiKeyMap.getGuiKey(R.string.Ringtone_PrefKey));
        mProvUiMap.put("GuiViewPreferences/callContactImage", mGuiKeyMap.getGuiKey(R.string.ContactImage_PrefKey));
        // These three item paths get null rather than a key, like the other null entries in this
        // method.
        mProvUiMap.put("GuiViewPreferences/callBackgroundImage", null);
        mProvUiMap.put("GuiViewPreferences/callAlertAnswer", null);
        mProvUiMap.put("GuiViewPreferences/showMissedAlert", null);
        mProvUiMap.put("GuiViewPreferences/playMusicOnHold", mGuiKeyMap.getGuiKey(R.string.PlayMusicOnHold_PrefKey));
        mProvUiMap.put("GuiViewPreferences/singleClick", mGuiKeyMap.getGuiKey(R.string.SingleTouchtoCall_PrefKey));
        mProvUiMap.put("GuiViewPreferences/colors", mGuiKeyMap.getGuiKey(R.string.CustomColor_PrefKey));
        mProvUiMap.put("GuiViewPreferences/forward", mGuiKeyMap.getGuiKey(R.string.ForwardCalls_PrefKey));
        mProvUiMap.put("GuiViewPreferences/forwardNumber", mGuiKeyMap.getGuiKey(R.string.ForwardToNumber_PrefKey));
        mProvUiMap.put("GuiViewPreferences/showUriDomain", mGuiKeyMap.getGuiKey(R.string.ShowUriDomain_PrefKey));

        mProvUiMap.put("GuiViewPreferences/imMessagingSMS", mGuiKeyMap.getGuiKey(R.string.GlobalSMS_PrefKey));
        mProvUiMap.put("GuiViewPreferences/imMessagingIM", mGuiKeyMap.getGuiKey(R.string.GlobalIMPres_PrefKey));
        // imViewStyle has no key here, while its neighbours imMessagingSMS and imMessagingIM
        // resolve to the global SMS and IM presence keys.
        mProvUiMap.put("GuiViewPreferences/imViewStyle", null);

        mProvUiMap.put("GuiViewPreferences/imPlay", mGuiKeyMap.getGuiKey(R.string.ImAlertSound_PrefKey));
        mProvUiMap.put("GuiViewPreferences/imVibrate", mGuiKeyMap.getGuiKey(R.string.ImAlertVibration_PrefKey));
        // The ImAlertTextTone resource also backs "GuiViewPreferences/alertTextTone", so both
        // paths yield the same GUI key.
        mProvUiMap.put("GuiViewPreferences/imRingtone", mGuiKeyMap.getGuiKey(R.string.ImAlertTextTone_PrefKey));
        
        // presenceGroups is stored with null, while the video items that follow all resolve to
        // keys.
        mProvUiMap.put("GuiViewPreferences/presenceGroups", null);
        mProvUiMap.put("GuiViewPreferences/enableVideo", mGuiKeyMap.getGuiKey(R.string.VideoEnabled_PrefKey));
        mProvUiMap.put("GuiViewPreferences/videoQuality", mGuiKeyMap.getGuiKey(R.string.VideoQualityLevel_PrefKey));
        mProvUiMap.put("GuiViewPreferences/videoLandscape", mGuiKeyMap.getGuiKey(R.string.VideoSendLandscape_PrefKey));
        mProvUiMap.put("GuiViewPreferences/alertTextTone" , mGuiKeyMap.getGuiKey(R.string.ImAlertTextTone_PrefKey));
        mProvUiMap.put("GuiViewPreferences/playKeypadTone", mGuiKeyMap.getGuiKey(R.string.PlayKeypadTone_PrefKey));
        mProvUiMap.put("GuiViewPreferences/autoStartOnBoot", mGuiKeyMap.getGuiKey(R.string.AutoStartOnBoot_PrefKey));
        mProvUiMap.put("GuiViewPreferences/autoLogin", mGuiKeyMap.getGuiKey(R.string.AutoLogin_PrefKey));
        mProvUiMap.put("GuiViewPreferences/usePhoneticSorting", mGuiKeyMap.getGuiKey(R.string.UsePhoneticSorting_PrefKey));

        // Screen-level entry for the advanced screen; the items below it include whole sub-screens
        // or categories, such as the codec screens and the logging category, alongside single
        // settings.
        mProvUiMap.put("GuiViewAdvanced", mGuiKeyMap.getGuiKey(R.string.AdvancedSettingsGlobalScreen_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/network", mGuiKeyMap.getGuiKey(R.string.NetworkTraversalStrategyCateg_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/vpn", mGuiKeyMap.getGuiKey(R.string.UseVpnIfActive_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/useBluetooth", mGuiKeyMap.getGuiKey(R.string.UseBluetooth_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/vad", mGuiKeyMap.getGuiKey(R.string.Vad_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/nrIn", mGuiKeyMap.getGuiKey(R.string.NoiseReduction_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/nrOut", mGuiKeyMap.getGuiKey(R.string.NoiseReductionOut_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/qos", mGuiKeyMap.getGuiKey(R.string.Qos_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/portRtp", mGuiKeyMap.getGuiKey(R.string.RTPPortStart_PrefKey));
        // codecsCell and audioCodecsCell resolve the same CellCodecsScreen resource, and
        // codecsWifi and audioCodecsWifi share WiFiCodecsScreen. Either name in a pair therefore
        // reaches the same GUI key.
        mProvUiMap.put("GuiViewAdvanced/codecsCell", mGuiKeyMap.getGuiKey(R.string.CellCodecsScreen_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/codecsWifi", mGuiKeyMap.getGuiKey(R.string.WiFiCodecsScreen_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/audioCodecsCell", mGuiKeyMap.getGuiKey(R.string.CellCodecsScreen_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/audioCodecsWifi", mGuiKeyMap.getGuiKey(R.string.WiFiCodecsScreen_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/videoCodecs", mGuiKeyMap.getGuiKey(R.string.VideoCodecOptionsCateg_PrefKey));
        // cert is registered with null, so this path has no GUI key in this table.
        mProvUiMap.put("GuiViewAdvanced/cert", null);
        mProvUiMap.put("GuiViewAdvanced/rport", mGuiKeyMap.getGuiKey(R.string.SupportRport_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/prack", mGuiKeyMap.getGuiKey(R.string.SupportPrack_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/logging", mGuiKeyMap.getGuiKey(R.string.ApplicationLogginCateg_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/echoCancellation", mGuiKeyMap.getGuiKey(R.string.EchoCancellation_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/AutoGainControl", mGuiKeyMap.getGuiKey(R.string.AutoGainControl_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/LowLatencyControl", mGuiKeyMap.getGuiKey(R.string.LowLatencyControl_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/send", mGuiKeyMap.getGuiKey(R.string.SendLog_PrefKey));
        // resetApply is stored with null, although the nearby send entry resolves the SendLog key.
        mProvUiMap.put("GuiViewAdvanced/resetApply", null);
        // The gain, speakerphone, alert and audio routing items that close the advanced group each
        // resolve their own resource, with no key shared between them.
        mProvUiMap.put("GuiViewAdvanced/microphoneGain", mGuiKeyMap.getGuiKey(R.string.MicrophoneGain_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/speakerGain", mGuiKeyMap.getGuiKey(R.string.SpeakerGain_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/speakerphoneFix", mGuiKeyMap.getGuiKey(R.string.ForceSpeakerphoneFix_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/showAlertWhenBg", mGuiKeyMap.getGuiKey(R.string.AlertInBG_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/audioInputSource", mGuiKeyMap.getGuiKey(R.string.AudioInputSource_PrefKey));
        mProvUiMap.put("GuiViewAdvanced/playbackStream", mGuiKeyMap.getGuiKey(R.string.PlaybackStream_PrefKey));

        // As with the login host, the account screen entry resolves a "_GuiKey" resource, while
        // its items resolve "_PrefKey" resources.
        mProvUiMap.put("GuiViewAccount", mGuiKeyMap.getGuiKey(R.string.Accounts_GuiKey));
        mProvUiMap.put("GuiViewAccount/accountName", mGuiKeyMap.getGuiKey(R.string.Nickname_PrefKey));
        mProvUiMap.put("GuiViewAccount/username", mGuiKeyMap.getGuiKey(R.string.UserName_PrefKey));
        mProvUiMap.put("GuiViewAccount/password", mGuiKeyMap.getGuiKey(R.string.Password_PrefKey));
        mProvUiMap.put("GuiViewAccount/display", mGuiKeyMap.getGuiKey(R.string.DisplayName_PrefKey));
        mProvUiMap.put("GuiViewAccount/domain", mGuiKeyMap.getGuiKey(R.string.Domain_PrefKey));
        mProvUiMap.put("GuiViewAccount/vm", mGuiKeyMap.getGuiKey(R.string.VMNumber_PrefKey));
        mProvUiMap.put("GuiViewAccount/dialplan", mGuiKeyMap.getGuiKey(R.string.PstNumberScreen_PrefKey));
        // The AccountAdvanced resource is used twice: here as an item of the account screen and,
        // on the next line, as the entry for the GuiViewAccountAdvanced screen. The account
        // screen's "advanced" item and the advanced screen's own path therefore yield one key.
        mProvUiMap.put("GuiViewAccount/advanced", mGuiKeyMap.getGuiKey(R.string.AccountAdvanced_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced", mGuiKeyMap.getGuiKey(R.string.AccountAdvanced_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/proxy", mGuiKeyMap.getGuiKey(R.string.OutProxy_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/authName", mGuiKeyMap.getGuiKey(R.string.AuthName_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/dtmf", mGuiKeyMap.getGuiKey(R.string.Dtmf_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/globalIp", mGuiKeyMap.getGuiKey(R.string.GlobalIP_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/globalIp3G", mGuiKeyMap.getGuiKey(R.string.GlobalIP3G_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/singleRegister", mGuiKeyMap.getGuiKey(R.string.SingleReg_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/connectionReuse", mGuiKeyMap.getGuiKey(R.string.ConnReuse_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/passiveSessionTimer", mGuiKeyMap.getGuiKey(R.string.PassiveSessionTimer_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/telUri", mGuiKeyMap.getGuiKey(R.string.TelUri_PrefKey));
        // presenceAgent is null under GuiViewAccountAdvanced but resolves the PresAgent key under
        // GuiViewAccountFeatures, so the result depends on which screen prefix the path carries.
        mProvUiMap.put("GuiViewAccountAdvanced/presenceAgent", null);
        mProvUiMap.put("GuiViewAccountAdvanced/transport", mGuiKeyMap.getGuiKey(R.string.SipTransport_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/encrypt", mGuiKeyMap.getGuiKey(R.string.EncryptAudio_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/incoming", mGuiKeyMap.getGuiKey(R.string.AllowIncomingCalls_PrefKey));
        // refresh and refresh3G, like kaCell and kaWifi and the mediaPrivateIp pair, split one
        // item into separate Wi-Fi or default and mobile keys.
        mProvUiMap.put("GuiViewAccountAdvanced/refresh", mGuiKeyMap.getGuiKey(R.string.RegInterval_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/refresh3G", mGuiKeyMap.getGuiKey(R.string.RegIntervalMobile_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/kaCell", mGuiKeyMap.getGuiKey(R.string.UdpKeepalive3G_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/kaWifi", mGuiKeyMap.getGuiKey(R.string.UdpKeepaliveWifi_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/xmppResource", mGuiKeyMap.getGuiKey(R.string.XmppResource_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/xmppPriority", mGuiKeyMap.getGuiKey(R.string.XmppPriority_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/xmppUsePingForKeepAlive",mGuiKeyMap.getGuiKey(R.string.XmppKeepAliveUsePing_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/xmppKeepAliveInterval", mGuiKeyMap.getGuiKey(R.string.XmppKeepalive_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/mediaPrivateIp", mGuiKeyMap.getGuiKey(R.string.MediaPrivateIP_PrefKey));
        mProvUiMap.put("GuiViewAccountAdvanced/mediaPrivateIp3G", mGuiKeyMap.getGuiKey(R.string.MediaPrivateIP3G_PrefKey));

        // Every account-features item, including presenceAgent, resolves to a key; none is null.
        mProvUiMap.put("GuiViewAccountFeatures", mGuiKeyMap.getGuiKey(R.string.AccountSpecificFeaturesScreen_PrefKey));
        mProvUiMap.put("GuiViewAccountFeatures/presence", mGuiKeyMap.getGuiKey(R.string.AccountIMPres_PrefKey));
        mProvUiMap.put("GuiViewAccountFeatures/presenceAgent", mGuiKeyMap.getGuiKey(R.string.PresAgent_PrefKey));
        mProvUiMap.put("GuiViewAccountFeatures/sms", mGuiKeyMap.getGuiKey(R.string.AccountSMS_PrefKey));
        mProvUiMap.put("GuiViewAccountFeatures/splitSms", mGuiKeyMap.getGuiKey(R.string.SplitSMS_PrefKey));
        mProvUiMap.put("GuiViewAccountFeatures/video", mGuiKeyMap.getGuiKey(R.string.AccVideoEnabled_PrefKey));
        mProvUiMap.put("GuiViewAccountFeatures/videoAlways", mGuiKeyMap.getGuiKey(R.string.AlwaysOfferVideo_PrefKey));
        mProvUiMap.put("GuiViewAccountFeatures/videoAutoSend", mGuiKeyMap.getGuiKey(R.string.AutoSendVideo_PrefKey));
        mProvUiMap.put("GuiViewAccountFeatures/videoNoSpeaker", mGuiKeyMap.getGuiKey(R.string.AutoSpeakerOn_PrefKey));

        // The LDAP screen entry resolves a "Categ" resource, as do the network, videoCodecs and
        // logging items under GuiViewAdvanced.
        mProvUiMap.put("GuiViewLdapSettings", mGuiKeyMap.getGuiKey(R.string.LdapSettingsCateg_PrefKey));
        mProvUiMap.put("GuiViewLdapSettings/enabled", mGuiKeyMap.getGuiKey(R.string.LdapEnabled_PrefKey));
        mProvUiMap.put("GuiViewLdapSettings/server", mGuiKeyMap.getGuiKey(R.string.LdapServer_PrefKey));
        mProvUiMap.put("GuiViewLdapSettings/username", mGuiKeyMap.getGuiKey(R.string.LdapUserName_PrefKey));
        mProvUiMap.put("GuiViewLdapSettings/password", mGuiKeyMap.getGuiKey(R.string.LdapPassword_PrefKey));
        mProvUiMap.put("GuiViewLdapSettings/rootDN", mGuiKeyMap.getGuiKey(R.string.LdapRootDN_PrefKey));
        mProvUiMap.put("GuiViewLdapSettings/searchBaseDN", mGuiKeyMap.getGuiKey(R.string.LdapSearchBaseDN_PrefKey));
        mProvUiMap.put("GuiViewLdapSettings/searchScope", mGuiKeyMap.getGuiKey(R.string.LdapSearchScope_PrefKey));
        mProvUiMap.put("GuiViewLdapSettings/searchFilter", mGuiKeyMap.getGuiKey(R.string.LdapFilters_PrefKey));
        mProvUiMap.put("GuiViewLdapSettings/useSSL", mGuiKeyMap.getGuiKey(R.string.LdapUseSSL_PrefKey));

        // Only the help screen entry resolves to a key; all of the "GuiViewHelp/..." item paths
        // below are stored with null.
        mProvUiMap.put("GuiViewHelp", mGuiKeyMap.getGuiKey(R.string.Help_GuiKey));
        mProvUiMap.put("GuiViewHelp/account", null);
        mProvUiMap.put("GuiViewHelp/preferences", null);
        mProvUiMap.put("GuiViewHelp/calls", null);
        mProvUiMap.put("GuiViewHelp/imps", null);
        mProvUiMap.put("GuiViewHelp/advanced", null);
        mProvUiMap.put("GuiViewHelp/troubleshoot", null);
        mProvUiMap.put("GuiViewHelp/newCount", null);
        mProvUiMap.put("GuiViewHelp/oldCount", null);
        mProvUiMap.put("GuiViewHelp/messages", null);
        
        // Last entry: the premium screen is mapped at screen level only and has no item paths.
        mProvUiMap.put("GuiViewPremium", mGuiKeyMap.getGuiKey(R.string.PremiumFeatures_GuiKey));
    }
}
