/*
 * Builds a fixed registry of settings-screen elements, keyed by Android string resource ids, and
 * answers the IGuiKeyMap lookups from it. The constructor runs three passes, and all of them read
 * mGuiKeys. The first creates every group and key with its EGuiKeyType and parent group and stores
 * it by id. The second reads each key's resource string, keeps it as the pref name and derives a
 * short name from it, indexing the key by both. The third files each key under its type and
 * attaches it to its parent group as a subgroup or a child key. After that the maps are only read:
 * by id, name, pref name, type, or as the parentless roots of the global and account trees.
 */
package com.lanvino.voip.uicontroller.settings;

import android.content.Context;
import android.content.res.Resources;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.IGuiGroupKey;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

/**
 * Once the constructor returns, the four maps describe the same registered keys from four angles,
 * and no method here changes them. Every later lookup therefore sees the table exactly as
 * initGuiKeys, initGuiKeysStr and initGuiKeyGroups left it.
 */
public class GuiKeyMap implements IGuiKeyMap {
    /**
     * Primary store, keyed by each key's string resource id. Every later pass iterates its values,
     * so a key that is not registered here is also absent from the name, pref name and type
     * indexes and never attached to its parent.
     */
    private HashMap<Integer, IGuiKey> mGuiKeys = new HashMap<>();
    /**
     * Short-name index, filled in initGuiKeysStr from the resource value with its last underscore
     * segment removed. When two keys reduce to the same short name, the key put later replaces the
     * earlier one, and which is later depends on HashMap iteration order.
     */
    private HashMap<String, IGuiKey> mGuiKeysName = new HashMap<>();
    /**
     * Index by the full resource string, which is also stored on each key as its pref name. Like
     * the short-name index, a string shared by two keys keeps only whichever key was put last.
     */
    private HashMap<String, IGuiKey> mGuiKeysPrefName = new HashMap<>();
    /**
     * One list per EGuiKeyType, filled by initGuiKeyGroups. A type that no registered key uses has
     * no entry at all, not an empty list, which is why getGuiKeysByType null-checks what it reads.
     */
    private EnumMap<EGuiKeyType, List<IGuiKey>> mGuiKeysByType = new EnumMap<>(EGuiKeyType.class);
    /**
     * Read only in initGuiKeysStr to reach Resources while the constructor runs, but the reference
     * stays held for the whole life of this object.
     */
    private Context mContext;

    /**
     * The three calls must run in this order. initGuiKeys fills mGuiKeys, and both later passes
     * iterate it. The name and pref name lookups only work after initGuiKeysStr, and type lists
     * and group children exist only after initGuiKeyGroups.
     */
    public GuiKeyMap(Context ctx) {
        mContext = ctx;
        // Creates and registers every key. Parent links are stored on each key but are not yet
        // reflected in any group's children.
        initGuiKeys();
        // Resolves each registered id through Resources.getString. An id with no string resource
        // in this Context throws Resources.NotFoundException, and the constructor fails before the
        // map is usable.
        initGuiKeysStr();
        // Builds type lists and parent-child links from mGuiKeys as it stands at this point, so
        // any key registered afterwards would be missing from both.
        initGuiKeyGroups();
    }

