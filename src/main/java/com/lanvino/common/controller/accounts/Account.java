/*
 * Holds one account's configuration as an EnumMap from each EAccSetting key to a
 * SimpleSettingValue, plus runtime registration state that lives outside that map. The three
 * public constructors fill an entry for every EAccSetting. They take each value from a template, a
 * supplied map or hard-coded defaults, so getSettingValue finds an entry for any key. Typed
 * getters go through get or getMap, which ask the stored value to convert itself to the requested
 * Java type. Most setters go through the private set(setting, Object), which creates a missing
 * entry, assigns into it and keeps mAccountStatus in step with the Enabled setting. Dial-plan
 * slots 1 to 8 are maps keyed by EDialPlanElem, and they are edited by reading the whole map,
 * changing one element and writing it back.
 */
package com.lanvino.common.controller.accounts;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class Account implements ISettings<EAccSetting>
{
	private static final String TAG = Account.class.getSimpleName();

	/**
	 * Backing store for every setting. After a public constructor it holds one entry per
	 * EAccSetting. Only the private skipInit constructor leaves it empty, and clone fills it right
	 * after that.
	 */
	private EnumMap<EAccSetting, SimpleSettingValue>	mAccSettings	= new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
	/**
	 * Runtime status, kept separately from the settings map. It starts as Disabled and is
	 * re-derived whenever Enabled is assigned through the private set. setAccountStatus can then
	 * overwrite it with any status.
	 */
	private EAccountStatus								mAccountStatus						= EAccountStatus.Disabled;
	/**
	 * Written by setUnregisterInProgress. clone does not copy it and equals does not compare it.
	 */
	private boolean										mUnregistering						= false;
	/**
	 * Registration error details, set by package-private setters. clone copies both of them, but
	 * equals ignores them.
	 */
	private int											mRegistrationErrorCode				= 0;
	private String										mRegistrationErrorMessage			= "";
	
	/**
	 * Presence subscription flag held outside the settings map. A clone starts with it false
	 * whatever the source holds.
	 */
	private boolean 									mBuddySubscribed					= false;
	/**
	 * Stays null until setSessionID is called. clone leaves it null in the copy.
	 */
	private String										mSessionId							= null;

	/**
	 * Builds an account purely from hard-coded defaults; see initialize.
	 */
	public Account()
	{
		initialize();
	}

	/**
	 * Takes the template's value for each setting it contains and the hard-coded default for the
	 * rest. Template values are cloned before storing, so later edits to the account do not write
	 * into the template's value objects.
	 */
	public Account(final AccTemplate accountTemplate)
	{
		initializeFromTemplate(accountTemplate);
	}
	
	/**
	 * Each supplied value is cloned. A key that is absent, or mapped to null, gets the declared
	 * type's fresh instance plus any hard-coded default, the same as in the no-argument
	 * constructor.
	 */
	public Account(final Map<EAccSetting, SimpleSettingValue> accountSettings) 
	{
		initializeFormSettings(accountSettings);
	}

	/**
	 * clone passes true so the map stays empty, because clone then copies every entry itself.
	 * Passing false behaves like the no-argument constructor.
	 */
	private Account(final boolean skipInit)
	{
		if (!skipInit)
			initialize();
	}

	/**
	 * Every typed getter funnels through here. A missing key is logged and then raised as a
	 * RuntimeException instead of returning null. The public constructors put every key in the
	 * map, but entries removed through the live map from getAccountSettings would fail here.
	 */
	public SimpleSettingValue getSettingValue(EAccSetting setting)
	{
		SimpleSettingValue result = mAccSettings.get(setting);
		if (result == null)
		{
			String errMsg = "Account setting value not defined for: " + setting.getName();
			Log.e(TAG, errMsg);
			throw new RuntimeException(errMsg);
		}
		return result;
	}

	/**
	 * Performs an unchecked cast of whatever convert returns for the requested type. If the stored
	 * value converts to an unexpected class, the ClassCastException shows up in the caller where T
	 * is bound, not inside this method.
	 */
	@SuppressWarnings("unchecked")
	private <T> T get(final EAccSetting setting, final Type[] types)
	{
		return (T) getSettingValue(setting).convert(null, types);
	}

	@Override
	public String getStr(EAccSetting setting)
	{
		return get(setting, new Type[] { String.class });
	}

	@Override
	public int getInt(EAccSetting setting)
	{
		// The result is auto-unboxed to int, so a null result from convert throws
		// NullPointerException here. getLong, getFloat and getBool unbox the same way.
		return get(setting, new Type[] { Integer.class });
	}

	@Override
	public long getLong(EAccSetting setting)
	{
		return get(setting, new Type[] { Long.class });
	}

	@Override
	public float getFloat(EAccSetting setting)
	{
		return get(setting, new Type[] { Float.class });
	}

	@Override
	public boolean getBool(EAccSetting setting)
	{
		return get(setting, new Type[] { Boolean.class });
	}

	@Override
	public <T extends Enum<?>> T getEnum(EAccSetting setting, Type enumType)
	{
		// The caller passes the enum class to convert to; getType and the other enum getters below
		// use get directly with their own enum class.
		return get(setting, new Type[] { enumType });
	}

	@Override
	public <T> List<T> getList(EAccSetting setting, Type listElementType)
	{
		// The element type goes to convert as a separate argument after List.class, rather than in
		// a Type array as get does.
		return (List<T>) getSettingValue(setting).convert(null, List.class, listElementType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <K, V> Map<K, V> getMap(EAccSetting setting, Type keyType, Type valueType)
	{
		// Key and value types follow Map.class. The dial-plan accessors call this with
		// EDialPlanElem and String.
		return (Map<K, V>) getSettingValue(setting).convert(null, Map.class, keyType, valueType);
	}
	
	/**
	 * Returns the live map, not a copy. A put or remove made through it skips the type and
	 * immutability checks in set and does not update mAccountStatus.
	 */
	public EnumMap<EAccSetting, SimpleSettingValue> getAccountSettings()
	{
		return mAccSettings;
	}

	/**
	 * Clones every setting value and copies status, error code and error message. mUnregistering,
	 * mBuddySubscribed and mSessionId keep the defaults set by the private constructor, so a copy
	 * is never marked subscribed and has no session id.
	 */
	@Override
	public Account clone()
	{
		Account result = new Account(true);
		for (Entry<EAccSetting, SimpleSettingValue> entry : mAccSettings.entrySet())
		{
			result.mAccSettings.put(entry.getKey(), (SimpleSettingValue) entry.getValue().clone());
		}
		result.mAccountStatus = mAccountStatus;
		result.mRegistrationErrorCode = mRegistrationErrorCode;
		result.mRegistrationErrorMessage = mRegistrationErrorMessage;
		return result;
	}

	/**
	 * Two accounts are equal when their statuses match and their maps hold the same keys with
	 * equal values. The size check together with the per-key lookup rules out extra keys on either
	 * side. For example, maps of sizes 40 and 41 fail at once even if every shared key matches.
	 * Registration error fields, flags and session id play no part.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Account))
			return false;
		if (o == this)
			return true;

		Account acc = (Account) o;
		if (mAccountStatus != acc.mAccountStatus)
		{
			return false;
		}

		if (mAccSettings.size() == acc.mAccSettings.size())
		{
			for (Entry<EAccSetting, SimpleSettingValue> entry : mAccSettings.entrySet())
			{
				SimpleSettingValue accSettingValue = acc.mAccSettings.get(entry.getKey());
				if (accSettingValue == null || !accSettingValue.equals(entry.getValue()))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Each value is cloned before it goes into the template, so the two do not share value
	 * objects. Settings the account lacks leave the template's entries unchanged. The same
	 * template object is returned.
	 */
	public AccTemplate copyValuesToTemplate(AccTemplate template)
	{
		for (Entry<EAccSetting, SimpleSettingValue> entry : mAccSettings.entrySet())
		{
			template.set(entry.getKey(), (SimpleSettingValue) entry.getValue().clone());
		}
		
		return template;
	}

	/**
	 * Compares the other account's type, domain and user name through the three-argument overload.
	 */
	public boolean isMatching(Account acc)
	{
		return isMatching(acc.getType(), acc.getDomain(), acc.getUserName());
	}
	
	/**
	 * Type must be identical, and domain and user name must match with case-sensitive equals.
	 * TextUtils.isEmpty is true for null or zero length, so an argument with an empty domain or
	 * user name never matches. For example, two accounts that both have an empty user name are not
	 * a match, even though their strings are equal.
	 */
	public boolean isMatching(EAccountType type, String domain, String username)
	{
		return type == getType()
				&& !TextUtils.isEmpty(domain) && domain.equals(getDomain())
				&& !TextUtils.isEmpty(username) && username.equals(getUserName());
	}

	/**
	 * Returns the first mandatory setting whose string is null or empty, checking in array order,
	 * and returns null when all of them are filled. Xmpp accounts also require Password, checked
	 * between UserName and Domain. For example, an Xmpp account missing both Password and Domain
	 * reports Password, while the same SIP-type account would report Domain.
	 */
	public EAccSetting getMissingMandatoryField()
	{
		EAccSetting[] mandatorySettings = { EAccSetting.Nickname, EAccSetting.AccountName, EAccSetting.UserName, EAccSetting.Domain };
		if(getType() == EAccountType.Xmpp)
			mandatorySettings = new EAccSetting[] { EAccSetting.Nickname, EAccSetting.AccountName, EAccSetting.UserName, EAccSetting.Password, EAccSetting.Domain };
		
		for (EAccSetting setting : mandatorySettings)
		{
			String value = getStr(setting);
			if (value == null || value.equals("")){
				return setting;
			}
		}

		return null;
	}


	public void setUnregisterInProgress(boolean flag)
	{
		mUnregistering = flag;
	}

	public EAccountStatus getAccountStatus()
	{
		return mAccountStatus;
	}

	public int getRegistrationErrorCode()
	{
		return mRegistrationErrorCode;
	}

	public String getRegistrationErrorMessage()
	{
		return mRegistrationErrorMessage;
	}

	public int getId()
	{
		return getInt(EAccSetting.Id);
	}

	public boolean isEnabled()
	{
		return getBool(EAccSetting.Enabled);
	}

	/**
	 * Comes from the runtime status, not from any stored setting, so it reflects registration
	 * events rather than configuration.
	 */
	public boolean isRegistered()
	{
		return mAccountStatus.isRegistered();
	}

	/**
	 * The Type setting's value is converted to EAccountType. isMatching and
	 * getMissingMandatoryField rely on this to choose their rules.
	 */
	public EAccountType getType() {
		return get(EAccSetting.Type, new Type[] {EAccountType.class});
	}

	public EAccTemplateType getTemplateType() {
		return get(EAccSetting.TemplateType, new Type[] {EAccTemplateType.class});
	}

	public String getNickname()
	{
		return getStr(EAccSetting.Nickname);
	}

	public String getAccountName()
	{
		return getStr(EAccSetting.AccountName);
	}

	public String getDisplayName()
	{
		return getStr(EAccSetting.DisplayName);
	}

	public String getUserName()
	{
		return getStr(EAccSetting.UserName);
	}
	
	public String getPassword()
	{
		return getStr(EAccSetting.Password);
	}

	public String getDomain()
	{
		return getStr(EAccSetting.Domain);
	}

    public String getOutboundProxy()
	{
		return getStr(EAccSetting.OutProxy);
	}

	public String getAuthorizationName()
	{
		return getStr(EAccSetting.AuthName);
	}

	public String getVoiceMailNumber()
	{
		return getStr(EAccSetting.VMNumber);
	}

	public boolean getMediaPrivateIp()
	{
		return getBool(EAccSetting.MediaPrivateIP);
	}

	public boolean getMediaPrivateIp3G()
	{
		return getBool(EAccSetting.MediaPrivateIP3G);
	}

	public boolean getMediaIce()
	{
		return getBool(EAccSetting.MediaIce);
	}

	public boolean getMediaIce3G()
	{
		return getBool(EAccSetting.MediaIce3G);
	}

	public boolean getGlobalIp()
	{
		return getBool(EAccSetting.GlobalIP);
	}

	public boolean getGlobalIp3G()
	{
		return getBool(EAccSetting.GlobalIP3G);
	}

	public boolean getSingleRegister()
	{
		return getBool(EAccSetting.SingleReg);
	}

	public boolean getConnReuse()
	{
		return getBool(EAccSetting.ConnReuse);
	}

	public boolean getEnableIMS()
	{
		return getBool(EAccSetting.EnableIMS);
	}

	public ESipTransportType getSipTransportType()
	{
		return get(EAccSetting.SipTransport, new Type[] {ESipTransportType.class});
	}

	public EEncryptAudio getEncryptAudioType()
	{
		return get(EAccSetting.EncryptAudio, new Type[] {EEncryptAudio.class});
	}

	public ECallDispositionMode getCallDispositionMode()
	{
		return get(EAccSetting.CallDisposition, new Type[] {ECallDispositionMode.class});
	}

	public String getChairPin()
	{
		return getStr(EAccSetting.ChairpersonPIN);
	}

	/**
	 * The stored flag is returned unchanged when Utils.isGenbandAny() is true and negated
	 * otherwise, so the same stored value means opposite things in the two cases. For example, a
	 * stored true yields false when the check is false. Any code that writes Allow3gCallAcc must
	 * follow the same convention.
	 */
	public boolean getAllow3gCallAcc()
	{
		return (Utils.isGenbandAny())? getBool(EAccSetting.Allow3gCallAcc) : !getBool(EAccSetting.Allow3gCallAcc);
	}

	/**
	 * Same inversion rule as getAllow3gCallAcc, applied to AllowVoipCallsAcc.
	 */
	public boolean getAllowVoipCallAcc()
	{
		return (Utils.isGenbandAny())? getBool(EAccSetting.AllowVoipCallsAcc) : !getBool(EAccSetting.AllowVoipCallsAcc);
	}

	public boolean getIncomingCalls()
	{
		return getBool(EAccSetting.AllowIncomingCalls);
	}

	public int getSipRegistrationInterval()
	{
		return getInt(EAccSetting.RegInterval);
	}

	public int getSipRegistrationIntervalMobile()
	{
		return getInt(EAccSetting.RegIntervalMobile);
	}

	public boolean getUseTelUri()
	{
		return getBool(EAccSetting.TelUri);
	}

	public int getKeepAliveWifi()
	{
		return getInt(EAccSetting.KeepAliveWifi);
	}

	public int getKeepAlive3G()
	{
		return getInt(EAccSetting.KeepAlive3G);
	}

	/**
	 * Reads dial-plan slot 1 and returns its Match element. The null check covers convert
	 * returning null; a missing DialPlan1 entry would instead throw from getSettingValue. A map
	 * that lacks the Match key also yields null.
	 */
	public String getDpMatch1()
	{
		return getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
	}

	/**
	 * Same pattern as getDpMatch1, reading the Remove element of slot 1.
	 */
	public String getDpRemovePrefix1()
	{
		return getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class) == null ? null :  (String) getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
	}

	public String getDpAddPrefix1()
	{
		return getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class) == null ? null :    (String) getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
	}

	/**
	 * Slots 2 to 8 repeat the slot 1 pattern, each with its own DialPlan key. Match, Remove and
	 * Add are read per slot.
	 */
	public String getDpMatch2()
	{
		return getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class) == null ? null :    (String) getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
	}

	public String getDpRemovePrefix2()
	{
		return getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class) == null ? null :    (String) getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
	}

	public String getDpAddPrefix2()
	{
		return getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class) == null ? null :   (String) getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
	}

	public String getDpMatch3()
	{
		return getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class) == null ? null :    (String) getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
	}

	public String getDpRemovePrefix3()
	{
		return getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class) == null ? null :   (String) getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
	}

	public String getDpAddPrefix3()
	{
		return getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class) == null ? null : (String) getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
	}

	public String getDpMatch4()
	{
		return getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class) == null ? null :    (String) getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
	}

	public String getDpRemovePrefix4()
	{
		return getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class) == null ? null :   (String) getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
	}

	public String getDpAddPrefix4()
	{
		return getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class) == null ? null :   (String) getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
	}

	public String getDpMatch5()
	{
		return getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class) == null ? null :   (String) getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
	}

	public String getDpRemovePrefix5()
	{
		return getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class) == null ? null :  (String) getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
	}

	public String getDpAddPrefix5()
	{
		return getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class) == null ? null :   (String) getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
	}

	public String getDpMatch6()
	{
		return getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class) == null ? null :    (String) getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
	}

	public String getDpRemovePrefix6()
	{
		return getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class) == null ? null :  (String) getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
	}

	public String getDpAddPrefix6()
	{
		return getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class) == null ? null :     (String) getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
	}

	public String getDpMatch7()
	{
		return getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class) == null ? null :   (String) getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
	}

	public String getDpRemovePrefix7()
	{
		return getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class) == null ? null :  (String) getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
	}

	public String getDpAddPrefix7()
	{
		return getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class) == null ? null :    (String) getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
	}

	public String getDpMatch8()
	{
		return getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class) == null ? null :  (String) getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
	}

	public String getDpRemovePrefix8()
	{
		return getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class) == null ? null :  (String) getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
	}

	public String getDpAddPrefix8()
	{
		return getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class) == null ? null :   (String) getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
	}

	/**
	 * NumberToTest is read through the same slot maps. No setter in this class writes it, and
	 * clearDialPlanRules leaves it untouched.
	 */
	public String getDpNumberToTest1()
	{
		return getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class) == null ? null :   (String) getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
	}

	public String getDpNumberToTest2()
	{
		return getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class) == null ? null :   (String) getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
	}

	public String getDpNumberToTest3()
	{
		return getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class) == null ? null :   (String) getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
	}

	public String getDpNumberToTest4()
	{
		return getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class) == null ? null :   (String) getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
	}

	public String getDpNumberToTest5()
	{
		return getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class) == null ? null :  (String) getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
	}

	public String getDpNumberToTest6()
	{
		return getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class) == null ? null :   (String) getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
	}

	public String getDpNumberToTest7()
	{
		return getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class) == null ? null :  (String) getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
	}

	public String getDpNumberToTest8()
	{
		return getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class) == null ? null :  (String) getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
	}
	
	/**
	 * Maps 1 to 8 onto the matching contact-discovery dial-plan setting. Any other value falls
	 * back to slot 1; for example, 0 or 9 both give CdDialPlan1 rather than failing.
	 */
	public EAccSetting getContactDiscoveryDialPlanSetting(byte num)
	{
		EAccSetting setting;
		switch (num) {
		case 1:
			setting = EAccSetting.CdDialPlan1;
			break;
		case 2:
			setting = EAccSetting.CdDialPlan2;
			break;
		case 3:
			setting = EAccSetting.CdDialPlan3;
			break;
		case 4:
			setting = EAccSetting.CdDialPlan4;
			break;
		case 5:
			setting = EAccSetting.CdDialPlan5;
			break;
		case 6:
			setting = EAccSetting.CdDialPlan6;
			break;
		case 7:
			setting = EAccSetting.CdDialPlan7;
			break;
		case 8:
			setting = EAccSetting.CdDialPlan8;
			break;
		default:
			setting = EAccSetting.CdDialPlan1;
			break;
		}
		
		return setting;
	}
	
	/**
	 * Resolves the slot through getContactDiscoveryDialPlanSetting, so an out-of-range num
	 * silently reads slot 1. It returns null when the converted map is null or lacks the requested
	 * element.
	 */
	public String getCdDialPlanElement(byte num, EDialPlanElem type) 
	{
		EAccSetting setting = getContactDiscoveryDialPlanSetting(num);
		return getMap(setting, EDialPlanElem.class, String.class) == null ? null : (String) getMap(setting, EDialPlanElem.class, String.class).get(type);
	}

	public String getPhytterPoints()
	{
		return getStr(EAccSetting.Points);
	}
	
	public boolean getIsSms()
	{
		return getBool(EAccSetting.IsSMS);
	}
	
	
	public boolean getSplitSMS()
	{
		return getBool(EAccSetting.SplitSMS);
	}

	/**
	 * Runtime flag outside the settings map. It is not persisted with the settings and not copied
	 * by clone.
	 */
	public boolean getSubscribed()
	{
		return mBuddySubscribed;
	}
	
	public void setSubscribed(boolean subscribed)
	{
		mBuddySubscribed = subscribed;
	}

	public boolean getIsIMPresence()
	{
		return getBool(EAccSetting.IsIMPresence);
	}
	
	public boolean getIsPresenceAgent()
	{
		return getBool(EAccSetting.IsPresenceAgent); 
	}

	public int getXmppPriority()
	{
		return getInt(EAccSetting.XmppPriority);
	}

	public String getXmppResource()
	{
		return getStr(EAccSetting.XmppResource);
	}

	public int getXmppKeepalive()
	{
		return getInt(EAccSetting.XmppKeepalive);
	}

	public boolean getXmppKeepAliveUsePing()
	{
		return getBool(EAccSetting.XmppKeepAliveUsePing);
	}
	
	public boolean getCallNumberDisplayBlocking()
	{
		return getBool(EAccSetting.CallNumberDisplayBlocking);
	}

	/**
	 * Common path for the typed setters. It logs and skips immutable settings, creates a missing
	 * entry from the setting's declared type, and assigns the raw value so the SimpleSettingValue
	 * does the conversion. Because it assigns into the existing object, any other holder of that
	 * same value object sees the change.
	 */
	private void set(final EAccSetting setting, final Object value)
	{
		// Immutable settings only produce a log line, with no exception. Callers get no other
		// signal that the write was dropped.
		if(setting.isImmutable()) {
			String errMsg = "Can't change immutable account setting: " + setting.getName();
			Log.e(TAG, errMsg);
		} else {
			SimpleSettingValue settingVal = mAccSettings.get(setting);
			if (settingVal == null)
			{
				// A key missing from the map, for example after clone from a partial source, gets
				// a fresh instance of its declared type before the assignment.
				settingVal = (SimpleSettingValue) setting.getType().getInstance();
				mAccSettings.put(setting, settingVal);
			}
			settingVal.assign(value);
			// Keeps status in step with Enabled: true moves to TryingToRegister and false to
			// Disabled, replacing whatever status was there. For example, writing Enabled=true on
			// a registered account resets it to TryingToRegister.
			if (setting == EAccSetting.Enabled)
			{
				// Reads back through convert so the derived status follows the stored value, not
				// the raw argument.
				boolean enabled = (Boolean) settingVal.convert(null, Boolean.class);
				if (enabled)
				{
					mAccountStatus = EAccountStatus.TryingToRegister;
				}
				else
				{
					mAccountStatus = EAccountStatus.Disabled;
				}
			}
		}
	}
	
	/**
	 * Stores the caller's object itself, so later changes to it show through in this account.
	 * Unlike the private set, it skips the immutable check and leaves mAccountStatus alone, even
	 * for Enabled. A null setting, a null value or a value whose type differs from the setting's
	 * declared type is logged and thrown as a RuntimeException.
	 */
	public void set(final EAccSetting setting, final SimpleSettingValue value)
	{
		if(setting == null){
			String errMsg = "set(EAccSetting setting, SimpleSettingValue value) - setting is null.";
			Log.e(TAG, errMsg);
			throw new RuntimeException(errMsg);
		}
		
		if(value == null){
			String errMsg = "set(EAccSetting setting, SimpleSettingValue value) - value is null.";
			Log.e(TAG, errMsg);
			throw new RuntimeException(errMsg);			
		}		
		
		if (!setting.getType().equals(value.getType()))
		{
			String errMsg = "set(EAccSetting setting, SimpleSettingValue value) - incompatible setting types.";
			Log.e(TAG, errMsg);
			throw new RuntimeException(errMsg);
		}
		mAccSettings.put(setting, value);
	}
	
	/**
	 * The (Object) cast is required: without it, overload resolution would pick this same String
	 * overload and recurse forever. The Boolean, int, enum, Variant, List, Map and long overloads
	 * below use the same cast to reach the private set.
	 */
	public void set(final EAccSetting setting, final String value)
	{
		set(setting, (Object) value);
	}

	@Override
	public void set(EAccSetting setting, Boolean value)
	{
		set(setting, (Object) value);
	}

	public void set(final EAccSetting setting, final int value)
	{
		set(setting, (Object) value);
	}

	@Override
	public <T extends Enum<?>> void set(EAccSetting setting, T value)
	{
		set(setting, (Object) value);
	}

	@Override
	public void set(EAccSetting setting, Variant value)
	{
		set(setting, (Object) value);
	}

	@Override
	public <T> void set(EAccSetting setting, List<T> value)
	{
		set(setting, (Object) value);
	}

	@Override
	public <K, V> void set(EAccSetting setting, Map<K, V> value)
	{
		set(setting, (Object) value);
	}

	@Override
	public void set(EAccSetting setting, long value)
	{
		set(setting, (Object) value);
	}

	/**
	 * Accepts any SettingValue at compile time but only a SimpleSettingValue at runtime. A call
	 * whose argument is statically typed as SimpleSettingValue binds to the more specific overload
	 * above instead. The checks and ownership rules are the same: the object is stored uncopied,
	 * with no immutable check and no status update.
	 */
	public void set(final EAccSetting setting, final SettingValue value)
	{
		if(setting == null){
			String errMsg = "set(EAccSetting setting, SettingValue value) - setting is null.";
			Log.e(TAG, errMsg);
			throw new RuntimeException(errMsg);		
		}
		
		if(value == null){
			String errMsg = "set(EAccSetting setting, SettingValue value) - value is null.";
			Log.e(TAG, errMsg);
			throw new RuntimeException(errMsg);		
		}
		
		if (!setting.getType().equals(value.getType()))
		{
			String errMsg = "set(EAccSetting setting, SettingValue value) - incompatible setting types.";
			Log.e(TAG, errMsg);
			throw new RuntimeException(errMsg);		
		}
		
		if (value instanceof SimpleSettingValue)
		{
			mAccSettings.put(setting, (SimpleSettingValue) value);
		}
		else
		{
			String errMsg = "set(EAccSetting setting, SettingValue value) - value must be simple setting value.";
			Log.e(TAG, errMsg);
			throw new RuntimeException(errMsg);
		}
	}

	/**
	 * Overwrites only the keys present in the source and keeps all other entries. Values are
	 * cloned, and status is not recomputed even when Enabled is among the copied keys.
	 */
	public void copyValuesFromAccount(Account account)
	{
		for (Entry<EAccSetting, SimpleSettingValue> entry : account.mAccSettings.entrySet())
		{
			mAccSettings.put(entry.getKey(), (SimpleSettingValue) entry.getValue().clone());
		}
	}

	/**
	 * Same as copyValuesFromAccount, with the map as source. A null value in the map throws
	 * NullPointerException at the clone call.
	 */
	public void copyValuesFromMap(Map<EAccSetting, SimpleSettingValue> map)
	{
		for (Entry<EAccSetting, SimpleSettingValue> entry : map.entrySet())
		{
			mAccSettings.put(entry.getKey(), (SimpleSettingValue) entry.getValue().clone());
		}
	}

	/**
	 * The order matters. Writing Enabled through set first moves status to TryingToRegister or
	 * Disabled, and the final assignment then replaces that with the exact requested status, such
	 * as a registered one. If Enabled is flagged immutable, both writes are dropped with a log
	 * line but the status is still set.
	 */
	public void setAccountStatus(final EAccountStatus accountStatus)
	{
		set(EAccSetting.Enabled, accountStatus.isEnabled());
		set(EAccSetting.EnabledBefore, accountStatus.isEnabled());
		mAccountStatus = accountStatus;
	}

	void setRegistrationErrorCode(int errorCode)
	{
		mRegistrationErrorCode = errorCode;
	}

	void setRegistrationErrorMessage(String errorMessage)
	{
		mRegistrationErrorMessage = errorMessage;
	}

	/**
	 * Package-private shortcut that stores Enabled and EnabledBefore as accountStatus.isEnabled()
	 * for TryingToRegister and sets that status.
	 */
	void enable()
	{
		setAccountStatus(EAccountStatus.TryingToRegister);
	}

	/**
	 * Package-private counterpart that applies Disabled the same way.
	 */
	void disable()
	{
		setAccountStatus(EAccountStatus.Disabled);
	}

	/**
	 * Assigns directly instead of going through the private set, so the immutable check is not
	 * applied here. This lets the id be written even if Id is flagged immutable.
	 */
	void setId(final int accountId)
	{
		SimpleSettingValue settingVal = mAccSettings.get(EAccSetting.Id);
		if (settingVal == null)
		{
			settingVal = (SimpleSettingValue) EAccSetting.Id.getType().getInstance();
			mAccSettings.put(EAccSetting.Id, settingVal);
		}
		settingVal.assign(accountId);
	}

	public void setTemplateType(EAccTemplateType value) {
		set(EAccSetting.TemplateType, (Object)value);
	}
	
	/**
	 * Same direct-assignment pattern as setId, which also bypasses the immutable check for
	 * Nickname.
	 */
	void setNickname(final String value)
	{
		SimpleSettingValue settingVal = mAccSettings.get(EAccSetting.Nickname);
		if (settingVal == null)
		{
			settingVal = (SimpleSettingValue) EAccSetting.Nickname.getType().getInstance();
			mAccSettings.put(EAccSetting.Nickname, settingVal);
		}
		settingVal.assign(value);
	}

	public void setAccountName(final String value)
	{
		set(EAccSetting.AccountName, (Object)value);
	}
	
	public void setDisplayName(final String value)
	{
		set(EAccSetting.DisplayName, (Object)value);
	}
	
    public void setUserName(final String value)
    {
    	set(EAccSetting.UserName, (Object)value);
    }

	public void setPassword(final String value)
	{
    	set(EAccSetting.Password, (Object)value);
	}

	public void setDomain(final String value)
	{	
    	set(EAccSetting.Domain, (Object)value);
	}

    public void setOutboundProxy(final String value)
	{	
    	set(EAccSetting.OutProxy, (Object)value);
	}

	public void setAuthorizationName(final String value)
	{	
    	set(EAccSetting.AuthName, (Object)value);
	}

	public void setVoiceMail(final String value)
	{
    	set(EAccSetting.VMNumber, (Object)value);
	}

	public void setGlobalIp(final boolean value)
	{
    	set(EAccSetting.GlobalIP, (Object)value);
	}

	public void setGlobalIp3G(final boolean value)
	{
    	set(EAccSetting.GlobalIP3G, (Object)value);
	}

	public void setSingleRegister(final boolean value)
	{
    	set(EAccSetting.SingleReg, (Object)value);
	}

	public void setSipTransport(final ESipTransportType value)
	{
    	set(EAccSetting.SipTransport, (Object)value);
	}

	public void setEncryptAudio(final EEncryptAudio value)
	{
    	set(EAccSetting.EncryptAudio, (Object)value);
	}

	public void setIncomingCalls(final boolean value)
	{
    	set(EAccSetting.AllowIncomingCalls, (Object)value);
	}

	/**
	 * The int overload boxes the value and reaches the private set through its (Object) cast.
	 */
	public void setSipRegistrationInterval(final int value)
	{
    	set(EAccSetting.RegInterval, value);
	}

	public void setUseTelUri(final boolean value)
	{
    	set(EAccSetting.TelUri, (Object)value);
	}

	public void setKeepAliveWifi(final int value)
	{
    	set(EAccSetting.KeepAliveWifi, value);
	}

	public void setKeepAlive3G(final int value)
	{
    	set(EAccSetting.KeepAlive3G, value);
	}

	/**
	 * Each dial-plan setter reads the slot's map, creates and stores an empty EnumMap when the map
	 * converts to null, changes one element, and then writes the whole map back through set.
	 */
	public void setDpMatch1(final String value)
	{
		Map<EDialPlanElem, String> dialplan1 = getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class);
		// The final set writes the edit back, so it is stored whether or not convert handed back
		// the stored map itself. Dropping that write could lose the change.
		if(dialplan1==null){
			dialplan1 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan1, dialplan1);
		}
		
		dialplan1.put(EDialPlanElem.Match, value);
		set(EAccSetting.DialPlan1, dialplan1);
	}

	public void setDpRemovePrefix1(final String value)
	{		
		Map<EDialPlanElem, String> dialplan1 = getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class);
		if(dialplan1==null){
			dialplan1 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan1, dialplan1);
		}
		
		dialplan1.put(EDialPlanElem.Remove, value);
		set(EAccSetting.DialPlan1, dialplan1);
	}

	public void setDpAddPrefix1(final String value)
	{
		Map<EDialPlanElem, String> dialplan1 = getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class);
		if(dialplan1==null){
			dialplan1 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan1, dialplan1);
		}
		
		dialplan1.put(EDialPlanElem.Add, value);
		set(EAccSetting.DialPlan1, dialplan1);
		
	}

	/**
	 * Slots 2 to 8 repeat the slot 1 setter pattern, each on its own DialPlan key.
	 */
	public void setDpMatch2(final String value)
	{
		Map<EDialPlanElem, String> dialplan2 = getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class);
		if(dialplan2==null){
			dialplan2 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan2, dialplan2);
		}
		
		dialplan2.put(EDialPlanElem.Match, value);
		set(EAccSetting.DialPlan2, dialplan2);
		
	}

	public void setDpRemovePrefix2(final String value)
	{
		Map<EDialPlanElem, String> dialplan2 = getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class);
		if(dialplan2==null){
			dialplan2 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan2, dialplan2);
		}
		
		dialplan2.put(EDialPlanElem.Remove, value);
		set(EAccSetting.DialPlan2, dialplan2);
	}

	public void setDpAddPrefix2(final String value)
	{		
		Map<EDialPlanElem, String> dialplan2 = getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class);
		if(dialplan2==null){
			dialplan2 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan2, dialplan2);
		}
		
		dialplan2.put(EDialPlanElem.Add, value);
		set(EAccSetting.DialPlan2, dialplan2);
	}

	public void setDpMatch3(final String value)
	{		
		Map<EDialPlanElem, String> dialplan3 = getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class);
		if(dialplan3==null){
			dialplan3 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan3, dialplan3);
		}
		
		dialplan3.put(EDialPlanElem.Match, value);
		set(EAccSetting.DialPlan3, dialplan3);
	}

	public void setDpRemovePrefix3(final String value)
	{
		Map<EDialPlanElem, String> dialplan3 = getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class);
		if(dialplan3==null){
			dialplan3 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan3, dialplan3);
		}
		
		dialplan3.put(EDialPlanElem.Remove, value);
		set(EAccSetting.DialPlan3, dialplan3);
		
	}

	public void setDpAddPrefix3(final String value)
	{
		Map<EDialPlanElem, String> dialplan3 = getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class);
		if(dialplan3==null){
			dialplan3 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan3, dialplan3);
		}
		
		dialplan3.put(EDialPlanElem.Add, value);
		set(EAccSetting.DialPlan3, dialplan3);
	}

	public void setDpMatch4(final String value)
	{
		Map<EDialPlanElem, String> dialplan4 = getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class);
		if(dialplan4==null){
			dialplan4 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan4, dialplan4);
		}

		dialplan4.put(EDialPlanElem.Match, value);
		set(EAccSetting.DialPlan4, dialplan4);
	}

	public void setDpRemovePrefix4(final String value)
	{
		Map<EDialPlanElem, String> dialplan4 = getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class);
		if(dialplan4==null){
			dialplan4 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan4, dialplan4);
		}

		dialplan4.put(EDialPlanElem.Remove, value);
		set(EAccSetting.DialPlan4, dialplan4);
	}

	public void setDpAddPrefix4(final String value)
	{
		Map<EDialPlanElem, String> dialplan4 = getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class);
		if(dialplan4==null){
			dialplan4 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan4, dialplan4);
		}

		dialplan4.put(EDialPlanElem.Add, value);
		set(EAccSetting.DialPlan4, dialplan4);
	}

	public void setDpMatch5(final String value)
	{
		Map<EDialPlanElem, String> dialplan5 = getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class);
		if(dialplan5==null){
			dialplan5 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan5, dialplan5);
		}

		dialplan5.put(EDialPlanElem.Match, value);
		set(EAccSetting.DialPlan5, dialplan5);
	}

	public void setDpRemovePrefix5(final String value)
	{
		Map<EDialPlanElem, String> dialplan5 = getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class);
		if(dialplan5==null){
			dialplan5 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan5, dialplan5);
		}

		dialplan5.put(EDialPlanElem.Remove, value);
		set(EAccSetting.DialPlan5, dialplan5);

	}

	public void setDpAddPrefix5(final String value)
	{
		Map<EDialPlanElem, String> dialplan5 = getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class);
		if(dialplan5==null){
			dialplan5 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan5, dialplan5);
		}

		dialplan5.put(EDialPlanElem.Add, value);
		set(EAccSetting.DialPlan5, dialplan5);
	}

	public void setDpMatch6(final String value)
	{
		Map<EDialPlanElem, String> dialplan6 = getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class);
		if(dialplan6==null){
			dialplan6 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan6, dialplan6);
		}

		dialplan6.put(EDialPlanElem.Match, value);
		set(EAccSetting.DialPlan6, dialplan6);
	}

	public void setDpRemovePrefix6(final String value)
	{
		Map<EDialPlanElem, String> dialplan6 = getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class);
		if(dialplan6==null){
			dialplan6 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan6, dialplan6);
		}

		dialplan6.put(EDialPlanElem.Remove, value);
		set(EAccSetting.DialPlan6, dialplan6);

	}

	public void setDpAddPrefix6(final String value)
	{
		Map<EDialPlanElem, String> dialplan6 = getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class);
		if(dialplan6==null){
			dialplan6 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan6, dialplan6);
		}

		dialplan6.put(EDialPlanElem.Add, value);
		set(EAccSetting.DialPlan6, dialplan6);
	}

	public void setDpMatch7(final String value)
	{
		Map<EDialPlanElem, String> dialplan7 = getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class);
		if(dialplan7==null){
			dialplan7 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan7, dialplan7);
		}

		dialplan7.put(EDialPlanElem.Match, value);
		set(EAccSetting.DialPlan7, dialplan7);
	}

	public void setDpRemovePrefix7(final String value)
	{
		Map<EDialPlanElem, String> dialplan7 = getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class);
		if(dialplan7==null){
			dialplan7 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan7, dialplan7);
		}

		dialplan7.put(EDialPlanElem.Remove, value);
		set(EAccSetting.DialPlan7, dialplan7);

	}

	public void setDpAddPrefix7(final String value)
	{
		Map<EDialPlanElem, String> dialplan7 = getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class);
		if(dialplan7==null){
			dialplan7 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan7, dialplan7);
		}

		dialplan7.put(EDialPlanElem.Add, value);
		set(EAccSetting.DialPlan7, dialplan7);
	}

	public void setDpMatch8(final String value)
	{
		Map<EDialPlanElem, String> dialplan8 = getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class);
		if(dialplan8==null){
			dialplan8 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan8, dialplan8);
		}

		dialplan8.put(EDialPlanElem.Match, value);
		set(EAccSetting.DialPlan8, dialplan8);
	}

	public void setDpRemovePrefix8(final String value)
	{
		Map<EDialPlanElem, String> dialplan8 = getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class);
		if(dialplan8==null){
			dialplan8 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan8, dialplan8);
		}

		dialplan8.put(EDialPlanElem.Remove, value);
		set(EAccSetting.DialPlan8, dialplan8);

	}

	public void setDpAddPrefix8(final String value)
	{
		Map<EDialPlanElem, String> dialplan8 = getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class);
		if(dialplan8==null){
			dialplan8 = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
			set(EAccSetting.DialPlan8, dialplan8);
		}

		dialplan8.put(EDialPlanElem.Add, value);
		set(EAccSetting.DialPlan8, dialplan8);
	}

	public void setPhytterPoints(String value)
	{
    	set(EAccSetting.Points, (Object)value);
	}

	public void setIsSms(boolean value)
	{
    	set(EAccSetting.IsSMS, (Object)value);
	}

	public void setIsIMPresence(boolean value)
	{
    	set(EAccSetting.IsIMPresence, (Object)value);
	}

	public void setIsPresenceAgent(boolean value)
	{
    	set(EAccSetting.IsPresenceAgent, (Object)value);
	}

	public void setXmppPriority(int value)
	{
    	set(EAccSetting.XmppPriority, value);
	}

	public void setXmppKeepalive(int value)
	{
    	set(EAccSetting.XmppKeepalive, value);
	}

	public void setXmppResource(String value)
	{
    	set(EAccSetting.XmppResource, (Object)value);
	}

	/**
	 * Fills an entry for every EAccSetting, using a fresh instance of its declared type plus the
	 * hard-coded default where one exists, and then derives the status from Enabled. It assigns
	 * directly into new values, so immutable settings still receive their defaults.
	 */
	private void initialize()
	{
		for (EAccSetting setting : EAccSetting.values())
		{
			SimpleSettingValue value = (SimpleSettingValue) setting.getType().getInstance();

			if (setting.hasHardcodedDefaultValue())
			{
				value.assign(setting.getHardcodedDefaultValue());
			}
			
			mAccSettings.put(setting, value);
		}

		// The status is derived only after the loop, because getBool needs the Enabled entry to
		// exist. The same step ends both other initializers.
		if (getBool(EAccSetting.Enabled))
		{
			mAccountStatus = EAccountStatus.TryingToRegister;
		}
		else
		{
			mAccountStatus = EAccountStatus.Disabled;
		}
	}
	
	/**
	 * For each setting, a clone of the template's value wins; otherwise the fresh default is used.
	 * Every key ends up present even when the template covers only a few.
	 */
	private void initializeFromTemplate(final AccTemplate template)
	{
		for (EAccSetting setting : EAccSetting.values())
		{
			SimpleSettingValue value = null;
			
			if(template.containsSetting(setting)) {
				value = (SimpleSettingValue) template.getSettingValue(setting).clone();
			} else {
				value = (SimpleSettingValue) setting.getType().getInstance();
				if (setting.hasHardcodedDefaultValue())
				{
					value.assign(setting.getHardcodedDefaultValue());
				}
			}
			mAccSettings.put(setting, value);
		}

		if (getBool(EAccSetting.Enabled))
		{
			mAccountStatus = EAccountStatus.TryingToRegister;
		}
		else
		{
			mAccountStatus = EAccountStatus.Disabled;
		}
	}
	
	/**
	 * Works like initializeFromTemplate with a map as the source. A null map value counts as
	 * absent, so such keys get defaults instead of null entries.
	 */
	@SuppressWarnings("unchecked")
	private void initializeFormSettings(final Map<EAccSetting, SimpleSettingValue> accountSettings)
	{
		for (EAccSetting setting : EAccSetting.values())
		{
			SimpleSettingValue value = accountSettings.get(setting);
			SimpleSettingValue copy;

			if(value != null)
				copy = (SimpleSettingValue) value.clone();
			else 
			{
				copy = (SimpleSettingValue) setting.getType().getInstance();
				if (setting.hasHardcodedDefaultValue())
				{
					copy.assign(setting.getHardcodedDefaultValue());
				}
			}

			mAccSettings.put(setting, copy);
		}

		if (getBool(EAccSetting.Enabled))
		{
			mAccountStatus = EAccountStatus.TryingToRegister;
		}
		else
		{
			mAccountStatus = EAccountStatus.Disabled;
		}
	}

	/**
	 * Stored as a setting, unlike the runtime status, so it travels with copies, clones and
	 * templates.
	 */
	public boolean isSeenRegistered()
	{
		return getBool(EAccSetting.SeenRegistered);
	}
	
	/**
	 * Boxes to the Boolean overload, which reaches the private set.
	 */
	public void setSeenRegistered(final boolean seenRegistered)
	{
		set(EAccSetting.SeenRegistered, seenRegistered);
	}

	/**
	 * Writes empty strings to Add, Match and Remove in all eight slots instead of removing
	 * entries, so the getters return empty strings afterwards, not null. NumberToTest elements are
	 * left unchanged. Each call re-reads and rewrites its slot map, so the whole clear performs 24
	 * separate write-backs.
	 */
	public void clearDialPlanRules()
	{
		setDpAddPrefix1("");
		setDpMatch1("");
		setDpRemovePrefix1("");

		setDpAddPrefix2("");
		setDpMatch2("");
		setDpRemovePrefix2("");

		setDpAddPrefix3("");
		setDpMatch3("");
		setDpRemovePrefix3("");

		setDpAddPrefix4("");
		setDpMatch4("");
		setDpRemovePrefix4("");

		setDpAddPrefix5("");
		setDpMatch5("");
		setDpRemovePrefix5("");

		setDpAddPrefix6("");
		setDpMatch6("");
		setDpRemovePrefix6("");
		
		setDpAddPrefix7("");
		setDpMatch7("");
		setDpRemovePrefix7("");

		setDpAddPrefix8("");
		setDpMatch8("");
		setDpRemovePrefix8("");
	}

	/**
	 * Held only in memory. clone and the settings maps do not carry it, so a copied account starts
	 * with a null session id.
	 */
	public void setSessionID(String id) {
		mSessionId = id;
	}

	public String getSessionID() {
		return mSessionId;
	}
}
