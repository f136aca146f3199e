/*
 * Works out, from persisted revision values, whether this run is a fresh install, a settings
 * upgrade, an account-settings upgrade and/or a new build revision, then carries out the matching
 * migrations. upgradeSettingOnRead rewrites raw serialized values in place as they are read.
 * upgradeSettings and upgradeAccounts walk version-by-version step chains, and the branding
 * methods fill in or force values afterwards. mOldSettingsVersion and mOldAccSettingsVersion are
 * shared state: each step advances them, which lets the next step in the chain match. Once
 * upgradeSettings has run, the version gates in upgradeSettingOnRead no longer fire.
 */
package com.lanvino.common.controller.settings.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.google.GoogleBillingItemMap;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.types.SettingString;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Holds the install and upgrade state computed once in the constructor. Callers use it to run
 * settings migrations, account migrations and branding overrides against an ISettings store.
 */
public class SettingsUpgradeManager {
    
    private final static String TAG = "SettingsUpgradeManager";

    /**
     * Used for the default shared preferences and for the migration and database helpers created
     * during upgrades.
     */
    private Context mContext;
    private IController mController;
    /**
     * Supplies default, forced and template values, and the GUI key map used to sanitize account
     * visibilities.
     */
    private Branding mBranding;
    
    /**
     * Default preferences of the older storage scheme: probed for an old ringtone key and read for
     * the primary account nickname.
     */
    private SharedPreferences mDefaultSharedPrefs;
       
    /**
     * True only when no settings revision was persisted and no old ringtone preference exists;
     * every public upgrade and branding method returns early or takes a short path on it.
     */
    private boolean mIsNewInstall;
    private boolean mIsUpgrade;
    /**
     * Persisted settings revision, or 0 if none. The upgrade steps raise it one version at a time
     * until it equals mNewSettingsVersion.
     */
    private int mOldSettingsVersion;
    private int mNewSettingsVersion;
    
    /**
     * True when the persisted account-settings revision differs from the current one; nothing in
     * this class reads it after construction.
     */
    private boolean mIsAccUpgrade;
    private int mOldAccSettingsVersion;
    private int mNewAccSettingsVersion;
    
    /**
     * Defaults to "0" when no build revision was persisted, so the first run that stores one
     * counts as a new build revision unless the current revision is also "0".
     */
    private String mOldBuildRevision = "0";
    private String mNewBuildRevision;
    private boolean mIsNewBuildRevision = false;
    /**
     * Numeric forms of the build revisions for the threshold checks in upgradeSettings; they stay
     * -1 when parsing fails.
     */
    private int mOldBuildRevisionInt = -1;
    private int mNewBuildRevisionInt = -1;

    
    /**
     * Reads the three persisted revisions (settings, account settings, build) and compares each
     * with its current value. This is done once, so the flags stay fixed for the object's life
     * while the old version counters move on.
     */
    public SettingsUpgradeManager(Context context, IController controller, Branding branding) {
        mContext = context;
        mController = controller;
        mBranding = branding;        
        // Only the presence of one key is checked here; upgradeAccounts0to1 later reads and
        // removes another key from the same preferences.
        mDefaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        
        /*
         *  global settings
         */
        
        mOldSettingsVersion = 0;
        if (SettingsPersister.isPersisted(ESetting.SettingsRevision)) {
            // The stored revision is the first string of its raw serialized form.
            mOldSettingsVersion = Integer.parseInt(SettingsPersister.readRaw(ESetting.SettingsRevision).get(0));
        }
        mNewSettingsVersion = ESetting.getSettingsVersion();
        
        // A missing revision is ambiguous, so an old preference decides between a first start and
        // data left by an older install.
        if(mOldSettingsVersion == 0) {                    
            // settings revision 0 with an old ringtone preference present means an upgrade from an old version,
            // otherwise it is treated as a new installation
            if(mDefaultSharedPrefs.contains("Ringtone_PrefKey")) {
                mIsNewInstall = false;
                mIsUpgrade = true;
            } else {
                mIsNewInstall = true;
                mIsUpgrade = false;
            }
        } else {
            mIsNewInstall = false;
            // With a stored revision, an upgrade is any difference, so a lower current version
            // also counts; for example, old 10 and new 10 gives false.
            mIsUpgrade = (mOldSettingsVersion != mNewSettingsVersion);
        }
        
        
        /*
         * account settings
         */
        
        mOldAccSettingsVersion = 0;
        if (SettingsPersister.isPersisted(ESetting.AccSettingsRevision)) {
            // Read the same way as the settings revision, but without the install check: a missing
            // value simply counts as version 0.
            mOldAccSettingsVersion = Integer.parseInt(SettingsPersister.readRaw(ESetting.AccSettingsRevision).get(0));
        }
        mNewAccSettingsVersion = EAccSetting.getAccSettingsVersion();
        // On a new install, old 0 and any current version above 0 still make this true.
        mIsAccUpgrade = (mOldAccSettingsVersion != mNewAccSettingsVersion);
        
        /*
         * check build revision, it may be (re)forced from branding upon upgrade
         */
        
        mOldBuildRevision = "0";
        if (SettingsPersister.isPersisted(ESetting.BuildRevision)) {
            mOldBuildRevision = SettingsPersister.readRaw(ESetting.BuildRevision).get(0);
        }
        mNewBuildRevision = Utils.getRevision();
        // Plain string comparison, so a non-numeric revision still counts as changed when it
        // differs.
        mIsNewBuildRevision = !mOldBuildRevision.equals(mNewBuildRevision);

        // The old value is parsed first. If it fails, the new value is never parsed, so both stay
        // -1 and the build-revision thresholds in upgradeSettings cannot match. If only the new
        // one fails, only it stays -1.
        try {
            // revisions may not be numeric, in which case the int values stay -1
            mOldBuildRevisionInt = Integer.parseInt(mOldBuildRevision);
            mNewBuildRevisionInt = Integer.parseInt(mNewBuildRevision);
        } catch (Exception e) {
            Log.e(TAG, "Invalid build revision format!");
        }
    }
    
    public boolean isUpgrade() {
        return mIsUpgrade;
    }
    
    public boolean isNewInstall() {
        return mIsNewInstall;
    }
    
    public boolean isNewBuildRevision() {
        return mIsNewBuildRevision;
    }
    
    public int getOldSettingsRevision() {
        return mOldSettingsVersion;
    }
    
    public int getNewSettingsRevision() {
        return mNewSettingsVersion;
    }
    
