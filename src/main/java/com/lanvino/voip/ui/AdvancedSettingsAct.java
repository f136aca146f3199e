/*
 * Runs the advanced settings screen, which also serves the codec sub-screens. It hides entries
 * based on device abilities, licences and feature flags, attaches input validators, and keeps
 * dependent entries enabled or filled in step with the entries they depend on: echo-cancellation
 * mode and tail length, audio API, STUN, QoS and DNS. Values are read straight from the settings
 * controller, but edits are gathered in an update transaction opened in onStop. Codec orders go in
 * first, the base class then writes the rest through setStringValue and setBoolValue, and the
 * commit comes last, with a toast only when something actually changed. Clicks start log upload,
 * log deletion and the call statistics dialog.
 */
package com.lanvino.voip.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.suainterface.SoundManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.ui.phone.CallStatisticsDialog;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.BriaSendLog;
import com.facebook.android.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

// note: this activity is also used for the codec screens
public class AdvancedSettingsAct extends SettingsActivityBase implements
        Preference.OnPreferenceChangeListener {


    /**
     * Looked up in onCreate and switched off in onConnected when the G729 licence or the AMR-WB
     * feature is missing, so the user cannot enable an unavailable codec.
     */
    private CheckBoxPreference mG729Preference, mG729WifiPreference;
    private CheckBoxPreference mAMRWBPreference, mAMRWBWifiPreference;
    private CheckBoxPreference mVerifyTLS;
    /**
     * Snapshot of the TLS verification checkbox taken once the controller is connected.
     */
    private boolean bInitialVerifyTLS = false;
    private CheckBoxPreference mEchoCancelationEnabled;
    private ListPreference mAudioApiPreference;
	private ListPreference mAECPreference;
    /**
     * Echo-cancellation tail length remembered between AEC mode switches; being static, it is
     * shared by every instance of this screen in the process. ArrangeAECTailLengthValues reads and
     * writes it.
     */
    public static String sECTailWBRTC = "20";
	private CheckBoxPreference mLowLatencyFeatureEnabled;
    /**
     * Computed in onPause and read in onResume to decide whether the pending log upload must be
     * restarted when the screen comes back.
     */
    private boolean mReturnAlertDialogToForeground;
    /**
     * Created on each Send Log click and kept so the upload can be resumed after the activity
     * returns to the foreground.
     */
    private BriaSendLog mBsl;
       
    /**
     * Opened only in onStop; setStringValue and setBoolValue write into it, so they rely on onStop
     * having created it first.
     */
    SettingsCtrl.SettingsUpdateTransaction mTransaction;

    @Override
    protected void loadPreferencesFromResource() {
        addPreferencesFromResource(R.xml.advanced_settings);
    }

    @Override
    protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities() {
        // Without a connected controller there is nothing to base visibilities on, so the caller
        // receives null instead of a map.
        if (mSettingsUiCtrl == null) {
        	Log.w("AdvancedSettingsAct", "mSettingsUiCtrl is null");
        	return null;
        }
        
        IGuiKeyMap guiKeys = mSettingsUiCtrl.getGuiKeyMap();
        Map<IGuiKey, EGuiVisibility> visibilityMap = mSettingsUiCtrl.getGuiVisibilities();
        
        // video codecs are shown only if the video feature is available
        if (!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureVideo) ||
        		(Utils.getDeviceModel()).equals("GT-S7560M")) { // always hidden on GT-S7560M
        	// Both the Wi-Fi and the cellular video codec screens are hidden together, so video
        	// codecs never show on one network and not on the other.
        	visibilityMap.put(guiKeys.getGuiKey(R.string.WiFiVideoCodecsScreen_PrefKey), EGuiVisibility.Hidden);
            visibilityMap.put(guiKeys.getGuiKey(R.string.CellVideoCodecsScreen_PrefKey), EGuiVisibility.Hidden);
        }
        
        // TSM-based features that should be hidden if not supported
        if(!mSettingsUiCtrl.getBool(ESetting.FeatureTsmTunnel)) {
        	visibilityMap.put(guiKeys.getGuiKey(R.string.TsmCateg_PrefKey), EGuiVisibility.Hidden);
        }
        
        // hide empty groups
        VisibilitiesHelper.hideEmptyGroups(guiKeys, guiKeys.getGlobalRoots(), visibilityMap);
                
        // Hide noise reduction (Tx) if the audio effects noise suppressor is available
        // Otherwise use existing visibility settings to display it
        if(SoundManager.isAudioEffectAvailable() && SoundManager.isNoiseSuppressorAvailable()) {
	        // When the platform noise suppressor exists, the app's own transmit noise reduction
	        // entry is not offered. Otherwise the entry keeps whatever visibility the map already
	        // gave it.
	        visibilityMap.put(mSettingsUiCtrl.getGuiKeyMap().getGuiKey(R.string.NoiseReductionOut_PrefKey), EGuiVisibility.Hidden); 
	        Log.d("AdvancedSettingsAct", "Audio Effects API available, not displaying NR Tx");
        }	        	
        else
        	Log.d("AdvancedSettingsAct", "Audio Effects API not available, using existing visibility setting to display NR Tx");

		// The tail length entry is always hidden from the generic visibility map; its text and
		// enabled state are still managed by ArrangeAECTailLengthValues.
		visibilityMap.put(guiKeys.getGuiKey(R.string.ECTailLen_PrefKey), EGuiVisibility.Hidden); 
		// hide Automatic Gain Control if the OS layer doesn't support it

		if(!SoundManager.isAutomaticGainControlAvailable()) { 
	        visibilityMap.put(guiKeys.getGuiKey(R.string.AutoGainControl_PrefKey), EGuiVisibility.Hidden); 
		}
		
		if(!SoundManager.isLowLatencyFeatureAvailable()) { 
	        visibilityMap.put(guiKeys.getGuiKey(R.string.LowLatencyControl_PrefKey), EGuiVisibility.Hidden); 
		}
		
		// On CPUs that are not classed as very fast, every OPUS FB and SILK HD/WB entry is hidden
		// on both cellular and Wi-Fi lists.
		if(!Utils.isVeryFastCPU()) {
        	visibilityMap.put(guiKeys.getGuiKey(R.string.OPUSFB_PrefKey), EGuiVisibility.Hidden);
        	visibilityMap.put(guiKeys.getGuiKey(R.string.OPUSFB_Wifi_PrefKey), EGuiVisibility.Hidden);
        	visibilityMap.put(guiKeys.getGuiKey(R.string.SILKHD_PrefKey), EGuiVisibility.Hidden);
        	visibilityMap.put(guiKeys.getGuiKey(R.string.SILKHD_Wifi_PrefKey), EGuiVisibility.Hidden);
        	visibilityMap.put(guiKeys.getGuiKey(R.string.SILKWB_PrefKey), EGuiVisibility.Hidden);
        	visibilityMap.put(guiKeys.getGuiKey(R.string.SILKWB_Wifi_PrefKey), EGuiVisibility.Hidden);
		}
		           
        // Show cellular codecs list entries only if the device has a SIM card
        EGuiVisibility codecsListVisibility = Utils.isSIMcardAvailable() ? EGuiVisibility.Enabled : EGuiVisibility.Hidden;
        // Unlike the hides above, this assignment can also set Enabled, so with a SIM card present
        // it replaces any visibility these two keys had earlier in the map.
        visibilityMap.put(guiKeys.getGuiKeyByPrefName(LocalString.getStr(R.string.CellCodecsScreen_PrefKey)), codecsListVisibility);
        visibilityMap.put(guiKeys.getGuiKeyByPrefName(LocalString.getStr(R.string.CellVideoCodecsScreen_PrefKey)), codecsListVisibility);
        
        return visibilityMap;
    }

    @Override
	protected String getStringValue(Object setting, String prefKey){
		// The setting object is the ESetting tag attached to the preference key; a missing tag is
		// treated as a configuration error and raises an exception that names the key.
		ESetting eSetting = (ESetting) setting;
		if(eSetting == null){
			throw new RuntimeException("Invalid setting object: " + prefKey);
		}
		
		return mSettingsUiCtrl.getStr(eSetting);
	}
	
	@Override
	protected boolean getBoolValue(Object setting, String prefKey) {
		ESetting eSetting = (ESetting) setting;
		if(eSetting == null){
			throw new RuntimeException("Invalid setting object: " + prefKey);
		}
		return mSettingsUiCtrl.getBool(eSetting);		
	}

	@Override
	protected void setStringValue(Object setting, String prefKey, String stringValue) {
		ESetting eSetting = (ESetting) setting;
		// System DNS servers 1 and 2 are written only by updateSystemDnsServers, so edits arriving
		// here for them are dropped silently.
		if (eSetting == ESetting.DnsServer1 || eSetting == ESetting.DnsServer2) {
			// never allow manual editing of system servers
		}
		else {
			// The null check comes after the DNS comparisons; a null setting fails both
			// comparisons and still reaches this exception.
			if(eSetting == null)
				throw new RuntimeException("Invalid setting object: " + prefKey);
	
			mTransaction.set(eSetting, stringValue);
		}
		
	}
	@Override
	protected void setBoolValue(Object setting, String prefKey, boolean boolValue) {		
		ESetting eSetting = (ESetting) setting;
    	if(eSetting == null)
    		throw new RuntimeException("Invalid setting object: " + prefKey);
    	
    	// Boolean edits are only staged here; nothing is stored until onStop commits the
    	// transaction.
    	mTransaction.set(eSetting, boolValue);
		
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("AdvancedSettingsAct", "onCreate()");

        super.onCreate(savedInstanceState);

        // LocalString must have a context before any of the getStr lookups below resolve
        // preference keys.
        LocalString.setContext(getApplicationContext());
        
        mG729Preference = (CheckBoxPreference) findPreference(getText(R.string.G729_PrefKey));
        mG729WifiPreference = (CheckBoxPreference) findPreference(getText(R.string.G729_Wifi_PrefKey));
        mAMRWBPreference = (CheckBoxPreference) findPreference(getText(R.string.AMRWB_PrefKey));
        mAMRWBWifiPreference = (CheckBoxPreference) findPreference(getText(R.string.AMRWB_Wifi_PrefKey));

        // These lookups cast without null checks, so each key must exist in the advanced_settings
        // XML or onCreate fails. Each validator type limits what the user can enter in its field.
        CustomEditTextPreference mStunPreference = (CustomEditTextPreference) findPreference(LocalString
                .getStr(R.string.StunSrv_PrefKey));
        mStunPreference
                .setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eStunServer);
        
        CustomEditTextPreference mRTPPortPreference = (CustomEditTextPreference) findPreference(LocalString
                .getStr(R.string.RTPPortStart_PrefKey));
        mRTPPortPreference
                .setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eRtpPortInterval);

        CustomEditTextPreference mQoSSipDscpValuePreference = (CustomEditTextPreference) findPreference(LocalString
                .getStr(R.string.QosSipDscpValue_PrefKey));
        mQoSSipDscpValuePreference
                .setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eQosSipDscpValue);

        CustomEditTextPreference mQoSRtpDscpValuePreference = (CustomEditTextPreference) findPreference(LocalString
                .getStr(R.string.QosRtpDscpValue_PrefKey));
        mQoSRtpDscpValuePreference
                .setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eQosRtpDscpValue);

        CustomEditTextPreference mECTailPreference = (CustomEditTextPreference) findPreference(LocalString
                .getStr(R.string.ECTailLen_PrefKey));
        mECTailPreference
                .setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eTailLenInterval);        

        // field validation for manual dns emulator entries
        CustomEditTextPreference mDns3Preference = (CustomEditTextPreference) findPreference(LocalString
                .getStr(R.string.DnsServer3_PrefKey));
        mDns3Preference
                .setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eDnsServer);

        CustomEditTextPreference mDns4Preference = (CustomEditTextPreference) findPreference(LocalString
                .getStr(R.string.DnsServer4_PrefKey));
        mDns4Preference
                .setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eDnsServer);
        
        // Only the keys listed here are sent to onPreferenceClick, where each one is handled.
        setClickablePreferences(new int[] { R.string.SendLog_PrefKey,
                R.string.DeleteLog_PrefKey, R.string.CallStatistics_PrefKey,
                R.string.Stun3G_PrefKey, R.string.Stun_PrefKey,
                R.string.Qos_PrefKey, R.string.DnsSrv_PrefKey,
                R.string.DnsServers_PrefKey });
        

        mVerifyTLS = (CheckBoxPreference) findPreference(getText(R.string.VerifyTLSCert_PrefKey));
        
        mEchoCancelationEnabled = (CheckBoxPreference) findPreference(getText(R.string.EchoCancellation_PrefKey));
        // Only these four preferences get this activity as change listener, so onPreferenceChange
        // sees only their keys.
        mEchoCancelationEnabled.setOnPreferenceChangeListener(this);

        mAudioApiPreference = (ListPreference) findPreference(LocalString.getStr(R.string.AudioApiType_PrefKey));    
        mAudioApiPreference.setOnPreferenceChangeListener(this);

        mAECPreference = (ListPreference) findPreference(LocalString.getStr(R.string.AECMode_PrefKey));
        mAECPreference.setOnPreferenceChangeListener(this);
        
        mLowLatencyFeatureEnabled = (CheckBoxPreference) findPreference(getText(R.string.LowLatencyControl_PrefKey));
        mLowLatencyFeatureEnabled.setOnPreferenceChangeListener(this);
    }
    
	@Override
	protected void onConnected(IUIController uiController){ // override if some app-specific controller events are necessary
        Log.d("AdvancedSettingsAct", "onConnected()");
        
		super.onConnected(uiController);
		
		// Licence and feature checks need the UI controller, which is why they run here rather
		// than in onCreate.
		ILicenseUiCtrlActions licenseUICtrl = mUiController.getLicenseUICBase().getUICtrlEvents();

        if (!licenseUICtrl.isLicensed(ELicenseType.eG729License)) {
            mG729Preference.setChecked(false);
            mG729Preference.setEnabled(false);

            mG729WifiPreference.setChecked(false);
            mG729WifiPreference.setEnabled(false);
        }
        
        if (!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureAmrwb)) {
            mAMRWBPreference.setChecked(false);
            mAMRWBPreference.setEnabled(false);

            mAMRWBWifiPreference.setChecked(false);
            mAMRWBWifiPreference.setEnabled(false);
        }
       
        // hide tsm option, if not supported
        if(!mSettingsUiCtrl.getBool(ESetting.FeatureTsmTunnel)) {
        	// The traversal-strategy list loses its TSM choice when tunnelling is unsupported. The
        	// new arrays are one element shorter, so the list is expected to contain exactly one
        	// value that parses as Tsm.
        	ListPreference mNetworkTravStrategyPref = (ListPreference) findPreference(getText(R.string.NetworkTravStrategy_PrefKey));
        	if(mNetworkTravStrategyPref != null) {
        		final CharSequence[] entries = mNetworkTravStrategyPref.getEntries();
        		final CharSequence[] entryValues = mNetworkTravStrategyPref.getEntryValues();
        		// For example, four entries with one Tsm value become three; j advances only for
        		// kept items, so entries and values stay paired at the same index.
        		CharSequence[] newEntries = new CharSequence[entries.length - 1]; // new array with entries should be shorter by item which should be omitted
        		CharSequence[] newEntryValues = new CharSequence[entries.length - 1]; // new array with entry values should be shorter by item which should be omitted
        		int j = 0;
        		
        		for(int i = 0; i < entryValues.length; i++) { 
        			ETravStrategy travStrat = ETravStrategy.valueOfIgnoreCase(entryValues[i].toString());
        			if(travStrat != ETravStrategy.Tsm) {
        				newEntries[j] = entries[i]; 
        				newEntryValues[j++] = entryValues[i]; 
        			}
        		}
        		
        		mNetworkTravStrategyPref.setEntries(newEntries);
        		mNetworkTravStrategyPref.setEntryValues(newEntryValues);
        	}
        }

        bInitialVerifyTLS = mVerifyTLS.isChecked();
        
        // Prepares the sortable codec checkboxes in the whole screen tree, using the controller
        // for their current priorities.
        SortableCheckBoxPref.sPrepareSortableCheckBoxPrefs(getPreferenceScreen(), mSettingsUiCtrl);
        
		// The AEC mode list is usable only while echo cancellation is checked.
		if (!mEchoCancelationEnabled.isChecked()) {
			mAECPreference.setEnabled(false);
		}
		else
			mAECPreference.setEnabled(true);
		
		String newValue = mAudioApiPreference.getValue();
		// The audio API choice is arranged first because it may replace the AEC entries and value
		// that the tail-length step then reads.
		ArrangeAudioApiTypeList(newValue);
		
		ArrangeAECTailLengthValues(mAECPreference.getValue());
		
		// set the state of dependent fields
		updateStunSrvVisibility();
		// Brings the STUN server and DSCP fields into step with their enabling checkboxes after
		// the stored values are loaded.
		updateQosDscpValuesVisibility();
	}

    @Override
    protected void onResume() {
        super.onResume();

        if(mUiController != null)
        	mUiController.apkGoesToForeground();
            
        // A log upload whose dialog was left without a button press is restarted and registered
        // again with the base class.
        if (mReturnAlertDialogToForeground) {
            mBsl.uploadFile();
            setBriaSendLog(mBsl);
        }
    }

	private void updateStunSrvVisibility() {
		CheckBoxPreference mStun3GPreference = (CheckBoxPreference) findPreference(getText(R.string.Stun3G_PrefKey));
        CheckBoxPreference mStunPreference = (CheckBoxPreference) findPreference(getText(R.string.Stun_PrefKey));
        EditTextPreference mStunServPreference = (EditTextPreference) findPreference(getText(R.string.StunSrv_PrefKey));
		// Either STUN checkbox enables the shared server field; a missing checkbox counts as
		// unchecked.
		boolean bStunEnabled = (mStun3GPreference != null && mStun3GPreference.isChecked()) || (mStunPreference != null && mStunPreference.isChecked());
		
        if (mStunServPreference != null)
        	mStunServPreference.setEnabled(bStunEnabled);
    }

    private void updateQosDscpValuesVisibility() {
        CheckBoxPreference mQosPreference = (CheckBoxPreference) findPreference(getText(R.string.Qos_PrefKey));
        EditTextPreference mQosSipPreference = (EditTextPreference) findPreference(getText(R.string.QosSipDscpValue_PrefKey));
        EditTextPreference mQosRtpPreference = (EditTextPreference) findPreference(getText(R.string.QosRtpDscpValue_PrefKey));
        boolean qosEnabled = mQosPreference != null && mQosPreference.isChecked();

        // The two DSCP fields are updated together and only when both exist, so their enabled
        // states always match.
        if (mQosSipPreference != null && mQosRtpPreference != null) {
        	mQosSipPreference.setEnabled(qosEnabled);
        	mQosRtpPreference.setEnabled(qosEnabled);
        }
    }
    
    /**
     * @param prefkeyId - the prefkeyId of the codecs screen associated with the audio codecs (parent preference of the SortableCheckBoxPref list)
     * @param eSetting - the setting ID of the codecs property (codecs priorities) that corresponds to the preferences in the screen (example: CodecPrioritiesWiFi and VideoCodecPrioritiesCell)
     * @param tran - settings update transaction
     */
    private void updateCodecPriorities(int prefkeyId, ESetting eSetting, ISettings<ESetting> tran) {
    	// If the screen is hidden, it is not found in the tree and its stored priorities are left
    	// untouched.
    	PreferenceGroup mCodecPrefs = (PreferenceGroup) findPreference(LocalString.getStr(prefkeyId));
    	if(mCodecPrefs == null) {
    		Log.w("AdvancedSettingsAct", "codec screen with prefKey==" + LocalString.getStr(prefkeyId) + " is hidden");
    		return;
    	}
    	// Starts from the stored map, so codecs without a sortable checkbox on this screen keep
    	// their existing priority.
    	Map<ECodecType, Integer> priorities = mSettingsUiCtrl.getMap(eSetting, ECodecType.class, Integer.class);
        final int cnt = mCodecPrefs.getPreferenceCount();
        for(int i = 0; i < cnt; ++i) {
        	Preference prefI = mCodecPrefs.getPreference(i);
        	if(prefI instanceof SortableCheckBoxPref) {
        		// The codec comes from the ESetting tag behind the preference key rather than from
        		// the key text.
        		ESetting setting = (ESetting) mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefI.getKey()).getTag();
        		ECodecType eCodecType = ECodecType.getCodecType(setting);
        		// The display order is negated, so a higher position gives a larger priority. For
        		// example, orders 0, 1 and 2 give priorities 0, -1 and -2, and the top codec wins.
        		int priority = -(prefI.getOrder());
        		priorities.put(eCodecType, priority);
        	}
        }
        tran.set(eSetting, priorities);
    }
    
    

    @Override
    protected void onStop() {
    	
    	// Before the service connection nothing was loaded, and nothing is saved.
    	if (mSettingsUiCtrl == null) {
    		super.onStop();
    		return;
    	}
    	// The transaction must exist before the codec updates and before super.onStop, which
    	// writes the remaining values through setStringValue and setBoolValue.
    	mTransaction = mSettingsUiCtrl.startUpdateTransaction();
    	
    	updateCodecPriorities(R.string.CellCodecsScreen_PrefKey, ESetting.CodecPrioritiesCell, mTransaction);
    	updateCodecPriorities(R.string.WiFiCodecsScreen_PrefKey, ESetting.CodecPrioritiesWifi, mTransaction);
    	updateCodecPriorities(R.string.CellVideoCodecsScreen_PrefKey, ESetting.VideoCodecPrioritiesCell, mTransaction);
    	updateCodecPriorities(R.string.WiFiVideoCodecsScreen_PrefKey, ESetting.VideoCodecPrioritiesWifi, mTransaction);
    	
    	super.onStop(); // handles settings update
    	
    	// Committing after the base class means one commit covers the codec orders and all other
    	// edits. The toast appears only when the commit reports a real change.
    	boolean settingsReallyUpdated = mTransaction.commitUpdates();
    	if(settingsReallyUpdated)
   			CustomToast.makeCustText(this, this.getResources().getString(R.string.tSettingsUpdated), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mUiController != null)
        	mUiController.apkGoesToBackground(false);
        
        // True only while a send-log helper exists and its alert dialog has not yet been answered.
        mReturnAlertDialogToForeground = ((mBsl != null) && (!mBsl.isAlertDialogButtonTriggered())) ? true : false;
    }
    
    private IStBarUICtrlEvents getStBarUICtrlEvents() {
	   	// Valid only after onConnected has set mUiController.
	   	return mUiController.getStatusBarUICBase().getUICtrlEvents(); 
    }
    
    @Override
    public void onBackPressed() {
        // Back does not just pop this activity; it opens MainActivity with the settings action and
        // then finishes this one.
        Intent intent = new Intent(AdvancedSettingsAct.this, MainActivity.class);
        intent.setAction("ACTION_WIDGET_SMP_SETTINGS");
        startActivity(intent);
        finish();
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
    	// The base class does its shared click work first, and the specific keys are handled after
    	// it.
    	super.onPreferenceClick(preference);	// do common work

        final String prefKey = preference.getKey();
    	Log.d("AdvancedSettingsAct", "OnPreferenceClick() preference = " + prefKey);
    	
        // NOTE active codecs are updated in onStop();        

        if (prefKey.equals(LocalString.getStr(R.string.SendLog_PrefKey)))
        {
            // The stored setting is the fallback. The live checkbox wins because edits are only
            // committed in onStop, so it may hold an unsaved change.
            boolean sendSimplifiedLog = mSettingsUiCtrl.getBool(ESetting.VerboseLogging);
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.VerboseLogging_PrefKey));
            if (pref != null) {
            	sendSimplifiedLog = pref.isChecked(); // get current pref state
            }
            
            IStBarUICtrlEvents stb = getStBarUICtrlEvents();
            
            // A fresh helper is made for every click and kept in mBsl so onPause and onResume can
            // track its dialog.
            mBsl = new BriaSendLog(this, mUiController, stb, sendSimplifiedLog);
            mBsl.uploadFile();
            setBriaSendLog(mBsl);
            return true;
        }

        if (prefKey.equals(LocalString.getStr(R.string.DeleteLog_PrefKey)))
        {
            // The status bar reports whether the log file was deleted, as a status message on
            // success or an error message on failure.
            boolean logWasDeleted = Log.deleteFile();
            StatusMessage.EStatusMsgCategory category = StatusMessage.EStatusMsgCategory.OTHER_CATEGORY; 
            
            if(logWasDeleted) {
            	getStBarUICtrlEvents().sendNewStatusMsg(LocalString.getStr(R.string.tStatusBarMessageLogDeleted), category);
            }
            else {
            	getStBarUICtrlEvents().sendNewErrorMsg(LocalString.getStr(R.string.tStatusBarMessageCantDeleteLog), category);
            }

            return true;
        }

        if (prefKey.equals(LocalString.getStr(R.string.CallStatistics_PrefKey)))
        {
            CallStatisticsDialog csd = new CallStatisticsDialog(this);

            csd.show();

            return true;
        }
        
        // UI consistency
        if (prefKey.equals(LocalString.getStr(R.string.Stun3G_PrefKey))
        	|| (prefKey.equals(LocalString.getStr(R.string.Stun_PrefKey)))) { 
       		updateStunSrvVisibility();
       		return true;
        }
        if (prefKey.equals(LocalString.getStr(R.string.Qos_PrefKey))) { 
            updateQosDscpValuesVisibility();
            return true;
        }
        
        // field used as enabler for DnsServers PrefScreen
        if (prefKey.equals(LocalString.getStr(R.string.DnsSrv_PrefKey))) {
            // Enables or disables the DNS servers sub-screen, then falls through to return false,
            // as does the DNS servers click after refreshing the system servers.
            CheckBoxPreference dnsSrvPref = (CheckBoxPreference) findPreference(getText(R.string.DnsSrv_PrefKey));
            PreferenceScreen dnsServersPref = (PreferenceScreen) findPreference(getText(R.string.DnsServers_PrefKey));
            boolean dnsSrvEnabled = (dnsSrvPref != null && dnsSrvPref.isChecked());
            
            if (dnsServersPref != null)
                dnsServersPref.setEnabled(dnsSrvEnabled);
        }
        if (prefKey.equals(LocalString.getStr(R.string.DnsServers_PrefKey))) {
        	updateSystemDnsServers();
        }

        return false;
    }
    
    private void ArrangeAudioApiTypeList(String newValue) {
		// findIndexOfValue gives -1 for an unknown value, which takes the else branch like any
		// index other than 1.
		int idx = mAudioApiPreference.findIndexOfValue(newValue);
        CheckBoxPreference autoGainControl = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.AutoGainControl_PrefKey));
		String ecTech = mAECPreference.getValue();
		
	 	// Index 1 limits the AEC list to the OSL choices, disables automatic gain control, and is
	 	// the only case that enables the low-latency option.
	 	if (idx == 1) { // Autogain is disabled - select only from the OSL echo cancel choices
			mAECPreference.setEntries(R.array.AECTypeChoiceOSL);
			mAECPreference.setEntryValues(R.array.AECTypeValuesOSL);
			
			if (ecTech != null) {
				// A current AEC value of "1" is replaced with "0" before being stored, because it
				// is not offered in this branch. Any other value is kept.
				if (ecTech.matches("1")) ecTech = "0";
				mAECPreference.setValue(ecTech); // reasonable default
			}
			
			if (autoGainControl != null)
				autoGainControl.setEnabled(false);
			
	   		mLowLatencyFeatureEnabled.setEnabled(true);
    	}
		else { // Autogain is enabled
			// Check if the AEC AudioEffect is supported, otherwise, only choose from the OSL choices
    		if (SoundManager.isAcousticEchoCancelerAvailable()) {
				mAECPreference.setEntries(R.array.AECTypeChoice);
				mAECPreference.setEntryValues(R.array.AECTypeValues);
				
				if (ecTech != null) {
					mAECPreference.setValue(ecTech);
				}
    		}
    		else {
    			mAECPreference.setEntries(R.array.AECTypeChoiceOSL);
    			mAECPreference.setEntryValues(R.array.AECTypeValuesOSL);
				
				if (ecTech != null) {
					mAECPreference.setValue(ecTech);
				}
    		}

			if (autoGainControl != null)
				autoGainControl.setEnabled(true);
			
	        // Outside index 1 the low-latency checkbox is disabled, whatever its checked state.
	        mLowLatencyFeatureEnabled.setEnabled(false);
		}
    }
    
	private void ArrangeAECTailLengthValues(String newValue)
	{
		
    	CustomEditTextPreference mECTailPreference = (CustomEditTextPreference) findPreference(LocalString
                .getStr(R.string.ECTailLen_PrefKey));

    	if (mECTailPreference != null)
    	{
    		// At change time the AEC preference still holds its old value. If that old value is
    		// "2", the user's current tail text is saved before it can be overwritten. Otherwise
    		// the remembered value is reset from the low-latency checkbox.
    		if (mAECPreference.getValue().matches("2"))
    			sECTailWBRTC = mECTailPreference.getText();
    		else
    		if (mLowLatencyFeatureEnabled != null)
			{
				if (mLowLatencyFeatureEnabled.isChecked())
					sECTailWBRTC = "10"; // set to 10 for lower latency enabled
				else
					sECTailWBRTC = "20";
			}
    		
    		
    		// For example, with low latency checked and a switch from "0" to "2", the field is set
    		// to "10" and enabled. Any new value other than "2" shows "0" and locks the field.
    		if (newValue.matches("2"))
    		{
    			mECTailPreference.setText(sECTailWBRTC);
    			mECTailPreference.setEnabled(true);
    		} else {
    			mECTailPreference.setText("0");
    			mECTailPreference.setEnabled(false);
    		}
    	}
	}
	
    private void updateSystemDnsServers() {
        // Fallback servers, used when the system reports none or reports an invalid address.
        String mDns1 = "8.8.8.8";
        String mDns2 = "8.8.4.4";

        ArrayList<String> servers = new ArrayList<String>();
        
		try {
			// SystemProperties is reached through reflection; its static get is invoked with a
			// null receiver for each property name.
			Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
		    Method method = SystemProperties.getMethod("get", new Class[] { String.class });

		    for (String name : new String[] {"net.dns1", "net.dns2", "net.dns3", "net.dns4" }) {
		        String value = (String)method.invoke(null, name);
		        // Empty values and duplicates are skipped, so the list holds distinct servers in
		        // property order.
		        if (value != null && !value.equals("") && !servers.contains(value))
		        	servers.add(value);
		    }
		}
		catch (ClassNotFoundException cnfe) {
			// Any reflection failure is only printed, which leaves the list empty so both
			// fallbacks are used.
			cnfe.printStackTrace();
		}
		catch (NoSuchMethodException nsme) {
			nsme.printStackTrace();
		}
		catch (InvocationTargetException ite) {
			ite.printStackTrace();
		}
		catch (IllegalAccessException iae) {
			iae.printStackTrace();
		}
		
		if(!servers.isEmpty()) {
			// Each of the first two entries is validated on its own. An invalid first entry keeps
			// the first fallback, while a valid second entry is still used.
			if(Validator.isValidIpAddress(servers.get(0)))
				mDns1 = servers.get(0);
			if(servers.size()>1 && Validator.isValidIpAddress(servers.get(1)))	
				mDns2 = servers.get(1);
		}
				
		// Overwrite currently saved system DNS servers
		if(!mSettingsUiCtrl.getStr(ESetting.DnsServer1).equals(mDns1))
			mSettingsUiCtrl.set(ESetting.DnsServer1, mDns1);
		if(!mSettingsUiCtrl.getStr(ESetting.DnsServer2).equals(mDns2))
			mSettingsUiCtrl.set(ESetting.DnsServer2, mDns2);
		
    }    
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
    	// Returning true accepts the change; false, given for keys not handled here, makes the
    	// preference keep its old value.
    	boolean retValue = true;
    	
    	final String prefKey = preference.getKey();
  		
        if (prefKey.equals(LocalString.getStr(R.string.AudioApiType_PrefKey))) {
        	ArrangeAudioApiTypeList(newValue.toString());
        }
        else if (prefKey.equals(LocalString.getStr(R.string.AECMode_PrefKey))) {
        	ArrangeAECTailLengthValues(newValue.toString());
        }
        else if (prefKey.equals(LocalString.getStr(R.string.EchoCancellation_PrefKey))) {       		
       		// The checkbox still holds its pre-change state here. Checked means it is being
       		// cleared, so the AEC list is disabled, and the reverse enables it.
       		if (mEchoCancelationEnabled.isChecked()) {
       			mAECPreference.setEnabled(false);
       		}
       		else
       			mAECPreference.setEnabled(true);
        }
        else if (prefKey.equals(LocalString.getStr(R.string.LowLatencyControl_PrefKey))) {
        	
        	CustomEditTextPreference mECTailPreference = (CustomEditTextPreference) findPreference(LocalString
                    .getStr(R.string.ECTailLen_PrefKey));
        	
     		if (mECTailPreference != null)
     		{
     			// A checkbox reports its new state as a Boolean. Checked sets the tail text to
     			// "10" and unchecked sets it to "20", matching the values
     			// ArrangeAECTailLengthValues uses.
     			if (Boolean.TRUE.equals(newValue)) {
     				mECTailPreference.setText("10");
     			}
     			else {
     				mECTailPreference.setText("20");
     			}
     		}
        }
        else
        {
        	retValue = false;
        }
        
        return retValue;
    }

	
}
