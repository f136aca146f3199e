/*
 * Declares the fixed catalogue of per-account settings. Each constant carries a SettingType
 * describing its value, an EAccSettingGroup, the set of EAccountType values (Sip, Xmpp) it applies
 * to, and an immutability flag. Two constructors fill these fields when the enum class is
 * initialised: the three-argument form always marks a setting mutable, and the four-argument form
 * takes the flag explicitly. The fields are written only in the constructors, so each constant's
 * metadata is fixed once the enum loads. Accessors hand this metadata to callers; getName exposes
 * the constant identifier, and getHardcodedDefaultValue logs and throws when no default is
 * flagged.
 */
package com.lanvino.common.controller.settings;

import static com.lanvino.common.controller.settings.branding.EAccountType.Sip;
import static com.lanvino.common.controller.settings.branding.EAccountType.Xmpp;

import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.util.Log;

import java.util.EnumSet;

/**
 * Enum of all account settings, with their data type, group and supported account types.
 *
 *
 */
public enum EAccSetting {
    // General
    Id(SettingType.Integer(), EAccSettingGroup.General, EnumSet.of(Sip, Xmpp), true),
    /**
     * Id and Nickname pass true to the four-argument constructor, so isImmutable reports them as
     * unchangeable; every other constant ends up mutable.
     */
    Nickname(SettingType.String(), EAccSettingGroup.General, EnumSet.of(Sip, Xmpp), true),
    AccountName(SettingType.String(), EAccSettingGroup.General, EnumSet.of(Sip, Xmpp)),
    /**
     * Enabled and EnabledBefore are independent Boolean settings; nothing in this enum links the
     * value of one to the other.
     */
    Enabled(SettingType.Boolean(), EAccSettingGroup.General, EnumSet.of(Sip, Xmpp)),
    EnabledBefore(SettingType.Boolean(), EAccSettingGroup.General, EnumSet.of(Sip, Xmpp)),
    /**
     * The value of this setting is itself an EAccountType, while the EnumSet argument on each line
     * separately controls which account types a setting applies to.
     */
    Type(SettingType.Enum(EAccountType.class), EAccSettingGroup.General, EnumSet.of(Sip, Xmpp)),
    TemplateType(SettingType.Enum(EAccTemplateType.class), EAccSettingGroup.General, EnumSet.of(Sip, Xmpp)),
    IsRegevent(SettingType.Boolean(), EAccSettingGroup.General, EnumSet.of(Sip, Xmpp)),
    /**
     * Passing false explicitly gives the same result as the three-argument constructor: a mutable
     * setting that applies to Sip accounts only.
     */
    SeenRegistered(SettingType.Boolean(), EAccSettingGroup.General, EnumSet.of(Sip), false),
    
    // User Settings
    DisplayName(SettingType.String(), EAccSettingGroup.UserSettings, EnumSet.of(Sip)),
    UserName(SettingType.String(), EAccSettingGroup.UserSettings, EnumSet.of(Sip, Xmpp)),
    /**
     * Password, BwPassword and GenbandImMessageKey are the only settings typed as EncryptedString
     * rather than String.
     */
    Password(SettingType.EncryptedString(), EAccSettingGroup.UserSettings, EnumSet.of(Sip, Xmpp)), 
    
    // Settings in Server Settings group
    Domain(SettingType.String(), EAccSettingGroup.ServerSettings, EnumSet.of(Sip, Xmpp)), 
    /**
     * Domain and OutProxy apply to both account types, while AuthName below in the same group
     * applies to Sip only.
     */
    OutProxy(SettingType.String(), EAccSettingGroup.ServerSettings, EnumSet.of(Sip, Xmpp)),
    AuthName(SettingType.String(), EAccSettingGroup.ServerSettings, EnumSet.of(Sip)), 

	// Call settings
    Allow3gCallAcc(SettingType.Boolean(), EAccSettingGroup.CallSettings, EnumSet.of(Sip)),
	AllowVoipCallsAcc(SettingType.Boolean(), EAccSettingGroup.CallSettings, EnumSet.of(Sip)),

    // Additional Settings
    VMNumber(SettingType.String(), EAccSettingGroup.AdditionalSettings, EnumSet.of(Sip)),
    
    // Traversal
    GlobalIP(SettingType.Boolean(), EAccSettingGroup.TraversalSettings, EnumSet.of(Sip)),
    GlobalIP3G(SettingType.Boolean(), EAccSettingGroup.TraversalSettings, EnumSet.of(Sip)),
    