    public int getOldAccSettingsRevision() {
        return mOldAccSettingsVersion;
    }
    
    public int getNewAccSettingsRevision() {
        return mNewAccSettingsVersion;
    }
    
    /**
     * Applies every conversion whose version range spans old to new to one setting's raw
     * serialized strings. It changes the list in place and returns true if anything changed.
     * Because it is gated on mOldSettingsVersion, it stops converting once upgradeSettings has
     * advanced that field to the new version.
     */
    public boolean upgradeSettingOnRead(ESetting setting, ArrayList<String> value) {
        
        boolean updatedOnRead = false;
        
        // Encrypted values stored before version 4 must be decoded with the old key. The encoder
        // is switched before the version 3 step, which may decode and re-encode account values.
        if(mOldSettingsVersion < 4 && mNewSettingsVersion >= 4) {
            SettingsStringEncoder.useOldKey();
        }
        
        // This must run before the version 4 step: that step deserializes accounts with the
        // current Account type, which needs the value already converted by this one.
        if(mOldSettingsVersion < 3 && mNewSettingsVersion >= 3) {
            // upgrading from versions 0-2 to 3
            updatedOnRead = upgradeSettingOnReadForVer3(setting, value) || updatedOnRead;
        }
        
        if(mOldSettingsVersion < 4 && mNewSettingsVersion >= 4) {
            // upgrading from versions 0-3 to 4
            updatedOnRead = upgradeSettingOnReadForVer4(setting, value) || updatedOnRead;
            // From here on, encoding and decoding use the new key for this and later reads.
            SettingsStringEncoder.useNewKey();
        }
        
        if(mOldSettingsVersion < 5 && mNewSettingsVersion >= 5) {
            // upgrading from versions 0-4 to 5
            updatedOnRead = upgradeSettingOnReadForVer5(setting, value) || updatedOnRead;
            SettingsStringEncoder.useNewKey();
        }
        
        // The version 10 step fixes account values already in the Account list form written by the
        // version 3 conversion.
        if(mOldSettingsVersion < 10 && mNewSettingsVersion >= 10) {
            // upgrading from versions 0-9 to 10
            updatedOnRead = upgradeSettingOnReadForVer10(setting, value) || updatedOnRead;
        }
        
        // Runs on every read regardless of version.
        if(setting == ESetting.ProvisioningServerType) {
            // correct bad value if needed
            try {
                // The call catches any Exception, so an empty list (index error) is also replaced,
                // not just a non-numeric string.
                Integer.parseInt(value.get(0));
            } catch(Exception e) {
                updatedOnRead = true;
                value.clear();
                // The branding integer is turned back into its decimal string so the list stays a
                // raw serialized value.
                value.add(Integer.valueOf(mBranding.getInt(ESetting.ProvisioningServerType)).toString());
            }
        }
        
        // Applies on every read during a run whose build revision differs from the stored one, not
        // only the first.
        if(mIsNewBuildRevision && setting == ESetting.HtmlEula) {
            // on a new build revision, HtmlEula is always taken from branding
            String[] arr = mBranding.getSettingValue(ESetting.HtmlEula).serialize();
            // The whole serialized branding value replaces the stored strings, so a multi-string
            // value keeps all its parts.
            value.clear();
            for(String s : arr) value.add(s);
            updatedOnRead = true;
        }
        
        return updatedOnRead;
    }
    
    /**
     * Rewrites an account slot stored as a list of EAccSetting/value pairs into the serialization
     * of the Account type. It returns false for every other setting.
     */
    private boolean upgradeSettingOnReadForVer3(ESetting setting, ArrayList<String> value) {
        boolean updated = false;
         
        // The name test picks the slot settings: for example, "Account12" has 9 characters and
        // passes, while "Account0_GuiVisibilities" is too long and is skipped.
        if(setting.name().startsWith("Account") && setting.name().length() < 10) {
            // special case for settings versions 0-2: migrate account settings
            // from the old list of enum key/value pairs to the Account type
            SettingType oldAccountType = SettingType.List(SettingType.KeyValuePair(
                    SettingType.Enum(EAccSetting.class),
                    SettingType.Container()));
            // A fresh instance of the old list-of-pairs type is filled from the raw strings, then
            // converted to a map keyed by EAccSetting.
            SettingValue oldValue = oldAccountType.getInstance();
            oldValue.deserialize(value.toArray(new String[value.size()]));
            @SuppressWarnings("unchecked") Map<EAccSetting, SimpleSettingValue> accMap = 
                    (Map<EAccSetting, SimpleSettingValue>) oldValue.convert(null, Map.class, EAccSetting.class, SimpleSettingValue.class); 
            SettingType newAccountType = SettingType.Account();
            SettingValue newValue = newAccountType.getInstance();
            // The map is assigned to an Account-typed value, whose serialize output replaces the
            // raw strings.
            newValue.assign(accMap);
            value.clear();
            String[] result = newValue.serialize();
            for(String s : result) value.add(s);
            updated = true;
        }
        return updated;
    }
    
    /**
     * Re-encrypts values of encrypted-string or account type. It decodes them under the old key
     * and serializes them again under the new one, leaving the plain content unchanged.
     */
    private boolean upgradeSettingOnReadForVer4(ESetting setting, ArrayList<String> value) {
        boolean updated = false;
       if(setting.getType().equals(SettingType.EncryptedString()) || setting.getType().equals(SettingType.Account())) {
            // The key is switched just for this deserialize, so encrypted parts are decoded with
            // the key they were written with.
            SettingsStringEncoder.useOldKey();
            
            SettingValue settingVal = setting.getType().getInstance();
            settingVal.deserialize(value.toArray(new String[value.size()]));
            
            // Switching back before serialize makes the rewritten strings use the new key.
            SettingsStringEncoder.useNewKey();
            
            String[] result = settingVal.serialize();
            value.clear();
            for(String s : result) value.add(s);
            updated = true;            
        }
        
        return updated;
    }
    
