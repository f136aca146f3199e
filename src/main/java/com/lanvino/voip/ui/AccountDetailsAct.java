/*
 * Presents the settings form for one VoIP account, either editing an existing account or filling
 * in a new one built from a template, and hands the result back to the accounts controller.
 * onCreate loads the layout, attaches validators, looks up the preference handles and registers
 * listeners. onConnected then fetches the controllers and picks mAccount from the current account
 * action, and only after that calls the base class, so every value hook that dereferences mAccount
 * has an account to use. getPreferenceVisibilities layers feature, billing and account-state rules
 * over the template or controller visibility map, while the value hooks route dial-plan settings
 * into per-rule element maps. onStop saves through changeAccount or createAccount, after which a
 * new account is treated as an edit, and each of eight dial-plan test rows is recomputed whenever
 * one of its inputs changes.
 */
package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.DialPlanHelper;
import com.lanvino.common.controller.accounts.DialPlanHelper.DialPlan;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomEditTextPreference.EPreferenceValidationMethod;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Serves as the dialog click listener (the positive button finishes the screen), as the change
 * listener for the 32 dial-plan input preferences, and as an accounts observer that refreshes the
 * points balance shown for this account.
 */
public class AccountDetailsAct extends SettingsActivityBase
                               implements DialogInterface.OnClickListener, Preference.OnPreferenceChangeListener, IAccountsUiCtrlObserver
{
    private static final String TAG = "AccountDetailsAct";

    /**
     * Video checkboxes. updateVideoPrefs enables the three dependent ones from mEnableVideoChk's
     * state, and it runs in onConnected and on each click of the video checkbox.
     */
    private CheckBoxPreference      mEnableVideoChk;
    private CheckBoxPreference      mAlwaysOfferVideoChk;
    private CheckBoxPreference      mAutoSendVideoChk;
    private CheckBoxPreference      mAutoSpeakerOnChk;
    /**
     * Its checked state gates mPresAgentChk and both refresh edits through updateImPresPrefs.
     */
    private CheckBoxPreference      mImAndPresChk;
    private CheckBoxPreference      mPresAgentChk;
    
    /**
     * mSMSPresChk gates mSplitSMSPresChk through updateSMSPresPrefs.
     */
    private CheckBoxPreference		mSMSPresChk;
    private CheckBoxPreference		mSplitSMSPresChk;
    
    /**
     * Both refresh fields also get the ePublishSubscribeRefresh validator from the static pair
     * list.
     */
    private CustomEditTextPreference mPublishRefreshEdit;
    private CustomEditTextPreference mSubscribeRefreshEdit;

	/**
	 * Per-account "use over mobile data" checkbox. updateValues clears mAllowVoipCallsButton
	 * whenever this one is checked, and a click on it rebuilds the mobile-data calling mode list.
	 */
	private CheckBoxPreference      mUseWhenAvailableButton;
	private CheckBoxPreference      mAllowVoipCallsButton;
	/**
	 * setupMobileDataCallingModes rebuilds its entries and values, so the shown options depend on
	 * the account flags and the app settings, not only on the layout.
	 */
	private CustomListPreference	mobileDataCallingModeList;
	/**
	 * In onConnected its entries are swapped for the arrays without TLS when the hide-TLS feature
	 * setting is on.
	 */
	private CustomListPreference	mSipTransportList;

    /**
     * Both controllers stay null until onConnected. onStop checks mAccountsUiCtrl for null, so
     * nothing is saved before the connection exists.
     */
    private IAccountsUiCtrlActions  mAccountsUiCtrl;
    /**
     * Held apart from the inherited mSettingsUiCtrl; disablePrefsForEnabledAccount reads the
     * variant flag from this field.
     */
    private ISettingsUiCtrlActions mSettingUiCtrl;
    /**
     * The last dialog shown by showAlertDialog; its OK handler sets this back to null.
     */
    private AlertDialog             mAlertDialog;
    /**
     * The mobile-data checkbox handler raises this when the change affects the live connection.
     * onStop then asks the accounts controller to reInit and clears it, and onCreate and onDestroy
     * clear it as well.
     */
    private boolean shouldReinit = false;
    
    /**
     * For eCreateNew this is a fresh Account built from the template and not yet known to the
     * controller; saveChanges replaces it with the created account.
     */
    private Account                 mAccount;
    /**
     * Only eEdit and eCreateNew are handled. For any other value getPreferenceVisibilities returns
     * null and saveChanges does nothing.
     */
    private EAccountAction          meAccountAction;
    /**
     * onNewIntent sets this so that onDestroy starts a replacement instance after this one
     * finishes.
     */
    private boolean					mbStartAnotherInstanceOnDestroy = false;

    /**
     * Static, so the first onCreate builds it and later instances reuse it. Each pair holds the
     * string resource id of a preference key and the validation method given to that
     * CustomEditTextPreference.
     */
    private static ArrayList<Pair<Integer, EPreferenceValidationMethod>> msCustomEditPrefKey_ValidationMethod_pairs;

    /**
     * Chooses the layout with Utils' variant check. onCreate dereferences the results of its
     * lookups, so every key it binds must exist in whichever layout is loaded here.
     */
    @Override
    protected void loadPreferencesFromResource()
    {
    	if (Utils.isGenbandAny()) {
    		addPreferencesFromResource(R.xml.account_details_genband);
    	} else {
    		addPreferencesFromResource(R.xml.account_details);
    	}
    }

    /**
     * Eight dial-plan test rows, each with five fields: number to test, match, remove prefix, add
     * prefix and result. Only the result is computed here. getStringValue returns "" and
     * setStringValue ignores keys starting with "DialPlanResult", so results are never stored in
     * the account.
     */
    private CustomEditTextPreference mDialPlanNumberToTest1;
    private CustomEditTextPreference mDialPlanNumberToTest2;
    private CustomEditTextPreference mDialPlanNumberToTest3;
    private CustomEditTextPreference mDialPlanNumberToTest4;
    private CustomEditTextPreference mDialPlanNumberToTest5;
    private CustomEditTextPreference mDialPlanNumberToTest6;
    private CustomEditTextPreference mDialPlanNumberToTest7;
    private CustomEditTextPreference mDialPlanNumberToTest8;
    private CustomEditTextPreference mDialPlanResult1;
    private CustomEditTextPreference mDialPlanResult2;
    private CustomEditTextPreference mDialPlanResult3;
    private CustomEditTextPreference mDialPlanResult4;
    private CustomEditTextPreference mDialPlanResult5;
    private CustomEditTextPreference mDialPlanResult6;
    private CustomEditTextPreference mDialPlanResult7;
    private CustomEditTextPreference mDialPlanResult8;
    private CustomEditTextPreference mMatchNum1;
    private CustomEditTextPreference mMatchNum2;
    private CustomEditTextPreference mMatchNum3;
    private CustomEditTextPreference mMatchNum4;
    private CustomEditTextPreference mMatchNum5;
    private CustomEditTextPreference mMatchNum6;
    private CustomEditTextPreference mMatchNum7;
    private CustomEditTextPreference mMatchNum8;
    private CustomEditTextPreference mRemovePrefix1;
    private CustomEditTextPreference mRemovePrefix2;
    private CustomEditTextPreference mRemovePrefix3;
    private CustomEditTextPreference mRemovePrefix4;
    private CustomEditTextPreference mRemovePrefix5;
    private CustomEditTextPreference mRemovePrefix6;
    private CustomEditTextPreference mRemovePrefix7;
    private CustomEditTextPreference mRemovePrefix8;
    private CustomEditTextPreference mAddPrefix1;
    private CustomEditTextPreference mAddPrefix2;
    private CustomEditTextPreference mAddPrefix3;
    private CustomEditTextPreference mAddPrefix4;
    private CustomEditTextPreference mAddPrefix5;
    private CustomEditTextPreference mAddPrefix6;
    private CustomEditTextPreference mAddPrefix7;
    private CustomEditTextPreference mAddPrefix8;

    /**
     * Builds the final visibility map in a fixed order: start map, IM/SMS and call-control rules
     * for non-XMPP accounts, video, points, push, IMAP sync, hideEmptyGroups, then the read-only
     * pass. Later puts overwrite earlier ones. The read-only pass comes last and only turns null
     * or Enabled entries into Readonly, so it never reveals a hidden key. Returns null when the
     * action is neither edit nor create, or when a new account has no template.
     */
    @Override
    protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities()
    {
        // Get visibilities
        Map<IGuiKey, EGuiVisibility> visibilities;
        // Editing starts from the map the accounts controller keeps for this account.
        if( meAccountAction == EAccountAction.eEdit ) {
            visibilities = mAccountsUiCtrl.getAccGuiVisibilities(mAccount);

        }
        else if( meAccountAction == EAccountAction.eCreateNew ) {
            if( EAccountAction.eCreateNew.getAccountTemplate() == null ) {
                Log.e(TAG, "Account template not defined for new account!");
                return null;
            }
            // A new account starts from the template's add-screen visibilities.
            visibilities = EAccountAction.eCreateNew.getAccountTemplate().getVisibilitiesForAdd();
        }
        else {
            Log.e(TAG, "Account action not defined!");
            return null;
        }

        // Modify visibilities
        IGuiKeyMap guiKeyMap = mSettingsUiCtrl.getGuiKeyMap();
        // The IM, SMS and call-control rules apply to every account type except XMPP; XMPP
        // accounts keep the start map for those keys.
        if(mAccount.getType() != EAccountType.Xmpp) {
            
            if (mSettingsUiCtrl.getBool(ESetting.FeatureImps)) {
                //Define visibilities
                EGuiVisibility vImAndPresenceCateg_Prev = visibilities.get(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAndPresenceCateg_PrefKey)));
                EGuiVisibility vAccountImPres_Prev = visibilities.get(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMPres_PrefKey)));
                EGuiVisibility PresAgent_Prev = visibilities.get(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PresAgent_PrefKey)));
                EGuiVisibility SmsMessagingCateg_Prev = visibilities.get(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SmsMessagingCateg_PrefKey)));
                EGuiVisibility AccountSMS_Prev = visibilities.get(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountSMS_PrefKey)));
                EGuiVisibility SplitSMS_Prev = visibilities.get(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SplitSMS_PrefKey)));
                
                EGuiVisibility vImAndPresenceCateg = vImAndPresenceCateg_Prev == EGuiVisibility.Hidden ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;
                EGuiVisibility vAccountIMPres = vImAndPresenceCateg_Prev == EGuiVisibility.Hidden ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;
                EGuiVisibility vPresAgent = vImAndPresenceCateg_Prev == EGuiVisibility.Hidden ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;
                EGuiVisibility vSmsMessagingCateg = vImAndPresenceCateg_Prev == EGuiVisibility.Hidden ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;
                EGuiVisibility vAccountSMS = vImAndPresenceCateg_Prev == EGuiVisibility.Hidden ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;
                EGuiVisibility vSplitSMS = vImAndPresenceCateg_Prev == EGuiVisibility.Hidden ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;
                
                // When the IMPS billing item is not purchased and the base license is not a trial,
                // the six keys are forced to those derived values, so these features show
                // read-only or stay hidden. Purchased or trial installs take the else branch,
                // where only the per-feature app switches can hide them.
                if ((!mUiController.getBillingUICBase().getUICtrlEvents()
                        .isPurchased(EBillingItem.IMPSFeature)) && (LicenseUtil.getAppBaseLicenseType() != EBaseLicenseType.eTrial)) {
                    
                    visibilities.put(guiKeyMap
                            .getGuiKeyByPrefName(LocalString.getStr(R.string.ImAndPresenceCateg_PrefKey)), vImAndPresenceCateg);
                    visibilities.put(guiKeyMap
                            .getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMPres_PrefKey)), vAccountIMPres);
                    visibilities.put(guiKeyMap
                            .getGuiKeyByPrefName(LocalString.getStr(R.string.PresAgent_PrefKey)), vPresAgent);
                    visibilities.put(guiKeyMap
                            .getGuiKeyByPrefName(LocalString.getStr(R.string.SmsMessagingCateg_PrefKey)), vSmsMessagingCateg);
                    visibilities.put(guiKeyMap
                            .getGuiKeyByPrefName(LocalString.getStr(R.string.AccountSMS_PrefKey)), vAccountSMS);
                    visibilities.put(guiKeyMap
                            .getGuiKeyByPrefName(LocalString.getStr(R.string.SplitSMS_PrefKey)), vSplitSMS);
                } else {
                    // IM keys are hidden when the app-level ImPresence setting is off. If it is
                    // on, the start map's values for those three keys are kept.
                    if (!mSettingsUiCtrl.getBool(ESetting.ImPresence)) {
                        visibilities.put(guiKeyMap
                                .getGuiKeyByPrefName(LocalString.getStr(R.string.ImAndPresenceCateg_PrefKey)), EGuiVisibility.Hidden);
                        visibilities.put(guiKeyMap
                                .getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMPres_PrefKey)), EGuiVisibility.Hidden);
                        visibilities.put(guiKeyMap
                                .getGuiKeyByPrefName(LocalString.getStr(R.string.PresAgent_PrefKey)), EGuiVisibility.Hidden);
                    }
                    
                    // Likewise, the SMS category and its two checkboxes are hidden only when the
                    // app-level Sms setting is off.
                    if (!mSettingsUiCtrl.getBool(ESetting.Sms)) {
                        visibilities.put(guiKeyMap
                                .getGuiKeyByPrefName(LocalString.getStr(R.string.SmsMessagingCateg_PrefKey)), EGuiVisibility.Hidden);
                        visibilities.put(guiKeyMap
                                .getGuiKeyByPrefName(LocalString.getStr(R.string.AccountSMS_PrefKey)), EGuiVisibility.Hidden);
                        visibilities.put(guiKeyMap
                                .getGuiKeyByPrefName(LocalString.getStr(R.string.SplitSMS_PrefKey)), EGuiVisibility.Hidden);
                    }
                }
            } else {
                // Without the IMPS feature, all six IM and SMS keys are hidden whatever the
                // template or controller map said.
                visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAndPresenceCateg_PrefKey)),
                        EGuiVisibility.Hidden);
                visibilities.put(guiKeyMap
                        .getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMPres_PrefKey)), EGuiVisibility.Hidden);
                visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PresAgent_PrefKey)),
                        EGuiVisibility.Hidden);
                visibilities.put(guiKeyMap
                        .getGuiKeyByPrefName(LocalString.getStr(R.string.SmsMessagingCateg_PrefKey)), EGuiVisibility.Hidden);
                visibilities.put(guiKeyMap
                        .getGuiKeyByPrefName(LocalString.getStr(R.string.AccountSMS_PrefKey)), EGuiVisibility.Hidden);
                visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SplitSMS_PrefKey)),
                        EGuiVisibility.Hidden);
            }

            // All three start Hidden, so without the variant flag the call disposition, meet-me
            // and call-blocking keys are always hidden for non-XMPP accounts.
            EGuiVisibility visMMC = EGuiVisibility.Hidden;
            EGuiVisibility visCallDisp = EGuiVisibility.Hidden;
            EGuiVisibility visCallDisplayBlocking = EGuiVisibility.Hidden;
            // Under the variant flag, account settings decide: meet-me conference and the CCCD
            // flag each map straight to Enabled or Hidden.
            if (mSettingsUiCtrl.genbandEnabled()) {
                boolean enbMeetMeConf = mAccount.getBool(EAccSetting.GenbandAccEnableMeetMeConference);
                boolean enbCallBlock = mAccount.getBool(EAccSetting.GenbandAccEnableCallBlocking);
                boolean enbCCCD = mAccount.getBool(EAccSetting.GenbandAccCCCDEnable);

                if (enbMeetMeConf) {
                    visMMC = EGuiVisibility.Enabled;
                } else {
                    visMMC = EGuiVisibility.Hidden;
                }

                if (enbCCCD) {
                    visCallDisp = EGuiVisibility.Enabled;
                } else {
                    visCallDisp = EGuiVisibility.Hidden;
                }

                // Number-display blocking is shown only when call blocking is on and the CLID
                // restrict code starts with '*'. For example, "*67" gives Enabled, while "67", ""
                // or null leave it Hidden.
                if (enbCallBlock) {
                    String clidCode = mAccount.getStr(EAccSetting.GenbandAccClidRestrictCode);
                    if (!TextUtils.isEmpty(clidCode) && clidCode.charAt(0) == '*') {
                        visCallDisplayBlocking = EGuiVisibility.Enabled;
                    }
                }
            }

            // Call disposition and its client call control category share one value, and so do the
            // chairman PIN and the meet-me conference keys.
            visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CallDisposition_PrefKey)),
                    visCallDisp);
            visibilities.put(
                    guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ClientCallControlCateg_PrefKey)),
                    visCallDisp);
            visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ChairmanPin_PrefKey)),
                    visMMC);
            visibilities
                    .put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.MeetMeConf_PrefKey)), visMMC);

            visibilities.put(
                    guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CallNumberDispBlockingCateg_PrefKey)),
                    visCallDisplayBlocking);
            visibilities.put(
                    guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CallBlockingEnable_PrefKey)),
                    visCallDisplayBlocking);
        }
        
        // Modify Video category visibility according to enabled and initial Visibility settings
        if (!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureVideo) || !mSettingsUiCtrl.getBool(ESetting.VideoEnabled)) {
            // This only hides. When the app has the video feature and video is enabled, the
            // category keeps its start visibility.
            visibilities.put(
                    guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.VideoCallsCateg_PrefKey)),
                    EGuiVisibility.Hidden);
        }
        
        // The points preferences become Enabled only for provisioned accounts with the
        // account-points feature on, and the balance text is refreshed at the same time.
        if (mSettingsUiCtrl.getBool(ESetting.FeatureAccountPoints)
                && mAccount.getTemplateType() == EAccTemplateType.Provisioned) {
            visibilities.put(
                    guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PhytterSettings_PrefKey)),
                    EGuiVisibility.Enabled);
            visibilities.put(
                    guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PurchasePhytterPoints_PrefKey)),
                    EGuiVisibility.Enabled);
            visibilities.put(
                    guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PhytterPoints_PrefKey)),
                    EGuiVisibility.Enabled);
            ReadOnlyTextPreference ph_point_pref = (ReadOnlyTextPreference) findPreference(LocalString
                    .getStr(R.string.PhytterPoints_PrefKey));
            // The points preference may be absent from the loaded layout, and then the update is
            // skipped. An empty points string shows the "not available" text; any other value is
            // formatted into tBalanceFormat.
            if (ph_point_pref != null) {
                mAccountsUiCtrl.updateAccountPoints(mAccount);
                mAccount.setPhytterPoints(mAccount.getPhytterPoints());
                ph_point_pref
                        .setText("".equals(mAccount.getPhytterPoints()) ? LocalString
                                .getStr(R.string.tBalanceNotAvailable) : LocalString.getStr(
                                R.string.tBalanceFormat,
                                mAccount.getPhytterPoints()));
            }
        }
        
        //Show PushNotifications pref if feature is on at app level and server url is set
        if (mSettingsUiCtrl.getBool(ESetting.FeaturePush)
                && !TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.PushServerUrl))) {
            // The push preference and the reachability category are shown or hidden together. An
            // empty push server URL hides both even when the feature is on and the template
            // enables them.
            visibilities.put(
                    guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.UsePushNotifications_PrefKey)),
                    EGuiVisibility.Enabled);
            visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ReachabilityCateg_PrefKey)),
                    EGuiVisibility.Enabled);
        } else {
            visibilities.put(
                    guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.UsePushNotifications_PrefKey)),
                    EGuiVisibility.Hidden);
            visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ReachabilityCateg_PrefKey)),
                    EGuiVisibility.Hidden);
        }
        
        // Overrides the start map either way: Enabled with the IMAP sync feature, Hidden without
        // it.
        if (!mSettingsUiCtrl.getBool(ESetting.FeatureIMAPSync)) {
        	visibilities.put(
                    guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMAPSyncEnabled_PrefKey)),
                    EGuiVisibility.Hidden);
        } else {
        	visibilities.put(
                    guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMAPSyncEnabled_PrefKey)),
                    EGuiVisibility.Enabled);
        }
        
        // Hide empty groups
        VisibilitiesHelper.hideEmptyGroups(guiKeyMap, guiKeyMap.getAccountRoots(), visibilities);

        // For enabled account make read-only all fields that are not
        // editable even if the account is enabled
        if (meAccountAction == EAccountAction.eEdit) {
            // Only an existing, enabled account is locked down; a new account or a disabled one
            // stays fully editable.
            if (mAccount.isEnabled()) {
                disablePrefsForEnabledAccount(visibilities);
            }
        }

        return visibilities;
    }
    
    /**
     * Rebuilds the mobile-data calling mode list. "0" (none) always comes first. When
     * isOverMobileData and the app-level Allow3gCall are both true, it adds "1" VoIP if both app
     * and account allow VoIP calls, "2" circuit switch always, and "100" single-stage and "101"
     * click-to-call when their account flags are on. Otherwise only "100" follows "0". The
     * selection is written only when updateSelection is true or a fallback forces it.
     */
    private void setupMobileDataCallingModes(boolean isOverMobileData, boolean updateSelection)
	{
		List<String> lstEntries = new ArrayList<String>();
		List<String> lstEntrieValues = new ArrayList<String>();
		
		lstEntries.add(LocalString.getStr(R.string.tNone));
		lstEntrieValues.add("0");
		
		Integer curMode = mAccount.getInt(EAccSetting.GenbandMobileDataCallingMode);
		
		// Uses the non-short-circuit &, so both operands are evaluated; calls over mobile data
		// need both flags.
		boolean enableCalls = isOverMobileData & mSettingsUiCtrl.getBool(ESetting.Allow3gCall); 
        
        if (enableCalls) {
        	// When the current mode is not available, fall back to the next one
        	if(mSettingsUiCtrl.getBool(ESetting.AllowVoipCalls) &&
        			mAccount.getAllowVoipCallAcc()) {
        		lstEntries.add(LocalString.getStr(R.string.tUseVoip));
        		lstEntrieValues.add("1");	
        	} else if(curMode == 1) {
        		// Fallback chain when the stored mode has no entry: 1 goes to 100, 100 to 101, 101
        		// to 2. The checks run in sequence, so one mode can fall several steps. For
        		// example, a stored 1 with VoIP, single-stage and click-to-call all off becomes
        		// 100, then 101, then 2.
        		curMode = 100;
        		updateSelection = true;
        	}
        	  
			// Circuit switch is offered whenever mobile-data calls are allowed, so 2 is the end of
			// the fallback chain and always has an entry.
			lstEntries.add(LocalString.getStr(R.string.tUseCircuitSwitch));
			lstEntrieValues.add("2");
			
			if(mAccount.getBool(EAccSetting.GenbandAccEnableSingleStageDialing)) {
				lstEntries.add(LocalString.getStr(R.string.tUseSingleStageDialing));
				lstEntrieValues.add("100");
			} else if(curMode == 100) {
				curMode = 101;
				updateSelection = true;
			}
			
			if(mAccount.getBool(EAccSetting.GenbandAccEnableClickToCall)) {
				lstEntries.add(LocalString.getStr(R.string.tUseClickToCall));
				lstEntrieValues.add("101");
			} else if(curMode == 101) {
				curMode = 2;
				updateSelection = true;
			}
        } else {
        	// With mobile-data calls off, only none and single-stage dialing are offered.
        	lstEntries.add(LocalString.getStr(R.string.tUseSingleStageDialing));
			lstEntrieValues.add("100");
        }
        
        String[] arrEntries = lstEntries.toArray(new String[0]);
        String[] arrEntrieVals = lstEntrieValues.toArray(new String[0]);

        mobileDataCallingModeList.setEntries(arrEntries);
        mobileDataCallingModeList.setEntryValues(arrEntrieVals);
        
        // When calls are disabled the selection is always "100", whatever the stored mode.
        // Otherwise it is curMode after any fallback above.
        if(updateSelection) {
        	if(!enableCalls) {
        		mobileDataCallingModeList.setValue("100");	
        	} else {
        		mobileDataCallingModeList.setValue(curMode.toString());	
        	}
        }
	}
    
    /**
     * After the base refresh, syncs the mobile-data controls with the account and app flags.
     * setVal is true only when both the account and the app allow mobile-data calls.
     */
    @Override
	protected void updateValues()
	{
		super.updateValues();
		boolean setVal = mAccount.getAllow3gCallAcc() & mSettingsUiCtrl.getBool(ESetting.Allow3gCall);
		boolean allowVoipCall = mAccount.getAllowVoipCallAcc() & mSettingsUiCtrl.getBool(ESetting.AllowVoipCalls);
		
		// True when the checkbox and setVal disagree, which is an exclusive or. For example, a
		// checked box while the app-level Allow3gCall is off gives setVal false and needsRereg
		// true, which makes setupMobileDataCallingModes rewrite the selection.
		final boolean needsRereg = (mUseWhenAvailableButton.isChecked() && !setVal) || (!mUseWhenAvailableButton.isChecked() && setVal);
		
		// The account checkbox is usable only when the app allows mobile-data calls. The VoIP
		// checkbox also needs VoIP allowed at both levels, with the mobile-data box enabled but
		// unchecked.
		mUseWhenAvailableButton.setEnabled(mSettingsUiCtrl.getBool(ESetting.Allow3gCall));
		mAllowVoipCallsButton.setEnabled(allowVoipCall && mUseWhenAvailableButton.isEnabled() && !(mUseWhenAvailableButton.isChecked()));
		
		// Mobile-data use and VoIP use are exclusive here; a checked mobile-data box clears the
		// VoIP box.
		if (mUseWhenAvailableButton.isChecked()) {
			mAllowVoipCallsButton.setChecked(false);
		}
		
		setupMobileDataCallingModes(setVal, needsRereg);
		
		Log.d(TAG, "Setting UseWhenAvailable " + (mSettingsUiCtrl.getBool(ESetting.Allow3gCall) ? "Checked" : "Unchecked"));
	}
    
    /**
     * Dial-plan result keys answer "" before the cast, so they need no setting object. A null
     * setting throws with the key in the message. Settings whose enum name starts with "DialPlan"
     * read one element of that rule's map, and all others read mAccount.getStr. A null account
     * logs the action and yields "" instead of throwing.
     */
    @Override
    protected String getStringValue(Object setting, String oPrefKey)
    {
        String sRet;

        if ((!TextUtils.isEmpty(oPrefKey)) && (oPrefKey.startsWith("DialPlanResult"))) {
            sRet = "";
        }
        else {
            EAccSetting accSetting = (EAccSetting) setting;
            if(accSetting == null)
                throw new RuntimeException("Invalid acc setting object: " + oPrefKey);

            // The prefix test is on the enum constant's name, so any EAccSetting named with
            // "DialPlan" is routed to the element map.
            if (accSetting.name().startsWith("DialPlan")) {
                sRet = getDialPlanElemValue(accSetting, oPrefKey);
            }
            else {
                if(mAccount == null) {
                    if (meAccountAction != null) {
                        Log.e(TAG, "getStringValue account is null. Action: " + meAccountAction.name()
                                + ". Account form action: " + meAccountAction.getAccount());
                    } else {
                        Log.e(TAG, "getStringValue account is null. Action is null.");
                    }
                    sRet = "";
                }
                else {
                    sRet = mAccount.getStr(accSetting);
                }
            }
        }
        return sRet;
    }

    /**
     * Same lookup as getStringValue without the dial-plan cases. A null setting throws, and a null
     * account logs and yields false.
     */
    @Override
    protected boolean getBoolValue(Object setting, String oPrefKey)
    {
        boolean bRet;

        EAccSetting accSetting = (EAccSetting) setting;
        if(accSetting == null)
            throw new RuntimeException("Invalid acc setting object: " + oPrefKey);

        if (mAccount == null) {
            if (meAccountAction != null) {
                Log.e(TAG, "getBoolValue account is null. Action: " + meAccountAction.name() + ". Account form action: "
                        + meAccountAction.getAccount());
            } else {
                Log.e(TAG, "getBoolValue account is null. Action is null.");
            }
            bRet = false;
        }
        else {
            bRet = mAccount.getBool(accSetting);
        }

        return bRet;
    }

    /**
     * Result keys are dropped before the cast, so computed results never reach the account.
     * Dial-plan settings update one element of their map, and all others go straight to
     * mAccount.set. mAccount must already be set, since this path has no null check.
     */
    @Override
    protected void setStringValue(Object setting, String oPrefKey, String value)
    {
        if ((!TextUtils.isEmpty(oPrefKey)) && (oPrefKey.startsWith("DialPlanResult"))) {
            return;
        }
        
        EAccSetting accSetting = (EAccSetting) setting;
        if(accSetting == null)
            throw new RuntimeException("Invalid acc setting object: " + oPrefKey);

        if (accSetting.name().startsWith("DialPlan")) {
            setDialPlanElemValue(accSetting, oPrefKey, value);
        }
        else {
            mAccount.set(accSetting, value);
        }
    }

    /**
     * Writes the boolean straight to mAccount; a null setting throws with the key in the message.
     */
    @Override
    protected void setBoolValue(Object setting, String oPrefKey, boolean value)
    {
        EAccSetting accSetting = (EAccSetting) setting;
        if (accSetting == null)
            throw new RuntimeException("Invalid acc setting object: " + oPrefKey);

        mAccount.set(accSetting, value);
    }
       
    /**
     * Binds the form before any controller is available: validators, click notifications,
     * preference handles and the dial-plan change listeners. Values that depend on the account are
     * filled in later, in onConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        shouldReinit = false;
        // Set before the loops below, because they resolve every key through LocalString.
        LocalString.setContext(this.getApplicationContext());
        // The first instance builds the static list. The cast and setter below need each listed
        // key to be a CustomEditTextPreference in the loaded layout.
        if (msCustomEditPrefKey_ValidationMethod_pairs == null) {
            _initializePreferValidPairs();
        }
        for (Pair<Integer, EPreferenceValidationMethod> pair : msCustomEditPrefKey_ValidationMethod_pairs) {
            CustomEditTextPreference pref = (CustomEditTextPreference) findPreference(LocalString
                    .getStr(pair.first));
            pref.setPreferenceValidatonMethod(pair.second);
        }
        int[] clickablePrefKeys = { R.string.AccVideoEnabled_PrefKey, R.string.AccountIMPres_PrefKey, R.string.Allow3gCallsAcc_PrefKey,
                R.string.AccountSMS_PrefKey, R.string.SplitSMS_PrefKey };
        setClickablePreferences(clickablePrefKeys); // send click notification when these clicked
        
        // Some handles are found with getText and others through LocalString; both give
        // findPreference the key string.
        mEnableVideoChk         = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.AccVideoEnabled_PrefKey));
        mAlwaysOfferVideoChk    = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.AlwaysOfferVideo_PrefKey));
        mAutoSendVideoChk       = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.AutoSendVideo_PrefKey));
        mAutoSpeakerOnChk       = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.AutoSpeakerOn_PrefKey));
        mImAndPresChk           = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.AccountIMPres_PrefKey));
        mSMSPresChk				= (CheckBoxPreference) findPreference(LocalString.getStr(R.string.AccountSMS_PrefKey));
        mSplitSMSPresChk		= (CheckBoxPreference) findPreference(LocalString.getStr(R.string.SplitSMS_PrefKey));
        mPresAgentChk           = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.PresAgent_PrefKey));
        mPublishRefreshEdit     = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.PublishRefresh_PrefKey));
        mSubscribeRefreshEdit   = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.SubscribeRefresh_PrefKey));
        mUseWhenAvailableButton = (CheckBoxPreference) findPreference(getText(R.string.Allow3gCallsAcc_PrefKey));
        mAllowVoipCallsButton   = (CheckBoxPreference) findPreference(getText(R.string.AllowVoipCallsAcc_PrefKey));
        mobileDataCallingModeList = (CustomListPreference) findPreference(getText(R.string.MobileDataCallingMode_PrefKey));
        mSipTransportList = (CustomListPreference) findPreference(getText(R.string.SipTransport_PrefKey));
        
        // applyTestDialPlan and onPreferenceChange use these row handles, always taking row N's
        // five fields together.
        mDialPlanResult1 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanResult1_PrefKey));
        mMatchNum1 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.MatchNum1_PrefKey));
        mRemovePrefix1 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RemovePrefix1_PrefKey));
        mAddPrefix1 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.AddPrefix1_PrefKey));
        mDialPlanNumberToTest1 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanNumberToTest1_PrefKey));

        mDialPlanResult2 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanResult2_PrefKey));
        mMatchNum2 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.MatchNum2_PrefKey));
        mRemovePrefix2 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RemovePrefix2_PrefKey));
        mAddPrefix2 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.AddPrefix2_PrefKey));
        mDialPlanNumberToTest2 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanNumberToTest2_PrefKey));

        mDialPlanResult3 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanResult3_PrefKey));
        mMatchNum3 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.MatchNum3_PrefKey));
        mRemovePrefix3 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RemovePrefix3_PrefKey));
        mAddPrefix3 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.AddPrefix3_PrefKey));
        mDialPlanNumberToTest3 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanNumberToTest3_PrefKey));

        mDialPlanResult4 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanResult4_PrefKey));
        mMatchNum4 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.MatchNum4_PrefKey));
        mRemovePrefix4 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RemovePrefix4_PrefKey));
        mAddPrefix4 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.AddPrefix4_PrefKey));
        mDialPlanNumberToTest4 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanNumberToTest4_PrefKey));

        mDialPlanResult5 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanResult5_PrefKey));
        mMatchNum5 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.MatchNum5_PrefKey));
        mRemovePrefix5 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RemovePrefix5_PrefKey));
        mAddPrefix5 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.AddPrefix5_PrefKey));
        mDialPlanNumberToTest5 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanNumberToTest5_PrefKey));

        mDialPlanResult6 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanResult6_PrefKey));
        mMatchNum6 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.MatchNum6_PrefKey));
        mRemovePrefix6 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RemovePrefix6_PrefKey));
        mAddPrefix6 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.AddPrefix6_PrefKey));
        mDialPlanNumberToTest6 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanNumberToTest6_PrefKey));

        mDialPlanResult7 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanResult7_PrefKey));
        mMatchNum7 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.MatchNum7_PrefKey));
        mRemovePrefix7 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RemovePrefix7_PrefKey));
        mAddPrefix7 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.AddPrefix7_PrefKey));
        mDialPlanNumberToTest7 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanNumberToTest7_PrefKey));

        mDialPlanResult8 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanResult8_PrefKey));
        mMatchNum8 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.MatchNum8_PrefKey));
        mRemovePrefix8 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RemovePrefix8_PrefKey));
        mAddPrefix8 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.AddPrefix8_PrefKey));
        mDialPlanNumberToTest8 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanNumberToTest8_PrefKey));

        // 32 inputs, four per row for eight rows. Result fields get no listener because only code
        // writes them.
        int[] prefkeys_to_listen = { 
                R.string.DialPlanNumberToTest1_PrefKey, R.string.DialPlanNumberToTest2_PrefKey,
                R.string.DialPlanNumberToTest3_PrefKey, R.string.DialPlanNumberToTest4_PrefKey,
                R.string.DialPlanNumberToTest5_PrefKey, R.string.DialPlanNumberToTest6_PrefKey, 
                R.string.DialPlanNumberToTest7_PrefKey, R.string.DialPlanNumberToTest8_PrefKey,
                R.string.MatchNum1_PrefKey, R.string.MatchNum2_PrefKey, 
                R.string.MatchNum3_PrefKey, R.string.MatchNum4_PrefKey, 
                R.string.MatchNum5_PrefKey, R.string.MatchNum6_PrefKey,
                R.string.MatchNum7_PrefKey, R.string.MatchNum8_PrefKey,
                R.string.RemovePrefix1_PrefKey, R.string.RemovePrefix2_PrefKey,
                R.string.RemovePrefix3_PrefKey, R.string.RemovePrefix4_PrefKey,
                R.string.RemovePrefix5_PrefKey, R.string.RemovePrefix6_PrefKey,
                R.string.RemovePrefix7_PrefKey, R.string.RemovePrefix8_PrefKey,
                R.string.AddPrefix1_PrefKey, R.string.AddPrefix2_PrefKey,
                R.string.AddPrefix3_PrefKey, R.string.AddPrefix4_PrefKey,
                R.string.AddPrefix5_PrefKey, R.string.AddPrefix6_PrefKey,
                R.string.AddPrefix7_PrefKey, R.string.AddPrefix8_PrefKey };
        
        // Each input reports to onPreferenceChange, which recomputes its own row's result.
        for (int id : prefkeys_to_listen) {
            Preference pref = findPreference(LocalString.getStr(id));
            pref.setOnPreferenceChangeListener(this);
        }
    }
    
    /**
     * Order matters. The controllers and action come first, the observer is attached (onDestroy
     * detaches it), mAccount is chosen, and only then is super.onConnected called, because the
     * value hooks and getPreferenceVisibilities dereference mAccount. The dependent enable states,
     * TLS entries and test results are computed after it.
     */
    @Override
    protected void onConnected(IUIController uiCtrl)
    {
        Log.d(TAG, "onConnected()");
        
        mAccountsUiCtrl = uiCtrl.getAccountsUICBase().getUICtrlEvents();
        // The action is read once here; saveChanges later updates both this field and the
        // controller's action.
        meAccountAction = mAccountsUiCtrl.getAccountAction();
        mSettingUiCtrl = uiCtrl.getSettingsUICBase().getUICtrlEvents();
        uiCtrl.getAccountsUICBase().getObservable().attachObserver(this);
        
        if( meAccountAction == EAccountAction.eCreateNew ) {
            AccTemplate accTemplate = EAccountAction.eCreateNew.getAccountTemplate();
            // A new account is built from the template held by the eCreateNew action, and it
            // exists only in this screen until saveChanges.
            mAccount = new Account(accTemplate);
        }
        else if(meAccountAction == EAccountAction.eEdit) {
            mAccount = meAccountAction.getAccount();
        }
        
        super.onConnected(uiCtrl);
        updateBrandedPreferenceTitles(mAccount);
        
        if( meAccountAction == EAccountAction.eCreateNew ) {
        }

        // refresh account point balance
        if( meAccountAction == EAccountAction.eEdit
                && mSettingsUiCtrl.getBool(ESetting.FeatureAccountPoints)
                && mAccount.isEnabled()
                && (mAccount.getTemplateType() == EAccTemplateType.Branded || mAccount.getTemplateType() == EAccTemplateType.Provisioned)) {
            mAccountsUiCtrl.updateAccountPoints(mAccount);
        }

        // These read the current checkbox states, so they run after super.onConnected.
        updateVideoPrefs();
        updateImPresPrefs();
        updateSMSPresPrefs();
        
        // Swaps entries and values together so labels and values stay aligned.
        if(mSettingsUiCtrl.getBool(ESetting.FeatureHideSipTransportTLS)) {
			mSipTransportList.setEntries(R.array.sipTransportEntriesWithoutTLS);
			mSipTransportList.setEntryValues(R.array.sipTransportEntrieValuesWithoutTLS);
		}
        
        // Fills all eight result fields from the stored dial-plan values; onPreferenceChange
        // handles later edits row by row.
        applyTestDialPlan();
    }
    
    @Override
    protected void onStart()
    {   
        super.onStart();
    }
    
    /**
     * Each of the three web buttons is optional in the layout and is skipped when findPreference
     * returns null. Titles pass through LocalString.getBrandedString and URLs come from app
     * settings. The account-settings button also receives this account's user name and password.
     */
    private void updateBrandedPreferenceTitles(Account account) {
        WebButtonPreference pref = (WebButtonPreference) findPreference(LocalString.getStr(R.string.SignUpForNewAccount_PrefKey));
        if( pref != null ) {
            pref.setTitle(LocalString.getBrandedString(pref.getTitle().toString()));
            pref.setUrl(mSettingsUiCtrl.getStr(ESetting.PhytterRegisterUrl));
        }

        pref = (WebButtonPreference) findPreference(LocalString.getStr(R.string.PhytterSettings_PrefKey));
        if( pref != null ) {
            pref.setTitle(LocalString.getBrandedString(pref.getTitle().toString()));
            pref.setUrl(mSettingsUiCtrl.getStr(ESetting.PhytterSettingsUrl));
            pref.setUsername(account.getUserName());
            pref.setPassword(account.getPassword());
        }

        pref = (WebButtonPreference) findPreference(LocalString.getStr(R.string.PurchasePhytterPoints_PrefKey));
        if( pref != null ) {
            pref.setTitle(LocalString.getBrandedString(pref.getTitle().toString()));
            pref.setUrl(mSettingsUiCtrl.getStr(ESetting.PhytterPurchasePointsUrl));
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
       
    /**
     * Saving happens on every stop once connected. The reinit request comes after saveChanges, so
     * the controller reinitializes with this screen's changes already handed over. The flag is
     * then cleared so a later stop does not repeat it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Before the controller connection there is no form to save.
        if (mAccountsUiCtrl != null)
            saveChanges();
        if(shouldReinit){
            mAccountsUiCtrl.reInit();
        }
        shouldReinit = false;
    }
    
    /**
     * Detaches the observer attached in onConnected. When onNewIntent asked for a restart, a
     * Handler posts a launch of this activity 50 ms later with no transition animation, so a fresh
     * instance starts.
     */
    @Override
	public void onDestroy() {
		if (mUiController != null)
			mUiController.getAccountsUICBase().getObservable().detachObserver(this);
		super.onDestroy();
		
		shouldReinit = false;
		
		if(mbStartAnotherInstanceOnDestroy) {
			mbStartAnotherInstanceOnDestroy = false;
			
			//Start a new instance of this activity
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
				public void run() {
					overridePendingTransition(0, 0);
					startActivity(new Intent(AccountDetailsAct.this, AccountDetailsAct.class));
				}}, 50);
		}
	}
    
    /**
     * After starting MainActivity with the accounts action, finish() ends this screen, so the
     * usual stop path and its save still run.
     */
    @Override
    public void onBackPressed() {
        //Back button launches the Accounts screen
	    Intent intent = new Intent(this, MainActivity.class);
	    intent.setAction("INTENT_ACTION_SHOW_ACCOUNTS");
	    startActivity(intent);
	    finish();
    }

	
    /**
     * Make all account fields read-only
     * Field will be read-only even if it's visibility explicitly defined in branding xml file
     * Except the fields that stay editable while the account is enabled
     *      
     * @param visibilities - visibility map that called method will improve 
     */
    private void disablePrefsForEnabledAccount(Map<IGuiKey, EGuiVisibility> visibilities)
    {
        // Builds the set of keys that stay editable for an enabled account, then walks every
        // account-related key. A null or Enabled entry becomes Readonly unless it is in that set;
        // Hidden and Readonly entries are untouched. For example, a key missing from the map
        // becomes Readonly, while a Hidden key stays Hidden.
        IGuiKeyMap guiKeyMap = mSettingsUiCtrl.getGuiKeyMap();
        
        HashSet<IGuiKey> editableEvenIfAccIsEnabled = new HashSet<IGuiKey>();
            editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Allow3gCallsAcc_PrefKey));
            editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MobileDN_PrefKey));
            editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MobileDataCallingMode_PrefKey));
            
            // Under the variant flag, the video category, its four checkboxes and call blocking
            // also stay editable. Without it, updateVideoPrefs likewise locks the video dependents
            // for an enabled account.
            if(mSettingUiCtrl.genbandEnabled()) {
            	editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.VideoCallsCateg_PrefKey));
                
            	editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AccVideoEnabled_PrefKey));
            	editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AlwaysOfferVideo_PrefKey));
            	editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AutoSendVideo_PrefKey));
            	editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AutoSpeakerOn_PrefKey));
            	editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.CallBlockingEnable_PrefKey));
            }
            
            editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.CallDisposition_PrefKey));
            editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.ChairmanPin_PrefKey));

            // Screens, categories and every dial-plan input of all eight rows stay editable. A key
            // added twice, such as CallDisposition, counts once because the set is a HashSet.
            editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AccountSpecificFeaturesScreen_PrefKey));
                editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AccountAdvanced_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.PstNumberScreen_PrefKey));
                        editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule1_PrefKey));
                        editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule2_PrefKey));
                        editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule3_PrefKey));
                        editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule4_PrefKey));
                        editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule5_PrefKey));
                        editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule6_PrefKey));
                        editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule7_PrefKey));
                        editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule8_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum1_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum2_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum3_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum4_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum5_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum6_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum7_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum8_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix1_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix2_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix3_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix4_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix5_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix6_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix7_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix8_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix1_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix2_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix3_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix4_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix5_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix6_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix7_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix8_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.DialPlanNumberToTest1_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.DialPlanNumberToTest2_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.DialPlanNumberToTest3_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.DialPlanNumberToTest4_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.DialPlanNumberToTest5_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.DialPlanNumberToTest6_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.DialPlanNumberToTest7_PrefKey));
                    editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.DialPlanNumberToTest8_PrefKey));

                editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.PhytterSettings_PrefKey));
                editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.PurchasePhytterPoints_PrefKey));
                editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.CallDisposition_PrefKey));
                editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AccountIMAPSyncEnabled_PrefKey));

        // Only keys of type AccountRelatedPrefKey are considered; other keys keep whatever the
        // earlier steps produced.
        IGuiKey[] accountPrefs = guiKeyMap.getGuiKeysByType(EGuiKeyType.AccountRelatedPrefKey);
        for (IGuiKey key : accountPrefs) {
            EGuiVisibility oldVis = visibilities.get(key);
            if (oldVis == null || oldVis == EGuiVisibility.Enabled) {
                if( !editableEvenIfAccIsEnabled.contains(key) ) {
                    visibilities.put(key, EGuiVisibility.Readonly);
                }
            }
        }
    }
    
    
    /**
     * For eEdit only changeAccount is needed. For eCreateNew the template is copied, filled from
     * mAccount and passed to createAccount. The action then switches to eEdit with the created
     * account, looked up by the string in the result details, so a later stop edits that account
     * instead of creating it again.
     */
    private void saveChanges()
    {
        switch(meAccountAction) {
        case eEdit:
            // changed account fields were saved when preference was changed
            mAccountsUiCtrl.changeAccount(mAccount, false);
            break;
        case eCreateNew:
            // Create new account
            AccTemplate template = meAccountAction.getAccountTemplate();
            AccTemplate newAccTemplate = new AccTemplate(template); //creating a copy, so any changes to original won't affect final account
            mAccount.copyValuesToTemplate(newAccTemplate);
            EAccountResult result = mAccountsUiCtrl.createAccount(newAccTemplate);

            // Updating this field, the eEdit action's account and the controller's action together
            // keeps this screen and any later instance, which reads the action in onConnected, on
            // the same account.
            meAccountAction = EAccountAction.eEdit;
            mAccount = mAccountsUiCtrl.getAccount((String) result.getResultDetails());
            EAccountAction.eEdit.setAccount(mAccount);
            mAccountsUiCtrl.setAccountAction(EAccountAction.eEdit);
            break;
        default:
            break;
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. Its own listener dismisses it and
     * clears mAlertDialog without going through this activity's onClick, so OK never finishes the
     * screen.
     */
    private void showAlertDialog(String title, String message) 
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
               .setMessage(message)
               .setCancelable(false)
               .setPositiveButton(LocalString.getStr(R.string.tOk),
                   new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        mAlertDialog = null;
                    }
                });
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }
        
    // on alert dialog exit
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case AlertDialog.BUTTON_POSITIVE:
            finish();
            break;
        }
    } 
    
    /**
     * Holds 15 key/validator pairs. The two UDP keepalive keys and the XMPP keepalive key share
     * eKeepAliveInterval, and publish and subscribe refresh share ePublishSubscribeRefresh.
     */
    private void _initializePreferValidPairs() {
        msCustomEditPrefKey_ValidationMethod_pairs = new ArrayList<Pair<Integer, EPreferenceValidationMethod>>();
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.Nickname_PrefKey, EPreferenceValidationMethod.eNickname));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.DisplayName_PrefKey, EPreferenceValidationMethod.eDisplayName));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.UserName_PrefKey, EPreferenceValidationMethod.eUserName));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.Domain_PrefKey, EPreferenceValidationMethod.eDomain));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.OutProxy_PrefKey, EPreferenceValidationMethod.eOutboundProxy));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.AuthName_PrefKey, EPreferenceValidationMethod.eAuthName));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.VMNumber_PrefKey, EPreferenceValidationMethod.eVoiceMail));
            msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.RegInterval_PrefKey, EPreferenceValidationMethod.eStrRegInterval));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.UdpKeepalive3G_PrefKey, EPreferenceValidationMethod.eKeepAliveInterval));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.UdpKeepaliveWifi_PrefKey, EPreferenceValidationMethod.eKeepAliveInterval));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.XmppPriority_PrefKey, EPreferenceValidationMethod.eXmppPriority));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.XmppKeepalive_PrefKey, EPreferenceValidationMethod.eKeepAliveInterval));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.PublishRefresh_PrefKey, EPreferenceValidationMethod.ePublishSubscribeRefresh));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.SubscribeRefresh_PrefKey, EPreferenceValidationMethod.ePublishSubscribeRefresh));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.ChairmanPin_PrefKey, EPreferenceValidationMethod.eChairPIN));
    }
    
    /**
     * Get value of DialPlan element 
     * @param setting - dial plan account setting
     * @param prefKey - key of the preference that selects the element
     */
    private String getDialPlanElemValue(EAccSetting setting, String prefKey) {
        // The setting picks the rule's map, and the key picks the element by substring, tested in
        // the order Remove, Add, DialPlanNumberToTest, with Match as the default. A key containing
        // both "Remove" and "Add" counts as Remove. Returns null when the map has no entry for
        // that element.
        Map<EDialPlanElem, String> dialPlan = mAccount.getMap(setting, EDialPlanElem.class, String.class);
        EDialPlanElem elemType = EDialPlanElem.Match;
        if (prefKey.contains("Remove")) {
            elemType = EDialPlanElem.Remove;
        } else if (prefKey.contains("Add")) {
            elemType = EDialPlanElem.Add;
        } else if (prefKey.contains("DialPlanNumberToTest")) {
            elemType = EDialPlanElem.NumberToTest;
        }
        
        return dialPlan.get(elemType);
    }

    /**
     * Set value of DialPlan element 
     * @param setting - dial plan account setting
     * @param prefKey - key of the preference that selects the element
     */
    private void setDialPlanElemValue(EAccSetting setting, String prefKey, String value) {
        // Chooses the element the same way as getDialPlanElemValue, then writes the map back
        // through mAccount.set so the change goes through the account's setter.
        Map<EDialPlanElem, String> dialPlan = mAccount.getMap(setting, EDialPlanElem.class, String.class);
        EDialPlanElem elemType = EDialPlanElem.Match;
        if (prefKey.contains("Remove")) {
            elemType = EDialPlanElem.Remove;
        } else if (prefKey.contains("Add")) {
            elemType = EDialPlanElem.Add;
        } else if (prefKey.contains("DialPlanNumberToTest")) {
            elemType = EDialPlanElem.NumberToTest;
        }
        dialPlan.put(elemType, value);
        mAccount.set(setting, dialPlan);
    }
    
    /**
     * Under the variant flag, the three dependents follow only the video checkbox. Otherwise they
     * are also locked while an enabled account is edited, matching the read-only pass, which keeps
     * video keys editable only under that flag.
     */
    private void updateVideoPrefs() {        
        if (mSettingsUiCtrl.genbandEnabled()) {
            mAlwaysOfferVideoChk.setEnabled(mEnableVideoChk.isChecked());
            mAutoSendVideoChk.setEnabled(mEnableVideoChk.isChecked());
            mAutoSpeakerOnChk.setEnabled(mEnableVideoChk.isChecked());
        } else {
            mAlwaysOfferVideoChk.setEnabled(mEnableVideoChk.isChecked() &&
                    !(meAccountAction == EAccountAction.eEdit && mAccount.isEnabled()));
            mAutoSendVideoChk.setEnabled(mEnableVideoChk.isChecked() &&
                    !(meAccountAction == EAccountAction.eEdit && mAccount.isEnabled()));
            mAutoSpeakerOnChk.setEnabled(mEnableVideoChk.isChecked() && 
                    !(meAccountAction == EAccountAction.eEdit && mAccount.isEnabled()));
        }
    }
    
    /**
     * The presence agent and both refresh edits are usable only with IM and presence checked, and
     * not while an enabled account is being edited.
     */
    private void updateImPresPrefs() {
        boolean isPresOn = mImAndPresChk.isChecked() && !(meAccountAction == EAccountAction.eEdit && mAccount.isEnabled());
        mPresAgentChk.setEnabled(isPresOn);
        mPublishRefreshEdit.setEnabled(isPresOn);
        mSubscribeRefreshEdit.setEnabled(isPresOn);
    }
    
    /**
     * Split SMS is usable only with SMS checked, and not while an enabled account is being edited.
     */
    private void updateSMSPresPrefs() {
        boolean isSMSPresOn = mSMSPresChk.isChecked() && !(meAccountAction == EAccountAction.eEdit && mAccount.isEnabled());
        mSplitSMSPresChk.setEnabled(isSMSPresOn);
    }

    @Override
    public void onPrimaryAccountChanged(Account newPrimaryAccount) {
    }
    
    /**
     * Ignores other accounts. For this one it copies the new points into mAccount and updates the
     * balance text, using the same empty-means-unavailable rule as getPreferenceVisibilities.
     */
    @Override
    public void onAccountChangedDeletedOrAdded(Account account) {
        if( account.getId() == mAccount.getId() ) {
            ReadOnlyTextPreference ph_point_pref = (ReadOnlyTextPreference) findPreference(LocalString
                    .getStr(R.string.PhytterPoints_PrefKey));
            if (ph_point_pref != null) {
                mAccount.setPhytterPoints(account.getPhytterPoints());
                ph_point_pref
                        .setText("".equals(account.getPhytterPoints()) ? LocalString
                                .getStr(R.string.tBalanceNotAvailable) : LocalString.getStr(
                                R.string.tBalanceFormat,
                                account.getPhytterPoints()));
            }
        }
    }
    
    @Override
    public void onAccountStatusChanged(Account account, EAccountStatus newAccountStatus,
           int errorCode, String errorMessage) {
    }
    
    /**
     * Dispatches clicks on the keys registered in onCreate, and the handlers treat isChecked() as
     * the state the user just chose. Returns false in every case.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);

        String prefKey = preference.getKey();
        Log.d(TAG, "OnPreferenceClick() preference = " + prefKey);
        if (prefKey.equals(LocalString.getStr(R.string.AccVideoEnabled_PrefKey))) {
            updateVideoPrefs();
        }
        else if (prefKey.equals(LocalString.getStr(R.string.AccountIMPres_PrefKey))) {
            updateImPresPrefs();
            // The notice appears only when the feature was turned on, not when it was turned off.
            if (mImAndPresChk.isChecked())
                showAlertDialog(LocalString.getStr(R.string.tEnabligIMAndPresenceTitle), LocalString.getStr(R.string.tEnabligIMAndPresenceMessage));
        }
        else if (prefKey.equals(LocalString.getStr(R.string.AccountSMS_PrefKey))) {
            updateSMSPresPrefs();
            if (mSMSPresChk.isChecked()) {
            	showAlertDialog(LocalString.getStr(R.string.tEnabligSMSTitle), LocalString.getStr(R.string.tEnabligSMSMessage));
            }
        }
        else if (prefKey.equals(LocalString.getStr(R.string.Allow3gCallsAcc_PrefKey))) {
        	// Any connection type other than Wi-Fi counts as mobile data, and negative statuses
        	// count as not mobile. With ConnectivityManager constants, TYPE_MOBILE (0) gives true
        	// and TYPE_WIFI (1) gives false.
        	boolean isUsing3G = false;
        	
        	int networkStatus = RegistrationManager.getInstance().checkNetworkConnectivity();
			if ((networkStatus >= 0) && (networkStatus != ConnectivityManager.TYPE_WIFI)) {
				isUsing3G = true;
			}
			
			// Turning it on rebuilds the list as allowed and reselects. A reinit on stop is needed
			// only when an enabled account is already on mobile data.
			if(mUseWhenAvailableButton.isChecked()){
				setupMobileDataCallingModes(true, true);
				if(isUsing3G && mAccount.isEnabled())
				{
					Log.d(TAG, "Over 3G; just enabled to allow 3G");
					shouldReinit = true;
				}
			} else {
				Log.d(TAG, "Allow3gCallsAcc just disabled: " + networkStatus + " " + mAccount.isEnabled());
				// Turning it off while an enabled account is on mobile data affects the live
				// connection. The list is rebuilt as disabled; then an ongoing call makes the
				// handler flip the checkbox back and warn, and otherwise the reinit waits for
				// onStop.
				if (mAccount.isEnabled() && isUsing3G) {
					
					if(isUsing3G) {
						setupMobileDataCallingModes(false, true);
					}
					
					Log.d(TAG, "3G just disabled, and we're currently on 3G");
					/* Check for call */
					if (mUiController.getPhoneUICBase().getUICtrlEvents().getCallCount() > 0){
						// For example, one call in progress gives a count of 1, so the unchecked
						// box is set back to checked and the tCallNoAudioInCall message is shown.
						Log.d(TAG, "There is call. Prompt use and revert the change");
						/* Revert the checkbox and inform the user */
						mUseWhenAvailableButton.setChecked(mUseWhenAvailableButton.isChecked() ? false : true);
						showAlertDialog("", LocalString.getStr(R.string.tCallNoAudioInCall));
					}
					else{
						Log.d(TAG, "There is no call. onStop will reinit");
						shouldReinit = true;
					}
				} else {
					// Turning it off on Wi-Fi, or for a disabled account, only rebuilds the list;
					// no reinit is requested.
					setupMobileDataCallingModes(false, true);
				}
			}        
        }

        return false;
    }
    
    @Override
    public void onAccountVMNumberChanged(VoiceMail voicemail)
    {
    	;
    }
    
    /**
     * Rather than reuse this instance for the new intent, it finishes and lets onDestroy start a
     * fresh one.
     */
    @Override
	protected void onNewIntent(Intent in)
	{
		mbStartAnotherInstanceOnDestroy = true;
		
		finish();
	}
    
    /**
     * Computes each row's result from the dial-plan values stored in mAccount, not from the edit
     * fields; afterwards onPreferenceChange keeps each row current from the fields.
     */
    private void applyTestDialPlan()
    {
        DialPlan testDialPlan1 = new DialPlan();
        testDialPlan1.match = mAccount.getDpMatch1();
        testDialPlan1.remove = mAccount.getDpRemovePrefix1();
        testDialPlan1.add = mAccount.getDpAddPrefix1();
        String sresult = DialPlanHelper.applyDialPlan(mAccount.getDpNumberToTest1(), testDialPlan1);
        mDialPlanResult1.setText(sresult);
        
        DialPlan testDialPlan2 = new DialPlan();
        testDialPlan2.match = mAccount.getDpMatch2();
        testDialPlan2.remove = mAccount.getDpRemovePrefix2();
        testDialPlan2.add = mAccount.getDpAddPrefix2();
        sresult = DialPlanHelper.applyDialPlan(mAccount.getDpNumberToTest2(), testDialPlan2);
        mDialPlanResult2.setText(sresult);

        DialPlan testDialPlan3 = new DialPlan();
        testDialPlan3.match = mAccount.getDpMatch3();
        testDialPlan3.remove = mAccount.getDpRemovePrefix3();
        testDialPlan3.add = mAccount.getDpAddPrefix3();
        sresult = DialPlanHelper.applyDialPlan(mAccount.getDpNumberToTest3(), testDialPlan3);
        mDialPlanResult3.setText(sresult);

        DialPlan testDialPlan4 = new DialPlan();
        testDialPlan4.match = mAccount.getDpMatch4();
        testDialPlan4.remove = mAccount.getDpRemovePrefix4();
        testDialPlan4.add = mAccount.getDpAddPrefix4();
        sresult = DialPlanHelper.applyDialPlan(mAccount.getDpNumberToTest4(), testDialPlan4);
        mDialPlanResult4.setText(sresult);

        DialPlan testDialPlan5 = new DialPlan();
        testDialPlan5.match = mAccount.getDpMatch5();
        testDialPlan5.remove = mAccount.getDpRemovePrefix5();
        testDialPlan5.add = mAccount.getDpAddPrefix5();
        sresult = DialPlanHelper.applyDialPlan(mAccount.getDpNumberToTest5(), testDialPlan5);
        mDialPlanResult5.setText(sresult);

        DialPlan testDialPlan6 = new DialPlan();
        testDialPlan6.match = mAccount.getDpMatch6();
        testDialPlan6.remove = mAccount.getDpRemovePrefix6();
        testDialPlan6.add = mAccount.getDpAddPrefix6();
        sresult = DialPlanHelper.applyDialPlan(mAccount.getDpNumberToTest6(), testDialPlan6);
        mDialPlanResult6.setText(sresult);

        DialPlan testDialPlan7 = new DialPlan();
        testDialPlan7.match = mAccount.getDpMatch7();
        testDialPlan7.remove = mAccount.getDpRemovePrefix7();
        testDialPlan7.add = mAccount.getDpAddPrefix7();
        sresult = DialPlanHelper.applyDialPlan(mAccount.getDpNumberToTest7(), testDialPlan7);
        mDialPlanResult7.setText(sresult);

        DialPlan testDialPlan8 = new DialPlan();
        testDialPlan8.match = mAccount.getDpMatch8();
        testDialPlan8.remove = mAccount.getDpRemovePrefix8();
        testDialPlan8.add = mAccount.getDpAddPrefix8();
        sresult = DialPlanHelper.applyDialPlan(mAccount.getDpNumberToTest8(), testDialPlan8);
        mDialPlanResult8.setText(sresult);
    }
    
    /**
     * Android calls this before the preference stores newValue, so the changed field's value comes
     * from newValue and the other three come from the fields' current text. Keys of the eight rows
     * return true, which lets the value be stored; any other key returns false, which tells the
     * preference not to store it.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean retval = true;
        
        String prefKey = preference.getKey();
        String match_num = "";
        String removePrefix = "";
        String addPrefix = "";
        String number_to_test = "";
        String result = "";
        // A new DialPlan per call, filled only for the one row whose key matched.
        DialPlan testDialPlan = new DialPlan();
        
        // Example for row 1: changing MatchNum1 takes the match from newValue and the number,
        // remove and add from the row-1 fields, then writes the outcome to mDialPlanResult1. Rows
        // 2 to 8 repeat this with their own fields.
        if ((prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest1_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.MatchNum1_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.RemovePrefix1_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.AddPrefix1_PrefKey)))) {
            
            if (prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest1_PrefKey))) {
                number_to_test = (String) newValue;
                match_num = mMatchNum1.getText();
                removePrefix = mRemovePrefix1.getText();
                addPrefix = mAddPrefix1.getText();
            }

            if (prefKey.equals(LocalString.getStr(R.string.MatchNum1_PrefKey))) {
                match_num = (String) newValue;
                number_to_test = mDialPlanNumberToTest1.getText();
                removePrefix = mRemovePrefix1.getText();
                addPrefix = mAddPrefix1.getText();
            }
            
            if (prefKey.equals(LocalString.getStr(R.string.RemovePrefix1_PrefKey))) {
                removePrefix = (String) newValue;
                number_to_test = mDialPlanNumberToTest1.getText();
                match_num = mMatchNum1.getText();
                addPrefix = mAddPrefix1.getText();
            }
            
            if (prefKey.equals(LocalString.getStr(R.string.AddPrefix1_PrefKey))) {
                addPrefix = (String) newValue;
                number_to_test = mDialPlanNumberToTest1.getText();
                match_num = mMatchNum1.getText();
                removePrefix = mRemovePrefix1.getText();
            }
            testDialPlan.match = match_num;
            testDialPlan.remove = removePrefix;
            testDialPlan.add = addPrefix;
            // Only the row's result field changes here; nothing is written to mAccount by this
            // method, and the edited input is stored once it returns true.
            result = DialPlanHelper.applyDialPlan(number_to_test, testDialPlan);
            mDialPlanResult1.setText(result);

        } else if ((prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest2_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.MatchNum2_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.RemovePrefix2_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.AddPrefix2_PrefKey)))) {

            // Row 2 follows the row-1 pattern and writes mDialPlanResult2.
            if (prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest2_PrefKey))) {
                number_to_test = (String) newValue;
                match_num = mMatchNum2.getText();
                removePrefix = mRemovePrefix2.getText();
                addPrefix = mAddPrefix2.getText();
            }

            if (prefKey.equals(LocalString.getStr(R.string.MatchNum2_PrefKey))) {
                match_num = (String) newValue;
                number_to_test = mDialPlanNumberToTest2.getText();
                removePrefix = mRemovePrefix2.getText();
                addPrefix = mAddPrefix2.getText();
            }
            
            if (prefKey.equals(LocalString.getStr(R.string.RemovePrefix2_PrefKey))) {
                removePrefix = (String) newValue;
                number_to_test = mDialPlanNumberToTest2.getText();
                match_num = mMatchNum2.getText();
                addPrefix = mAddPrefix2.getText();
            }
            
            if (prefKey.equals(LocalString.getStr(R.string.AddPrefix2_PrefKey))) {
                addPrefix = (String) newValue;
                number_to_test = mDialPlanNumberToTest2.getText();
                match_num = mMatchNum2.getText();
                removePrefix = mRemovePrefix2.getText();
            }
            testDialPlan.match = match_num;
            testDialPlan.remove = removePrefix;
            testDialPlan.add = addPrefix;
            result = DialPlanHelper.applyDialPlan(number_to_test, testDialPlan);
            mDialPlanResult2.setText(result);

        } else if ((prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest3_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.MatchNum3_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.RemovePrefix3_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.AddPrefix3_PrefKey)))) {

            // Row 3 follows the row-1 pattern and writes mDialPlanResult3.
            if (prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest3_PrefKey))) {
                number_to_test = (String) newValue;
                match_num = mMatchNum3.getText();
                removePrefix = mRemovePrefix3.getText();
                addPrefix = mAddPrefix3.getText();
            }

            if (prefKey.equals(LocalString.getStr(R.string.MatchNum3_PrefKey))) {
                match_num = (String) newValue;
                number_to_test = mDialPlanNumberToTest3.getText();
                removePrefix = mRemovePrefix3.getText();
                addPrefix = mAddPrefix3.getText();
            }
            
            if (prefKey.equals(LocalString.getStr(R.string.RemovePrefix3_PrefKey))) {
                removePrefix = (String) newValue;
                number_to_test = mDialPlanNumberToTest3.getText();
                match_num = mMatchNum3.getText();
                addPrefix = mAddPrefix3.getText();
            }
            
            if (prefKey.equals(LocalString.getStr(R.string.AddPrefix3_PrefKey))) {
                addPrefix = (String) newValue;
                number_to_test = mDialPlanNumberToTest3.getText();
                match_num = mMatchNum3.getText();
                removePrefix = mRemovePrefix3.getText();
            }
            testDialPlan.match = match_num;
            testDialPlan.remove = removePrefix;
            testDialPlan.add = addPrefix;
            result = DialPlanHelper.applyDialPlan(number_to_test, testDialPlan);
            mDialPlanResult3.setText(result);

        } else if ((prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest4_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.MatchNum4_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.RemovePrefix4_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.AddPrefix4_PrefKey)))) {

            // Row 4 follows the row-1 pattern and writes mDialPlanResult4.
            if (prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest4_PrefKey))) {
                number_to_test = (String) newValue;
                match_num = mMatchNum4.getText();
                removePrefix = mRemovePrefix4.getText();
                addPrefix = mAddPrefix4.getText();
            }

            if (prefKey.equals(LocalString.getStr(R.string.MatchNum4_PrefKey))) {
                match_num = (String) newValue;
                number_to_test = mDialPlanNumberToTest4.getText();
                removePrefix = mRemovePrefix4.getText();
                addPrefix = mAddPrefix4.getText();
            }
            
            if (prefKey.equals(LocalString.getStr(R.string.RemovePrefix4_PrefKey))) {
                removePrefix = (String) newValue;
                number_to_test = mDialPlanNumberToTest4.getText();
                match_num = mMatchNum4.getText();
                addPrefix = mAddPrefix4.getText();
            }
            
            if (prefKey.equals(LocalString.getStr(R.string.AddPrefix4_PrefKey))) {
                addPrefix = (String) newValue;
                number_to_test = mDialPlanNumberToTest4.getText();
                match_num = mMatchNum4.getText();
                removePrefix = mRemovePrefix4.getText();
            }
            testDialPlan.match = match_num;
            testDialPlan.remove = removePrefix;
            testDialPlan.add = addPrefix;
            result = DialPlanHelper.applyDialPlan(number_to_test, testDialPlan);
            mDialPlanResult4.setText(result);

        } else if ((prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest5_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.MatchNum5_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.RemovePrefix5_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.AddPrefix5_PrefKey)))) {

            // Row 5 follows the row-1 pattern and writes mDialPlanResult5.
            if (prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest5_PrefKey))) {
                number_to_test = (String) newValue;
                match_num = mMatchNum5.getText();
                removePrefix = mRemovePrefix5.getText();
                addPrefix = mAddPrefix5.getText();
            }

            if (prefKey.equals(LocalString.getStr(R.string.MatchNum5_PrefKey))) {
                match_num = (String) newValue;
                number_to_test = mDialPlanNumberToTest5.getText();
                removePrefix = mRemovePrefix5.getText();
                addPrefix = mAddPrefix5.getText();
            }
            
            if (prefKey.equals(LocalString.getStr(R.string.RemovePrefix5_PrefKey))) {
                removePrefix = (String) newValue;
                number_to_test = mDialPlanNumberToTest5.getText();
                match_num = mMatchNum5.getText();
                addPrefix = mAddPrefix5.getText();
            }
            
            if (prefKey.equals(LocalString.getStr(R.string.AddPrefix5_PrefKey))) {
                addPrefix = (String) newValue;
                number_to_test = mDialPlanNumberToTest5.getText();
                match_num = mMatchNum5.getText();
                removePrefix = mRemovePrefix5.getText();
            }
            testDialPlan.match = match_num;
            testDialPlan.remove = removePrefix;
            testDialPlan.add = addPrefix;
            result = DialPlanHelper.applyDialPlan(number_to_test, testDialPlan);
            mDialPlanResult5.setText(result);

        } else if ((prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest6_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.MatchNum6_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.RemovePrefix6_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.AddPrefix6_PrefKey)))) {

            // Row 6 follows the row-1 pattern and writes mDialPlanResult6.
            if (prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest6_PrefKey))) {
                number_to_test = (String) newValue;
                match_num = mMatchNum6.getText();
                removePrefix = mRemovePrefix6.getText();
                addPrefix = mAddPrefix6.getText();
            }

            if (prefKey.equals(LocalString.getStr(R.string.MatchNum6_PrefKey))) {
                match_num = (String) newValue;
                number_to_test = mDialPlanNumberToTest6.getText();
                removePrefix = mRemovePrefix6.getText();
                addPrefix = mAddPrefix6.getText();
            }
            
            if (prefKey.equals(LocalString.getStr(R.string.RemovePrefix6_PrefKey))) {
                removePrefix = (String) newValue;
                number_to_test = mDialPlanNumberToTest6.getText();
                match_num = mMatchNum6.getText();
                addPrefix = mAddPrefix6.getText();
            }
            
            if (prefKey.equals(LocalString.getStr(R.string.AddPrefix6_PrefKey))) {
                addPrefix = (String) newValue;
                number_to_test = mDialPlanNumberToTest6.getText();
                match_num = mMatchNum6.getText();
                removePrefix = mRemovePrefix6.getText();
            }
            testDialPlan.match = match_num;
            testDialPlan.remove = removePrefix;
            testDialPlan.add = addPrefix;
            result = DialPlanHelper.applyDialPlan(number_to_test, testDialPlan);
            mDialPlanResult6.setText(result);

        } else if ((prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest7_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.MatchNum7_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.RemovePrefix7_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.AddPrefix7_PrefKey)))) {

            // Row 7 follows the row-1 pattern and writes mDialPlanResult7.
            if (prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest7_PrefKey))) {
                number_to_test = (String) newValue;
                match_num = mMatchNum7.getText();
                removePrefix = mRemovePrefix7.getText();
                addPrefix = mAddPrefix7.getText();
            }

            if (prefKey.equals(LocalString.getStr(R.string.MatchNum7_PrefKey))) {
                match_num = (String) newValue;
                number_to_test = mDialPlanNumberToTest7.getText();
                removePrefix = mRemovePrefix7.getText();
                addPrefix = mAddPrefix7.getText();
            }
            
            if (prefKey.equals(LocalString.getStr(R.string.RemovePrefix7_PrefKey))) {
                removePrefix = (String) newValue;
                number_to_test = mDialPlanNumberToTest7.getText();
                match_num = mMatchNum7.getText();
                addPrefix = mAddPrefix7.getText();
            }
            
            if (prefKey.equals(LocalString.getStr(R.string.AddPrefix7_PrefKey))) {
                addPrefix = (String) newValue;
                number_to_test = mDialPlanNumberToTest7.getText();
                match_num = mMatchNum7.getText();
                removePrefix = mRemovePrefix7.getText();
            }
            testDialPlan.match = match_num;
            testDialPlan.remove = removePrefix;
            testDialPlan.add = addPrefix;
            result = DialPlanHelper.applyDialPlan(number_to_test, testDialPlan);
            mDialPlanResult7.setText(result);

        } else if ((prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest8_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.MatchNum8_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.RemovePrefix8_PrefKey))) 
                || (prefKey.equals(LocalString.getStr(R.string.AddPrefix8_PrefKey)))) {

            // Row 8 follows the row-1 pattern and writes mDialPlanResult8.
            if (prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest8_PrefKey))) {
                number_to_test = (String) newValue;
                match_num = mMatchNum8.getText();
                removePrefix = mRemovePrefix8.getText();
                addPrefix = mAddPrefix8.getText();
            }

            if (prefKey.equals(LocalString.getStr(R.string.MatchNum8_PrefKey))) {
                match_num = (String) newValue;
                number_to_test = mDialPlanNumberToTest8.getText();
                removePrefix = mRemovePrefix8.getText();
                addPrefix = mAddPrefix8.getText();
            }
            
            if (prefKey.equals(LocalString.getStr(R.string.RemovePrefix8_PrefKey))) {
                removePrefix = (String) newValue;
                number_to_test = mDialPlanNumberToTest8.getText();
                match_num = mMatchNum8.getText();
                addPrefix = mAddPrefix8.getText();
            }
            
            if (prefKey.equals(LocalString.getStr(R.string.AddPrefix8_PrefKey))) {
                addPrefix = (String) newValue;
                number_to_test = mDialPlanNumberToTest8.getText();
                match_num = mMatchNum8.getText();
                removePrefix = mRemovePrefix8.getText();
            }
            testDialPlan.match = match_num;
            testDialPlan.remove = removePrefix;
            testDialPlan.add = addPrefix;
            result = DialPlanHelper.applyDialPlan(number_to_test, testDialPlan);
            mDialPlanResult8.setText(result);

        } else{
            // Any key outside the eight dial-plan rows lands here, and its new value is rejected.
            retval = false;
        }
        
        return retval;
	}
}