    // Media Traversal
    MediaPrivateIP(SettingType.Boolean(), EAccSettingGroup.MediaTraversalSettings, EnumSet.of(Sip)),
    MediaPrivateIP3G(SettingType.Boolean(), EAccSettingGroup.MediaTraversalSettings, EnumSet.of(Sip)),
    MediaIce(SettingType.Boolean(), EAccSettingGroup.MediaTraversalSettings, EnumSet.of(Sip)),
    MediaIce3G(SettingType.Boolean(), EAccSettingGroup.MediaTraversalSettings, EnumSet.of(Sip)),
    
    // Transport
    SipTransport(SettingType.Enum(ESipTransportType.class), EAccSettingGroup.TransportSettings, EnumSet.of(Sip)), 
    EncryptAudio(SettingType.Enum(EEncryptAudio.class), EAccSettingGroup.TransportSettings, EnumSet.of(Sip)),

    // Sip Registration
    AllowIncomingCalls(SettingType.Boolean(), EAccSettingGroup.SipRegistration, EnumSet.of(Sip)),
    SingleReg(SettingType.Boolean(), EAccSettingGroup.SipRegistration, EnumSet.of(Sip)),
    ConnReuse(SettingType.Boolean(), EAccSettingGroup.SipRegistration, EnumSet.of(Sip)),
    RegInterval(SettingType.Integer(), EAccSettingGroup.SipRegistration, EnumSet.of(Sip)),
    /**
     * Registration interval and refresh delay each come as a pair, a plain one and one with a
     * Mobile suffix, stored as separate Integer settings.
     */
    RegIntervalMobile(SettingType.Integer(), EAccSettingGroup.SipRegistration, EnumSet.of(Sip)),
    RegDelayBeforeRefresh(SettingType.Integer(), EAccSettingGroup.SipRegistration, EnumSet.of(Sip)),
    RegDelayBeforeRefreshMobile(SettingType.Integer(), EAccSettingGroup.SipRegistration, EnumSet.of(Sip)),
    PassiveSessionTimer(SettingType.Boolean(), EAccSettingGroup.SipRegistration, EnumSet.of(Sip)),
    EnableIMS(SettingType.Boolean(), EAccSettingGroup.SipRegistration, EnumSet.of(Sip)),
    TelUri(SettingType.Boolean(), EAccSettingGroup.SipRegistration, EnumSet.of(Sip)),

	// Keep Alive
	KeepAliveWifi(SettingType.Integer(), EAccSettingGroup.KeepAlive, EnumSet.of(Sip)),
	KeepAlive3G(SettingType.Integer(), EAccSettingGroup.KeepAlive, EnumSet.of(Sip)),

	// DTMF Settings
	DtmfType(SettingType.Enum(EDtmfType.class), EAccSettingGroup.DtmfSettings, EnumSet.of(Sip)),
	AlsoSendInband(SettingType.Boolean(), EAccSettingGroup.DtmfSettings, EnumSet.of(Sip)),

	// Video settings
	VideoEnabled(SettingType.Boolean(), EAccSettingGroup.VideoCalls, EnumSet.of(Sip)),
	AlwaysOfferVideo(SettingType.Boolean(), EAccSettingGroup.VideoCalls, EnumSet.of(Sip)),
    AutoSendVideo(SettingType.Boolean(), EAccSettingGroup.VideoCalls, EnumSet.of(Sip)),
    AutoSpeakerOn(SettingType.Boolean(), EAccSettingGroup.VideoCalls, EnumSet.of(Sip)),
    
    // SMS and Presence Settings
    IsIMPresence(SettingType.Boolean(), EAccSettingGroup.SmsAndPresence, EnumSet.of(Sip)),
    IsSMS(SettingType.Boolean(), EAccSettingGroup.SmsAndPresence, EnumSet.of(Sip)),
    IsPresenceAgent(SettingType.Boolean(), EAccSettingGroup.SmsAndPresence, EnumSet.of(Sip)),
	PublishRefresh(SettingType.Integer(), EAccSettingGroup.SmsAndPresence, EnumSet.of(Sip)),
	SubscribeRefresh(SettingType.Integer(), EAccSettingGroup.SmsAndPresence, EnumSet.of(Sip)),
	SplitSMS(SettingType.Boolean(), EAccSettingGroup.SmsAndPresence, EnumSet.of(Sip)),

    /**
     * Apart from the Xmpp-only group further down, this is the only setting outside General,
     * UserSettings and ServerSettings that also applies to Xmpp accounts.
     */
    AccountIMAPSyncEnabled(SettingType.Boolean(), EAccSettingGroup.IMAPSync, EnumSet.of(Sip, Xmpp)),
    
    // Push Notification Settings
	UsePushNotifications(SettingType.Boolean(), EAccSettingGroup.Push, EnumSet.of(Sip)),
    IsPushActive(SettingType.Boolean(), EAccSettingGroup.Push, EnumSet.of(Sip)),