    /**
     * Deletes one codec entry from a bracketed, '|'-separated string, starting at the first match
     * of codec_name; input without a match is returned unchanged. Example: "[OPUSWB:2|G711u:1]"
     * finds the '|' at index 9 and deletes indices 1..9, giving "[G711u:1]".
     */
    private String RemoveUnSupportedCodec(String in_str, String codec_name){
    	int start = in_str.indexOf(codec_name);
    	if(start != -1){
    		// If no '|' follows the match, it is the last entry: it is removed up to the closing
    		// bracket, together with the '|' before it.
    		int end = in_str.indexOf("|", start);
    		// With no '|' after the match, end is set to the last character before the closing
    		// bracket, so that bracket survives the delete.
    		if(end == -1){
    			end = in_str.length() - 2;
    			// Example: "[G711u:1|OPUSWB:2]" moves start back onto the '|', so deleting through
    			// end removes "|OPUSWB:2" and leaves "[G711u:1]".
    			if(start > 0 && in_str.charAt(start - 1) == '|') start--;
    		}
        	StringBuffer strb = new StringBuffer(in_str);
        	// StringBuffer.delete excludes its end index, hence end+1: the '|' or last character
        	// is removed too.
        	strb.delete(start, end+1);
        	in_str = strb.toString();
    	}
    	return in_str;
    }
    /**
     * Drops the first and last characters; the input is expected to be at least two characters
     * long, with brackets at both ends.
     */
    private String RemoveBracket(String in_str){
    	StringBuffer strb = new StringBuffer(in_str);
    	// The last character is deleted first, so index 0 still points at the opening bracket
    	// afterwards.
    	strb.deleteCharAt(in_str.length() - 1);
    	strb.deleteCharAt(0);
    	return strb.toString();
    } 
    /**
     * Strips three codec entries from the audio codec priority settings and stores the result as a
     * single string.
     */
    private boolean upgradeSettingOnReadForVer5(ESetting setting, ArrayList<String> value) {
        boolean updated = false;
       
       if(setting.name().startsWith("CodecPrioritiesCell") || (setting.name().startsWith("CodecPrioritiesWifi"))){
    	    // ArrayList.toString renders the list as "[a, b]". The bracket handling in the helpers
    	    // relies on that enclosing form.
    	    String s = value.toString();
    	    s = RemoveUnSupportedCodec(s, "OPUSSWB");
    	    s = RemoveUnSupportedCodec(s, "OPUSWB");
    	    s = RemoveUnSupportedCodec(s, "OPUSNB");
    	    // Example: "[G711u:1|OPUSNB:3]" becomes "[G711u:1]" after the removals, then
    	    // "G711u:1".
    	    s = RemoveBracket(s);
    	    value.clear();
    	    value.add(s.toString());
    	    updated = true;            
        }
        return updated;
    }
    
    /**
     * Changes the value "IfPossible" into the name of EEncryptAudio.Optionally inside an account
     * slot's serialized "Name:value" entries.
     */
    private boolean upgradeSettingOnReadForVer10(ESetting setting, ArrayList<String> value) {
        boolean updated = false;
        // Same slot-name test as in the version 3 step: "Account" followed by at most two more
        // characters.
        if(setting.name().startsWith("Account") && setting.name().length() < 10) {
            // fix old values of EncryptAudio in Accounts
            for(int i = 0; i < value.size(); i++) {
                String val = value.get(i);
                if(!TextUtils.isEmpty(val)) {
                    // An entry is only examined when it has a non-empty name before the first ':';
                    // entries without ':' or starting with it are passed over.
                    int separatorIdx = val.indexOf(":");
                    if(separatorIdx > 0) {
                        EAccSetting accSetting = EAccSetting.valueOf(val.substring(0, separatorIdx));
                        if(accSetting == EAccSetting.EncryptAudio) {
                            // A plain substring replace, so every "IfPossible" in the entry is
                            // changed, not just a whole value.
                            if(val.contains("IfPossible")) {
                                val = val.replace("IfPossible", EEncryptAudio.Optionally.name());
                                // Replaces the entry at the same index, so the order of the
                                // serialized entries is kept.
                                value.remove(i);
                                value.add(i, val);
                                updated = true;
                            }
                            // Only the first EncryptAudio entry is examined; the scan stops there
                            // whether or not it was changed.
                            break;
                        }
                    }
                }
            }
        }
        return updated;
    }

    /**
     * Runs the build-revision migrations and then the settings version chain. Each chain step
     * writes the next SettingsRevision and advances mOldSettingsVersion, so a later if matches the
     * result of an earlier one. Example: old 7, new 10 runs 7to8, 8to9 and 9to10 in one call. The
     * ifs must stay in ascending order.
     */
    public void upgradeSettings(ISettings<ESetting> settings) {
        
        if(mIsNewInstall) {
            Log.d(TAG, "upgradeSettings - new installation, nothing to upgrade.");
            // A fresh install starts at the current version, so no step runs. Matching the old
            // version to it also disables the on-read conversions.
            settings.set(ESetting.SettingsRevision, mNewSettingsVersion);
            mOldSettingsVersion = mNewSettingsVersion;
            // Fresh installs get the audio API choice that existing installs receive through the
            // 6to7 step.
            applyAudioApiChange(settings);
        } else {
            
            // These migrations read the older global settings store. They are skipped for version
            // 0 data, which the 0to1 step migrates wholesale.
            if(mOldSettingsVersion > 0) {
                // Each threshold runs once, only when the stored numeric build revision is below
                // it and the current one is at or above it. A -1 from a failed parse never
                // satisfies the second test.
                if(mOldBuildRevisionInt < 51903 && mNewBuildRevisionInt >= 51903) {
                    // NetworkTravStrategy support upgrade
                    upgradeForRev51903(settings);
                }
                if(mOldBuildRevisionInt < 52854 && mNewBuildRevisionInt >= 52854) {
                    // codecs support upgrade
                    upgradeForRev52854(settings);
                }
                if(mOldBuildRevisionInt < 65738 && mNewBuildRevisionInt >= 65738) {
                    // BatterySaver support upgrade
                    upgradeForRev65738(settings);
                }
            }
            
            // The chain is driven by exact matches on mOldSettingsVersion, which each step changes
            // before the next if is checked.
            if(mOldSettingsVersion == 0 && mNewSettingsVersion >= 1) {
                Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
                upgradeSettings0to1(settings);
            }

            if(mOldSettingsVersion == 1 && mNewSettingsVersion >= 2) {
                Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
                upgradeSettings1to2(settings);
            }

            if(mOldSettingsVersion == 2 && mNewSettingsVersion >= 3) {
                Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
                upgradeSettings2to3(settings);
            }

            if(mOldSettingsVersion == 3 && mNewSettingsVersion >= 4) {
                Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
                upgradeSettings3to4(settings);
            }

            if(mOldSettingsVersion == 4 && mNewSettingsVersion >= 5) {
                Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
                upgradeSettings4to5(settings);
            }
            
            if(mOldSettingsVersion == 5 && mNewSettingsVersion >= 6) {
                Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
                upgradeSettings5to6(settings);
            }
            
            if(mOldSettingsVersion == 6 && mNewSettingsVersion >= 7) {
                Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
                upgradeSettings6to7(settings);
            }
            
            if(mOldSettingsVersion == 7 && mNewSettingsVersion >= 8) {
                Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
                upgradeSettings7to8(settings);
            }
            
            if(mOldSettingsVersion == 8 && mNewSettingsVersion >= 9) {
                Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
                upgradeSettings8to9(settings);
            }
            
            if(mOldSettingsVersion == 9 && mNewSettingsVersion >= 10) {
                Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
                upgradeSettings9to10(settings);
            }
        }
    }
    