    /**
     * Creates all groups and keys and passes each one to addGuiKey. Each constructor gets a string
     * resource id, an EGuiKeyType and a parent group, where null places the key at the top of its
     * tree. Preference keys may also take a fourth argument naming the setting they edit. Building
     * a group does not add it to its parent's children; that link is made later in
     * initGuiKeyGroups from the stored parent reference, and only for objects that reached
     * addGuiKey.
     */
    private void initGuiKeys() {

        // These three keys have type Other and no parent, so they belong to neither settings tree.
        // getGlobalRoots and getAccountRoots never return them; they are reached only by id, name,
        // pref name or getGuiKeysByType(EGuiKeyType.Other).
        addGuiKey(new GuiKey(R.string.Accounts_GuiKey, EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(R.string.PremiumFeatures_GuiKey, EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(R.string.Help_GuiKey, EGuiKeyType.Other, null));

        //////////////////////////////////////////////////////////////////////////////////
        //////////////////////////////// ACCOUNT /////////////////////////////////////////
        //////////////////////////////////////////////////////////////////////////////////

        IGuiGroupKey rootAccPrefScreen = new GuiGroupKey(R.string.RootAccountPrefScreen_PrefKey, EGuiKeyType.AccountRelatedGroupKey, null);
        // Account tree. The root screen built just above is the only AccountRelatedGroupKey with a
        // null parent, so it is the single element getAccountRoots returns. This group and the
        // voicemail group hang directly under it; most other account groups reach it through
        // accountExtras.
        IGuiGroupKey userDetailsGrp = new GuiGroupKey(R.string.UserDetails_PrefKey, EGuiKeyType.AccountRelatedGroupKey, rootAccPrefScreen);
        IGuiGroupKey voiceMailGrp = new GuiGroupKey(R.string.VoiceMailCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, rootAccPrefScreen);
        IGuiGroupKey accountExtras = new GuiGroupKey(R.string.AccountExtras_PrefKey, EGuiKeyType.AccountRelatedGroupKey, rootAccPrefScreen);

        // Advanced account groups sit two levels below the root, under accountExtras. Every group
        // in this block names accountAdvancedGrp as its parent, so that variable must be assigned
        // first, and Java's declaration order already enforces this. The additional category is
        // nested under the advanced group, not beside it.
        IGuiGroupKey accountAdvancedGrp = new GuiGroupKey(R.string.AccountAdvanced_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accountExtras);
        IGuiGroupKey accountAdditionalCategory = new GuiGroupKey(R.string.AccountAdditional_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
        IGuiGroupKey dtfmTypeCateg = new GuiGroupKey(R.string.DtmfTypeCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
        IGuiGroupKey travStartegyGrp = new GuiGroupKey(R.string.TravStrategy_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
        IGuiGroupKey mediaTravStartegyGrp = new GuiGroupKey(R.string.MediaTravStrategy_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
        IGuiGroupKey transSecurityGrp = new GuiGroupKey(R.string.TransportSecurity_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
        IGuiGroupKey sipRegistrationGrp = new GuiGroupKey(R.string.SipRegistration_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
        IGuiGroupKey uriFormatGrp = new GuiGroupKey(R.string.UriFormat_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
        IGuiGroupKey udpKeepAliveGrp = new GuiGroupKey(R.string.UdpKeepAlive_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
        IGuiGroupKey xmppGrp = new GuiGroupKey(R.string.XmppKeepAlive_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);

        // Account-specific feature categories, gathered under a second child of accountExtras.
        // Video, IM and presence, call control, conference, SMS and IMAP sync each get their own
        // category here.
        IGuiGroupKey accSpecFeatCateg = new GuiGroupKey(R.string.AccountSpecificFeaturesScreen_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accountExtras);
        IGuiGroupKey videoCallsCateg = new GuiGroupKey(R.string.VideoCallsCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);
        IGuiGroupKey imAndPresCateg = new GuiGroupKey(R.string.ImAndPresenceCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);
        IGuiGroupKey clientCallControlCateg = new GuiGroupKey(R.string.ClientCallControlCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);
        IGuiGroupKey meetMeConfCateg = new GuiGroupKey(R.string.MeetMeConf_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);
        IGuiGroupKey smsMessagingCateg = new GuiGroupKey(R.string.SmsMessagingCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);
        IGuiGroupKey accIMAPSyncCateg = new GuiGroupKey(R.string.AccountIMAPSyncCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);

        // The dial plan screen is a third child of accountExtras, and it holds eight numbered rule
        // groups. Each rule group later receives its own five keys.
        IGuiGroupKey dialPlansGrp = new GuiGroupKey(R.string.PstNumberScreen_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accountExtras);
        IGuiGroupKey rule1Grp = new GuiGroupKey(R.string.Rule1_PrefKey, EGuiKeyType.AccountRelatedGroupKey, dialPlansGrp);
        IGuiGroupKey rule2Grp = new GuiGroupKey(R.string.Rule2_PrefKey, EGuiKeyType.AccountRelatedGroupKey, dialPlansGrp);
        IGuiGroupKey rule3Grp = new GuiGroupKey(R.string.Rule3_PrefKey, EGuiKeyType.AccountRelatedGroupKey, dialPlansGrp);
        IGuiGroupKey rule4Grp = new GuiGroupKey(R.string.Rule4_PrefKey, EGuiKeyType.AccountRelatedGroupKey, dialPlansGrp);
        IGuiGroupKey rule5Grp = new GuiGroupKey(R.string.Rule5_PrefKey, EGuiKeyType.AccountRelatedGroupKey, dialPlansGrp);
        IGuiGroupKey rule6Grp = new GuiGroupKey(R.string.Rule6_PrefKey, EGuiKeyType.AccountRelatedGroupKey, dialPlansGrp);
        IGuiGroupKey rule7Grp = new GuiGroupKey(R.string.Rule7_PrefKey, EGuiKeyType.AccountRelatedGroupKey, dialPlansGrp);
        IGuiGroupKey rule8Grp = new GuiGroupKey(R.string.Rule8_PrefKey, EGuiKeyType.AccountRelatedGroupKey, dialPlansGrp);
        // Mobile data network options are another category under the account-specific features
        // group, even though the category is declared among the dial plan groups.
        IGuiGroupKey mobileDataNetworkCateg = new GuiGroupKey(R.string.MobileDataNetworkCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);
        // Typed as GlobalGroupKey, so getGuiKeysByType returns it among the global groups. It
        // still hangs under accountAdvancedGrp, and because its parent is non-null it is never
        // returned by getGlobalRoots.
        IGuiGroupKey sipMiscAccCateg = new GuiGroupKey(R.string.SipMiscellaneousAccCateg_PrefKey, EGuiKeyType.GlobalGroupKey, accountAdvancedGrp);

        // Two more categories under the account-specific features group, for number display
        // blocking and reachability.
        IGuiGroupKey callDispBlockingCateg = new GuiGroupKey(R.string.CallNumberDispBlockingCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);
        IGuiGroupKey reachabilityCateg = new GuiGroupKey(R.string.ReachabilityCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);

        // Registers the account groups. A group appears in the lookups and in its parent's
        // subgroup list only after it is passed to addGuiKey. Keys that name it as their parent
        // still attach to it in initGuiKeyGroups either way. The order of these calls does not
        // affect any lookup, because mGuiKeys is a HashMap.
        addGuiKey(rootAccPrefScreen);
        addGuiKey(userDetailsGrp);
        addGuiKey(voiceMailGrp);
        addGuiKey(accountExtras);
        addGuiKey(accountAdditionalCategory);
        addGuiKey(accountAdvancedGrp);
        addGuiKey(dtfmTypeCateg);
        addGuiKey(travStartegyGrp);
        addGuiKey(mediaTravStartegyGrp);
        addGuiKey(transSecurityGrp);
        addGuiKey(sipRegistrationGrp);
        addGuiKey(uriFormatGrp);
        addGuiKey(udpKeepAliveGrp);
        addGuiKey(xmppGrp);
        addGuiKey(accSpecFeatCateg);
        addGuiKey(videoCallsCateg);
        addGuiKey(imAndPresCateg);
        addGuiKey(clientCallControlCateg);
        addGuiKey(smsMessagingCateg);

        addGuiKey(dialPlansGrp);
        addGuiKey(rule1Grp);
        addGuiKey(rule2Grp);
        addGuiKey(rule3Grp);
        addGuiKey(rule4Grp);
        addGuiKey(rule5Grp);
        addGuiKey(rule6Grp);
        addGuiKey(rule7Grp);
        addGuiKey(rule8Grp);
        addGuiKey(mobileDataNetworkCateg);
        addGuiKey(sipMiscAccCateg);
        addGuiKey(callDispBlockingCateg);
        addGuiKey(reachabilityCateg);

        addGuiKey(accIMAPSyncCateg);

        // Account preference keys start here, and each fourth argument is the EAccSetting the key
        // edits. The nickname key is placed directly on the root screen rather than in a category,
        // so it becomes one of the root group's child keys.
        addGuiKey(new GuiKey(R.string.Nickname_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rootAccPrefScreen, EAccSetting.AccountName));
        // The four user detail keys share userDetailsGrp, so after initGuiKeyGroups that group
        // holds them as its child keys.
        addGuiKey(new GuiKey(R.string.DisplayName_PrefKey, EGuiKeyType.AccountRelatedPrefKey, userDetailsGrp, EAccSetting.DisplayName));
        addGuiKey(new GuiKey(R.string.UserName_PrefKey, EGuiKeyType.AccountRelatedPrefKey, userDetailsGrp, EAccSetting.UserName));
        addGuiKey(new GuiKey(R.string.Password_PrefKey, EGuiKeyType.AccountRelatedPrefKey, userDetailsGrp, EAccSetting.Password));
        addGuiKey(new GuiKey(R.string.Domain_PrefKey, EGuiKeyType.AccountRelatedPrefKey, userDetailsGrp, EAccSetting.Domain));
        // The voicemail number key is the only key created here under voiceMailGrp.
        addGuiKey(new GuiKey(R.string.VMNumber_PrefKey, EGuiKeyType.AccountRelatedPrefKey, voiceMailGrp, EAccSetting.VMNumber));
        
        // Both keys go to accountAdditionalCategory, which is reached from the root through
        // accountExtras and then accountAdvancedGrp.
        addGuiKey(new GuiKey(R.string.OutProxy_PrefKey, EGuiKeyType.AccountRelatedPrefKey, accountAdditionalCategory, EAccSetting.OutProxy));
        addGuiKey(new GuiKey(R.string.AuthName_PrefKey, EGuiKeyType.AccountRelatedPrefKey, accountAdditionalCategory, EAccSetting.AuthName));
        
        // Traversal keys come in pairs, a plain variant and a 3G variant, and each is bound to its
        // own EAccSetting.
        addGuiKey(new GuiKey(R.string.GlobalIP_PrefKey, EGuiKeyType.AccountRelatedPrefKey, travStartegyGrp, EAccSetting.GlobalIP));
        addGuiKey(new GuiKey(R.string.GlobalIP3G_PrefKey, EGuiKeyType.AccountRelatedPrefKey, travStartegyGrp, EAccSetting.GlobalIP3G));
        
        // Media traversal has two such pairs, private IP and ICE, all four placed in
        // mediaTravStartegyGrp.
        addGuiKey(new GuiKey(R.string.MediaPrivateIP_PrefKey, EGuiKeyType.AccountRelatedPrefKey, mediaTravStartegyGrp, EAccSetting.MediaPrivateIP));
        addGuiKey(new GuiKey(R.string.MediaPrivateIP3G_PrefKey, EGuiKeyType.AccountRelatedPrefKey, mediaTravStartegyGrp, EAccSetting.MediaPrivateIP3G));
        addGuiKey(new GuiKey(R.string.MediaIce_PrefKey, EGuiKeyType.AccountRelatedPrefKey, mediaTravStartegyGrp, EAccSetting.MediaIce));
        addGuiKey(new GuiKey(R.string.MediaIce3G_PrefKey, EGuiKeyType.AccountRelatedPrefKey, mediaTravStartegyGrp, EAccSetting.MediaIce3G));
        
        // Transport and audio encryption settings are both grouped under transSecurityGrp.
        addGuiKey(new GuiKey(R.string.SipTransport_PrefKey, EGuiKeyType.AccountRelatedPrefKey, transSecurityGrp, EAccSetting.SipTransport));
        addGuiKey(new GuiKey(R.string.EncryptAudio_PrefKey, EGuiKeyType.AccountRelatedPrefKey, transSecurityGrp, EAccSetting.EncryptAudio));
        
        // Registration-related keys are split across groups. Incoming calls and the two interval
        // keys go to sipRegistrationGrp, while the four keys between them go to sipMiscAccCateg.
        addGuiKey(new GuiKey(R.string.AllowIncomingCalls_PrefKey, EGuiKeyType.AccountRelatedPrefKey, sipRegistrationGrp, EAccSetting.AllowIncomingCalls));
        addGuiKey(new GuiKey(R.string.SingleReg_PrefKey, EGuiKeyType.AccountRelatedPrefKey, sipMiscAccCateg, EAccSetting.SingleReg));
        addGuiKey(new GuiKey(R.string.EnableIMS_PrefKey, EGuiKeyType.AccountRelatedPrefKey, sipMiscAccCateg, EAccSetting.EnableIMS));
        addGuiKey(new GuiKey(R.string.ConnReuse_PrefKey, EGuiKeyType.AccountRelatedPrefKey, sipMiscAccCateg, EAccSetting.ConnReuse));
        addGuiKey(new GuiKey(R.string.PassiveSessionTimer_PrefKey, EGuiKeyType.AccountRelatedPrefKey, sipMiscAccCateg, EAccSetting.PassiveSessionTimer));
        addGuiKey(new GuiKey(R.string.RegInterval_PrefKey, EGuiKeyType.AccountRelatedPrefKey, sipRegistrationGrp, EAccSetting.RegInterval));
        addGuiKey(new GuiKey(R.string.RegIntervalMobile_PrefKey, EGuiKeyType.AccountRelatedPrefKey, sipRegistrationGrp, EAccSetting.RegIntervalMobile));

        // The URI format and DTMF type groups each receive a single key.
        addGuiKey(new GuiKey(R.string.TelUri_PrefKey, EGuiKeyType.AccountRelatedPrefKey, uriFormatGrp, EAccSetting.TelUri));
        addGuiKey(new GuiKey(R.string.Dtmf_PrefKey, EGuiKeyType.AccountRelatedPrefKey, dtfmTypeCateg, EAccSetting.DtmfType));
        
        // Keep-alive for Wi-Fi and 3G are separate EAccSetting values under one group.
        addGuiKey(new GuiKey(R.string.UdpKeepaliveWifi_PrefKey, EGuiKeyType.AccountRelatedPrefKey, udpKeepAliveGrp, EAccSetting.KeepAliveWifi));
        addGuiKey(new GuiKey(R.string.UdpKeepalive3G_PrefKey, EGuiKeyType.AccountRelatedPrefKey, udpKeepAliveGrp, EAccSetting.KeepAlive3G));
        
        // Four video behaviour keys form the whole video calls category.
        addGuiKey(new GuiKey(R.string.AccVideoEnabled_PrefKey, EGuiKeyType.AccountRelatedPrefKey, videoCallsCateg, EAccSetting.VideoEnabled));
        addGuiKey(new GuiKey(R.string.AlwaysOfferVideo_PrefKey, EGuiKeyType.AccountRelatedPrefKey, videoCallsCateg, EAccSetting.AlwaysOfferVideo));
        addGuiKey(new GuiKey(R.string.AutoSendVideo_PrefKey, EGuiKeyType.AccountRelatedPrefKey, videoCallsCateg, EAccSetting.AutoSendVideo));
        addGuiKey(new GuiKey(R.string.AutoSpeakerOn_PrefKey, EGuiKeyType.AccountRelatedPrefKey, videoCallsCateg, EAccSetting.AutoSpeakerOn));
        
        // IM, presence and SMS keys. The two presence mode and list keys are bound to EAccSetting
        // values whose names carry a vendor prefix; the names are used here as they stand.
        addGuiKey(new GuiKey(R.string.AccountIMPres_PrefKey, EGuiKeyType.AccountRelatedPrefKey, imAndPresCateg, EAccSetting.IsIMPresence));
        addGuiKey(new GuiKey(R.string.PresAgent_PrefKey, EGuiKeyType.AccountRelatedPrefKey, imAndPresCateg, EAccSetting.IsPresenceAgent));
        addGuiKey(new GuiKey(R.string.PublishRefresh_PrefKey, EGuiKeyType.AccountRelatedPrefKey, imAndPresCateg, EAccSetting.PublishRefresh));
        addGuiKey(new GuiKey(R.string.SubscribeRefresh_PrefKey, EGuiKeyType.AccountRelatedPrefKey, imAndPresCateg, EAccSetting.SubscribeRefresh));
        addGuiKey(new GuiKey(R.string.PresenceMode_PrefKey, EGuiKeyType.AccountRelatedPrefKey, imAndPresCateg, EAccSetting.GenbandPresenceMode));
        addGuiKey(new GuiKey(R.string.PresenceListUri_PrefKey, EGuiKeyType.AccountRelatedPrefKey, imAndPresCateg, EAccSetting.GenbandPresenceListUri));
        addGuiKey(new GuiKey(R.string.AccountSMS_PrefKey, EGuiKeyType.AccountRelatedPrefKey, smsMessagingCateg, EAccSetting.IsSMS));
        addGuiKey(new GuiKey(R.string.SplitSMS_PrefKey, EGuiKeyType.AccountRelatedPrefKey, smsMessagingCateg, EAccSetting.SplitSMS));
        // This is the only key placed in the account IMAP sync category.
        addGuiKey(new GuiKey(R.string.AccountIMAPSyncEnabled_PrefKey, EGuiKeyType.AccountRelatedPrefKey, accIMAPSyncCateg, EAccSetting.AccountIMAPSyncEnabled));
        
        // Call control, conference PIN and XMPP keys each go to their own groups. The conference
        // key lands in meetMeConfCateg, which is registered later in the global section.
        addGuiKey(new GuiKey(R.string.CallDisposition_PrefKey, EGuiKeyType.AccountRelatedPrefKey, clientCallControlCateg, EAccSetting.CallDisposition));
        addGuiKey(new GuiKey(R.string.ChairmanPin_PrefKey, EGuiKeyType.AccountRelatedPrefKey, meetMeConfCateg, EAccSetting.ChairpersonPIN));
        addGuiKey(new GuiKey(R.string.XmppResource_PrefKey, EGuiKeyType.AccountRelatedPrefKey, xmppGrp, EAccSetting.XmppResource));
        addGuiKey(new GuiKey(R.string.XmppPriority_PrefKey, EGuiKeyType.AccountRelatedPrefKey, xmppGrp, EAccSetting.XmppPriority));
        addGuiKey(new GuiKey(R.string.XmppKeepalive_PrefKey, EGuiKeyType.AccountRelatedPrefKey, xmppGrp, EAccSetting.XmppKeepalive));
        addGuiKey(new GuiKey(R.string.XmppKeepAliveUsePing_PrefKey, EGuiKeyType.AccountRelatedPrefKey, xmppGrp, EAccSetting.XmppKeepAliveUsePing));
        

        // Each dial plan rule gets five keys. The first four all edit the same rule setting: for
        // rule 1, the match, remove prefix, add prefix and test number keys all point at
        // DialPlan1. The fifth, the result key, is created with three arguments and so carries no
        // setting.
        addGuiKey(new GuiKey(R.string.MatchNum1_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule1Grp, EAccSetting.DialPlan1));
        addGuiKey(new GuiKey(R.string.RemovePrefix1_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule1Grp, EAccSetting.DialPlan1));
        addGuiKey(new GuiKey(R.string.AddPrefix1_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule1Grp, EAccSetting.DialPlan1));
        addGuiKey(new GuiKey(R.string.DialPlanNumberToTest1_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule1Grp, EAccSetting.DialPlan1));
        // Created without a setting, so this result entry is bound to no stored account value.
        addGuiKey(new GuiKey(R.string.DialPlanResult1_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule1Grp));
        // Rules 2 to 8 repeat the rule 1 pattern with their own group and DialPlanN setting.
        // Adding a rule takes a new group above, its addGuiKey call, and five keys like these.
        addGuiKey(new GuiKey(R.string.MatchNum2_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule2Grp, EAccSetting.DialPlan2));
        addGuiKey(new GuiKey(R.string.RemovePrefix2_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule2Grp, EAccSetting.DialPlan2));
        addGuiKey(new GuiKey(R.string.AddPrefix2_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule2Grp, EAccSetting.DialPlan2));
        addGuiKey(new GuiKey(R.string.DialPlanNumberToTest2_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule2Grp, EAccSetting.DialPlan2));
        addGuiKey(new GuiKey(R.string.DialPlanResult2_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule2Grp));
        addGuiKey(new GuiKey(R.string.MatchNum3_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule3Grp, EAccSetting.DialPlan3));
        addGuiKey(new GuiKey(R.string.RemovePrefix3_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule3Grp, EAccSetting.DialPlan3));
        addGuiKey(new GuiKey(R.string.AddPrefix3_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule3Grp, EAccSetting.DialPlan3));
        addGuiKey(new GuiKey(R.string.DialPlanNumberToTest3_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule3Grp, EAccSetting.DialPlan3));
        addGuiKey(new GuiKey(R.string.DialPlanResult3_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule3Grp));
        addGuiKey(new GuiKey(R.string.MatchNum4_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule4Grp, EAccSetting.DialPlan4));
        addGuiKey(new GuiKey(R.string.RemovePrefix4_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule4Grp, EAccSetting.DialPlan4));
        addGuiKey(new GuiKey(R.string.AddPrefix4_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule4Grp, EAccSetting.DialPlan4));
        addGuiKey(new GuiKey(R.string.DialPlanNumberToTest4_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule4Grp, EAccSetting.DialPlan4));
        addGuiKey(new GuiKey(R.string.DialPlanResult4_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule4Grp));
        addGuiKey(new GuiKey(R.string.MatchNum5_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule5Grp, EAccSetting.DialPlan5));
        addGuiKey(new GuiKey(R.string.RemovePrefix5_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule5Grp, EAccSetting.DialPlan5));
        addGuiKey(new GuiKey(R.string.AddPrefix5_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule5Grp, EAccSetting.DialPlan5));
        addGuiKey(new GuiKey(R.string.DialPlanNumberToTest5_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule5Grp, EAccSetting.DialPlan5));
        addGuiKey(new GuiKey(R.string.DialPlanResult5_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule5Grp));
        addGuiKey(new GuiKey(R.string.MatchNum6_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule6Grp, EAccSetting.DialPlan6));
        addGuiKey(new GuiKey(R.string.RemovePrefix6_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule6Grp, EAccSetting.DialPlan6));
        addGuiKey(new GuiKey(R.string.AddPrefix6_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule6Grp, EAccSetting.DialPlan6));
        addGuiKey(new GuiKey(R.string.DialPlanNumberToTest6_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule6Grp, EAccSetting.DialPlan6));
        addGuiKey(new GuiKey(R.string.DialPlanResult6_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule6Grp));
        addGuiKey(new GuiKey(R.string.MatchNum7_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule7Grp, EAccSetting.DialPlan7));
        addGuiKey(new GuiKey(R.string.RemovePrefix7_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule7Grp, EAccSetting.DialPlan7));
        addGuiKey(new GuiKey(R.string.AddPrefix7_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule7Grp, EAccSetting.DialPlan7));
        addGuiKey(new GuiKey(R.string.DialPlanNumberToTest7_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule7Grp, EAccSetting.DialPlan7));
        addGuiKey(new GuiKey(R.string.DialPlanResult7_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule7Grp));
        addGuiKey(new GuiKey(R.string.MatchNum8_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule8Grp, EAccSetting.DialPlan8));
        addGuiKey(new GuiKey(R.string.RemovePrefix8_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule8Grp, EAccSetting.DialPlan8));
        addGuiKey(new GuiKey(R.string.AddPrefix8_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule8Grp, EAccSetting.DialPlan8));
        addGuiKey(new GuiKey(R.string.DialPlanNumberToTest8_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule8Grp, EAccSetting.DialPlan8));
        addGuiKey(new GuiKey(R.string.DialPlanResult8_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rule8Grp));

        // Mobile data network keys. The last two are bound to EAccSetting values whose names carry
        // a vendor prefix.
        addGuiKey(new GuiKey(R.string.Allow3gCallsAcc_PrefKey, EGuiKeyType.AccountRelatedPrefKey, mobileDataNetworkCateg, EAccSetting.Allow3gCallAcc));
        addGuiKey(new GuiKey(R.string.AllowVoipCallsAcc_PrefKey, EGuiKeyType.AccountRelatedPrefKey, mobileDataNetworkCateg, EAccSetting.AllowVoipCallsAcc));
        addGuiKey(new GuiKey(R.string.MobileDN_PrefKey, EGuiKeyType.AccountRelatedPrefKey, mobileDataNetworkCateg, EAccSetting.GenbandMobileDn));
        addGuiKey(new GuiKey(R.string.MobileDataCallingMode_PrefKey, EGuiKeyType.AccountRelatedPrefKey, mobileDataNetworkCateg, EAccSetting.GenbandMobileDataCallingMode));

        // Number display blocking and push notification keys each occupy their own category.
        addGuiKey(new GuiKey(R.string.CallBlockingEnable_PrefKey, EGuiKeyType.AccountRelatedPrefKey, callDispBlockingCateg, EAccSetting.CallNumberDisplayBlocking));
        addGuiKey(new GuiKey(R.string.UsePushNotifications_PrefKey, EGuiKeyType.AccountRelatedPrefKey, reachabilityCateg, EAccSetting.UsePushNotifications));
        // These keys sit directly on the account root screen. Only the first edits a setting; the
        // remaining three are created with three arguments and carry none.
        addGuiKey(new GuiKey(R.string.PhytterPoints_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rootAccPrefScreen, EAccSetting.Points));
        addGuiKey(new GuiKey(R.string.SignUpForNewAccount_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rootAccPrefScreen));
        addGuiKey(new GuiKey(R.string.PhytterSettings_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rootAccPrefScreen));
        addGuiKey(new GuiKey(R.string.PurchasePhytterPoints_PrefKey, EGuiKeyType.AccountRelatedPrefKey, rootAccPrefScreen));

        //////////////////////////////////////////////////////////////////////////////////
        //////////////////////////////// GLOBAL //////////////////////////////////////////
        //////////////////////////////////////////////////////////////////////////////////

        IGuiGroupKey globalRootScreen = new GuiGroupKey(R.string.GlobalRootScreen_PrefKey, EGuiKeyType.GlobalGroupKey, null);
        // Global tree. The root screen built just above is the only GlobalGroupKey with a null
        // parent. The user preferences, advanced settings, reach-me rules and logging screens hang
        // directly under it, and this block's categories hang under the user preferences screen.
        IGuiGroupKey userPrefsScreen = new GuiGroupKey(R.string.UserPrefsScreen_PrefKey, EGuiKeyType.GlobalGroupKey, globalRootScreen);
        IGuiGroupKey voipOverCelCateg = new GuiGroupKey(R.string.VoipOverCellCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);
        IGuiGroupKey incomingCallCateg = new GuiGroupKey(R.string.IncomingCallCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);
        IGuiGroupKey messagingCateg = new GuiGroupKey(R.string.MessagingCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);
        IGuiGroupKey additionalCateg = new GuiGroupKey(R.string.AdditionalGlobalCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);
        IGuiGroupKey customColorsCateg = new GuiGroupKey(R.string.CustomColorsCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);
        IGuiGroupKey callInProgressCateg = new GuiGroupKey(R.string.CallInProgressCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);
        IGuiGroupKey phoneNumberCateg = new GuiGroupKey(R.string.PhoneNumberCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);
        IGuiGroupKey callForwardingCateg = new GuiGroupKey(R.string.CallForwardingCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);
        IGuiGroupKey customPrefixCallingCateg = new GuiGroupKey(R.string.CustomPrefixCallingCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);
        IGuiGroupKey callRecordingCateg = new GuiGroupKey(R.string.CallRecordingCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);
        IGuiGroupKey chromecastCateg = new GuiGroupKey(R.string.ChromecastCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);
        IGuiGroupKey autoLoginCateg = new GuiGroupKey(R.string.AutoLoginCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);
        IGuiGroupKey videoSettingsCateg = new GuiGroupKey(R.string.VideoSettingsCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);
        IGuiGroupKey generalCateg = new GuiGroupKey(R.string.GeneralCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);
        IGuiGroupKey notificationSettingsCateg = new GuiGroupKey(R.string.NotificationSettingsCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);
        IGuiGroupKey ldapSettingsCateg = new GuiGroupKey(R.string.LdapSettingsCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);
        IGuiGroupKey nabSyncCateg = new GuiGroupKey(R.string.NabSyncCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);
        IGuiGroupKey IMAPSyncCateg = new GuiGroupKey(R.string.IMAPSyncCateg_PrefKey, EGuiKeyType.GlobalGroupKey, userPrefsScreen);

        // Two more top-level screens under the global root.
        IGuiGroupKey advancedSettingsScreen = new GuiGroupKey(R.string.AdvancedSettingsGlobalScreen_PrefKey, EGuiKeyType.GlobalGroupKey, globalRootScreen);
        IGuiGroupKey reachMeRulesScreen = new GuiGroupKey(R.string.ReachMeRulesGlobalScreen_PrefKey, EGuiKeyType.GlobalGroupKey, globalRootScreen);

        // Categories of the advanced settings screen. The audio and video codec categories each
        // hold two further screens, one for cell and one for Wi-Fi codecs.
        IGuiGroupKey networkTravCateg = new GuiGroupKey(R.string.NetworkTraversalStrategyCateg_PrefKey, EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
        IGuiGroupKey stunServerCateg = new GuiGroupKey(R.string.StunServerCateg_PrefKey, EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
        IGuiGroupKey mediaOptionsCateg = new GuiGroupKey(R.string.MediaOptionsCateg_PrefKey, EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
        IGuiGroupKey AdvancedmediaOptionsCateg = new GuiGroupKey(R.string.AdvancedMediaOptionsCateg_PrefKey, EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
        IGuiGroupKey codecOptionsCateg = new GuiGroupKey(R.string.CodecOptionsCateg_PrefKey, EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
        IGuiGroupKey vpnSupportCateg = new GuiGroupKey(R.string.VpnSupportCateg_PrefKey, EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
        IGuiGroupKey cellCodecsScreen = new GuiGroupKey(R.string.CellCodecsScreen_PrefKey, EGuiKeyType.GlobalGroupKey, codecOptionsCateg);
        IGuiGroupKey wifiCodecsScreen = new GuiGroupKey(R.string.WiFiCodecsScreen_PrefKey, EGuiKeyType.GlobalGroupKey, codecOptionsCateg);
        IGuiGroupKey videoCodecOptionsCateg =  new GuiGroupKey(R.string.VideoCodecOptionsCateg_PrefKey, EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
        IGuiGroupKey cellVideoCodecsScreen = new GuiGroupKey(R.string.CellVideoCodecsScreen_PrefKey, EGuiKeyType.GlobalGroupKey, videoCodecOptionsCateg);
        IGuiGroupKey wifiVideoCodecsScreen = new GuiGroupKey(R.string.WiFiVideoCodecsScreen_PrefKey, EGuiKeyType.GlobalGroupKey, videoCodecOptionsCateg);
        IGuiGroupKey deviceHardwareCateg = new GuiGroupKey(R.string.DeviceHardwareCateg_PrefKey, EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
        IGuiGroupKey acntRegIssueCateg = new GuiGroupKey(R.string.AcntRegIssueCateg_PrefKey, EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
        IGuiGroupKey sipMiscCateg = new GuiGroupKey(R.string.SipMiscellaneousCateg_PrefKey, EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
        // The logging screen hangs from the global root, not the advanced screen, even though it
        // is declared among the advanced groups. Its single category hangs from it in turn.
        IGuiGroupKey loggingScreen = new GuiGroupKey(R.string.LoggingScreen_PrefKey, EGuiKeyType.GlobalGroupKey, globalRootScreen);
        IGuiGroupKey appLoggingCateg = new GuiGroupKey(R.string.ApplicationLogginCateg_PrefKey, EGuiKeyType.GlobalGroupKey, loggingScreen);
        IGuiGroupKey tlsCertCateg = new GuiGroupKey(R.string.TLSCertCateg_PrefKey, EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
        IGuiGroupKey tsmCateg = new GuiGroupKey(R.string.TsmCateg_PrefKey, EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
        // The reach-me rules category belongs to its own screen, and the DNS servers category
        // nests one level below the network traversal category.
        IGuiGroupKey reachMeRulesCateg = new GuiGroupKey(R.string.ReachMeRulesCateg_PrefKey, EGuiKeyType.GlobalGroupKey, reachMeRulesScreen);
        IGuiGroupKey dnsServersCateg = new GuiGroupKey(R.string.DnsServers_PrefKey, EGuiKeyType.GlobalGroupKey, networkTravCateg);

        // Registers the global groups. As in the account section, call order does not affect
        // lookups, but a group left out here is missing from every index and from its parent's
        // subgroup list.
        addGuiKey(globalRootScreen);

        addGuiKey(userPrefsScreen);
        addGuiKey(voipOverCelCateg);
        addGuiKey(incomingCallCateg);
        addGuiKey(messagingCateg);
        addGuiKey(additionalCateg);
        addGuiKey(customColorsCateg);
        addGuiKey(callInProgressCateg);
        addGuiKey(phoneNumberCateg);
        addGuiKey(callForwardingCateg);
        addGuiKey(customPrefixCallingCateg);
        addGuiKey(callRecordingCateg);
        addGuiKey(chromecastCateg);
        addGuiKey(autoLoginCateg);
        // meetMeConfCateg was built in the account section as an AccountRelatedGroupKey under
        // accSpecFeatCateg. Registering it here rather than there changes nothing, because every
        // group goes into the same map.
        addGuiKey(meetMeConfCateg);

        addGuiKey(advancedSettingsScreen);
        addGuiKey(reachMeRulesScreen);

        addGuiKey(networkTravCateg);
        addGuiKey(stunServerCateg);
        addGuiKey(mediaOptionsCateg);
        addGuiKey(AdvancedmediaOptionsCateg);
        addGuiKey(codecOptionsCateg);
        addGuiKey(vpnSupportCateg);
        addGuiKey(cellCodecsScreen);
        addGuiKey(wifiCodecsScreen);

        addGuiKey(videoCodecOptionsCateg);
        addGuiKey(cellVideoCodecsScreen);
        addGuiKey(wifiVideoCodecsScreen);

        addGuiKey(deviceHardwareCateg);
        addGuiKey(sipMiscCateg);
        addGuiKey(acntRegIssueCateg);
        addGuiKey(loggingScreen);
        addGuiKey(appLoggingCateg);
        addGuiKey(videoSettingsCateg);
        
        addGuiKey(generalCateg);
        addGuiKey(notificationSettingsCateg);
        addGuiKey(ldapSettingsCateg);

        addGuiKey(tlsCertCateg);
        addGuiKey(tsmCateg);
        addGuiKey(reachMeRulesCateg);
        addGuiKey(nabSyncCateg);
        addGuiKey(IMAPSyncCateg);
        addGuiKey(dnsServersCateg);

        // Global preference keys start here, and each fourth argument is the ESetting the key
        // edits.
        addGuiKey(new GuiKey(R.string.Allow3gCalls_PrefKey, EGuiKeyType.GlobalPrefKey, voipOverCelCateg, ESetting.Allow3gCall));
        addGuiKey(new GuiKey(R.string.AllowVoipCalls_PrefKey, EGuiKeyType.GlobalPrefKey, voipOverCelCateg, ESetting.AllowVoipCalls));

        // The ringtone, vibration and contact image keys together make up the incoming call
        // category.
        addGuiKey(new GuiKey(R.string.PlayRingtone_PrefKey, EGuiKeyType.GlobalPrefKey, incomingCallCateg, ESetting.PlayRingtone));
        addGuiKey(new GuiKey(R.string.Vibrate_PrefKey, EGuiKeyType.GlobalPrefKey, incomingCallCateg, ESetting.Vibrate));
        addGuiKey(new GuiKey(R.string.ContactImage_PrefKey, EGuiKeyType.GlobalPrefKey, incomingCallCateg, ESetting.ContactImage));
        addGuiKey(new GuiKey(R.string.Ringtone_PrefKey, EGuiKeyType.GlobalPrefKey, incomingCallCateg, ESetting.Ringtone));

        // Messaging keys cover IM presence, SMS and the alert sound, vibration and tone options.
        addGuiKey(new GuiKey(R.string.GlobalIMPres_PrefKey, EGuiKeyType.GlobalPrefKey, messagingCateg, ESetting.ImPresence));
        addGuiKey(new GuiKey(R.string.GlobalSMS_PrefKey, EGuiKeyType.GlobalPrefKey, messagingCateg, ESetting.Sms));
        addGuiKey(new GuiKey(R.string.ImAlertSound_PrefKey, EGuiKeyType.GlobalPrefKey, messagingCateg, ESetting.ImAlertSound));
        addGuiKey(new GuiKey(R.string.ImAlertVibration_PrefKey, EGuiKeyType.GlobalPrefKey, messagingCateg, ESetting.ImAlertVibration));
        addGuiKey(new GuiKey(R.string.ImAlertTextTone_PrefKey, EGuiKeyType.GlobalPrefKey, messagingCateg, ESetting.ImAlertTextTone));
        addGuiKey(new GuiKey(R.string.ImFocusTab_PrefKey, EGuiKeyType.GlobalPrefKey, messagingCateg, ESetting.ImFocusTab));

        // Two keys in the call in progress category.
        addGuiKey(new GuiKey(R.string.PlayMusicOnHold_PrefKey, EGuiKeyType.GlobalPrefKey, callInProgressCateg, ESetting.PlayMusicOnHold));
        addGuiKey(new GuiKey(R.string.NativeCallInterruption_PrefKey, EGuiKeyType.GlobalPrefKey, callInProgressCateg, ESetting.NativeCallInterruption));

        // These general options go into additionalCateg. More keys join the same category further
        // down, so its children come from several separate blocks.
        addGuiKey(new GuiKey(R.string.PlayKeypadTone_PrefKey, EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.PlayKeypadTone));
        addGuiKey(new GuiKey(R.string.CallIntercept_PrefKey, EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.CallIntercept));
        addGuiKey(new GuiKey(R.string.WifiLock_PrefKey, EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.WifiLock));
        addGuiKey(new GuiKey(R.string.AutoStartOnBoot_PrefKey, EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.AutoStartOnBoot));
        addGuiKey(new GuiKey(R.string.ShowLossInCall_PrefKey, EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.ShowPacketLoss));

        // This is the first phone number category key; two more join it at the end of initGuiKeys.
        addGuiKey(new GuiKey(R.string.SingleTouchtoCall_PrefKey, EGuiKeyType.GlobalPrefKey, phoneNumberCateg, ESetting.SingleTouchtoCall));

        // Only the auto record key has a setting. The view and delete recordings keys are created
        // with three arguments and carry none.
        addGuiKey(new GuiKey(R.string.AutoRecordCalls_PrefKey, EGuiKeyType.GlobalPrefKey, callRecordingCateg, ESetting.AutoRecordCalls));
        addGuiKey(new GuiKey(R.string.ViewRecordings_PrefKey, EGuiKeyType.GlobalPrefKey, callRecordingCateg));
        addGuiKey(new GuiKey(R.string.DeleteRecordings_PrefKey, EGuiKeyType.GlobalPrefKey, callRecordingCateg));

        // Casting keys: an enable flag plus local and remote IP settings.
        addGuiKey(new GuiKey(R.string.ChromecastEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, chromecastCateg, ESetting.ChromecastEnabled));
        addGuiKey(new GuiKey(R.string.ChromecastLocalIp_PrefKey, EGuiKeyType.GlobalPrefKey, chromecastCateg, ESetting.ChromecastLoacalIp));
        addGuiKey(new GuiKey(R.string.ChromecastRemoteIp_PrefKey, EGuiKeyType.GlobalPrefKey, chromecastCateg, ESetting.ChromecastRemoteIp));
        
        // The auto login key edits a provisioning setting, while the logout key has no setting.
        addGuiKey(new GuiKey(R.string.AutoLogin_PrefKey, EGuiKeyType.GlobalPrefKey, autoLoginCateg, ESetting.ProvisioningAutoLogin));
        addGuiKey(new GuiKey(R.string.ProvisionLogout_PrefKey, EGuiKeyType.GlobalPrefKey, autoLoginCateg));

        // More keys for additionalCateg, covering contact ordering and LED notifications.
        addGuiKey(new GuiKey(R.string.ContactSortOrder_PrefKey, EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.ContactSortOrder));
        addGuiKey(new GuiKey(R.string.ContactDisplayOrder_PrefKey, EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.ContactDisplayOrder));
        addGuiKey(new GuiKey(R.string.UsePhoneticSorting_PrefKey, EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.UsePhoneticSorting));
        addGuiKey(new GuiKey(R.string.UseLEDNotifications_PrefKey, EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.UseLEDNotifications));
        
        // Call forwarding and custom prefix calling each form a category of two keys, an enable
        // flag and a number.
        addGuiKey(new GuiKey(R.string.ForwardCalls_PrefKey, EGuiKeyType.GlobalPrefKey, callForwardingCateg, ESetting.ForwardCalls));
        addGuiKey(new GuiKey(R.string.ForwardToNumber_PrefKey, EGuiKeyType.GlobalPrefKey, callForwardingCateg, ESetting.ForwardToNumber));
        
        addGuiKey(new GuiKey(R.string.CustomPrefixCallingEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, customPrefixCallingCateg, ESetting.CustomPrefixCallingEnabled));
        addGuiKey(new GuiKey(R.string.CustomPrefixCallingNumber_PrefKey, EGuiKeyType.GlobalPrefKey, customPrefixCallingCateg, ESetting.CustomPrefixCallingNumber));

        // Global IMAP sync keys. These are separate from the account-level IMAP sync key, which
        // edits an EAccSetting in the account tree.
        addGuiKey(new GuiKey(R.string.IMAPSyncEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, IMAPSyncCateg, ESetting.IMAPSyncEnabled));
        addGuiKey(new GuiKey(R.string.IMAPSyncMailbox_PrefKey, EGuiKeyType.GlobalPrefKey, IMAPSyncCateg, ESetting.IMAPSyncMailbox));
        addGuiKey(new GuiKey(R.string.IMAPSyncPassword_PrefKey, EGuiKeyType.GlobalPrefKey, IMAPSyncCateg, ESetting.IMAPSyncPassword));
        addGuiKey(new GuiKey(R.string.IMAPSyncHost_PrefKey, EGuiKeyType.GlobalPrefKey, IMAPSyncCateg, ESetting.IMAPSyncHost));

        // Network traversal keys. Like the account tree, they come in plain and 3G variants for
        // STUN.
        addGuiKey(new GuiKey(R.string.NetworkTravStrategy_PrefKey, EGuiKeyType.GlobalPrefKey, networkTravCateg, ESetting.NetworkTravStrategy));
        addGuiKey(new GuiKey(R.string.Stun_PrefKey, EGuiKeyType.GlobalPrefKey, networkTravCateg, ESetting.UseStun));
        addGuiKey(new GuiKey(R.string.Stun3G_PrefKey, EGuiKeyType.GlobalPrefKey, networkTravCateg, ESetting.UseStun3G));
        addGuiKey(new GuiKey(R.string.DnsSrv_PrefKey, EGuiKeyType.GlobalPrefKey, networkTravCateg, ESetting.DnsSrv));
        
        // This is the only key in the STUN server category.
        addGuiKey(new GuiKey(R.string.StunSrv_PrefKey, EGuiKeyType.GlobalPrefKey, stunServerCateg, ESetting.StunSrv));
        
        // TSM category keys for the server, its transport and media transport tuning.
        addGuiKey(new GuiKey(R.string.TsmSrv_PrefKey, EGuiKeyType.GlobalPrefKey, tsmCateg, ESetting.TsmSrv));
        addGuiKey(new GuiKey(R.string.TsmTransport_PrefKey, EGuiKeyType.GlobalPrefKey, tsmCateg, ESetting.TsmTransport));
        addGuiKey(new GuiKey(R.string.TscfMedTran_PrefKey, EGuiKeyType.GlobalPrefKey, tsmCateg, ESetting.TscfMediaTransport));
        addGuiKey(new GuiKey(R.string.TscfMedRedunFact_PrefKey, EGuiKeyType.GlobalPrefKey, tsmCateg, ESetting.TscfMediaRedundancyFactor));
        addGuiKey(new GuiKey(R.string.TscfMedUseLdBalan_PrefKey, EGuiKeyType.GlobalPrefKey, tsmCateg, ESetting.TscfMediaUseBalancing));
        addGuiKey(new GuiKey(R.string.TscfUseNagle_PrefKey, EGuiKeyType.GlobalPrefKey, tsmCateg, ESetting.TscfUseNagle));
        
        // DNS server keys live in dnsServersCateg, which is itself nested under the network
        // traversal category.
        addGuiKey(new GuiKey(R.string.IncludeSystemDefalutDns_PrefKey, EGuiKeyType.GlobalPrefKey, dnsServersCateg, ESetting.IncludeSystemDefalutDns));
        addGuiKey(new GuiKey(R.string.DnsServer1_PrefKey, EGuiKeyType.GlobalPrefKey, dnsServersCateg, ESetting.DnsServer1));
        addGuiKey(new GuiKey(R.string.DnsServer2_PrefKey, EGuiKeyType.GlobalPrefKey, dnsServersCateg, ESetting.DnsServer2));
        addGuiKey(new GuiKey(R.string.DnsServer3_PrefKey, EGuiKeyType.GlobalPrefKey, dnsServersCateg, ESetting.DnsServer3));
        addGuiKey(new GuiKey(R.string.DnsServer4_PrefKey, EGuiKeyType.GlobalPrefKey, dnsServersCateg, ESetting.DnsServer4));
        
        // Media option keys, all in mediaOptionsCateg.
        addGuiKey(new GuiKey(R.string.UseBluetooth_PrefKey, EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.UseBluetooth));
        addGuiKey(new GuiKey(R.string.Vad_PrefKey, EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.Vad));
        addGuiKey(new GuiKey(R.string.Qos_PrefKey, EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.Qos));
        addGuiKey(new GuiKey(R.string.QosSipDscpValue_PrefKey, EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.QosSipDscpValue));
        addGuiKey(new GuiKey(R.string.QosRtpDscpValue_PrefKey, EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.QosRtpDscpValue));
        addGuiKey(new GuiKey(R.string.NoiseReduction_PrefKey, EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.NoiseReduction));
        addGuiKey(new GuiKey(R.string.NoiseReductionOut_PrefKey, EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.NoiseReductionOut));
        addGuiKey(new GuiKey(R.string.EchoCancellation_PrefKey, EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.EchoCancellation));
        addGuiKey(new GuiKey(R.string.RTPPortStart_PrefKey, EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.RTPPortStart));
        addGuiKey(new GuiKey(R.string.ECTailLen_PrefKey, EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.ECTailLen));
        addGuiKey(new GuiKey(R.string.MicrophoneGain_PrefKey, EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.MicrophoneGain));
        addGuiKey(new GuiKey(R.string.SpeakerGain_PrefKey, EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.SpeakerGain));
        addGuiKey(new GuiKey(R.string.ShowAudioMeters_PrefKey, EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.ShowAudioMeters));
        addGuiKey(new GuiKey(R.string.VariableBitrate_PrefKey, EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.VariableBitrate));

        // Advanced media option keys. ECTailLen appears here and in the media options block with
        // the same resource id. Because addGuiKey keys by id, only one of the two objects stays
        // registered, and only that one is attached to its group.
        addGuiKey(new GuiKey(R.string.AutoGainControl_PrefKey, EGuiKeyType.GlobalPrefKey, AdvancedmediaOptionsCateg, ESetting.AutoGainControl));
        addGuiKey(new GuiKey(R.string.AudioApiType_PrefKey, EGuiKeyType.GlobalPrefKey, AdvancedmediaOptionsCateg, ESetting.AudioApiType));
        addGuiKey(new GuiKey(R.string.AECMode_PrefKey, EGuiKeyType.GlobalPrefKey, AdvancedmediaOptionsCateg, ESetting.AECMode));
        addGuiKey(new GuiKey(R.string.ECTailLen_PrefKey, EGuiKeyType.GlobalPrefKey, AdvancedmediaOptionsCateg, ESetting.ECTailLen));
        addGuiKey(new GuiKey(R.string.LowLatencyControl_PrefKey, EGuiKeyType.GlobalPrefKey, AdvancedmediaOptionsCateg, ESetting.LowLatencyControl));
        
        // Cell audio codec keys, each bound to its own Cell setting. The Wi-Fi block below mirrors
        // it with Wifi settings; its last two entries are listed in the opposite order, which has
        // no effect because registration order does not matter in the map.
        addGuiKey(new GuiKey(R.string.G711_PrefKey, EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.G711uCell));
        addGuiKey(new GuiKey(R.string.G711a_PrefKey, EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.G711aCell));
        addGuiKey(new GuiKey(R.string.G722_PrefKey, EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.G722Cell));
        addGuiKey(new GuiKey(R.string.GSM_PrefKey, EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.GSMCell));
        addGuiKey(new GuiKey(R.string.ILBC_PrefKey, EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.ILBCCell));
        addGuiKey(new GuiKey(R.string.G729_PrefKey, EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.G729Cell));
        addGuiKey(new GuiKey(R.string.SILK_PrefKey, EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.SILKNBCell));
        addGuiKey(new GuiKey(R.string.SILKWB_PrefKey, EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.SILKWBCell));
        addGuiKey(new GuiKey(R.string.SILKHD_PrefKey, EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.SILKHDCell));
        addGuiKey(new GuiKey(R.string.OPUSFB_PrefKey, EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.OPUSFBCell));
        addGuiKey(new GuiKey(R.string.AMRWB_PrefKey, EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.AMRWBCell));
        
        addGuiKey(new GuiKey(R.string.G711_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.G711uWifi));
        addGuiKey(new GuiKey(R.string.G711a_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.G711aWifi));
        addGuiKey(new GuiKey(R.string.G722_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.G722Wifi));
        addGuiKey(new GuiKey(R.string.GSM_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.GSMWifi));
        addGuiKey(new GuiKey(R.string.ILBC_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.ILBCWifi));
        addGuiKey(new GuiKey(R.string.G729_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.G729Wifi));
        addGuiKey(new GuiKey(R.string.SILK_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.SILKNBWifi));
        addGuiKey(new GuiKey(R.string.SILKWB_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.SILKWBWifi));
        addGuiKey(new GuiKey(R.string.SILKHD_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.SILKHDWifi));
        addGuiKey(new GuiKey(R.string.AMRWB_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.AMRWBWifi));
        addGuiKey(new GuiKey(R.string.OPUSFB_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.OPUSFBWifi));
        
        // Device hardware workaround keys.
        addGuiKey(new GuiKey(R.string.ForceSpeakerphoneFix_PrefKey, EGuiKeyType.GlobalPrefKey, deviceHardwareCateg, ESetting.ForceSpeakerFix));
        addGuiKey(new GuiKey(R.string.AudioInputSource_PrefKey, EGuiKeyType.GlobalPrefKey, deviceHardwareCateg, ESetting.AudioSource));
        addGuiKey(new GuiKey(R.string.PlaybackStream_PrefKey, EGuiKeyType.GlobalPrefKey, deviceHardwareCateg, ESetting.PlaybackStream));
        
        // Global SIP miscellaneous keys in sipMiscCateg, which is separate from the account-level
        // sipMiscAccCateg.
        addGuiKey(new GuiKey(R.string.ShowMiscellaneous_PrefKey, EGuiKeyType.GlobalPrefKey, sipMiscCateg, ESetting.ShowMiscellaneous));
        addGuiKey(new GuiKey(R.string.SupportRport_PrefKey, EGuiKeyType.GlobalPrefKey, sipMiscCateg, ESetting.UseRport));
        addGuiKey(new GuiKey(R.string.SupportPrack_PrefKey, EGuiKeyType.GlobalPrefKey, sipMiscCateg, ESetting.UsePrack));
        addGuiKey(new GuiKey(R.string.UseHashInUri_PrefKey, EGuiKeyType.GlobalPrefKey, sipMiscCateg, ESetting.UseHashInUri));
        
        // The registration issue alert and VPN categories each hold a single key.
        addGuiKey(new GuiKey(R.string.AlertInBG_PrefKey, EGuiKeyType.GlobalPrefKey, acntRegIssueCateg, ESetting.ShowRegIssueAlert));
        
        addGuiKey(new GuiKey(R.string.UseVpnIfActive_PrefKey, EGuiKeyType.GlobalPrefKey, vpnSupportCateg, ESetting.UseVpn));
        
        // Video codec keys. The Wi-Fi pair goes under the Wi-Fi video codec screen and the cell
        // pair under the cell screen.
        addGuiKey(new GuiKey(R.string.H264_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, wifiVideoCodecsScreen, ESetting.H264Wifi));
        addGuiKey(new GuiKey(R.string.VP8_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, wifiVideoCodecsScreen, ESetting.VP8Wifi));
        addGuiKey(new GuiKey(R.string.H264_PrefKey, EGuiKeyType.GlobalPrefKey, cellVideoCodecsScreen, ESetting.H264Cell));
        addGuiKey(new GuiKey(R.string.VP8_PrefKey, EGuiKeyType.GlobalPrefKey, cellVideoCodecsScreen, ESetting.VP8Cell));

        // The TLS certificate check has its own category. Among the logging keys, only verbose
        // logging has a setting; send, delete and statistics carry none.
        addGuiKey(new GuiKey(R.string.VerifyTLSCert_PrefKey, EGuiKeyType.GlobalPrefKey, tlsCertCateg, ESetting.VerifyTlsCert));
        addGuiKey(new GuiKey(R.string.VerboseLogging_PrefKey, EGuiKeyType.GlobalPrefKey, appLoggingCateg, ESetting.VerboseLogging));
        addGuiKey(new GuiKey(R.string.SendLog_PrefKey, EGuiKeyType.GlobalPrefKey, appLoggingCateg));
        addGuiKey(new GuiKey(R.string.DeleteLog_PrefKey, EGuiKeyType.GlobalPrefKey, appLoggingCateg));
        addGuiKey(new GuiKey(R.string.CallStatistics_PrefKey, EGuiKeyType.GlobalPrefKey, appLoggingCateg));

        // All three reach-me rule keys are created without a setting.
        addGuiKey(new GuiKey(R.string.DoNotDisturb_PrefKey, EGuiKeyType.GlobalPrefKey, reachMeRulesCateg));
        addGuiKey(new GuiKey(R.string.CallForwarding_PrefKey, EGuiKeyType.GlobalPrefKey, reachMeRulesCateg));
        addGuiKey(new GuiKey(R.string.RingMyNumbers_PrefKey, EGuiKeyType.GlobalPrefKey, reachMeRulesCateg));

        // Video settings keys; the last two use setting names that differ from their resource
        // names.
        addGuiKey(new GuiKey(R.string.VideoEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, videoSettingsCateg, ESetting.VideoEnabled));
        addGuiKey(new GuiKey(R.string.VideoQualityLevel_PrefKey, EGuiKeyType.GlobalPrefKey, videoSettingsCateg, ESetting.VideoQualityLevel));
        addGuiKey(new GuiKey(R.string.DefaultCameraFront_PrefKey, EGuiKeyType.GlobalPrefKey, videoSettingsCateg, ESetting.DefaultCameraFront));
        addGuiKey(new GuiKey(R.string.VideoSendLandscape_PrefKey, EGuiKeyType.GlobalPrefKey, videoSettingsCateg, ESetting.SendLandscape));
        addGuiKey(new GuiKey(R.string.VideoRenderingMode_PrefKey, EGuiKeyType.GlobalPrefKey, videoSettingsCateg, ESetting.VideoRenderingMode));
        
        // This is the only key in the general category.
        addGuiKey(new GuiKey(R.string.BatterySaverMode_PrefKey, EGuiKeyType.GlobalPrefKey, generalCateg, ESetting.BatterySaver));

        // Notification keys: a master enable flag plus one flag per event kind.
        addGuiKey(new GuiKey(R.string.NotificationsEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, notificationSettingsCateg, ESetting.NotificationsEnabled));
        addGuiKey(new GuiKey(R.string.NotificationsActiveCallEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, notificationSettingsCateg, ESetting.NotificationsActiveCallEnabled));
        addGuiKey(new GuiKey(R.string.NotificationsMissedCallEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, notificationSettingsCateg, ESetting.NotificationsMissedCallEnabled));
        addGuiKey(new GuiKey(R.string.NotificationsVoicemailEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, notificationSettingsCateg, ESetting.NotificationsVoicemailEnabled));
        addGuiKey(new GuiKey(R.string.NotificationsIMEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, notificationSettingsCateg, ESetting.NotificationsIMEnabled));
        addGuiKey(new GuiKey(R.string.NotificationsSMSEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, notificationSettingsCateg, ESetting.NotificationsSMSEnabled));

        //Ldap
        addGuiKey(new GuiKey(R.string.LdapEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapEnabled));
        // LDAP connection keys, all in ldapSettingsCateg.
        addGuiKey(new GuiKey(R.string.LdapUserName_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapUserName));
        addGuiKey(new GuiKey(R.string.LdapPassword_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapPassword));
        addGuiKey(new GuiKey(R.string.LdapServer_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapServer));
        addGuiKey(new GuiKey(R.string.LdapRootDN_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapRootDN));
        addGuiKey(new GuiKey(R.string.LdapSearchBaseDN_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapSearchBaseDN));
        addGuiKey(new GuiKey(R.string.LdapSearchScope_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapSearchScope));
        addGuiKey(new GuiKey(R.string.LdapUseSSL_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapUseSSL));
        
        // Filters
        addGuiKey(new GuiKey(R.string.LdapFilters_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilters));
        // LDAP filter keys share the LDAP category with the connection keys. LdapFilters_PrefKey
        // is added once with a setting and again at the end of this block without one. The later
        // call replaces the earlier object in mGuiKeys, so the registered key carries no setting.
        addGuiKey(new GuiKey(R.string.LdapFilterDisplayName_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterDisplayName));
        addGuiKey(new GuiKey(R.string.LdapFilterFirstName_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterFirstName));
        addGuiKey(new GuiKey(R.string.LdapFilterLastName_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterLastName));
        addGuiKey(new GuiKey(R.string.LdapFilterSoftphone_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterSoftphone));
        addGuiKey(new GuiKey(R.string.LdapFilterJobTitle_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterJobTitle));
        addGuiKey(new GuiKey(R.string.LdapFilterDepartment_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterDepartment));
        addGuiKey(new GuiKey(R.string.LdapFilterCity_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterCity));
        addGuiKey(new GuiKey(R.string.LdapFilterWorkPhone_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterWorkPhone));
        addGuiKey(new GuiKey(R.string.LdapFilterHomePhone_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterHomePhone));
        addGuiKey(new GuiKey(R.string.LdapFilterMobilePhone_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterMobilePhone));
        addGuiKey(new GuiKey(R.string.LdapFilterEmail_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterEmail));
        addGuiKey(new GuiKey(R.string.LdapFilterJabber_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterJabber));
        addGuiKey(new GuiKey(R.string.LdapFilters_PrefKey, EGuiKeyType.GlobalPrefKey, ldapSettingsCateg));

        //NabSync
        addGuiKey(new GuiKey(R.string.NabSyncEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, nabSyncCateg, ESetting.NabSyncEnabled));
        // Two keys make up the contact sync category.
        addGuiKey(new GuiKey(R.string.NabSyncAllowWifiOnly_PrefKey, EGuiKeyType.GlobalPrefKey, nabSyncCateg, ESetting.NabSyncAllowWifiOnly));

        // Keys without a preference group
        addGuiKey(new GuiKey(R.string.ProvServerUrl_GuiKey, EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(R.string.ProvSkipButton_GuiKey, EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(R.string.ForgotUsername_PrefKey, EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(R.string.ForgotPassword_PrefKey, EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(R.string.ProvRegisterAcct_PrefKey, EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(R.string.ProvRememberMe_PrefKey, EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(R.string.CallControlTransfer_PrefKey, EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(R.string.AboutAppendAppName_PrefKey, EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(R.string.AboutCopyRightsLicensors_PrefKey, EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(R.string.AboutCounterPathCopyRights_PrefKey, EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(R.string.AboutThirdPartyCredits_PrefKey, EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(R.string.CoBrandingLogo_PrefKey, EGuiKeyType.Other, null));

        addGuiKey(new GuiKey(R.string.DeleteSessionMenuItem_PrefKey, EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(R.string.CallLogDetailsAccountInfo_PrefKey, EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(R.string.CallStatisticsSystemMenu_PrefKey, EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(R.string.ContactSipAddress_PrefKey, EGuiKeyType.Other, null));
        
        // Keys without a backing setting
        addGuiKey(new GuiKey(R.string.CustomColor_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorBrandDefault_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorBrandTint_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorSelection_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorTabBar_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorNavBar_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorAuxNavBar_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorSearchBar_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorSegControl_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorPhoneCall_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorPhoneNumberBackground_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorPhoneNumberText_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorPhoneBackground_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorPhoneBackgroundExt_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorPhoneBackgroundDividers_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorPhoneText_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorPhoneSelection_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorCallKeypadBackground_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorCallText_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorCallBackground_PrefKey, EGuiKeyType.GlobalPrefKey, customColorsCateg, null));

        // The audio gain key has a null setting and joins additionalCateg. The two keys after it
        // edit settings and join the phone number category.
        addGuiKey(new GuiKey(R.string.AudioGain_PrefKey, EGuiKeyType.GlobalPrefKey, additionalCateg, null));
        addGuiKey(new GuiKey(R.string.HideDomain_PrefKey, EGuiKeyType.GlobalPrefKey, phoneNumberCateg, ESetting.HideDomain));
        addGuiKey(new GuiKey(R.string.ShowUriDomain_PrefKey, EGuiKeyType.GlobalPrefKey, phoneNumberCateg, ESetting.ShowUriDomain));
    }

    /**
     * Stores the key under its resource id only; names and type lists are filled later from this
     * map. If a second key arrives with an id already present, it replaces the first. Only the
     * later object is then named, indexed, filed by type and attached to its group, while the
     * earlier one disappears from the registry.
     */
    private void addGuiKey(IGuiKey guiKey) {
        mGuiKeys.put(guiKey.getId(), guiKey);
    }

    /**
     * Gives every registered key its two string identities. The pref name is the resource value as
     * read. The name is either that value or a fixed literal for a few ids, cut at the last
     * underscore. Both are then written into the name and pref name indexes.
     */
    private void initGuiKeysStr() {
        // Resources come from the Context held since construction. Strings are resolved for that
        // Context's configuration at this moment and are not re-read later.
        Resources r = mContext.getResources();

        // mGuiKeys is a HashMap, so keys are visited in no defined order. That only matters when
        // two keys end up with the same name or pref name, in which case the later visit wins in
        // that index.
        for (IGuiKey gk : mGuiKeys.values()) {
            // Reads the string whose resource id is the key's id. The pref name is set from this
            // unmodified value before any override below.
            String name = r.getString(gk.getId());
            ((GuiKey) gk).setPrefName(name);

            // For these ids the name starts from a fixed literal instead of the resource value.
            // Their lookup by name therefore does not depend on the resource text, although their
            // pref name still does.
            if (gk.getId() == R.string.UserPrefsScreen_PrefKey) {
                // Worked case: the literal "UserPrefsScreen_PrefKey" has its last underscore at
                // index 15, so the stored name becomes "UserPrefsScreen".
                name = "UserPrefsScreen_PrefKey";
            }else if (gk.getId() == R.string.AdvancedSettingsGlobalScreen_PrefKey) {
                name = "AdvancedSettingsGlobalScreen_PrefKey";
            }else if (gk.getId() == R.string.ReachMeRulesGlobalScreen_PrefKey) {
                name = "ReachMeRulesGlobalScreen_PrefKey";            
            }else if (gk.getId() == R.string.LoggingScreen_PrefKey) {
                name = "LoggingScreen_PrefKey";    
            }else if (gk.getId() == R.string.SendLog_PrefKey) {
                name = "SendLog_PrefKey";    
            }else if (gk.getId() == R.string.DeleteLog_PrefKey) {
                name = "DeleteLog_PrefKey";    
            }else if (gk.getId() == R.string.VoipOverCellCateg_PrefKey) {
                name = "VoipOverCellCateg_PrefKey";
            }else if (gk.getId() == R.string.IncomingCallCateg_PrefKey) {
                name = "IncomingCallCateg_PrefKey";
            }else if (gk.getId() == R.string.DtmfTypeCateg_PrefKey) {
                name = "DtmfTypeCateg_PrefKey";
            }else if (gk.getId() == R.string.AutoStartOnBoot_PrefKey) {
                name = "AutoStartOnBoot_PrefKey";
            }else if (gk.getId() == R.string.AccountExtras_PrefKey) {
                // Likewise "AccountExtras_PrefKey" has its underscore at index 13 and yields the
                // name "AccountExtras".
                name = "AccountExtras_PrefKey";
            }

            // The key name is the resource value without its trailing "_..." suffix
            int pos = name.lastIndexOf("_");
            // If the string has no underscore, lastIndexOf returns -1 and the whole value is kept
            // as the name.
            if (pos != -1) {
                // Only the last segment is dropped: "Foo_Bar_PrefKey" gives position 7 and the
                // name "Foo_Bar". A value ending in an underscore loses only that underscore, and
                // a value whose only underscore is its first character yields an empty name.
                name = name.substring(0, pos);
            }
            ((GuiKey) gk).setName(name);

            // The short-name index; an existing entry with the same name is overwritten.
            mGuiKeysName.put(name, gk);

            // The pref-name index uses the unshortened resource string, so two keys whose short
            // names collide can still be told apart here.
            mGuiKeysPrefName.put(gk.getPrefName(), gk);
        }
    }

    /**
     * Files every registered key under its type and links it into its parent group. Both outputs
     * are built only from mGuiKeys, so unregistered objects never appear as children or in type
     * lists. Within each list, keys follow HashMap iteration order, not the order of the addGuiKey
     * calls.
     */
    private void initGuiKeyGroups() {

        for (IGuiKey gk : mGuiKeys.values()) {
            // EnumMap has no entry for a type until its first key is seen. The list is created
            // lazily here and stored back, so later keys of the same type append to the same list.
            List<IGuiKey> typeLst = mGuiKeysByType.get(gk.getType());
            if (typeLst == null) {
                typeLst = new ArrayList<>();
                mGuiKeysByType.put(gk.getType(), typeLst);
            }
            typeLst.add(gk);

            // A key with a null group is a root and is linked to nothing. Roots are found later by
            // getRoots scanning for exactly this null.
            IGuiGroupKey parent = gk.getGroup();
            if (parent != null) {
                // The stored parent must be a GuiGroupKey, since only that class is known here to
                // offer addSubgroup and addKey. Any other IGuiGroupKey would throw
                // ClassCastException.
                GuiGroupKey p = (GuiGroupKey) parent;

                // Groups and plain keys go to separate child collections of the parent. Whether a
                // child counts as a group depends on its runtime class implementing IGuiGroupKey,
                // not on its EGuiKeyType.
                if (gk instanceof IGuiGroupKey) {
                    p.addSubgroup((IGuiGroupKey) gk);
                } else {
                    p.addKey(gk);
                }
            }
        }
    }

    /**
     * Looks up by resource id, with the int autoboxed to Integer for the HashMap. An id that was
     * never registered, or one whose object was replaced by a later addGuiKey, returns null for
     * the former and the surviving object for the latter.
     */
    @Override
    public IGuiKey getGuiKey(int guiKeyId) {
        return mGuiKeys.get(guiKeyId);
    }

    /**
     * Looks up by the short name built in initGuiKeysStr and returns null when no key has that
     * name. With duplicated names, the key returned is the one indexed last.
     */
    @Override
    public IGuiKey getGuiKeyByName(String guiKeyName) {
        return mGuiKeysName.get(guiKeyName);
    }

    /**
     * Looks up by the full resource string, the same value each key reports as its pref name, and
     * returns null when none matches.
     */
    @Override
    public IGuiKey getGuiKeyByPrefName(String guiKeyPrefName) {
        return mGuiKeysPrefName.get(guiKeyPrefName);
    }

    /**
     * Concatenates the per-type lists in argument order. For example, (GlobalGroupKey,
     * GlobalPrefKey) yields every global group followed by every global preference key. Types with
     * no registered keys add nothing, and a type passed twice contributes its keys twice.
     */
    @Override
    public IGuiKey[] getGuiKeysByType(EGuiKeyType... types) {
        List<IGuiKey> resultLst = new ArrayList<IGuiKey>();
        // With no arguments the varargs array is empty, the loop does nothing and the method
        // returns a zero-length array.
        for (EGuiKeyType type : types) {
            List<IGuiKey> typeLst = mGuiKeysByType.get(type);
            if (typeLst != null) {
                resultLst.addAll(typeLst);
            }
        }

        // Returns a fresh array either way. When no key matches, the result is a zero-length array
        // rather than null, so callers can iterate it without checking.
        if (resultLst != null && resultLst.size() > 0) {
            IGuiKey[] result = new IGuiKey[resultLst.size()];

            // The array is sized to the list, so toArray fills it and returns that same array
            // instead of allocating another one.
            return resultLst.toArray(result);

        } else {
            return new IGuiKey[0];
        }
    }

    /**
     * Returns the parentless global groups first, then the parentless global preference keys. With
     * the keys registered in initGuiKeys, the only match is the global root screen: every other
     * GlobalGroupKey and every GlobalPrefKey has a parent, so the array has one element.
     */
    @Override
    public IGuiKey[] getGlobalRoots() {
        ArrayList<IGuiKey> rootGroups = getRoots(getGuiKeysByType(EGuiKeyType.GlobalGroupKey));
        ArrayList<IGuiKey> rootKeys = getRoots(getGuiKeysByType(EGuiKeyType.GlobalPrefKey));

        // The array is sized for both lists, so no slot stays null.
        IGuiKey[] result = new IGuiKey[rootGroups.size() + rootKeys.size()];

        for (int i = 0; i < rootGroups.size(); i++) {
            result[i] = rootGroups.get(i);
        }

        // Preference keys are copied after the groups, offset by the group count. With two root
        // groups, for example, the first root key lands at index 2.
        for (int i = 0; i < rootKeys.size(); i++) {
            result[i + rootGroups.size()] = rootKeys.get(i);
        }

        return result;
    }

    /**
     * Same construction as getGlobalRoots, over the account types. With the keys registered in
     * initGuiKeys, only the account root screen has a null parent, so the result has one element.
     * Type Other keys are never included even though they also have no parent.
     */
    @Override
    public IGuiKey[] getAccountRoots() {
        ArrayList<IGuiKey> rootGroups = getRoots(getGuiKeysByType(EGuiKeyType.AccountRelatedGroupKey));
        ArrayList<IGuiKey> rootKeys = getRoots(getGuiKeysByType(EGuiKeyType.AccountRelatedPrefKey));

        // As in getGlobalRoots, groups fill the front of the array and preference keys follow at
        // an offset of the group count.
        IGuiKey[] result = new IGuiKey[rootGroups.size() + rootKeys.size()];

        for (int i = 0; i < rootGroups.size(); i++) {
            result[i] = rootGroups.get(i);
        }

        for (int i = 0; i < rootKeys.size(); i++) {
            result[i + rootGroups.size()] = rootKeys.get(i);
        }

        return result;
    }

    /**
     * Keeps the keys whose group is null, preserving the input order, which comes from the type
     * lists and therefore from HashMap iteration. An empty input gives an empty list, never null,
     * so the root methods can size their arrays without a check.
     */
    private ArrayList<IGuiKey> getRoots(IGuiKey[] keys) {
        ArrayList<IGuiKey> roots = new ArrayList<>();
        for (IGuiKey key : keys) {
            if (key.getGroup() == null) {
                roots.add(key);
            }
        }

        return roots;
    }

}