    // Call Disposition setting for Genband-specific feature.
    CallDisposition(SettingType.Enum(ECallDispositionMode.class), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)), 
    
    // chairperson PIN  setting for Genband-specific feature.
    ChairpersonPIN(SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)), 
    GenbandMobileDn(SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandMobileDataCallingMode(SettingType.Integer(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)), 
    GenbandPresenceMode(SettingType.Integer(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),     
    GenbandPresenceListUri(SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandIMMessageMode(SettingType.Integer(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandImMessageKey(SettingType.EncryptedString(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    CallNumberDisplayBlocking(SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),

    // Genband Team settings
    GenbandAccSopiServer(SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    /**
     * The Team settings stay in the same GenbandSpecific group as the settings above, so the group
     * alone does not tell them apart.
     */
    GenbandAccEnablePersonalAddressBook(SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccEnableGlobalDirectorySearch(SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccEnableMeetMeConference(SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccEnableCallGrabber(SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccEnableClickToCall(SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccEnableCallBlocking(SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccEnablePushToCell(SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccMeetMeConferenceSipUri(SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccMeetMeAccessCode(SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccGrabberCSNumber(SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccClidRestrictCode(SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccMaxSubscribers(SettingType.Integer(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccEnableSingleStageDialing(SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccImrnRealm(SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccWamUrl(SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccCCCDEnable(SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccIgnoreSopiCertVerify(SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccIgnoreWamCertVerify(SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccDisableCallTransfer(SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)), 
    GenbandAccGrabCallEnabled(SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccGrabCallSipUri(SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)), 
    GenbandAccEnablePresenceWatcher(SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),
    GenbandAccDisableChangeMyStatus(SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(Sip)),

    // XMPP only settings
	XmppKeepalive(SettingType.Integer(), EAccSettingGroup.XmppSettings, EnumSet.of(Xmpp)),
	/**
	 * XmppKeepalive and the three settings after it are the only ones whose account-type set
	 * excludes Sip.
	 */
	XmppPriority(SettingType.Integer(), EAccSettingGroup.XmppSettings, EnumSet.of(Xmpp)),
	XmppResource(SettingType.String(), EAccSettingGroup.XmppSettings, EnumSet.of(Xmpp)),
	XmppKeepAliveUsePing(SettingType.Boolean(), EAccSettingGroup.XmppSettings, EnumSet.of(Xmpp)),

    /**
     * BroadWorks settings keep their own user name and encrypted password, separate from UserName
     * and Password in UserSettings.
     */
    BwEnterpriseCall(SettingType.Boolean(), EAccSettingGroup.BroadWorksSettings, EnumSet.of(Sip)),
    BwXsp(SettingType.String(), EAccSettingGroup.BroadWorksSettings, EnumSet.of(Sip)),
    BwUserName(SettingType.String(), EAccSettingGroup.BroadWorksSettings, EnumSet.of(Sip)),
    BwPassword(SettingType.EncryptedString(), EAccSettingGroup.BroadWorksSettings, EnumSet.of(Sip)),

	// Settings in Dial Plan group
	DialPlan1(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.DialPlanSettings, EnumSet.of(Sip)),
    /**
     * Every dial plan slot has the same type, an array of key-value pairs keyed by an
     * EDialPlanElem value with a String value; DialPlan1 to DialPlan8 are separate settings, so
     * the number of slots is fixed by this list.
     */
    DialPlan2(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.DialPlanSettings, EnumSet.of(Sip)),
    DialPlan3(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.DialPlanSettings, EnumSet.of(Sip)),
    DialPlan4(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.DialPlanSettings, EnumSet.of(Sip)),
    DialPlan5(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.DialPlanSettings, EnumSet.of(Sip)),
    DialPlan6(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.DialPlanSettings, EnumSet.of(Sip)),
    DialPlan7(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.DialPlanSettings, EnumSet.of(Sip)),
    DialPlan8(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.DialPlanSettings, EnumSet.of(Sip)),
    
    // Settings for Contact Discovery group
    CdDialPlan1(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.ContactDiscovery, EnumSet.of(Sip)),
    /**
     * Contact discovery reuses the dial plan pair type but stores it under its own eight constants
     * in the ContactDiscovery group.
     */
    CdDialPlan2(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.ContactDiscovery, EnumSet.of(Sip)),
    CdDialPlan3(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.ContactDiscovery, EnumSet.of(Sip)),
    CdDialPlan4(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.ContactDiscovery, EnumSet.of(Sip)),
    CdDialPlan5(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.ContactDiscovery, EnumSet.of(Sip)),
    CdDialPlan6(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.ContactDiscovery, EnumSet.of(Sip)),
    CdDialPlan7(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.ContactDiscovery, EnumSet.of(Sip)),
    CdDialPlan8(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.ContactDiscovery, EnumSet.of(Sip)),
    CdEnabled(SettingType.Boolean(), EAccSettingGroup.ContactDiscovery, EnumSet.of(Sip)),
    CdServiceUrl(SettingType.String(), EAccSettingGroup.ContactDiscovery, EnumSet.of(Sip)),
    /**
     * The only setting typed as Long; the other numeric settings use Integer.
     */
    CdRefreshTime(SettingType.Long(), EAccSettingGroup.ContactDiscovery, EnumSet.of(Sip)),
    CdPageSize(SettingType.Integer(), EAccSettingGroup.ContactDiscovery, EnumSet.of(Sip)),
	
    // Settings in Brand Specific
	Points(SettingType.String(), EAccSettingGroup.BrandSpecific, EnumSet.of(Sip)), 
	
	// Settings necessary for Voicemail
	MwiSubscription(SettingType.Boolean(), EAccSettingGroup.Voicemail, EnumSet.of(Sip)),
	NewVMCount(SettingType.Integer(), EAccSettingGroup.Voicemail, EnumSet.of(Sip)),
	SavedVMCount(SettingType.Integer(), EAccSettingGroup.Voicemail, EnumSet.of(Sip)),
	/**
	 * The semicolon after this last constant closes the list; values() and ordinal() follow the
	 * declaration order above, so inserting a constant shifts the ordinals of every constant after
	 * it.
	 */
	MwiWaitingMsg(SettingType.String(), EAccSettingGroup.Voicemail, EnumSet.of(Sip))
	;
	
	/**
	 * Per-constant fields, assigned once by the constructors; nothing in this enum changes them
	 * afterwards.
	 */
	private SettingType           mType           = null;
	private boolean                mImmutable = false;
	/**
	 * Both constructors set this to false and the stored default to null, so with the constructors
	 * shown no constant reports a hardcoded default.
	 */
	private boolean                mHasHardcodedDefaultValue = false;
    private Object                mHardcodedDefaultValue = null;
    /**
     * Holds the set created by EnumSet.of on the constant's own line, so each constant has a
     * distinct set instance.
     */
    private EnumSet<EAccountType> mAccountTypes   = null;
	private EAccSettingGroup     mGroup        = null;

	/**
	 * Returns a literal written here, not derived from the constants; adding, removing or retyping
	 * settings leaves it unchanged unless this number is edited.
	 */
	public static int getAccSettingsVersion()
	{
	    return 4;
	}

	/**
	 * Used by most constants: the setting is mutable and has no hardcoded default. Arguments are
	 * stored as given, without null checks.
	 */
	EAccSetting(SettingType type, EAccSettingGroup group, EnumSet<EAccountType> accountTypes) {
        mType = type;
        mGroup = group;
        mImmutable = false;
        mHasHardcodedDefaultValue = false;
        mHardcodedDefaultValue = null;
        mAccountTypes = accountTypes;
	}
	
	/**
	 * Same as the three-argument form except that the caller supplies the immutability flag; Id
	 * and Nickname pass true, SeenRegistered passes false.
	 */
	EAccSetting(SettingType type, EAccSettingGroup group, EnumSet<EAccountType> accountTypes, boolean immutable) {
        mType = type;
        mGroup = group;
        mImmutable = immutable;
        mHasHardcodedDefaultValue = false;
        mHardcodedDefaultValue = null;
        mAccountTypes = accountTypes;
    }
	
    /**
     * Gives the SettingType built on the constant's line, for example the one from
     * SettingType.Long() for CdRefreshTime.
     */
    public SettingType getType() {
        return mType;
    }
    
    /**
     * With the constants declared above, true only for Id and Nickname.
     */
    public boolean isImmutable() {
        return mImmutable;
    }
    
    public boolean hasHardcodedDefaultValue() {
        return mHasHardcodedDefaultValue;
    }
    
    /**
     * Callers must check hasHardcodedDefaultValue first: when the flag is false this logs an error
     * under the tag EAccSetting and throws an unchecked RuntimeException instead of returning
     * null. Called on Nickname, for example, the message ends with ": Nickname".
     */
    public Object getHardcodedDefaultValue() {
        if (!mHasHardcodedDefaultValue) {
            String errMsg = "Setting does not have hardcoded default value: " + getName();
            Log.e("EAccSetting", errMsg);
            throw new RuntimeException (errMsg);
        }
        return mHardcodedDefaultValue;
    }
    
    /**
     * Returns the declared identifier from name(), for example "RegInterval", so renaming a
     * constant changes the string callers receive.
     */
    public String getName() {
        return name();
    }
    
    /**
     * Returns the field itself rather than a copy, so a caller that adds or removes elements
     * changes the set every later caller sees for this constant.
     */
    public EnumSet<EAccountType> getAccountTypes() {
        return mAccountTypes;
    }
}
// End of file //