    /**
     * Maps two old boolean-like strings onto the battery saver mode. The battery saver flag wins
     * over the notification setting, and any missing or other value gives Never.
     */
    private void upgradeForRev65738(ISettings<ESetting> settings) {
        // Migrate BatterySaver setting
        String oldBatterySaver = SettingsPersister.OldGlobalSetitngsPersister.readRaw("General_BatterySaverMode", true).get(0);
        String oldNotifications = SettingsPersister.OldGlobalSetitngsPersister.readRaw("General_ShowNotifications", true).get(0);
        // Comparisons ignore case: "TRUE" and "OnlyOnWifi" also match.
        if (oldBatterySaver != null && oldBatterySaver.equalsIgnoreCase("true")) {
            settings.set(ESetting.BatterySaver, EBatterySaverMode.Always);
        } else if (oldNotifications != null && oldNotifications.equalsIgnoreCase("onlyonwifi")) {
            settings.set(ESetting.BatterySaver, EBatterySaverMode.MobileNetwork);
        } else {
            settings.set(ESetting.BatterySaver, EBatterySaverMode.Never);
        }
    }
    
    /**
     * Copies the old traversal strategy string as is; an empty or missing value leaves the current
     * setting alone.
     */
    private void upgradeForRev51903(ISettings<ESetting> settings) {
        // Migrate NetworkTravStrategy setting
        String travStrat = SettingsPersister.OldGlobalSetitngsPersister.readRaw("TravStrategySettings_TravStrategy", true).get(0);
        if(!TextUtils.isEmpty(travStrat)) {
            settings.set(ESetting.NetworkTravStrategy, travStrat);
        }        
    }
    
    /**
     * Copies codec on/off flags and codec priority lists from the old store. The old keys are
     * "CodecSettings_" plus each setting's name.
     */
    private void upgradeForRev52854(ISettings<ESetting> settings) {
        // Migrate codecs
        ESetting[] codecs = new ESetting[]{
                ESetting.G711uCell, ESetting.G711aCell, ESetting.GSMCell, ESetting.ILBCCell,
                ESetting.G729Cell, ESetting.G722Cell, ESetting.SILKNBCell, ESetting.SILKWBCell,
                ESetting.AMRWBCell, ESetting.G711uWifi, ESetting.G711aWifi, ESetting.GSMWifi,
                ESetting.ILBCWifi, ESetting.G729Wifi, ESetting.G722Wifi, ESetting.SILKNBWifi,
                ESetting.SILKWBWifi, ESetting.AMRWBWifi, ESetting.H264Wifi, ESetting.VP8Wifi,
                ESetting.H264Cell, ESetting.VP8Cell};
        // Each codec is handled on its own: a value that cannot be converted is logged and
        // skipped, and the rest are still migrated.
        for(ESetting codec : codecs) {
            String value = SettingsPersister.OldGlobalSetitngsPersister.readRaw("CodecSettings_" + codec.getName(), true).get(0);
            if(!TextUtils.isEmpty(value)) {
                try {
                    // The old string goes through a boolean Variant, which is where a malformed
                    // value throws.
                    settings.set(codec, new Variant(Variant.EVariantType.eBoolean, value));
                } catch (Exception e) {
                    Log.e(TAG, "upgradeForRev52854 - Invalid format for setting: " + codec.getName());
                }
            }
        }
        
        ESetting[] priorities = new ESetting[]{
                ESetting.CodecPrioritiesCell, ESetting.CodecPrioritiesWifi,
                ESetting.VideoCodecPrioritiesCell, ESetting.VideoCodecPrioritiesWifi};
        for(ESetting priority : priorities) {
            String value = SettingsPersister.OldGlobalSetitngsPersister.readRaw("CodecSettings_" + priority.getName(), true).get(0);
            if(!TextUtils.isEmpty(value)) {
                // A fresh instance of the setting's own type parses the single old string before
                // it is stored.
                SettingValue settingValue = priority.getType().getInstance();
                try {
                    settingValue.deserialize(new String[]{value});
                    settings.set(priority, settingValue);
                } catch (Exception e) {
                    Log.e(TAG, "upgradeForRev52854 - Invalid format for setting: " + priority.getName());
                }
            }
        }
    }
    
    private void upgradeSettings0to1(ISettings<ESetting> settings) {
        // The helper moves the whole pre-revision settings store into the current settings.
        SettingsMigrationHelper migrationHelper = new SettingsMigrationHelper(mContext);
        migrationHelper.migrateOldSettings(settings);
        
        // Writing the revision as each step finishes means a later failure leaves a version from
        // which the chain can resume.
        settings.set(ESetting.SettingsRevision, 1);
        mOldSettingsVersion = 1;
        
        Log.d(TAG, "upgradeSettings0to1 - done.");
    }
    
    private void upgradeSettings1to2(ISettings<ESetting> settings) {
        // migrate provisioning password
        String provPwd = SettingsPersister.OldGlobalSetitngsPersister.readRaw(ESetting.ProvisioningPassword).get(0);
        // Each password is copied from the old global store into the current settings.
        settings.set(ESetting.ProvisioningPassword, provPwd);
        
        // migrate ITSP password 
        String itspPwd = SettingsPersister.OldGlobalSetitngsPersister.readRaw(ESetting.ItspServerPassword).get(0);
        settings.set(ESetting.ItspServerPassword, itspPwd);
        
        // migrate LDAP password 
        String ldapPwd = SettingsPersister.OldGlobalSetitngsPersister.readRaw(ESetting.LdapPassword).get(0);
        settings.set(ESetting.LdapPassword, ldapPwd);
        
        // migrate BroadworksXsi password
        String bwXsiPwd = SettingsPersister.OldGlobalSetitngsPersister.readRaw(ESetting.BroadWorksXsiPassword).get(0);
        settings.set(ESetting.BroadWorksXsiPassword, bwXsiPwd);
        
        // update settings revision to 2
        settings.set(ESetting.SettingsRevision, 2);
        // Advancing the counter lets the 2to3 check in upgradeSettings match on the same call.
        mOldSettingsVersion = 2;
        
        Log.d(TAG, "upgradeSettings1to2 - done.");
    }
    
