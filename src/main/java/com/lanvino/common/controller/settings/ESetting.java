/*
 * Declares the application's settings as enum constants. Each constant carries a SettingType that
 * describes the shape of its value and an ESettingGroup that places it in a group, plus an
 * optional immutable flag or hardcoded default value. The constructor picked by each constant's
 * argument list fixes these properties once, when the enum class initializes, and the methods at
 * the end only read them back. Storage is routed through the group: getPersister asks the group
 * for its persister, and getPersistName puts the group name in front of the constant name. Callers
 * should check hasHardcodedDefaultValue before calling getHardcodedDefaultValue, which logs and
 * throws when no default was given.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.branding.ECallRecordingType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.controller.settings.branding.ELdapSearchScope;
import com.lanvino.common.controller.settings.branding.ENativeCallInterruption;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.settings.branding.EVideoRenderingMode;
import com.lanvino.common.controller.settings.persister.ISettingsPersister;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

/**
 * Every constant must match one of the three constructors below: type and group only, type and
 * group plus an Object default, or type and group plus a boolean immutable flag. The third
 * argument's static type decides which constructor is used, so the form of a literal matters as
 * much as its value.
 */
public enum ESetting {

	/**
	 * Every feature switch in this run uses the Boolean type in the AppFeatures group and passes
	 * no third argument. So each one is mutable, hasHardcodedDefaultValue returns false for it,
	 * and getHardcodedDefaultValue would throw for it. All of them share AppFeatures' persister,
	 * and their persist names take the form AppFeatures_<constant name>.
	 */
	FeatureAccountPoints					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureAmrwb							(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureAudioGain						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureAudioMeters						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureAutoBuyAmrwb						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureAutoBuyBW						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureAutoBuyG729						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureAutoBuyImps						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureAutoBuyVideo						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureBroadWorks						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureCallBack							(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureCallRecording					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureConfirmDialing					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureCustomPrefixCalling				(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureDisableChangeDefaultAccount		(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureDisableMyStatusNote				(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureDisableStatusChange				(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureDoRecoloringInRuntime			(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureEmergencyPopUp					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureFacebook							(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureSpecialXmppIcons					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureSocialMediaShare					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureG729								(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureGenband							(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureHideAddAccountButton				(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureHideAddCallButton				(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureHideDeleteProvAccount			(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureClearPasswordOnProvLogout		(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureShowCreateNewAccountButton		(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureHideGenericAcc					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureHideHelpScreen					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureHideHoldCallButton				(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureHideLicenseType					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureHidePremiumFeatures				(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureHideSipTransportTLS				(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureHidePredefinedChatAccounts		(SettingType.Boolean(), 		ESettingGroup.AppFeatures),
	FeatureSimplifiedClientLog				(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureShowDialpadOnLogin				(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureUseAppLongNameForAbout			(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureAutoRsmHldCallAfter2ndEnd		(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureShowPhoneReadyNotReady			(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureShowWebTab						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureHideVoiceMailButton				(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureHideXmppAcc						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureHockeyApp						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureImps								(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureItsp								(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureLdap								(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureLicenseTracking					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureOnboarding						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeaturePassivePresence					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureProvisioning						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureProvisioningDecryption			(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureProvisioningOnce					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureProvisioningLoginOptions			(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureRogersCallManagement				(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureRogersE911Address				(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureRogersNabSync					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureShowGenericAccLast				(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureSimpleVersionInfo				(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureTabsCustomized					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureTabsOnBottom						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureVideo							(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureWebHelp							(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureWebPopUp							(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureRogersSmsSync					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureAnalytics						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureTsmTunnel						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureForceDisableMwiSubscribe			(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeaturePhoneNumberFormatting			(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureLimitSMSCompositionLength		(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureHldCallOnlyWhenNativeCncted		(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureManagePresenceByApp				(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureVQmon							(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureRemoteDebug						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeaturePush								(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureBrandedSipErrors					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureChromecast						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureContactDiscovery					(SettingType.Boolean(),			ESettingGroup.AppFeatures),

	/**
	 * These sync and resend switches have the same shape as the feature switches above and stay in
	 * the AppFeatures group. The blank line before them is only visual and does not change their
	 * group, persister or key prefix.
	 */
	FeatureIMAPSync							(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureImIMAPSync						(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureCallLogIMAPSync					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureContactIMAPSync					(SettingType.Boolean(),			ESettingGroup.AppFeatures),
	FeatureResendFailedMessages				(SettingType.Boolean(),			ESettingGroup.AppFeatures),

	/**
	 * The three strip flags sit in their own PhoneNumberFormatting group. Their persist names are
	 * therefore PhoneNumberFormatting_StripDash, PhoneNumberFormatting_StripDot and
	 * PhoneNumberFormatting_StripParentheses, not AppFeatures keys, even though
	 * FeaturePhoneNumberFormatting above has a similar name.
	 */
	StripDash								(SettingType.Boolean(),			ESettingGroup.PhoneNumberFormatting),
	StripDot								(SettingType.Boolean(),			ESettingGroup.PhoneNumberFormatting),
	StripParentheses						(SettingType.Boolean(),			ESettingGroup.PhoneNumberFormatting),

	//immutable ?
	CpLicenseServerUrl						(SettingType.String(),			ESettingGroup.LicenseSettings,		true),
	/**
	 * The trailing true here, and in the rest of this license run, is a primitive boolean. It
	 * therefore binds to the boolean constructor and marks the entry immutable, which means
	 * isImmutable returns true and no hardcoded default is recorded. To give such an entry a
	 * default you would have to use the Object constructor, which gives up the immutable flag,
	 * because no constructor takes both.
	 */
	BaseLicenseBrand						(SettingType.String(),			ESettingGroup.LicenseSettings,		true),
	G729LicenseBrand						(SettingType.String(),			ESettingGroup.LicenseSettings,		true),
	BaseLicensePurchaseLink					(SettingType.String(),			ESettingGroup.LicenseSettings,		true),
	G729LicensePurchaseLink					(SettingType.String(),			ESettingGroup.LicenseSettings,		true),
	LtsProductionKey			 			(SettingType.String(),			ESettingGroup.LicenseSettings,		true),
	LtsDemoKey				 				(SettingType.String(),			ESettingGroup.LicenseSettings,		true),
	/**
	 * TrialDays is the one entry in this immutable run whose type is EncryptedString rather than
	 * String. It is still built by the boolean constructor, so it has no hardcoded default either.
	 */
	TrialDays		 						(SettingType.EncryptedString(),	ESettingGroup.LicenseSettings,		true),

	ProvisioningServerUrl					(SettingType.String(),			ESettingGroup.ProvisioningSettings),
	ProvisioningServerUrlSecond				(SettingType.String(),			ESettingGroup.ProvisioningSettings),
	/**
	 * The int literal 0 cannot match the boolean constructor, so Java boxes it to an Integer and
	 * the Object constructor stores it. hasHardcodedDefaultValue is then true, and
	 * getHardcodedDefaultValue returns that Integer.
	 */
	ProvisioningServerType					(SettingType.Integer(),			ESettingGroup.ProvisioningSettings,	0),
	ProvisioningSPID						(SettingType.String(),			ESettingGroup.ProvisioningSettings),
	/**
	 * An empty-string default still counts as a hardcoded default. hasHardcodedDefaultValue is
	 * true and getHardcodedDefaultValue returns the string instead of throwing, unlike entries in
	 * this group that were declared with only two arguments.
	 */
	ProvisioningUsername					(SettingType.String(), 			ESettingGroup.ProvisioningSettings,	""),
	StoredProvisioningUsername				(SettingType.String(), 			ESettingGroup.ProvisioningSettings,	""),
	/**
	 * Both password entries use the EncryptedString type, while their username counterparts use
	 * String. Each pair gets the same empty-string default through the Object constructor.
	 */
	ProvisioningPassword					(SettingType.EncryptedString(), ESettingGroup.ProvisioningSettings,	""),
	StoredProvisioningPassword				(SettingType.EncryptedString(), ESettingGroup.ProvisioningSettings,	""),
	ProvisioningRememberPassword				(SettingType.Boolean(), 		ESettingGroup.ProvisioningSettings),
	/**
	 * Boolean defaults are written as Boolean.valueOf(...) so that the argument's static type is
	 * Object-compatible and the default-value constructor is chosen. A bare false or true literal
	 * would match the boolean parameter exactly, and Java prefers that match over boxing, so the
	 * entry would be built by the immutable-flag constructor with no default recorded.
	 */
	ProvisioningAutoLogin					(SettingType.Boolean(), 		ESettingGroup.ProvisioningSettings,	Boolean.valueOf(false)),
	ProvisioningServHttpAuth				(SettingType.Boolean(), 		ESettingGroup.ProvisioningSettings),
	ProvisioningIgnoreTlsCertVerify			(SettingType.Boolean(), 		ESettingGroup.ProvisioningSettings),
	ProvisioningLogoutOnRefreshFailure		(SettingType.Boolean(), 		ESettingGroup.ProvisioningSettings),
	ProvisioningRefreshTimeValue			(SettingType.String(),			ESettingGroup.ProvisioningSettings),
	ProvisioningRefreshUrl					(SettingType.String(),			ESettingGroup.ProvisioningSettings,"" ),
	ProvisioningLoginExpireGracePeriod		(SettingType.Integer(),			ESettingGroup.ProvisioningSettings),
	/**
	 * The 0L suffix boxes the literal to a Long. This stored default object therefore has the same
	 * kind as the Long type declared for this entry.
	 */
	ProvisioningLoginExpiration				(SettingType.Long(),			ESettingGroup.ProvisioningSettings,0L),
	ProvisioningTimeoutSeconds				(SettingType.Integer(),			ESettingGroup.ProvisioningSettings),
	UrlToOnboardingWebPage					(SettingType.String(),			ESettingGroup.ProvisioningSettings),
	UnlinkifyHypertextOnProvisDlg			(SettingType.Boolean(),			ESettingGroup.ProvisioningSettings),
	VQmonFeedbackPostUrl					(SettingType.String(),			ESettingGroup.ProvisioningSettings,""),
	VQmonFeedbackUsername					(SettingType.String(),			ESettingGroup.ProvisioningSettings,""),
	VQmonFeedbackPassword					(SettingType.String(),			ESettingGroup.ProvisioningSettings,""),
	/**
	 * The four alert thresholds are int literals. Each is boxed to an Integer and stored as a
	 * hardcoded default for an Integer-typed entry, so none of them throws when its default is
	 * read.
	 */
	VQmonAlertLqThreshold					(SettingType.Integer(),			ESettingGroup.ProvisioningSettings, 80),
	VQmonAlertCqThreshold					(SettingType.Integer(),			ESettingGroup.ProvisioningSettings, 75),
	VQmonAlertDelayThreshold				(SettingType.Integer(),			ESettingGroup.ProvisioningSettings, 250),
	VQmonAlertBurstThreshold				(SettingType.Integer(),			ESettingGroup.ProvisioningSettings, 250),


	/**
	 * All four contact-discovery entries pass a third argument, so every one of them has a
	 * hardcoded default. The numeric ones are boxed from int literals because none of them has a
	 * suffix.
	 */
	ContactDiscoveryUrl						(SettingType.String(),			ESettingGroup.ContactDiscoveryData,		""),
	ContactDiscoveryRefreshInterval			(SettingType.Long(),			ESettingGroup.ContactDiscoveryData,		30000),
	ContactDiscoveryMaxEntries				(SettingType.Integer(), 		ESettingGroup.ContactDiscoveryData,		1000),
	ContactDiscoveryLocalRevision			(SettingType.Long(),			ESettingGroup.ContactDiscoveryData,		0),

	/**
	 * The customer-log entries have only two arguments. So they are mutable, have no hardcoded
	 * default, and are persisted under the LoggingSettings_ prefix, which they share with
	 * VerboseLogging further down.
	 */
	LogCustomerPostUrl						(SettingType.String(),			ESettingGroup.LoggingSettings),
	LogCustomerUser							(SettingType.String(),			ESettingGroup.LoggingSettings),
	LogCustomerDomain						(SettingType.String(),			ESettingGroup.LoggingSettings),
	LogCustomerPostUsername					(SettingType.String(),			ESettingGroup.LoggingSettings),
	LogCustomerPostPassword					(SettingType.String(),			ESettingGroup.LoggingSettings),

	AnalyticsSendAfterCallEnabled			(SettingType.Boolean(),			ESettingGroup.AnalyticsSettings,		false),
	AnalyticsReportingFrequency				(SettingType.Integer(),			ESettingGroup.AnalyticsSettings,		1),

	/**
	 * The URL has no default, while the username and password default to empty strings. Reading
	 * the default of ItspServerUrl therefore throws, but reading the defaults of the other two
	 * does not.
	 */
	ItspServerUrl							(SettingType.String(),			ESettingGroup.ItspSettings),
	ItspServerUsername						(SettingType.String(),			ESettingGroup.ItspSettings,""),
	ItspServerPassword						(SettingType.EncryptedString(),	ESettingGroup.ItspSettings,"" ),

	HelpServerUrl							(SettingType.String(),			ESettingGroup.HelpSettings),
	HelpLocalFile							(SettingType.String(),			ESettingGroup.HelpSettings),

	/**
	 * The four EULA switches here belong to EulaSettings. EulaAccepted further down belongs to
	 * EulaData, a separate group, so its persist name carries a different prefix even though the
	 * subject looks the same.
	 */
	EulaDontShow							(SettingType.Boolean(),			ESettingGroup.EulaSettings),
	EulaShowAfterLogin						(SettingType.Boolean(),			ESettingGroup.EulaSettings),
	EulaAcceptedDuringOnboarding			(SettingType.Boolean(),			ESettingGroup.EulaSettings),
	EulaInWebView							(SettingType.Boolean(),			ESettingGroup.EulaSettings),

	SipUserAgent							(SettingType.String(),			ESettingGroup.SipExtSettings),
	SipUserAgentPrefix						(SettingType.String(),			ESettingGroup.SipExtSettings),
	/**
	 * The (Object) cast sends null to the default-value constructor. This records null as a
	 * present default: hasHardcodedDefaultValue returns true and getHardcodedDefaultValue returns
	 * null, instead of logging and throwing.
	 */
	SipAditionalFromName					(SettingType.String(),			ESettingGroup.SipExtSettings,	(Object)null),
	SipAditionalFromValue					(SettingType.String(),			ESettingGroup.SipExtSettings,	(Object)null),
	/**
	 * The value is a list of arrays, and each array holds key-value pairs. Each key is an
	 * ESipHeaderElem constant and each value uses the Variant type. The declared default is null,
	 * so a reader of the default gets null and not an empty list.
	 */
	SipCustomHeaders						(SettingType.List(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ESipHeaderElem.class), SettingType.Variant()))),
																			ESettingGroup.SipExtSettings,	(Object)null),

	/**
	 * This is the only entry in the HttpSettings group, so its persist name is
	 * HttpSettings_HttpUserAgent.
	 */
	HttpUserAgent							(SettingType.String(),			ESettingGroup.HttpSettings),

	/**
	 * The three account limits use the boolean constructor with true, just like the license run.
	 * So they are Integer-typed, immutable, and without a hardcoded default.
	 */
	MaxAccounts								(SettingType.Integer(),			ESettingGroup.AccountsSettings,		true),
	MaxSipAccounts							(SettingType.Integer(),			ESettingGroup.AccountsSettings,		true),
	MaxXmppAccounts							(SettingType.Integer(),			ESettingGroup.AccountsSettings,		true),

	/**
	 * Enum-valued settings pass the enum's class object to SettingType.Enum. The value type is
	 * tied to ERingbackToneType's constants, and the entry has no hardcoded default.
	 */
	RingbackTone							(SettingType.Enum(ERingbackToneType.class),
																			ESettingGroup.MiscSettings),

	/**
	 * The call entries are mostly two-argument Boolean or String settings in CallSettings. The
	 * exceptions are the enum-typed CallIntercept, AutoRecordCalls and NativeCallInterruption,
	 * which use SettingType.Enum with their own enum classes.
	 */
	Allow3gCall								(SettingType.Boolean(),			ESettingGroup.CallSettings),
	AllowVoipCalls							(SettingType.Boolean(),			ESettingGroup.CallSettings),
	PlayRingtone							(SettingType.Boolean(),			ESettingGroup.CallSettings),
	Vibrate									(SettingType.Boolean(),			ESettingGroup.CallSettings),
	ContactImage							(SettingType.Boolean(),			ESettingGroup.CallSettings),
 	Ringtone								(SettingType.String(),			ESettingGroup.CallSettings),
 	ReplacePlus								(SettingType.String(),			ESettingGroup.CallSettings),
	LongPressOneForVoicemail				(SettingType.Boolean(),			ESettingGroup.CallSettings),
	PlayKeypadTone							(SettingType.Boolean(),			ESettingGroup.CallSettings),
	CallIntercept							(SettingType.Enum(EInterceptType.class),
																			ESettingGroup.CallSettings),

	/**
	 * The on/off switch for recording is a Boolean. The automatic-recording choice is a separate
	 * enum entry backed by ECallRecordingType, so both entries have to be read to know the full
	 * recording setup.
	 */
	CallRecordingEnabled					(SettingType.Boolean(),			ESettingGroup.CallSettings),
	AutoRecordCalls							(SettingType.Enum(ECallRecordingType.class),
																			ESettingGroup.CallSettings),

	/**
	 * The grab-call entries share CallSettings with the entries around them. Their names share a
	 * prefix, but they have no group of their own, so isInGroup treats them like any other call
	 * setting.
	 */
	GrabCallEnabled							(SettingType.Boolean(),			ESettingGroup.CallSettings),
	GrabCallShowOnDialpad					(SettingType.Boolean(),			ESettingGroup.CallSettings),
	GrabCallRequireNativeCall				(SettingType.Boolean(),			ESettingGroup.CallSettings),
	GrabCallPrompt							(SettingType.Boolean(),			ESettingGroup.CallSettings),
	GrabCallSipUri							(SettingType.String(),			ESettingGroup.CallSettings),
	GrabCallFailedToastMessageOverride		(SettingType.Boolean(),			ESettingGroup.CallSettings),

	EmergencyNumbersFiltering	 			(SettingType.Boolean(),			ESettingGroup.CallSettings),

	AllowIncomingCallDuringNativeCall 		(SettingType.Boolean(),			ESettingGroup.CallSettings),

	PlayMusicOnHold							(SettingType.Boolean(),			ESettingGroup.CallSettings),

	NativeCallInterruption					(SettingType.Enum(ENativeCallInterruption.class),
																			ESettingGroup.CallSettings),

	/**
	 * Forwarding and custom-prefix calling each pair a Boolean switch with a String number, and
	 * each pair has its own group. isInGroup can therefore select either pair apart from
	 * CallSettings.
	 */
	ForwardCalls							(SettingType.Boolean(),			ESettingGroup.CallForwarding),
	ForwardToNumber							(SettingType.String(),			ESettingGroup.CallForwarding),

	CustomPrefixCallingEnabled				(SettingType.Boolean(),			ESettingGroup.CustomPrefixCalling),
	CustomPrefixCallingNumber				(SettingType.String(),			ESettingGroup.CustomPrefixCalling),

	/**
	 * RemoteDebugAuthTimeout is Integer-typed, and the other remote-debug entries are Strings.
	 * None of them has a default, so every value has to come through the RemoteDebuging group's
	 * persister.
	 */
	RemoteDebugUrl				 			(SettingType.String(),			ESettingGroup.RemoteDebuging),
	RemoteDebugAuthTimeout			 		(SettingType.Integer(),			ESettingGroup.RemoteDebuging),
	RemoteDebugAuthUrl				 		(SettingType.String(),			ESettingGroup.RemoteDebuging),
	RemoteDebugAuthUser				 		(SettingType.String(),			ESettingGroup.RemoteDebuging),
	RemoteDebugAuthPassword				 	(SettingType.String(),			ESettingGroup.RemoteDebuging),

	/**
	 * The messaging entries are mostly Boolean switches. ImAlertTextTone and ImPresenceData are
	 * Strings and MaxSmsRecipients is an Integer, all in MessagingSettings.
	 */
	ImPresence								(SettingType.Boolean(),			ESettingGroup.MessagingSettings),
	Sms										(SettingType.Boolean(),			ESettingGroup.MessagingSettings),
	ImAlertSound							(SettingType.Boolean(),			ESettingGroup.MessagingSettings),
	ImAlertVibration						(SettingType.Boolean(),			ESettingGroup.MessagingSettings),
	ImFocusTab								(SettingType.Boolean(),			ESettingGroup.MessagingSettings),
	ImAlertTextTone							(SettingType.String(),			ESettingGroup.MessagingSettings),
	MultipleImSessionSave					(SettingType.Boolean(),			ESettingGroup.MessagingSettings),

	ImPresenceData							(SettingType.String(),			ESettingGroup.MessagingSettings),

	MaxSmsRecipients 						(SettingType.Integer(),			ESettingGroup.MessagingSettings),

	/**
	 * The IMAP sync settings form their own group, separate from the Feature...IMAPSync switches
	 * in AppFeatures above. The password here uses the plain String type.
	 */
	IMAPSyncEnabled							(SettingType.Boolean(),			ESettingGroup.IMAPSyncSettings),
	IMAPSyncMailbox							(SettingType.String(),			ESettingGroup.IMAPSyncSettings),
	IMAPSyncPassword						(SettingType.String(),			ESettingGroup.IMAPSyncSettings),
	IMAPSyncHost							(SettingType.String(),			ESettingGroup.IMAPSyncSettings),

	/**
	 * The general-purpose switches, the contact ordering integers and the cast addresses all share
	 * OtherSettings and its persister. Note that OtherData, used further down for hidden entries,
	 * is a different group.
	 */
	WifiLock								(SettingType.Boolean(),			ESettingGroup.OtherSettings),
	AutoStartOnBoot							(SettingType.Boolean(),			ESettingGroup.OtherSettings),
	ShowPacketLoss							(SettingType.Boolean(),			ESettingGroup.OtherSettings),
	VerifyHttpsCert							(SettingType.Boolean(),			ESettingGroup.OtherSettings),
	SingleTouchtoCall						(SettingType.Boolean(),			ESettingGroup.OtherSettings),
	ShowUriDomain							(SettingType.Boolean(),			ESettingGroup.OtherSettings),
	VerifyTlsCert							(SettingType.Boolean(),			ESettingGroup.OtherSettings),
	ContactSortOrder						(SettingType.Integer(),			ESettingGroup.OtherSettings),
	ContactDisplayOrder						(SettingType.Integer(),			ESettingGroup.OtherSettings),
	EnableContactOrderButtons				(SettingType.Boolean(),			ESettingGroup.OtherSettings),
	ServerProbationPeriod			 		(SettingType.Integer(),			ESettingGroup.OtherSettings),
	HaveSoftphoneType				 		(SettingType.Boolean(),			ESettingGroup.OtherSettings),
	UsePhoneticSorting				 		(SettingType.Boolean(),			ESettingGroup.OtherSettings),
	UseDestinationIpAffinity 				(SettingType.Boolean(),			ESettingGroup.OtherSettings),
	UseLEDNotifications 					(SettingType.Boolean(),			ESettingGroup.OtherSettings),
	ChromecastEnabled						(SettingType.Boolean(),			ESettingGroup.OtherSettings),
	ChromecastLoacalIp						(SettingType.String(),			ESettingGroup.OtherSettings),
	ChromecastRemoteIp						(SettingType.String(),			ESettingGroup.OtherSettings),

	//TODO what default values should onboarding have ?
	OnboardingForce							(SettingType.Boolean(),         ESettingGroup.OnboardingSettings),
	/**
	 * ExternalOnboarding and OnboardingDelaySeconds, like OnboardingForce above, have no third
	 * argument. So none of the onboarding entries has a hardcoded default.
	 */
	ExternalOnboarding						(SettingType.Boolean(),         ESettingGroup.OnboardingSettings),
	OnboardingDelaySeconds					(SettingType.Integer(), 		ESettingGroup.OnboardingSettings),

	/**
	 * The traversal entries mix an enum strategy selector, Boolean toggles, server Strings and an
	 * Integer redundancy factor. All of them are in TravStrategySettings, which is different from
	 * the TravStrategyData group used by the per-network arrays further down.
	 */
	NetworkTravStrategy				 		(SettingType.Enum(ETravStrategy.class),
																			ESettingGroup.TravStrategySettings),
	UseStun									(SettingType.Boolean(),			ESettingGroup.TravStrategySettings),
	UseStun3G				 				(SettingType.Boolean(),			ESettingGroup.TravStrategySettings),

	UseIce									(SettingType.Boolean(),			ESettingGroup.TravStrategySettings),
	UseIce3G								(SettingType.Boolean(),			ESettingGroup.TravStrategySettings),

	DnsSrv					 				(SettingType.Boolean(),			ESettingGroup.TravStrategySettings),

	StunSrv					 				(SettingType.String(),			ESettingGroup.TravStrategySettings),

	UseVpn									(SettingType.Boolean(),			ESettingGroup.TravStrategySettings),

	UseTsm									(SettingType.Boolean(),			ESettingGroup.TravStrategySettings),
	TsmSrv									(SettingType.String(),			ESettingGroup.TravStrategySettings),
	TsmTransport							(SettingType.Enum(ETsmTransportType.class),
																			ESettingGroup.TravStrategySettings),
	/**
	 * ETscfSocketTransportType is used without an import. So it resolves from this enum's own
	 * package, unlike the other enum classes, which are imported from the branding package.
	 */
	TscfMediaTransport						(SettingType.Enum(ETscfSocketTransportType.class),
																			ESettingGroup.TravStrategySettings),
	TscfMediaRedundancyFactor				(SettingType.Integer(), 		ESettingGroup.TravStrategySettings),
	TscfMediaUseBalancing					(SettingType.Boolean(), 		ESettingGroup.TravStrategySettings),
	TscfUseNagle							(SettingType.Boolean(), 		ESettingGroup.TravStrategySettings),

	IncludeSystemDefalutDns					(SettingType.Boolean(),			ESettingGroup.TravStrategySettings),

	/**
	 * The four DNS server slots are separate String entries, with no defaults. Their persist names
	 * differ only in the trailing digit, for example TravStrategySettings_DnsServer1.
	 */
	DnsServer1								(SettingType.String(),			ESettingGroup.TravStrategySettings),
	DnsServer2								(SettingType.String(),			ESettingGroup.TravStrategySettings),
	DnsServer3								(SettingType.String(),			ESettingGroup.TravStrategySettings),
	DnsServer4								(SettingType.String(),			ESettingGroup.TravStrategySettings),


	/**
	 * The video switch and the quality enum have no defaults. The Javadoc comments on
	 * SendLandscape and VideoRenderingMode below are the only member-level Javadoc on the
	 * constants themselves.
	 */
	VideoEnabled							(SettingType.Boolean(),			ESettingGroup.VideoSettings),

	VideoQualityLevel						(SettingType.Enum(EVideoQualityLevel.class),
																			ESettingGroup.VideoSettings),

	DefaultCameraFront						(SettingType.Boolean(),			ESettingGroup.VideoSettings),

	/**
	 * May be useful if some devices do not support 
	 * landscape orientation either in camera or in display or both.
	 * When it's set to 'false' local video preview 
	 * in portrait mode is stretched to fill space of X5 stream.
	 */
	SendLandscape							(SettingType.Boolean(), 		ESettingGroup.VideoSettings),
	/**
	 * On some devices with some versions of Android backward compatible 
	 * GLES 2.0 code may work significantly faster. 
	 */
	VideoRenderingMode						(SettingType.Enum(EVideoRenderingMode.class),
																			ESettingGroup.VideoSettings),


	/**
	 * BatterySaver and NetworkOperatorNumericName are the only two entries in the General group.
	 */
	BatterySaver							(SettingType.Enum(EBatterySaverMode.class),
																			ESettingGroup.General),
	NetworkOperatorNumericName				(SettingType.String(),			ESettingGroup.General),


// Notifications
	NotificationsEnabled					(SettingType.Boolean(), 		ESettingGroup.NotificationSettings),
	/**
	 * All the notification switches are two-argument Booleans in NotificationSettings, so reading
	 * any of their defaults throws.
	 */
	NotificationsActiveCallEnabled			(SettingType.Boolean(), 		ESettingGroup.NotificationSettings),
	NotificationsMissedCallEnabled			(SettingType.Boolean(), 		ESettingGroup.NotificationSettings),
	NotificationsVoicemailEnabled			(SettingType.Boolean(), 		ESettingGroup.NotificationSettings),
	NotificationsIMEnabled					(SettingType.Boolean(), 		ESettingGroup.NotificationSettings),
	NotificationsSMSEnabled					(SettingType.Boolean(), 		ESettingGroup.NotificationSettings),

/**
 * LDAP settings ESettingGroup.
 */
	LdapEnabled								(SettingType.Boolean(),			ESettingGroup.LdapSettings),


	/**
	 * The LDAP credentials split their types: the user name is a String and the password is an
	 * EncryptedString. Neither has a default.
	 */
	LdapUserName		 					(SettingType.String(),			ESettingGroup.LdapSettings),
	LdapPassword			 				(SettingType.EncryptedString(),	ESettingGroup.LdapSettings),

	LdapServer			 					(SettingType.String(),			ESettingGroup.LdapSettings),
	LdapRootDN			 					(SettingType.String(),			ESettingGroup.LdapSettings),
	LdapSearchBaseDN			 			(SettingType.String(),			ESettingGroup.LdapSettings),
	/**
	 * LdapSearchScope is enum-typed on ELdapSearchScope. Like the other LDAP entries, it has no
	 * hardcoded default.
	 */
	LdapSearchScope 	 					(SettingType.Enum(ELdapSearchScope.class),
																			ESettingGroup.LdapSettings),


	LdapUseSSL			 					(SettingType.Boolean(), 		ESettingGroup.LdapSettings),

	/**
	 * LdapFilters and the per-field LdapFilter... switches are all Booleans in LdapSettings. The
	 * same field names also appear further down as String entries in LdapMapListData, and the
	 * different group prefixes keep their persist names apart.
	 */
	LdapFilters			 					(SettingType.Boolean(), 		ESettingGroup.LdapSettings),
	LdapFilterDisplayName	 				(SettingType.Boolean(), 		ESettingGroup.LdapSettings),
	LdapFilterFirstName	 					(SettingType.Boolean(), 		ESettingGroup.LdapSettings),
	LdapFilterLastName	 					(SettingType.Boolean(), 		ESettingGroup.LdapSettings),
	LdapFilterSoftphone	 					(SettingType.Boolean(), 		ESettingGroup.LdapSettings),
	LdapFilterJobTitle	 					(SettingType.Boolean(), 		ESettingGroup.LdapSettings),
	LdapFilterDepartment 					(SettingType.Boolean(), 		ESettingGroup.LdapSettings),
	LdapFilterCity	 						(SettingType.Boolean(), 		ESettingGroup.LdapSettings),
	LdapFilterWorkPhone	 					(SettingType.Boolean(), 		ESettingGroup.LdapSettings),
	LdapFilterHomePhone	 					(SettingType.Boolean(), 		ESettingGroup.LdapSettings),
	LdapFilterMobilePhone	 				(SettingType.Boolean(), 		ESettingGroup.LdapSettings),
	LdapFilterEmail		 					(SettingType.Boolean(), 		ESettingGroup.LdapSettings),
	LdapFilterJabber	 					(SettingType.Boolean(), 		ESettingGroup.LdapSettings),

// NAB Sync
	NabSyncEnabled							(SettingType.Boolean(),			ESettingGroup.NabSyncSettings),
	/**
	 * The NAB sync switches use the NabSyncSettings group. The NAB sync URLs further down use a
	 * different group, so isInGroup(NabSyncSettings) does not select those URLs, unless that group
	 * is a subgroup of NabSyncSettings.
	 */
	NabSyncAllowWifiOnly					(SettingType.Boolean(),			ESettingGroup.NabSyncSettings),

/**
 * Media ESettingGroup (audio codecs, etc)
 */
	Vad 									(SettingType.Boolean(),			ESettingGroup.MediaSettings),

	/**
	 * The QoS switch and its two DSCP values are separate entries: one Boolean and two Integers.
	 * None of them has a default.
	 */
	Qos 					 				(SettingType.Boolean(),			ESettingGroup.MediaSettings),
	QosRtpDscpValue							(SettingType.Integer(),			ESettingGroup.MediaSettings),
	QosSipDscpValue							(SettingType.Integer(),			ESettingGroup.MediaSettings),


	// TODO review it and choose good naming
	StrictSdpPort 			 				(SettingType.Boolean(),			ESettingGroup.MediaSettings),

	NoiseReduction 			 				(SettingType.Boolean(),			ESettingGroup.MediaSettings),
	NoiseReductionOut		 				(SettingType.Boolean(),			ESettingGroup.MediaSettings),
	EchoCancellation 		 				(SettingType.Boolean(),			ESettingGroup.MediaSettings),
	AutoGainControl 		 				(SettingType.Boolean(),			ESettingGroup.MediaSettings),


	/**
	 * RTPPortStart, the clock rates and the media quality levels are Integer entries with no
	 * defaults. The ...SlowCPU variants are independent entries, not computed from the base ones.
	 */
	RTPPortStart							(SettingType.Integer(),			ESettingGroup.MediaSettings),

	ClockRate								(SettingType.Integer(),			ESettingGroup.MediaSettings),
	ClockRateSlowCPU						(SettingType.Integer(),			ESettingGroup.MediaSettings),
	ClockRateFixApplied						(SettingType.Boolean(),			ESettingGroup.MediaSettings),

	MediaQuality							(SettingType.Integer(),			ESettingGroup.MediaSettings),
	MediaQualitySlowCPU						(SettingType.Integer(),			ESettingGroup.MediaSettings),
	/**
	 * The microphone and speaker gains are the only Float-typed entries in this enum.
	 */
	MicrophoneGain							(SettingType.Float(),			ESettingGroup.MediaSettings),
	SpeakerGain								(SettingType.Float(),			ESettingGroup.MediaSettings),
	ForceSpeakerFix							(SettingType.Boolean(),			ESettingGroup.MediaSettings),
	AudioSource								(SettingType.Integer(),			ESettingGroup.MediaSettings),
	AudioSourceFixApplied					(SettingType.Boolean(),			ESettingGroup.MediaSettings),
	PlaybackStream							(SettingType.Integer(),			ESettingGroup.MediaSettings),
	MinBufferSizeRec						(SettingType.Integer(),			ESettingGroup.MediaSettings),
	MinBufferSizePlay						(SettingType.Integer(),			ESettingGroup.MediaSettings),
	UseBluetooth							(SettingType.Boolean(),			ESettingGroup.MediaSettings),

	/**
	 * AudioGainSet is a Boolean, while the three AudioGain... levels next to it are Integers. All
	 * four are in MediaSettings.
	 */
	AudioGainSet							(SettingType.Boolean(),			ESettingGroup.MediaSettings),
	AudioGainMain							(SettingType.Integer(),			ESettingGroup.MediaSettings),
	AudioGainHeadphone						(SettingType.Integer(),			ESettingGroup.MediaSettings),
	AudioGainBluetooth						(SettingType.Integer(),			ESettingGroup.MediaSettings),

	ShowAudioMeters							(SettingType.Boolean(),			ESettingGroup.MediaSettings),
	AudioMetersUpdateRate					(SettingType.Integer(),			ESettingGroup.MediaSettings),

	AudioApiType							(SettingType.Integer(),			ESettingGroup.MediaSettings),
	AECMode									(SettingType.Integer(),			ESettingGroup.MediaSettings),
	ECTailLen								(SettingType.Integer(),			ESettingGroup.MediaSettings),

	LowLatencyControl						(SettingType.Boolean(),			ESettingGroup.MediaSettings),

	VariableBitrate							(SettingType.Boolean(),			ESettingGroup.MediaSettings),

	PacketTime				 				(SettingType.Integer(),			ESettingGroup.MediaSettings),

	KeepAliveTls							(SettingType.Integer(),			ESettingGroup.MediaSettings),

	/**
	 * This is the only entry in the AccountRegIssues group.
	 */
	ShowRegIssueAlert						(SettingType.Boolean(),			ESettingGroup.AccountRegIssues),
/**
 * Audio codecs. In the future, make an hash map or two dimensional array or something.
 */

	G711uCell								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	/**
	 * Every audio codec appears twice, once with a Cell suffix and once with a Wifi suffix, and
	 * each copy is an independent Boolean. Adding a codec therefore takes two constants, and those
	 * two runs stay parallel.
	 */
	G711aCell								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	GSMCell									(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	ILBCCell								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	G729Cell								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	G722Cell								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	SILKNBCell								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	SILKWBCell								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	SILKHDCell								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	AMRWBCell								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	OPUSFBCell								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),

	G711uWifi								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	G711aWifi								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	GSMWifi									(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	ILBCWifi								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	G729Wifi								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	G722Wifi								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	SILKNBWifi								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	SILKWBWifi								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	SILKHDWifi								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	AMRWBWifi								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),
	OPUSFBWifi								(SettingType.Boolean(),			ESettingGroup.AudioCodecSettings),

	/**
	 * The priority lists are arrays of key-value pairs, with an ECodecType constant as each key
	 * and an Integer as each value. The Cell and Wifi lists are separate entries without defaults.
	 */
	CodecPrioritiesCell						(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ECodecType.class), SettingType.Integer())),	
																			ESettingGroup.AudioCodecSettings),
	CodecPrioritiesWifi						(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ECodecType.class), SettingType.Integer())),
																			ESettingGroup.AudioCodecSettings),

/**
 * Video codecs. In the future, make an hash map or two dimensional array or something.
 */
	H264Wifi								(SettingType.Boolean(),			ESettingGroup.VideoCodecSettings),
	/**
	 * The video codecs follow the same Wifi and Cell duplication as the audio codecs, with Boolean
	 * switches and priority arrays in VideoCodecSettings.
	 */
	VP8Wifi									(SettingType.Boolean(),			ESettingGroup.VideoCodecSettings),
	H264Cell								(SettingType.Boolean(),			ESettingGroup.VideoCodecSettings),
	VP8Cell									(SettingType.Boolean(),			ESettingGroup.VideoCodecSettings),

	VideoCodecPrioritiesCell				(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ECodecType.class), SettingType.Integer())),
																			ESettingGroup.VideoCodecSettings),
	VideoCodecPrioritiesWifi				(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ECodecType.class), SettingType.Integer())),
																			ESettingGroup.VideoCodecSettings),

	/**
	 * The SIP entries are Booleans and Integer timeouts with no defaults, so reading any of their
	 * defaults throws.
	 */
	ShowMiscellaneous		 				(SettingType.Boolean(),			ESettingGroup.SipSettings),
	UseRport					 			(SettingType.Boolean(),			ESettingGroup.SipSettings),
	UsePrack				 				(SettingType.Boolean(),			ESettingGroup.SipSettings),
	UseHashInUri							(SettingType.Boolean(),			ESettingGroup.SipSettings),
	SipT1Timeout 							(SettingType.Integer(),			ESettingGroup.SipSettings),
	SipT2Timeout 							(SettingType.Integer(),			ESettingGroup.SipSettings),
	SipT4Timeout 							(SettingType.Integer(),			ESettingGroup.SipSettings),
	SipTDTimeout 							(SettingType.Integer(),			ESettingGroup.SipSettings),

	SipTransactionTimeout					(SettingType.Integer(),			ESettingGroup.SipSettings),
	SipTCPConnectTimeout					(SettingType.Integer(),			ESettingGroup.SipSettings),


	SipFailoverMinDelay						(SettingType.Integer(),			ESettingGroup.SipSettings),
	SipFailoverAdditionalRandomDelay		(SettingType.Integer(),			ESettingGroup.SipSettings),


	/** LoggingSettings settings */
    VerboseLogging							(SettingType.Boolean(),			ESettingGroup.LoggingSettings),


/**
 * LICENSE DATA
 */
    

	BaseLicenseState						(SettingType.Integer(),			ESettingGroup.LicenseData,			0),
	/**
	 * The Base... and G729... license entries are built as two parallel runs with the same
	 * suffixes and the same defaults. Each entry passes 0 or an empty string, so every one of them
	 * has a hardcoded default and none of them is immutable.
	 */
	BaseTimeOfLastLicenseCheck	 			(SettingType.Long(),			ESettingGroup.LicenseData,			0),
	BaseInitialCheckDelaySeconds	 		(SettingType.Long(),			ESettingGroup.LicenseData,			0),
	BaseMinimumCheckIntervalSeconds	 		(SettingType.Long(),			ESettingGroup.LicenseData,			0),
	BaseCheckIntervalRangePercent	 		(SettingType.Long(),			ESettingGroup.LicenseData,			0),
	BaseExpireTime	 			 			(SettingType.Long(),			ESettingGroup.LicenseData,			0),
	/**
	 * The entered key is an EncryptedString with an empty-string default. This differs from the
	 * immutable license entries above, which have no defaults.
	 */
	BaseEnteredKey	 			 			(SettingType.EncryptedString(),	ESettingGroup.LicenseData,			""),


	G729LicenseState						(SettingType.Integer(),			ESettingGroup.LicenseData,			0),
	G729TimeOfLastLicenseCheck	 			(SettingType.Long(),			ESettingGroup.LicenseData,			0),
	G729InitialCheckDelaySeconds	 		(SettingType.Long(),			ESettingGroup.LicenseData,			0),
	G729MinimumCheckIntervalSeconds	 		(SettingType.Long(),			ESettingGroup.LicenseData,			0),
	G729CheckIntervalRangePercent	 		(SettingType.Long(),			ESettingGroup.LicenseData,			0),
	G729ExpireTime	 			 			(SettingType.Long(),			ESettingGroup.LicenseData,			0),
	G729EnteredKey	 			 			(SettingType.EncryptedString(),	ESettingGroup.LicenseData,			""),



	/**
	 * LICENSE GOOGLE MARKET DATA
	 */

	MarketLicenseFailures		 			(SettingType.Integer(),			ESettingGroup.MarketLicenseData,	0),
	/**
	 * The failure counter defaults to 0, and the threshold and recheck interval also default to
	 * int literals. Each is boxed to an Integer for an Integer-typed entry.
	 */
	MarketLicenseFailuresTreshold			(SettingType.Integer(),			ESettingGroup.MarketLicenseData,	3),
	MarketLicenseFailuresRecheckInterval	(SettingType.Integer(),			ESettingGroup.MarketLicenseData,	3600),

	/**
	 * Boolean.valueOf(false) selects the default-value constructor, so EulaAccepted has a
	 * hardcoded default of false and stays mutable.
	 */
	EulaAccepted				 			(SettingType.Boolean(),			ESettingGroup.EulaData,				Boolean.valueOf(false)),

	/**
	 * BroadWorks data.
	 */
	BroadWorksEnterpriseCall	 			(SettingType.Boolean(),			ESettingGroup.BroadWorksData),
	/**
	 * The server-data entries here have no defaults, and only the password uses EncryptedString.
	 * All of them persist under the BroadWorksData_ prefix.
	 */
	BroadWorksXsiServer		 				(SettingType.String(),			ESettingGroup.BroadWorksData),
	BroadWorksXsiUsername	 				(SettingType.String(),			ESettingGroup.BroadWorksData),
	BroadWorksXsiPassword	 				(SettingType.EncryptedString(),	ESettingGroup.BroadWorksData),
	BroadWorksAccountId		 				(SettingType.String(),			ESettingGroup.BroadWorksData),
	BroadWorksServiceMgmt	 				(SettingType.String(),			ESettingGroup.BroadWorksData),
	BroadWorksEnterpriseCallLog				(SettingType.Boolean(),			ESettingGroup.BroadWorksData),


	/**
	 * Points service data
	 */
	PhytterRegisterUrl		 				(SettingType.String(),			ESettingGroup.PhytterData),
	/**
	 * The four points-service URLs are plain String entries with no defaults.
	 */
	PhytterBalanceUrl		 				(SettingType.String(),			ESettingGroup.PhytterData),
	PhytterSettingsUrl		 				(SettingType.String(),			ESettingGroup.PhytterData),
	PhytterPurchasePointsUrl				(SettingType.String(),			ESettingGroup.PhytterData),

	/**
	 * GENBAND VALUES
	 */
	GenbandSopiServer			 			(SettingType.String(),			ESettingGroup.GenbandData),
	/**
	 * The entries in GenbandData mix Boolean switches, String addresses and codes, and one Integer
	 * subscriber limit. None of them passes a third argument.
	 */
	GenbandEnablePersonalAddressBook		(SettingType.Boolean(),			ESettingGroup.GenbandData),
	GenbandEnableGlobalDirectorySearch		(SettingType.Boolean(),			ESettingGroup.GenbandData),
	GenbandEnableMeetMeConference			(SettingType.Boolean(),			ESettingGroup.GenbandData),
	GenbandEnableCallGrabber			    (SettingType.Boolean(),			ESettingGroup.GenbandData),
	GenbandEnableClickToCall	    		(SettingType.Boolean(),			ESettingGroup.GenbandData),
	GenbandEnableCallBlocking		        (SettingType.Boolean(),			ESettingGroup.GenbandData),
	GenbandEnablePushToCell		        	(SettingType.Boolean(),			ESettingGroup.GenbandData),
	GenbandMeetMeConferenceSipUri			(SettingType.String(),			ESettingGroup.GenbandData),
	GenbandMeetMeAccessCode					(SettingType.String(),			ESettingGroup.GenbandData),
	GenbandGrabberCSNumber					(SettingType.String(),			ESettingGroup.GenbandData),
	GenbandClidRestrictCode					(SettingType.String(),			ESettingGroup.GenbandData),
	GenbandMaxSubscribers					(SettingType.Integer(),			ESettingGroup.GenbandData),
	GenbandEnableSingleStageDialing			(SettingType.Boolean(),			ESettingGroup.GenbandData),
	GenbandImrnRealm						(SettingType.String(),			ESettingGroup.GenbandData),
	GenbandWamUrl							(SettingType.String(),			ESettingGroup.GenbandData),
	GenbandCCCDEnable						(SettingType.Boolean(),			ESettingGroup.GenbandData),
	GenbandIgnoreSopiCertVerify          	(SettingType.Boolean(), 		ESettingGroup.GenbandData),
	GenbandIgnoreWamCertVerify          	(SettingType.Boolean(), 		ESettingGroup.GenbandData),
	GenbandDisableCallTransfer          	(SettingType.Boolean(), 		ESettingGroup.GenbandData),

	/** 
	 * PUSH stuff
	 */
	PushServerUrl							(SettingType.String(),			ESettingGroup.PushSettings),
	
	/**
	 * The push registration entries are a String ID, an Integer app version and a Boolean flag,
	 * all in PushSettings.
	 */
	GcmRegistrationId						(SettingType.String(),			ESettingGroup.PushSettings),
	GcmAppVersion							(SettingType.Integer(),			ESettingGroup.PushSettings),
	PushRegistered							(SettingType.Boolean(),			ESettingGroup.PushSettings),

	PushGcmProjectId						(SettingType.String(),			ESettingGroup.PushSettings),
	PushGcmApiKey							(SettingType.String(),			ESettingGroup.PushSettings),

	/**
	 * Communication.LOG
	 */
	LastUser	 							(SettingType.String(),			ESettingGroup.CommLogData),
	/**
	 * LastUser and TimeStamp are the only two entries in CommLogData. TimeStamp is Long-typed with
	 * no default.
	 */
	TimeStamp	 							(SettingType.Long(),			ESettingGroup.CommLogData),

	/**
	 * Custom post-auth and portal data
	 */
	CustomPostAuthBaseURL					(SettingType.String(),			ESettingGroup.RogersData),
	/**
	 * The post-auth and portal entries are Strings without defaults, in the RogersData group.
	 */
	CustomPostAuthPathToPOST				(SettingType.String(),			ESettingGroup.RogersData),
	CustomPostAuthCatchThisPath				(SettingType.String(),			ESettingGroup.RogersData),

	RogersPortalApiBaseURL					(SettingType.String(),			ESettingGroup.RogersData),
	RogersPortalApi911						(SettingType.String(),			ESettingGroup.RogersData),
	RogersPortalApiActiveRule				(SettingType.String(),			ESettingGroup.RogersData),
	
	// NAB_Sync
	NabSyncAppStatUrl						(SettingType.String(),			ESettingGroup.RogersData),
	/**
	 * The NAB sync URLs and the balloon switch stay in RogersData, not in NabSyncSettings, so
	 * their persist names carry the RogersData_ prefix.
	 */
	NabSyncServerUrl	 					(SettingType.String(),			ESettingGroup.RogersData),
	ShowBalloonOnIdlePhoneScreen			(SettingType.Boolean(),			ESettingGroup.RogersData),
	
/**
 * Billing/topup/purchases. 
 */
	BillingPurchasedItems					(SettingType.EncryptedString(),	ESettingGroup.Billing, ""),
	/**
	 * The value is an array of pairs that map a notification type, taken from the nested enum in
	 * BillingNotification, to a Boolean. A plain null is enough here, because null cannot convert
	 * to the primitive boolean parameter, so the default-value constructor is chosen.
	 */
	BillingSuppressedNotifications			(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(BillingNotification.EBillingNotificationType.class),SettingType.Boolean())), 
																			ESettingGroup.Billing, null),
	/**
	 * Boolean.valueOf(false) gives a mutable entry with a recorded default, for the same overload
	 * reason as EulaAccepted.
	 */
	BillingGoogleTransactionsRestored		(SettingType.Boolean(),			ESettingGroup.Billing, Boolean.valueOf(false)),
	BillingAmazonCurrentUserId 				(SettingType.String(),			ESettingGroup.Billing,""),
	/**
	 * The value is an array of pairs that map a String key to an EncryptedString value. Its
	 * default is null.
	 */
	BillingAmazonUserData 		            (SettingType.Array(SettingType.KeyValuePair(SettingType.String(), SettingType.EncryptedString())), ESettingGroup.Billing, null),

/**
 * Traversal strategy per network
 */
	TravStrategyDefault						(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ETravStrategyElem.class), SettingType.Boolean())), 
																			ESettingGroup.TravStrategyData),
	/**
	 * TravStrategyDefault and the four entries after it all map ETravStrategyElem constants to
	 * Booleans, and all of them lack defaults. They form one array per source.
	 */
	TravStrategyApp							(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ETravStrategyElem.class), SettingType.Boolean())), 
																			ESettingGroup.TravStrategyData),
	TravStrategyServer						(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ETravStrategyElem.class), SettingType.Boolean())), 
																			ESettingGroup.TravStrategyData),
	TravStrategyUser						(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ETravStrategyElem.class), SettingType.Boolean())), 
																			ESettingGroup.TravStrategyData),
	TravStrategyTsm							(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ETravStrategyElem.class), SettingType.Boolean())), 
																			ESettingGroup.TravStrategyData),
	
/**
 * App rating ESettingGroup. Only save ones.
 */
	AppVersionRated							(SettingType.String(),			ESettingGroup.AppRatingData,		""),
	
	/**
	 * HIDDEN settings - ESettingGroup.GUI, etc
	 */
	SettingsRevision						(SettingType.Integer(),			ESettingGroup.SettingsData,			getSettingsVersion()),
	/**
	 * SettingsRevision above takes its default from getSettingsVersion(), and BuildRevision takes
	 * its default from Utils.getRevision(). Both calls run once, while the enum class initializes,
	 * so the stored defaults do not change for the life of the class.
	 */
	BuildRevision							(SettingType.String(),			ESettingGroup.SettingsData,			Utils.getRevision()),
	/**
	 * The value is a list of pairs that map a String key to an EGuiVisibility constant. The
	 * default is null.
	 */
	GuiVisibilities 						(SettingType.List(SettingType.KeyValuePair(SettingType.String(), SettingType.Enum(EGuiVisibility.class))), 
																			ESettingGroup.SettingsData, null),
	
	/**
	 * HIDDEN settings - Accounts
	 */
	AccSettingsRevision						(SettingType.Integer(),			ESettingGroup.AccountsData,			EAccSetting.getAccSettingsVersion()),
	PrimaryAccountNickname					(SettingType.String(),			ESettingGroup.AccountsData,			""),
	/**
	 * There are 26 account slots, Account0 to Account25. Each one is Account-typed with a null
	 * default, so hasHardcodedDefaultValue returns true and the default read back is null.
	 */
	Account0								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account1								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account2								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account3								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account4								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account5								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account6								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account7								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account8								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account9								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account10								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account11								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account12								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account13								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account14								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account15								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account16								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account17								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account18								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account19								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account20								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account21								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account22								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account23								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account24								(SettingType.Account(),			ESettingGroup.AccountsData, null),
	Account25								(SettingType.Account(),			ESettingGroup.AccountsData, null),

	// TAG: [Accounts limit]
	Account0_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	/**
	 * The visibility run, together with Account0_GuiVisibilities above, also covers 0 to 25,
	 * matching Account0 to Account25 by index. Changing the number of slots keeps the two runs
	 * aligned only if both are extended together.
	 */
	Account1_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account2_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account3_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account4_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account5_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account6_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account7_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account8_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account9_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account10_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account11_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account12_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account13_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account14_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account15_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account16_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account17_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account18_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account19_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account20_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account21_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account22_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account23_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account24_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account25_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),

	/**
	 * The value is a list of AccTemplate values with a null default. It is the only entry in
	 * AccountTemplatesData.
	 */
	AccountTemplates					    (SettingType.List(SettingType.AccTemplate()),
			                                                                ESettingGroup.AccountTemplatesData, null),
	/**
	 * HIDDEN settings - other
	 */
	AudioFixFeature							(SettingType.Boolean(),			ESettingGroup.OtherData),
	AudioFixUIPresentedWifi					(SettingType.Boolean(),			ESettingGroup.OtherData),
	AudioFixUIPresentedCell					(SettingType.Boolean(),			ESettingGroup.OtherData),

	/**
	 * EmergencyNumbers is an array of Strings with no default.
	 */
	EmergencyNumbers						(SettingType.Array(SettingType.String()),
																			ESettingGroup.OtherData),
	HideDomain				 				(SettingType.Boolean(),			ESettingGroup.OtherData),

	HockeyAppPublicId						(SettingType.String(),			ESettingGroup.OtherData),

	PhoneNumberSeperator 					(SettingType.String(),			ESettingGroup.OtherData),

	ProvisioningUsernameUrl 				(SettingType.String(),			ESettingGroup.OtherData),
	ProvisioningPasswordUrl 				(SettingType.String(),			ESettingGroup.OtherData),
	ProvisioningRegisterUrl 				(SettingType.String(),			ESettingGroup.OtherData),
	
	/**
	 * The value is a list of pairs that map a String key to an Xml value. Its default is null.
	 */
	CustomGuiViews							(SettingType.List(SettingType.KeyValuePair(SettingType.String(), SettingType.Xml())),
																			ESettingGroup.OtherData,			null),

  	MustLocalizedTitleBar  					(SettingType.Boolean(),			ESettingGroup.OtherData),

  	/**
  	 * PublicKey uses the EncryptedString type and has no default, so its value has to come from
  	 * the OtherData persister.
  	 */
  	PublicKey								(SettingType.EncryptedString(),	ESettingGroup.OtherData),

  	DisableNativeKeyboardOnDialpad			(SettingType.Boolean(),			ESettingGroup.OtherData),
  	/**
  	 * The annotation only makes compilers warn at uses of this constant. It still gets a type, a
  	 * group and a persist name like any other entry.
  	 */
  	@Deprecated
  	SearchFieldOnContactsScreen				(SettingType.Boolean(),			ESettingGroup.OtherData),

  	HideAudioCodec							(SettingType.Boolean(),			ESettingGroup.OtherData),
  	HtmlEula								(SettingType.Boolean(),			ESettingGroup.OtherData),
  	/**
  	 * The cookie string defaults to empty, and the in-progress flag defaults to false through
  	 * Boolean.valueOf. So both of these onboarding entries have readable defaults.
  	 */
  	CcsOnboardingCookies					(SettingType.String(),			ESettingGroup.OtherData, ""),
  	OnboardingInProgress					(SettingType.Boolean(),			ESettingGroup.OtherData, Boolean.valueOf(false)),
  	
  	DisableEditMenuOnDialpad				(SettingType.Boolean(),			ESettingGroup.OtherData),
  	HideInitialCursorOnDialpad				(SettingType.Boolean(),			ESettingGroup.OtherData),

  	ShowLogOutOnSettingsAndSystemMenu		(SettingType.Boolean(),			ESettingGroup.OtherData),
  	/**
  	 * Boolean.valueOf(false) records a false default. Neighbouring Show... entries without a third
  	 * argument have none.
  	 */
  	ShowProvisioningLoginOptionsDialog		(SettingType.Boolean(),			ESettingGroup.OtherData,	Boolean.valueOf(false)),
  	ShowNewSMSButtonOnTab					(SettingType.Boolean(),			ESettingGroup.OtherData),
  	ShowPreferenceSMSDialog					(SettingType.Boolean(),			ESettingGroup.OtherData),
  	
  	AboutUrl1								(SettingType.String(),			ESettingGroup.OtherData),
  	AboutUrl2								(SettingType.String(),			ESettingGroup.OtherData),
  	
  	CheckDeviceType							(SettingType.Boolean(),			ESettingGroup.OtherData),
  	
  	WebUrl									(SettingType.String(),			ESettingGroup.OtherData),
  	WebName									(SettingType.String(),			ESettingGroup.OtherData),
  	
  	ShowDlgOnceAfterProvLoggedin			(SettingType.Boolean(),			ESettingGroup.OtherData),
  	/**
  	 * Boolean.valueOf(true) records a true default. A bare true literal would instead pick the
  	 * boolean constructor, making the entry immutable and leaving it without a default.
  	 */
  	ShowDlgPopUp				 			(SettingType.Boolean(),			ESettingGroup.OtherData, Boolean.valueOf(true)),
  	ShowIconsInSettings				 		(SettingType.Boolean(),			ESettingGroup.OtherData),

	/**
	 * The callback entries are plain Strings without defaults, including CallBackPassword.
	 */
	CallBackUrl								(SettingType.String(),			ESettingGroup.OtherData),
	CallBackServiceId						(SettingType.String(),			ESettingGroup.OtherData),
	CallBackLocalNumber						(SettingType.String(),			ESettingGroup.OtherData),
	CallBackUserId							(SettingType.String(), 			ESettingGroup.OtherData),
	CallBackPassword						(SettingType.String(),			ESettingGroup.OtherData),

	ShowUrlHandlerOptions					(SettingType.Boolean(),			ESettingGroup.OtherData),

	// FacebookSharesettings
	ShareFacebookLink						(SettingType.String(),			ESettingGroup.SocialMediaShareSettings,	""),
	/**
	 * Both share entries default to an empty string, so reading their defaults never throws.
	 */
	ShareFacebookPictureUrl					(SettingType.String(),			ESettingGroup.SocialMediaShareSettings,	""),
	
	/*
	 * Extended color settings.
	 */
	ColorBrandDefault						(SettingType.String(),			ESettingGroup.ColorSettings),
	/**
	 * The colour entries are String-typed. Apart from ColorBlack, ColorWhite, ColorTransparent and
	 * the three entries whose defaults refer to other settings, they have no default.
	 */
	ColorBrandTint							(SettingType.String(),			ESettingGroup.ColorSettings),
	
	ColorSelection							(SettingType.String(),			ESettingGroup.ColorSettings),
	// navigation tabs colors
	ColorTabBar								(SettingType.String(),			ESettingGroup.ColorSettings),
	/**
	 * The default here is the ESetting constant ColorSelection itself, not a colour string. So
	 * getHardcodedDefaultValue returns an ESetting object for this String-typed entry, and the
	 * caller has to resolve it. ColorSelection is declared above, so it is already built when this
	 * constant is created.
	 */
	ColorTabBarSelection					(SettingType.String(),			ESettingGroup.ColorSettings, ColorSelection), 
	// colors of top mini tabs
	ColorNavBar								(SettingType.String(),			ESettingGroup.ColorSettings),
	// some auxilary options for nav bar
	ColorAuxNavBar							(SettingType.String(),			ESettingGroup.ColorSettings),
	// colors of search bar
	ColorSearchBar							(SettingType.String(),			ESettingGroup.ColorSettings),
	// colors of segented control
	ColorSegControl							(SettingType.String(),			ESettingGroup.ColorSettings),

	ColorTabNormal							(SettingType.String(),			ESettingGroup.ColorSettings),
	ColorTabSelected						(SettingType.String(),			ESettingGroup.ColorSettings),
	
	ColorPhoneCall							(SettingType.String(),			ESettingGroup.ColorSettings),
	ColorPhoneNumberBackground				(SettingType.String(),			ESettingGroup.ColorSettings),
	ColorPhoneNumberText					(SettingType.String(),			ESettingGroup.ColorSettings),
	// background of missed/dialed/... calls lists
	ColorPhoneBackground					(SettingType.String(),			ESettingGroup.ColorSettings),
	//colors of recent/favorites selectors
	ColorPhoneBackgroundExt					(SettingType.String(),			ESettingGroup.ColorSettings),
	//color on divider lines in call log
	ColorPhoneBackgroundDividers			(SettingType.String(),			ESettingGroup.ColorSettings),
	ColorPhoneText							(SettingType.String(),			ESettingGroup.ColorSettings),
	ColorPhoneSelection						(SettingType.String(),			ESettingGroup.ColorSettings),
	ColorCallKeypadBackground				(SettingType.String(),			ESettingGroup.ColorSettings),
	ColorCallText							(SettingType.String(),			ESettingGroup.ColorSettings),
	ColorCallBackground						(SettingType.String(),			ESettingGroup.ColorSettings),
	/**
	 * Like ColorTabBarSelection, this entry's default is a reference to the ColorSelection
	 * constant rather than a String value.
	 */
	ColorCallSelection						(SettingType.String(),			ESettingGroup.ColorSettings, ColorSelection), 
	/**
	 * The conditional runs once, during class initialization. For example, if Utils.isTabletApp()
	 * returns true at that moment, the stored default is ColorTabSelected; otherwise it is
	 * ColorNavBar. Both constants are declared above, so both are already built.
	 */
	ColorFilterBar							(SettingType.String(),			ESettingGroup.ColorSettings, Utils.isTabletApp() ? ColorTabSelected : ColorNavBar), 
	
	/**
	 * These three entries carry literal colour strings as defaults, unlike the referencing
	 * defaults above.
	 */
	ColorBlack								(SettingType.String(),			ESettingGroup.ColorSettings, "#FF000000"),
	ColorWhite								(SettingType.String(),			ESettingGroup.ColorSettings, "#FFFFFFFF"),
	ColorTransparent						(SettingType.String(),			ESettingGroup.ColorSettings, "#00FFFFFF"),

	/**
	 * UseRawLogoImages is a Boolean but belongs to ColorSettings, so isInGroup(ColorSettings)
	 * selects it together with the colour strings.
	 */
	UseRawLogoImages						(SettingType.Boolean(),			ESettingGroup.ColorSettings),

	// LDAP User map
	DisplayName  							(SettingType.String(),			ESettingGroup.LdapMapListData),
	/**
	 * The LDAP map entries, DisplayName above and FirstName through Jabber, are Strings in
	 * LdapMapListData. Their names match the field part of the LdapFilter... switches, but their
	 * persist names carry the LdapMapListData_ prefix, for example LdapMapListData_Email, so the
	 * two sets are stored under different keys.
	 */
	FirstName    							(SettingType.String(),			ESettingGroup.LdapMapListData),
	LastName     							(SettingType.String(),			ESettingGroup.LdapMapListData),
	Softphone    							(SettingType.String(),			ESettingGroup.LdapMapListData),
	JobTitle     							(SettingType.String(),			ESettingGroup.LdapMapListData),
	Department   							(SettingType.String(),			ESettingGroup.LdapMapListData),
	City         							(SettingType.String(),			ESettingGroup.LdapMapListData),
	WorkPhone    							(SettingType.String(),			ESettingGroup.LdapMapListData),
	OfficePhone  							(SettingType.String(),			ESettingGroup.LdapMapListData),
	HomePhone    							(SettingType.String(),			ESettingGroup.LdapMapListData),
	MobilePhone  							(SettingType.String(),			ESettingGroup.LdapMapListData),
	Email        							(SettingType.String(),			ESettingGroup.LdapMapListData),
	Jabber       							(SettingType.String(),			ESettingGroup.LdapMapListData),
	/**
	 * The semicolon ends the constant list. New settings go above it, and each one must match one
	 * of the constructors that follow.
	 */
	;



	/**
	 * Returns a literal that becomes the hardcoded default of SettingsRevision, because that
	 * constant's argument list calls this method while the enum is built. Changing the literal
	 * changes that default.
	 */
	public static int getSettingsVersion() { 
		return 10;
	}
	
	/**
	 * Set once by every constructor, and returned by getType.
	 */
	private SettingType mType;

	/**
	 * The group drives three things: getPersister delegates to it, getPersistName uses its name as
	 * the key prefix, and isInGroup compares against it.
	 */
	private ESettingGroup mGroup;
	/**
	 * Every constructor assigns this field, so the initializer value is always overwritten. It
	 * becomes true only through the boolean constructor.
	 */
	private boolean mImmutable = false;
	/**
	 * This flag is kept apart from the value so that a null default counts as present. For
	 * example, Account0 has a null default but this flag is true, so getHardcodedDefaultValue
	 * returns null for it instead of throwing.
	 */
	private boolean mHasHardcodedDefaultValue = false;

	/**
	 * This holds whatever object the default-value constructor received. It may be a boxed number,
	 * a String, a Boolean, null, or another ESetting constant such as ColorSelection.
	 */
	private Object mHardcodedDefaultValue;

	/**
	 * The two-argument form gives a mutable entry with no hardcoded default.
	 * getHardcodedDefaultValue throws for every constant built this way.
	 */
	ESetting(SettingType type, ESettingGroup group) {
		mType = type;
		mGroup = group;
		mImmutable = false;
		mHasHardcodedDefaultValue = false;
		mHardcodedDefaultValue = null;
	}
	/**
	 * The default-value form sets the has-default flag to true whatever value is passed, including
	 * null. Primitive numbers and chars are boxed to reach this Object parameter, but a primitive
	 * boolean goes to the other three-argument constructor instead.
	 */
	ESetting(SettingType type, ESettingGroup group, Object hardcodedDefaultValue) {
		mType = type;
		mGroup = group;
		mImmutable = false;
		mHasHardcodedDefaultValue = true;
		mHardcodedDefaultValue = hardcodedDefaultValue;
	}
	/**
	 * The immutable-flag form never records a default. Because Java prefers an exact primitive
	 * match over boxing, a bare true or false as the third argument always lands here.
	 */
	ESetting(SettingType type, ESettingGroup group, boolean immutable) {
		mType = type;
		mGroup = group;
		mImmutable = immutable;
		mHasHardcodedDefaultValue = false;
		mHardcodedDefaultValue = null;
	}

	/**
	 * @return the value's type 
	 */
	public SettingType getType() {
		// This is the SettingType passed as the first constructor argument.
		return mType;
	}

	/**
	 * @return the group
	 */
	public ESettingGroup getGroup() {
		// This is the ESettingGroup passed as the second constructor argument.
		return mGroup;
	}

	/**
	 * @return true if no need to have save/load functionality in controller for this type
	 */
	public boolean isImmutable() {
		// This returns true only for entries built with true as the boolean third argument. Those
		// are the license entries from CpLicenseServerUrl to TrialDays and the three
		// Max...Accounts entries.
		return mImmutable;
	}

	/**
	 * @return true if this setting has hardcoded default value
	 */
	public boolean hasHardcodedDefaultValue() {
		// This is true exactly when the constant was built by the default-value constructor, even
		// if the default it received is null.
		return mHasHardcodedDefaultValue;
	}

	/**
	 * @return hardcoded default value for this setting; 
	 * if {@link #hasHardcodedDefaultValue()} would return <code>false</code>,
	 * then it would throw {@link RuntimeException}  
	 */
	public Object getHardcodedDefaultValue() {
		// The check uses the flag rather than testing the value for null, so a recorded null
		// default is returned instead of being rejected.
		if (!mHasHardcodedDefaultValue) {
			// The message ends with the constant's name, for example "Setting does not have
			// hardcoded default value: FeatureVideo". This makes the offending entry visible in
			// both the log and the exception.
			String errMsg = "Setting does not have hardcoded default value: " + getName();
			Log.e("ESetting", errMsg);
			// An unchecked exception is thrown, so callers get no compile-time prompt. They should
			// call hasHardcodedDefaultValue first.
			throw new RuntimeException(errMsg);
		}
		// The stored object is returned as it is. Its runtime class follows from the literal used
		// in the declaration, and it may be null or another ESetting.
		return mHardcodedDefaultValue;
	}

	/**
	 * @return setting name without class and persister prefix
	 */
	public String getName() {
		// This returns the enum constant's declared name, so renaming a constant changes what this
		// method returns.
		return name();
	}
	
	/**
	 * @return persister that must be used to load/save value of this setting
	 */
	public ISettingsPersister getPersister() {
		// The persister is taken from the group on each call, so all constants in the same group
		// are loaded and saved through the same persister that the group supplies.
		return mGroup.getPersister();
	}
	
	/**
	 * @return name to use for persisting with prefix of the class of persister
	 * that must be use for this setting to avoid collisions by same names in 
	 * different classes/persisters 
	 */
	public String getPersistName() {
		// The group name and the constant name are joined with an underscore. For example,
		// FeatureVideo in AppFeatures gives "AppFeatures_FeatureVideo", and Email in
		// LdapMapListData gives "LdapMapListData_Email". Renaming either the constant or its group
		// changes the key.
		return mGroup.name() + "_" + name();
	}
	
	/**
	 * Recursively checks those settings groups that belong to same persister
	 * @return true if setting belongs to specified group
	 */
	public boolean isInGroup(ESettingGroup group){
		// This returns true at once when the group is the constant's own group, compared by
		// identity. Otherwise it leaves the answer to the constant's group via isSubgroupOf, so a
		// constant can match a group it does not directly belong to.
		return (group == mGroup || mGroup.isSubgroupOf(group));
	}
}
