/*
 * Copies settings kept under legacy keys in the app's default SharedPreferences into an ISettings
 * store keyed by ESetting, and deletes each legacy key it moves. migrateOldSettings opens one
 * editor and passes it to a typed helper for every key; the helper reads the old value if the key
 * exists, writes it with settings.set and queues the key's removal. Only the final commit applies
 * those removals. String values first pass through preProcessStrValue, which turns legacy
 * call-intercept and traversal-strategy strings into enum names. A failed read or write is logged
 * and does not stop the remaining keys.
 */
package com.lanvino.common.controller.settings.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.util.Log;

public class SettingsMigrationHelper {

	private static final String TAG = "SettingsMigrationHelper";
	/**
	 * Source of every legacy value. The helpers only read it through contains and the typed
	 * getters; removals go through the editor passed to them.
	 */
	private SharedPreferences mDefaultSharedPrefs;

	public SettingsMigrationHelper(Context ctx) {
		mDefaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/**
	 * Each legacy key is handled on its own, so a missing key costs only a warning and the rest
	 * still migrate. The calls read distinct keys, so their order does not matter, but commit must
	 * come last. After a committed run the keys are gone, so a second call finds nothing, logs
	 * warnings and leaves settings untouched.
	 */
	public void migrateOldSettings(ISettings<ESetting> settings) {
		SharedPreferences.Editor edit = mDefaultSharedPrefs.edit();

		// General
		migrateSettingBool(settings, edit, "Allow3gCalls_PrefKey", ESetting.Allow3gCall);
		migrateSettingBool(settings, edit, "PlayRingtone_PrefKey", ESetting.PlayRingtone);
		migrateSettingBool(settings, edit, "Vibrate_PrefKey", ESetting.Vibrate);
		migrateSettingStr(settings, edit, "Ringtone_PrefKey", ESetting.Ringtone);
		migrateSettingStr(settings, edit, "CallIntercept_PrefKey", ESetting.CallIntercept);
		migrateSettingBool(settings, edit, "WifiLock_PrefKey", ESetting.WifiLock);
		
		// These legacy keys have no _PrefKey suffix and are matched exactly as written.
		migrateSettingBool(settings, edit, "AutoStart", ESetting.AutoStartOnBoot);
		migrateSettingBool(settings, edit, "ShowLossInCall", ESetting.ShowPacketLoss);
		migrateSettingBool(settings, edit, "GlobalIMPres_PrefKey", ESetting.ImPresence);
		migrateSettingBool(settings, edit, "GlobalSMS_PrefKey", ESetting.Sms);
		migrateSettingBool(settings, edit, "AutoLogin", ESetting.ProvisioningAutoLogin);

		migrateSettingStr(settings, edit, "TravStrategy_PrefKey", ESetting.NetworkTravStrategy);
		migrateSettingBool(settings, edit, "Stun_PrefKey", ESetting.UseStun);
		migrateSettingBool(settings, edit, "Stun3G_PrefKey", ESetting.UseStun3G);
		migrateSettingBool(settings, edit, "ICE_PrefKey", ESetting.UseIce);
		migrateSettingBool(settings, edit, "ICE3G_PrefKey", ESetting.UseIce3G);
		migrateSettingBool(settings, edit, "DnsSrv_PrefKey", ESetting.DnsSrv);
		migrateSettingStr(settings, edit, "StunSrv_PrefKey", ESetting.StunSrv);

		migrateSettingBool(settings, edit, "Vad_PrefKey", ESetting.Vad);
		migrateSettingBool(settings, edit, "Qos_PrefKey", ESetting.Qos);
		migrateSettingBool(settings, edit, "NoiseReduction_PrefKey", ESetting.NoiseReduction);
		
		migrateSettingBool(settings, edit, "EchoCancellation_PrefKey", ESetting.EchoCancellation);
		migrateSettingBool(settings, edit, "AutoGainControl_PrefKey", ESetting.AutoGainControl);
		migrateSettingBool(settings, edit, "LowLatencyControl_PrefKey", ESetting.LowLatencyControl);

		migrateSettingStr(settings, edit, "MicrophoneGain_PrefKey", ESetting.MicrophoneGain);
		migrateSettingStr(settings, edit, "SpeakerGain_PrefKey", ESetting.SpeakerGain);

		migrateSettingBool(settings, edit, "G711_PrefKey", ESetting.G711uCell);
		migrateSettingBool(settings, edit, "G711a_PrefKey", ESetting.G711aCell);
		migrateSettingBool(settings, edit, "G722_PrefKey", ESetting.G722Cell);
		migrateSettingBool(settings, edit, "GSM_PrefKey", ESetting.GSMCell);
		migrateSettingBool(settings, edit, "ILBC_PrefKey", ESetting.ILBCCell);
		migrateSettingBool(settings, edit, "G729_PrefKey", ESetting.G729Cell);
		migrateSettingBool(settings, edit, "SILK_PrefKey", ESetting.SILKNBCell);
		migrateSettingBool(settings, edit, "AMRWB_PrefKey", ESetting.AMRWBCell);

		migrateSettingBool(settings, edit, "G711_Wifi_PrefKey", ESetting.G711uWifi);
		migrateSettingBool(settings, edit, "G711a_Wifi_PrefKey", ESetting.G711aWifi);
		migrateSettingBool(settings, edit, "G722_Wifi_PrefKey", ESetting.G722Wifi);
		migrateSettingBool(settings, edit, "GSM_Wifi_PrefKey", ESetting.GSMWifi);
		migrateSettingBool(settings, edit, "ILBC_Wifi_PrefKey", ESetting.ILBCWifi);
		migrateSettingBool(settings, edit, "G729_Wifi_PrefKey", ESetting.G729Wifi);
		migrateSettingBool(settings, edit, "SILK_Wifi_PrefKey", ESetting.SILKNBWifi);
		migrateSettingBool(settings, edit, "AMRWB_Wifi_PrefKey", ESetting.AMRWBWifi);
		
		migrateSettingBool(settings, edit, "ForceSpeakerphoneFix_PrefKey", ESetting.ForceSpeakerFix);
		
		migrateSettingBool(settings, edit, "AlertInBG_PrefKey", ESetting.ShowRegIssueAlert);
		
		migrateSettingBool(settings, edit, "SupportRport_PrefKey", ESetting.UseRport);
		migrateSettingBool(settings, edit, "SupportPrack_PrefKey", ESetting.UsePrack);

		migrateSettingBool(settings, edit, "VerboseLogging_PrefKey", ESetting.VerboseLogging);
		migrateSettingBool(settings, edit, "EulaDontShow_PrefKey", ESetting.EulaDontShow);
		migrateSettingBool(settings, edit, "EulaAccepted_PrefKey", ESetting.EulaAccepted);
		
		//Google In-App billing
		migrateSettingStr(settings, edit, "AmInAppBillingPurchasedItems_PrefKey", ESetting.BillingPurchasedItems);		
		migrateSettingBool(settings, edit, "AmInAppBillingTransactionsRestored_PrefKey", ESetting.BillingGoogleTransactionsRestored);
		 
		//Licensing
		//Base
		migrateSettingInt(settings, edit, "BaseLicenseState_PrefKey", ESetting.BaseLicenseState);
		//G729
		migrateSettingInt(settings, edit, "G729LicenseState_PrefKey", ESetting.G729LicenseState);
		//Base
		migrateSettingLong(settings, edit, "BaseLastTimeOfLicenseCheck_PrefKey", ESetting.BaseTimeOfLastLicenseCheck);
		//G729
		migrateSettingLong(settings, edit, "G729LastTimeOfLicenseCheck_PrefKey", ESetting.G729TimeOfLastLicenseCheck);
		
		//Base
		migrateSettingLong(settings, edit, "BaseInitialCheckDelaySeconds_PrefKey", ESetting.BaseInitialCheckDelaySeconds);
		//G729
		migrateSettingLong(settings, edit, "G729InitialCheckDelaySeconds_PrefKey", ESetting.G729InitialCheckDelaySeconds);

		//Base
		migrateSettingLong(settings, edit, "BaseMinimumCheckIntervalSeconds_PrefKey", ESetting.BaseMinimumCheckIntervalSeconds);
		//G729
		migrateSettingLong(settings, edit, "G729MinimumCheckIntervalSeconds_PrefKey", ESetting.G729MinimumCheckIntervalSeconds);

		//Base
		migrateSettingLong(settings, edit, "BaseCheckIntervalRangePercent_PrefKey", ESetting.BaseCheckIntervalRangePercent);
		//G729
		migrateSettingLong(settings, edit, "G729CheckIntervalRangePercent_PrefKey", ESetting.G729CheckIntervalRangePercent);
		
		//Base
		migrateSettingLong(settings, edit, "BaseExpireTime_PrefKey", ESetting.BaseExpireTime);
		//G729
		migrateSettingLong(settings, edit, "G729ExpireTime_PrefKey", ESetting.G729ExpireTime);
	
		//Base
		migrateSettingStr(settings, edit, "BaseEnteredKey_PrefKey", ESetting.BaseEnteredKey);
		//G729
		migrateSettingStr(settings, edit, "G729EnteredKey_PrefKey", ESetting.G729EnteredKey);
		
		migrateSettingStr(settings, edit, "AppVersionRated_PrefKey", ESetting.AppVersionRated);
		
		migrateSettingBool(settings, edit, "AudioInputSourceFixApplied_PrefKey", ESetting.AudioSourceFixApplied);
		migrateSettingStr(settings, edit, "AudioInputSource_PrefKey", ESetting.AudioSource);
		
		migrateSettingBool(settings, edit, "SampleClockRateFixApplied_PrefKey", ESetting.ClockRateFixApplied);
		migrateSettingStr(settings, edit, "SampleClockRate_PrefKey", ESetting.ClockRate);
		
		
		// Applies every queued removal in one synchronous write. Without it the legacy keys stay,
		// and the next run would copy their old values into settings again.
		edit.commit();
	}

	/**
	 * Moves one boolean key. If it is absent, only a warning is logged and neither store changes.
	 */
	private void migrateSettingBool(ISettings<ESetting> settings, SharedPreferences.Editor edit,
			String oldSetting, ESetting newSetting) {

		if (mDefaultSharedPrefs.contains(oldSetting)) {
			boolean value = false;
			try {
				// If the key holds a non-boolean, the getter throws and value stays false. That
				// false is still passed to settings.set below.
				value = mDefaultSharedPrefs.getBoolean(oldSetting, false);
			} catch (Exception ex) {
				Log.e(TAG, "migrateSettingBool - not an boolean preference: " + oldSetting, ex);
			}
			try {
				// Failures here are logged only. The old key is still removed below, so its value
				// is not retried on a later run.
				settings.set(newSetting, value);
			} catch (Exception ex) {
				Log.e(TAG, "migrateSettingBool - Could not set value \"" + value + "\" to setitng \"" + newSetting.getName() + "\".", ex);
			}
			// Queued on the shared editor. It takes effect only when migrateOldSettings commits,
			// so contains() in later helper calls still sees earlier keys until then.
			edit.remove(oldSetting);
		}
		else {
			Log.w(TAG, "migrateSettingBool - preference not found: " + oldSetting);
		}
	}
	
	/**
	 * Same flow as the boolean helper, with "" as the fallback when the stored value is not a
	 * string. Any exception from preProcessStrValue is raised inside the set try block, so it is
	 * logged like a failed set, and the old key is still removed.
	 */
	private void migrateSettingStr(ISettings<ESetting> settings, SharedPreferences.Editor edit,
			String oldSetting, ESetting newSetting) {

		if (mDefaultSharedPrefs.contains(oldSetting)) {
			String value = "";
			try {
				// Exactly one getter call, so a type mismatch leaves value as "". That "" is then
				// preprocessed and written.
				value = mDefaultSharedPrefs.getString(oldSetting, "");
			} catch (Exception ex) {
				Log.e(TAG, "migrateSettingStr - not an string preference: " + oldSetting, ex);
			}
			try {
				settings.set(newSetting, preProcessStrValue(newSetting, value));
			} catch (Exception ex) {
				Log.e(TAG, "migrateSettingStr - Could not set value \"" + value + "\" to setitng \"" + newSetting.getName() + "\".", ex);
			}
			edit.remove(oldSetting);
		}
		else {
			Log.w(TAG, "migrateSettingStr - preference not found: " + oldSetting);
		}
		
	}
	
	/**
	 * Same flow for ints, with 0 written when the stored value is not an int. The set-failure log
	 * here omits the exception itself.
	 */
	private void migrateSettingInt(ISettings<ESetting> settings, SharedPreferences.Editor edit,
			String oldSetting, ESetting newSetting) {

		if (mDefaultSharedPrefs.contains(oldSetting)) {
			int value = 0;
			try {
				value = mDefaultSharedPrefs.getInt(oldSetting, 0);
			} catch (Exception ex) {
				Log.e(TAG, "migrateSettingInt - no an int preference: " + oldSetting, ex);
			}
			try {
				settings.set(newSetting, value);
			} catch (Exception ex) {
				Log.e(TAG, "migrateSettingInt - Could not set value \"" + value + "\" to setitng \"" + newSetting.getName() + "\".");
			}
			edit.remove(oldSetting);
		}
		else {
			Log.w(TAG, "migrateSettingInt - preference not found: " + oldSetting);
		}		
	}
	
	/**
	 * Same flow for longs, used for the check times, delays, intervals, percentages and expiry
	 * values. A value stored as an int makes getLong throw, so 0 is written in its place.
	 */
	private void migrateSettingLong(ISettings<ESetting> settings, SharedPreferences.Editor edit,
		String oldSetting, ESetting newSetting) {
		
		if (mDefaultSharedPrefs.contains(oldSetting)) {
		long value = 0;
		try {
			value = mDefaultSharedPrefs.getLong(oldSetting, 0);
		} catch (Exception ex) {
			Log.e(TAG, "migrateSettingLong - no an long preference: " + oldSetting, ex);
		}
		try {
			settings.set(newSetting, value);
		} catch (Exception ex) {
			Log.e(TAG, "migrateSettingLong - Could not set value \"" + value + "\" to setitng \"" + newSetting.getName() + "\".");
		}
		edit.remove(oldSetting);
		}
		else {
			Log.w(TAG, "migrateSettingLong - preference not found: " + oldSetting);
		}		
	}
	
	/**
	 * Converts a legacy string into the form the new store expects for two settings; every other
	 * setting gets the value back unchanged. For CallIntercept the string is looked up
	 * case-insensitively in EInterceptType, and that constant's name is returned. For
	 * NetworkTravStrategy six fixed legacy strings are mapped to ETravStrategy names.
	 */
	public String preProcessStrValue(ESetting newSetting, String value) {
		if (newSetting == ESetting.CallIntercept) {
			return EInterceptType.valueOfIgnoreCase(value).name();
		}
		if (newSetting == ESetting.NetworkTravStrategy) {
			Log.d(TAG, "value: " + value);
			// Matches are case-sensitive. "app" returns "Application" and "server" returns
			// "Server"; "mixed", "custom", "default" and "usr" all return "Custom". Anything else,
			// such as "App" or "", drops to the final return unchanged.
			if(value.equals("mixed")) {
				return ETravStrategy.Custom.name();
			} else if (value.equals("app")) {
				return ETravStrategy.Application.name();
			} else if (value.equals("server")) {
				return ETravStrategy.Server.name();
			} else if (value.equals("custom")) {
				return ETravStrategy.Custom.name();
			} else if (value.equals("default")) {
				return ETravStrategy.Custom.name();
			} else if (value.equals("usr")) {
				return ETravStrategy.Custom.name();
			}
		}
		// Reached by every setting other than the two above, and by traversal-strategy strings
		// that match no legacy value.
		return value;
	}
}