    private void upgradeSettings2to3(ISettings<ESetting> settings) {
        // nothing to upgrade, just update settings revision to 3
        
        settings.set(ESetting.SettingsRevision, 3);
        // Version 3 changes are made by upgradeSettingOnReadForVer3 while values are read, so only
        // the revision is written here.
        mOldSettingsVersion = 3;
        
        Log.d(TAG, "upgradeSettings2to3 - done.");
    }

    private void upgradeSettings3to4(ISettings<ESetting> settings) {
        // nothing to upgrade here, just update settings revision to 4
        
        settings.set(ESetting.SettingsRevision, 4);
        // Re-encryption for version 4 is done by upgradeSettingOnReadForVer4 while values are
        // read.
        mOldSettingsVersion = 4;
        
        Log.d(TAG, "upgradeSettings3to4 - done.");
    }

    private void upgradeSettings4to5(ISettings<ESetting> settings) {
        // nothing to upgrade here, unsupported codecs are removed on read
    
        settings.set(ESetting.SettingsRevision, 5);
        mOldSettingsVersion = 5;
        
        Log.d(TAG, "upgradeSettings4to5 - done.");
    }

    /**
     * Adds any codec type missing from the priority maps before the revision moves to 6.
     */
    private void upgradeSettings5to6(ISettings<ESetting> settings) {
        // make sure all codec types have a priority
        fixCodecPriorities(settings);

        settings.set(ESetting.SettingsRevision, 6);
        mOldSettingsVersion = 6;

        Log.d(TAG, "upgradeSettings5to6 - done.");
    }

    private void upgradeSettings6to7(ISettings<ESetting> settings) {
        // set the Audio API type
        applyAudioApiChange(settings);
        // Written after the audio API change, like every other step in the chain.
        settings.set(ESetting.SettingsRevision, 7);
        mOldSettingsVersion = 7;
        Log.d(TAG, "upgradeSettings6to7 - done.");
    }

    /**
     * Only tablet builds get the audio API change again here; others just advance to revision 8.
     */
    private void upgradeSettings7to8(ISettings<ESetting> settings) {
        // apply the Audio API type change to tablet versions as well
        if (Utils.isTabletApp())
            applyAudioApiChange(settings);
        settings.set(ESetting.SettingsRevision, 8);
        mOldSettingsVersion = 8;

        Log.d(TAG, "upgradeSettings7to8 - done.");
    }

    /**
     * A store older than the purchased items entry (an install from before settings revisions)
     * has none to rename.
     */
    private void upgradeSettings8to9(ISettings<ESetting> settings) {
        // Read from the old global store; the true flag is passed as in the other raw reads by
        // string key.
        String purchasedItems = SettingsPersister.OldGlobalSetitngsPersister.readRaw(
            "InAppBilling_InAppBPurchasedItems", true).get(0);
        if (purchasedItems != null) {
        // replace all old Google Play product IDs with billing item names
        for (EBillingItem item : EBillingItem.values()) {
            // String.replace changes every occurrence. Example: a stored product ID for an item
            // becomes that EBillingItem's enum name wherever it appears.
            purchasedItems = purchasedItems.replace(GoogleBillingItemMap.getProductId(item), item.name());
        }
        settings.set(ESetting.BillingPurchasedItems, purchasedItems);
        }
        // The revision moves to 9 whether or not any purchased items were found.
        settings.set(ESetting.SettingsRevision, 9);
        mOldSettingsVersion = 9;
        Log.d(TAG, "upgradeSettings8to9 - done.");
    }

    /**
     * The version 10 fix is made by upgradeSettingOnReadForVer10 while values are read.
     */
    private void upgradeSettings9to10(ISettings<ESetting> settings) {
        // nothing to upgrade here, EncryptAudio values are fixed on read
        settings.set(ESetting.SettingsRevision, 10);
        mOldSettingsVersion = 10;
        
        Log.d(TAG, "upgradeSettings9to10 - done.");
    }

    
    /**
     * Same stepwise pattern as upgradeSettings, driven by mOldAccSettingsVersion. Example: old 1,
     * new 4 runs 1to2, 2to3 and 3to4 in one call.
     */
    public void upgradeAccounts(ISettings<ESetting> settings) {
      
        if(mIsNewInstall) {
            Log.d(TAG, "upgradeAccounts - new installation, nothing to upgrade.");
            settings.set(ESetting.AccSettingsRevision, mNewAccSettingsVersion);
            // Makes every account step check fail, since none compares against the current
            // version.
            mOldAccSettingsVersion = mNewAccSettingsVersion;
        } else {

            if(mOldAccSettingsVersion == 0 && mNewAccSettingsVersion >= 1) {
                Log.d(TAG, "Upgrading accounts version from " + mOldAccSettingsVersion + " to " + mNewAccSettingsVersion);
                upgradeAccounts0to1(settings);
            }
            
            if(mOldAccSettingsVersion == 1 && mNewAccSettingsVersion >= 2) {
                Log.d(TAG, "Upgrading accounts version from " + mOldAccSettingsVersion + " to " + mNewAccSettingsVersion);
                upgradeAccounts1to2(settings);
            }
            
            if(mOldAccSettingsVersion == 2 && mNewAccSettingsVersion >= 3) {
                Log.d(TAG, "Upgrading accounts version from " + mOldAccSettingsVersion + " to " + mNewAccSettingsVersion);
                upgradeAccounts2to3(settings);
            }

            if(mOldAccSettingsVersion == 3 && mNewAccSettingsVersion >= 4) {
                Log.d(TAG, "Upgrading accounts version from " + mOldAccSettingsVersion + " to " + mNewAccSettingsVersion);
                upgradeAccounts3to4(settings);
            }
        }
    }
    
    /**
     * Moves accounts from the old database into the slot settings "Account0".. up to MaxAccounts,
     * then deletes the database and moves the primary nickname out of default preferences.
     */
    private void upgradeAccounts0to1(ISettings<ESetting> settings) {
        
        Log.d(TAG, "upgradeAccounts0to1 - migrating accounts from database.");
        
        AccountsDbHelper accDbHelper = new AccountsDbHelper(mContext, mBranding);
        // Database accounts fill the slots in the order returned, so slot i holds the i-th
        // account.
        ArrayList<AccountsDbHelper.AccountDb> oldAccunts = accDbHelper.getAllAccounts();
        
     // migrate accounts to the new way of storing and delete database
        for(int i = 0; i < settings.getInt(ESetting.MaxAccounts); i++) {
            // ESetting.valueOf needs an enum constant for every index below MaxAccounts; otherwise
            // it throws IllegalArgumentException.
            String accSettingName = "Account" + i;
            String guiVisSettingName = accSettingName + "_GuiVisibilities";
            ESetting accSetting = ESetting.valueOf(accSettingName);
            ESetting guiVisSetting = ESetting.valueOf(guiVisSettingName);
            
            if(i < oldAccunts.size()) {
                Log.d(TAG, "upgradeAccounts0to1 - migrating account: " + oldAccunts.get(i).account.getNickname());
                // The account map and its GUI visibilities go into paired settings with the same
                // index.
                settings.set(accSetting, oldAccunts.get(i).account.getAccountSettings());
                settings.set(guiVisSetting, oldAccunts.get(i).visibilities);
            } else {
                // Slots past the migrated accounts are set to null, so later loops can stop at the
                // first empty slot.
                settings.set(accSetting, (Map<EAccSetting, SimpleSettingValue>) null);
                settings.set(guiVisSetting, (Map<String, EGuiVisibility>) null);
            }
        }
        
        // The database is deleted only after every slot has been written.
        accDbHelper.deleteDatabase();
        Log.d(TAG, "upgradeAccounts0to1 - database deleted.");

        // A missing key gives an empty nickname rather than null.
        String primaryAccountNickname = mDefaultSharedPrefs.getString("PrimaryAccountNick", "");
        settings.set(ESetting.PrimaryAccountNickname, primaryAccountNickname);
        // commit writes synchronously, so the old key is gone before the revision is advanced.
        mDefaultSharedPrefs.edit().remove("PrimaryAccountNick").commit();
        Log.d(TAG, "upgradeAccounts0to1 - primary account nickname migrated: " + primaryAccountNickname);
        
        settings.set(ESetting.AccSettingsRevision, 1);
        mOldAccSettingsVersion = 1;
        
        Log.d(TAG, "upgradeAccounts0to1 - done.");

    }
    
    /**
     * Sets each account's name from its nickname and copies the old global DTMF type into every
     * account. It then rebuilds the account's GUI visibilities against the branding. The loop
     * stops at the first empty slot, relying on accounts being stored contiguously from slot 0.
     */
    @SuppressWarnings({ "unchecked", "rawtypes", "unused" })
    private void upgradeAccounts1to2(ISettings<ESetting> settings) {
        
        for(int i = 0; i < settings.getInt(ESetting.MaxAccounts); i++) {
            String accSettingName = "Account" + i;
            String guiVisSettingName = accSettingName + "_GuiVisibilities";
            ESetting accSetting = ESetting.valueOf(accSettingName);
            ESetting guiVisSetting = ESetting.valueOf(guiVisSettingName);
            
            Map<EAccSetting, SimpleSettingValue> accSettings = settings.getMap(accSetting, EAccSetting.class, SimpleSettingValue.class);
            if(accSettings == null) break;
            
            Account acc = new Account(accSettings);
            
            // The nickname is copied, so accounts start with identical name and nickname.
            acc.setAccountName(acc.getNickname());
            
            // The same global value is read for each account and applied to all of them.
            String dtmfTypeStr = SettingsPersister.OldGlobalSetitngsPersister.readRaw("CallSettings_DtmfType", true).get(0);
            try {
                // valueOfIgnoreCase matches any letter case. A missing or unknown value throws, is
                // logged, and leaves the account's DTMF type as it was.
                acc.set(EAccSetting.DtmfType, EDtmfType.valueOfIgnoreCase(dtmfTypeStr));
            } catch(Exception e) {
                Log.w(TAG, "upgradeAccounts1to2 - invalid DtmfType value: " + dtmfTypeStr);
            }
            
            // The account is written back before its visibilities are fixed, and the fix uses the
            // same Account object.
            settings.set(accSetting, acc.getAccountSettings());
                    
            // migrate visibilities, sanitizing them against the branding for the possibly modified account
            
            Map<String, EGuiVisibility> guiVisibilities = settings.getMap(guiVisSetting, String.class, EGuiVisibility.class);
            // The stored visibilities are keyed by string; they are converted to IGuiKey keys
            // through the branding map so the helpers can work on them.
            Map<IGuiKey, EGuiVisibility> guiVisibilities2 = VisibilitiesHelper.toKeyMap(mBranding.getGuiKeyMap(), guiVisibilities);
            
            // Missing entries are filled before the account-type fix runs on the completed map.
            VisibilitiesHelper.fixMissingAccountVisibilities(mBranding.getGuiKeyMap(), acc, mBranding, guiVisibilities2);
            VisibilitiesHelper.fixAccountTypeVisibilities(mBranding.getGuiKeyMap(), acc, mBranding, guiVisibilities2);
            // Converted back to string keys, the form in which the visibility setting is stored.
            settings.set(guiVisSetting, VisibilitiesHelper.toStringMap(guiVisibilities2));
            
        }
        
        settings.set(ESetting.AccSettingsRevision, 2);
        mOldAccSettingsVersion = 2;
        
        Log.d(TAG, "upgradeAccounts1to2 - done.");
    }
    
    /**
     * Replaces each account's BroadWorks password value with an encrypted-string value holding the
     * same text, stopping at the first empty slot.
     */
    private void upgradeAccounts2to3(ISettings<ESetting> settings) {
     // convert the BroadWorks password of each account to an encrypted string
        for(int i = 0; i < settings.getInt(ESetting.MaxAccounts); i++) {
            String accSettingName = "Account" + i;
            ESetting accSetting = ESetting.valueOf(accSettingName);
            
            Map<EAccSetting, SimpleSettingValue> accSettings = settings.getMap(accSetting, EAccSetting.class, SimpleSettingValue.class);
            if(accSettings == null) break;
                        
            // The stored value is cast to SettingString, so this step expects version 2 data where
            // that entry is a plain string.
            String bwPasswordStr = ((SettingString)accSettings.get(EAccSetting.BwPassword)).getValue();
            SettingEncryptedString settingVal = new SettingEncryptedString(SettingType.EncryptedString());
            settingVal.assign(bwPasswordStr);
            // The map returned by getMap is changed in place; settings.set is not called for the
            // account here.
            accSettings.put(EAccSetting.BwPassword, settingVal);
         }
        
        settings.set(ESetting.AccSettingsRevision, 3);
        mOldAccSettingsVersion = 3;
        
        Log.d(TAG, "upgradeAccounts2to3 - done.");

    }

    /**
     * Copies the global ICE flags into every account, then sanitizes each account's visibilities
     * against the branding, stopping at the first empty slot.
     */
    private void upgradeAccounts3to4(ISettings<ESetting> settings) {
        for(int i = 0; i < settings.getInt(ESetting.MaxAccounts); i++) {
            String accSettingName = "Account" + i;
            String guiVisSettingName = accSettingName + "_GuiVisibilities";
            ESetting accSetting = ESetting.valueOf(accSettingName);
            ESetting guiVisSetting = ESetting.valueOf(guiVisSettingName);
            
            Map<EAccSetting, SimpleSettingValue> accSettings = settings.getMap(accSetting, EAccSetting.class, SimpleSettingValue.class);
            if(accSettings == null) break;
                        
            Account acc = new Account(accSettings);
            // migrate global UseIce and UseIce3G settings to account level
            acc.set(EAccSetting.MediaIce, settings.getBool(ESetting.UseIce));            
            // Both account flags take the current global values, so every account starts out the
            // same.
            acc.set(EAccSetting.MediaIce3G, settings.getBool(ESetting.UseIce3G));            
            settings.set(accSetting, acc.getAccountSettings());
            
            // sanitize the account's visibilities against the branding
            Map<String, EGuiVisibility> guiVisibilities = settings.getMap(guiVisSetting, String.class, EGuiVisibility.class);
            // Same string-to-key conversion and fix order as in upgradeAccounts1to2.
            Map<IGuiKey, EGuiVisibility> guiVisibilities2 = VisibilitiesHelper.toKeyMap(mBranding.getGuiKeyMap(), guiVisibilities);
            
            VisibilitiesHelper.fixMissingAccountVisibilities(mBranding.getGuiKeyMap(), acc, mBranding, guiVisibilities2);
            VisibilitiesHelper.fixAccountTypeVisibilities(mBranding.getGuiKeyMap(), acc, mBranding, guiVisibilities2);
            settings.set(guiVisSetting, VisibilitiesHelper.toStringMap(guiVisibilities2));
            
         }
        
        settings.set(ESetting.AccSettingsRevision, 4);
        mOldAccSettingsVersion = 4;
        
        Log.d(TAG, "upgradeAccounts3to4 - done.");

    }
    
    /**
     * For existing installs with a new build revision, adds any EAccSetting an account lacks. The
     * value comes from the account's branding template, else from the setting's hardcoded default,
     * else a fresh instance of its type.
     */
    public void addMissingAccSettingDefaultValuesFromBranding(ISettings<ESetting> settings) {
        
        if(isNewInstall() || !isNewBuildRevision()) return;
        
        Log.d(TAG, "addMissingAccSettingDefaultValuesFromBranding executing.");
        
        for(int i = 0; i < settings.getInt(ESetting.MaxAccounts); i++) {
            String accSettingName = "Account" + i;
            ESetting accSetting = ESetting.valueOf(accSettingName);
            
            Map<EAccSetting, SimpleSettingValue> accSettings = settings.getMap(accSetting, EAccSetting.class, SimpleSettingValue.class);
            // return, not break: the first empty slot ends the whole method, as later slots are
            // taken to be empty as well.
            if(accSettings == null) return; 
                        
            Account acc = new Account(accSettings);
            AccTemplate template;
                        
            // The first template matching the account's type and template type is used. If there
            // is none, the generic template for the type is used instead.
            List<AccTemplate> accTemplates = mBranding.getAccountTemplates(acc.getType(), acc.getTemplateType());
            if(accTemplates != null && accTemplates.size() > 0) {
                template = accTemplates.get(0);
            } else {
                template = mBranding.getGenericTemplate(acc.getType());                
            }
            
            // With no template at all, the account is left unchanged.
            if(template != null) {
                for(EAccSetting setting : EAccSetting.values()) {
                    // Existing entries are never overwritten; only absent keys are filled.
                    if(!accSettings.containsKey(setting)) {
                        SimpleSettingValue value;
                        if(template.containsSetting(setting)) {
                            // A clone, so the account's map does not hold the template's own value
                            // object.
                            value = (SimpleSettingValue) template.getSettingValue(setting).clone();
                        } else {
                            // Settings without a hardcoded default get a new, unassigned instance
                            // of their type.
                            value = (SimpleSettingValue) setting.getType().getInstance();
                            if(setting.hasHardcodedDefaultValue()) {
                                // settings without a template default fall back to their hardcoded default
                                value.assign(setting.getHardcodedDefaultValue());
                            }
                        }
                        acc.set(setting, value);
                    }
                    settings.set(accSetting, acc.getAccountSettings());
                }            
            }
        }
    }

    /**
     * Collects global settings to overwrite from branding: "Always" on a new build revision, and
     * "Upgrade" on a settings upgrade. It then writes the branding value for each.
     */
    public void applyForcedSettingValuesFromBranding(ISettings<ESetting> settings) {
        
        if(isNewInstall()) return;
        
        // An EnumSet, so a setting forced for both reasons is written only once.
        EnumSet<ESetting> forcedSettings = EnumSet.noneOf(ESetting.class);

        // on a new build revision, check for always forced settings
        if(isNewBuildRevision()) {
            ESetting[] alwaysForced = mBranding.getForcedSettings(Branding.EForceType.Always);
            for(ESetting setting : alwaysForced) {
                forcedSettings.add(setting);
            }
            // Runs on every new build revision, before the forced values are written. A forced
            // codec priority map from branding therefore replaces the filled-in one.
            fixCodecPriorities(settings);
        }

        // if it's an upgrade then also process any elements forced on upgrade (for any version or the new version)
        if(isUpgrade()) {
            ESetting[] upgradeForced = mBranding.getForcedSettings(Branding.EForceType.Upgrade);
            for(ESetting setting : upgradeForced) {
                Branding.ForceData fdata = mBranding.getForceData(setting);
                // Missing force data means the setting is not forced. A null version means any
                // upgrade; otherwise only that exact new version. Example: forced in version 9
                // with new version 10 is skipped.
                if( (fdata != null) && (fdata.getForceInVersion() == null || fdata.getForceInVersion() == mNewSettingsVersion) ) {
                    forcedSettings.add(setting);
                }
            }
        }
        
        // The count logged is the set's size after duplicates are removed.
        Log.d(TAG, "applyForcedSettingValuesFormBranding - forcing " + forcedSettings.size() + " settings.");
        for(ESetting setting : forcedSettings) {
            settings.set(setting, mBranding.getSettingValue(setting));
        }
    }
    
    /**
     * Does the same as the global forcing, per account, using the first template matching the
     * account's type and template type.
     */
    public void applyForcedAccountSettingValuesFormBranding(ISettings<ESetting> settings) {
        if(isNewInstall()) return;
        
        for(int i = 0; i < settings.getInt(ESetting.MaxAccounts); i++) {
            String accSettingName = "Account" + i;
            ESetting accSetting = ESetting.valueOf(accSettingName);
            
            Map<EAccSetting, SimpleSettingValue> accSettings = settings.getMap(accSetting, EAccSetting.class, SimpleSettingValue.class);
            // The first empty slot ends the method, so later slots are not visited.
            if(accSettings == null) return; 
                        
            Account acc = new Account(accSettings);         
            
            List<AccTemplate> accTemplates = mBranding.getAccountTemplates(acc.getType(), acc.getTemplateType());
            // Accounts without a matching template get no forced values. They are still written
            // back unchanged below.
            if (accTemplates != null && accTemplates.size() > 0) {
                AccTemplate template = accTemplates.get(0);
                
                EnumSet<EAccSetting> forcedSettings = EnumSet.noneOf(EAccSetting.class);
                
                // on a new build revision, check for always forced settings
                if(isNewBuildRevision()) {
                    EAccSetting[] alwaysForced = template.getForcedSettings(Branding.EForceType.Always);
                    for(EAccSetting setting : alwaysForced) {
                        forcedSettings.add(setting);
                    }
                }

                // if it's an upgrade then also process any elements forced on upgrade
                if(isUpgrade()) {
                    EAccSetting[] upgradeForced = template.getForcedSettings(Branding.EForceType.Upgrade);
                    for(EAccSetting setting : upgradeForced) {
                        Branding.ForceData fdata = template.getForceData(setting);
                        // Same version rule as for global settings, compared against the settings
                        // version, not the account-settings version.
                        if( (fdata != null) && (fdata.getForceInVersion() == null || fdata.getForceInVersion() == mNewSettingsVersion) ) {
                            forcedSettings.add(setting);
                        }
                    }
                }
                
                Log.d(TAG, "applyForcedAccountSettingValuesFormBranding - forcing " + forcedSettings.size() + " account settings for account: " + acc.getAccountName());
                for(EAccSetting setting : forcedSettings) {
                    // Each forced setting takes the template's value object as returned, without
                    // cloning.
                    acc.set(setting, template.getSettingValue(setting));
                }
            }
            
            // Written back for every visited account, whether or not anything was forced.
            settings.set(accSetting, acc.getAccountSettings());
         }
    }
    
    /**
     * For existing installs with a new build revision only, the helper overwrites the visibilities
     * of every existing account from branding.
     */
    public void forceAllAccountGuiVisibilitiesFormBranding(ISettings<ESetting> settings, ISettingsCtrlActions settingsCtrl) {
        if(isNewInstall() || !isNewBuildRevision()) return;
        
        Log.d(TAG, "forceAllAccountGuiVisibilitiesFormBranding - forcing all acount GUI visibilities.");
        VisibilitiesHelper.forceVisibilitiesFromBrandingOnAllExistingAccounts(settings, settingsCtrl);
    }

    /**
     * Ensures both codec priority maps have an entry for every ECodecType. A stored value is kept;
     * else the branding default is used, else 0. Example: a codec missing from the Wi-Fi map with
     * branding value 3 gets 3; with no branding value it gets 0.
     */
    private void fixCodecPriorities(ISettings<ESetting> settings) {
        // fill in missing codec priorities from branding defaults, or 0 if branding has none
        Map<String, Integer> wifiPriorities = settings.getMap(ESetting.CodecPrioritiesWifi, String.class, Integer.class);
        Map<String, Integer> cellPriorities = settings.getMap(ESetting.CodecPrioritiesCell, String.class, Integer.class);

        // The branding maps only supply defaults; they are read but never modified.
        Map<String, Integer> wifiPrioritiesDef = mBranding.getMap(ESetting.CodecPrioritiesWifi, String.class, Integer.class);
        Map<String, Integer> cellPrioritiesDef = mBranding.getMap(ESetting.CodecPrioritiesCell, String.class, Integer.class);

        for (ECodecType codecType : ECodecType.values()) {
            // Priorities are keyed by the codec type's enum name.
            Integer wifiPrio = wifiPriorities.get(codecType.name());
            if (wifiPrio == null) {
                wifiPrio = wifiPrioritiesDef.get(codecType.name());
            }
            wifiPrio = wifiPrio == null ? 0 : wifiPrio;
            // Every codec type is written, even unchanged ones, so both maps end up with the same
            // key set.
            wifiPriorities.put(codecType.name(), wifiPrio);

            Integer cellPrio = cellPriorities.get(codecType.name());
            if (cellPrio == null) {
                cellPrio = cellPrioritiesDef.get(codecType.name());
            }
            cellPrio = cellPrio == null ? 0 : cellPrio;
            cellPriorities.put(codecType.name(), cellPrio);
        }

        // Both maps are stored back even when nothing was added.
        settings.set(ESetting.CodecPrioritiesWifi, wifiPriorities);
        settings.set(ESetting.CodecPrioritiesCell, cellPriorities);
    }

    /**
     * Chooses audio API 1 on Android API level 14 or higher, except for one manufacturer excluded
     * by the device check; all other devices get 0.
     */
    private void applyAudioApiChange(ISettings<ESetting> s) {
        s.set(ESetting.AudioApiType, (Utils.getApiLevel() >= 14 && Utils.getDevice().getManufacturer() != Device.EManufacturer.ZTE) ? 1 : 0);
    }
}
