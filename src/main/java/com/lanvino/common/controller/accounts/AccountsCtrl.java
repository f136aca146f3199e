/*
 * Keeps the in-memory list of SIP and XMPP accounts, mirrors it into numbered account settings,
 * and turns enable, disable, change and remove requests into registration-manager logins and
 * logouts and XMPP connects. Each mutating call updates mAccounts, refreshes the cached clone in
 * mAccountClones, writes the affected settings through a SettingsUpdateTransaction with its own
 * settings observer detached, and then notifies IAccountsCtrlObserver listeners; readers receive
 * clones from the cache rather than the internal instances. Registration results arrive through
 * onAccountStatusChanged and voicemail counts through onMwiChange, while outside setting changes
 * trigger a full reload in onSettingsChanged. fixPrimaryAccount keeps a primary account nickname
 * valid, and a debounced battery-saver path logs accounts out in the background and back in on
 * return.
 */
package com.lanvino.common.controller.accounts;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl.SettingsUpdateTransaction;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EMediaType;
import com.lanvino.common.controller.settings.branding.IGuiGroupKey;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.observers.IMwiObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.IRegistrationManagerObserver;
import com.lanvino.common.suainterface.MwiManager;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.StackInitException;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * Acts as the real controller for accounts observers and as its own actions interface. It also
 * listens to settings changes, voicemail (MWI) updates and registration-manager status callbacks,
 * so account state changes from all of these sources pass through this one instance.
 */
public class AccountsCtrl extends RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> 
	implements IAccountsCtrlActions, ISettingsObserver, IMwiObserver, IRegistrationManagerObserver {
	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Singleton obtained in the constructor. It performs SIP logins and logouts and reports back
	 * to this controller through onAccountStatusChanged.
	 */
	private RegistrationManager mRegManager;
	/**
	 * Shared MWI singleton. This controller attaches itself as an observer so onMwiChange receives
	 * new voicemail counts.
	 */
	private MwiManager mVoicemailManager;
	
	/**
	 * Internal account instances, which are never returned directly. Position i corresponds to
	 * settings slot Account<i>; changeAccount and writeAccountsToSettings both rely on this, so
	 * the list order may only change together with a full rewrite of the slots.
	 */
	private ArrayList <Account> mAccounts = new ArrayList <Account> ();
	/**
	 * Parallel to mAccounts: entry i holds the GUI visibility map of account i, keyed by GUI key
	 * name. Every add or remove must touch both lists at the same index.
	 */
	private ArrayList <Map<String, EGuiVisibility>> mAccountGuiVisibilities = new ArrayList <Map<String, EGuiVisibility>> ();
	/**
	 * Nickname of the primary account. null or empty means none is defined, and fixPrimaryAccount
	 * replaces it once it no longer names an enabled non-XMPP account.
	 */
	private String mPrimaryAccNickname;
	/**
	 * Number of account setting slots that are scanned and written. It also caps createAccount.
	 */
	private int mMaxAccounts;
	private int mMaxSipAccounts;
	private int mMaxXmppAccounts;

	/**
	 * Schedules presence-update retries. It is cleared to null in shutDown.
	 */
	private Handler mPresenceUpdateHandler;
	/**
	 * Attempt count for presence retries. It is reset to 0 before a new retry run, and retrying
	 * stops once it passes 10.
	 */
	private short mPresenceUpdateCounter = 0;

	/**
	 * Loads the limits and the stored accounts first, then initialises the XMPP manager, the SIP
	 * stack and the registration manager with this controller as callback target. A
	 * StackInitException is only logged, so construction continues without an initialised SIP
	 * stack.
	 */
	public AccountsCtrl(IController controller, ISettingsCtrlActions settingsCtrl){
		mController = controller;
		mSettingsCtrl = settingsCtrl;

		//Get Max SIP & Xmpp Accounts from config
		mMaxAccounts = mSettingsCtrl.getInt(ESetting.MaxAccounts);
		mMaxSipAccounts = mSettingsCtrl.getInt(ESetting.MaxSipAccounts);
		mMaxXmppAccounts = mSettingsCtrl.getInt(ESetting.MaxXmppAccounts);

		readAccountsFromSettings();
		readPrimaryAccNicknameFromSettings();
	
		XMPPImManager.getInstance().init(mSettingsCtrl, mController,this);
		
		try {
			SipStackManager.getInstance().init(mController, mSettingsCtrl, this);
		} catch (StackInitException e) {
			Log.e("AccountsCtrl", "StackInitException!!!", e);
		}
		mRegManager = RegistrationManager.getInstance(mController, mSettingsCtrl, this);
		mRegManager.attachObserver(this);
		
		// From here on, outside writes to the account, global and integration groups reach
		// onSettingsChanged. Methods that write settings detach and re-attach around their own
		// commits.
		attachSettingsObserver();

		// new Handler() binds to the current thread's Looper, so the constructor must run on a
		// thread that has one. The battery-saver handler below has the same requirement.
		mPresenceUpdateHandler = new Handler();

		mVoicemailManager = MwiManager.getInstance();
		mVoicemailManager.attachObserver(this);

		// Field initialisers have already set this to false; the assignment repeats it next to the
		// handler creation.
		mInBatterySaverMode = false;
		mBatterySaverHandler = new Handler();
	}
	
	/**
	 * Re-runs registration-manager initialisation and leaves the account list unchanged. It is
	 * used after a settings reload and by changeAccount when restart is requested.
	 */
	@Override
	public void reInit(){
		Log.d("AccountsCtrl", "reInit() called.");
		mRegManager.reInitialize();
	}

	/**
	 * Hangs up every call before logging out the active registrations, so no call remains on an
	 * account whose registration is being removed.
	 */
	@Override
	public void unregisterAllAccounts() {
		Log.d("AccountsCtrl", "unregisterAllAccounts() called.");
		SipStackManager.getInstance().getCallManger().hangupAllCalls();
		mRegManager.logoutAllActive();
	}

	@Override
	public int getAccountsSize() {
		return mAccounts.size();
	}

	/**
	 * Returns entries from the clone cache, ordered by account type. Collections.sort is stable,
	 * so accounts of the same type keep their storage order.
	 */
	@Override
	public List<Account> getAccounts() {
		Log.d("AccountsCtrl", "getAccounts() called.");
		ArrayList<Account> result = new ArrayList<Account>();
		for (int i = 0 ; i < mAccounts.size() ; ++i){
			result.add(getAccountClone(mAccounts.get(i).getId()));
		}
		sortAccounts(result);
		return result;
	}

	/**
	 * Same as getAccounts, but keeps only accounts whose type is the given enum constant.
	 */
	@Override
	public List<Account> getAccounts(EAccountType type) {
		Log.d("AccountsCtrl", "getAccounts(EAccountType type) called.");
		ArrayList<Account> result = new ArrayList<Account>();
		for (int i = 0 ; i < mAccounts.size() ; ++i){
			if(mAccounts.get(i).getType() == type){
				result.add(getAccountClone(mAccounts.get(i).getId()));
			}
		}
		sortAccounts(result);
		return result;
	}

	/**
	 * Collects the varargs into an EnumSet for constant-time membership checks; an empty argument
	 * list gives an empty result. An account counts as active when its status reports
	 * isRegistered().
	 */
	@Override
	public List<Account> getActiveAccounts(EAccountType... types) {
		Log.d("AccountsCtrl", "getActiveAccounts(EAccountType... types) called.");
		EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
		for(int i = 0; i<types.length;i++){
			accTypes.add(types[i]);
		}
		ArrayList<Account> result = new ArrayList<Account>();
		for (int i = 0 ; i < mAccounts.size() ; ++i){
			if (accTypes.contains(mAccounts.get(i).getType()) && mAccounts.get(i).getAccountStatus().isRegistered()){
				result.add(getAccountClone(mAccounts.get(i).getId()));
			}
		}
		sortAccounts(result);
		return result;
	}
	/**
	 * Only SIP accounts qualify. The domain must equal the argument exactly (case-sensitive
	 * String.equals), the account must be registered, and its IM presence flag must be set.
	 */
	@Override
	public List<Account> getActiveImAccountsForDomain(String domain) {
		Log.d("AccountsCtrl", "getActiveAccountsForDomain(String domain) called.");
		ArrayList<Account> result = new ArrayList<Account>();
		for (int i = 0 ; i < mAccounts.size() ; ++i){
			if((mAccounts.get(i).getType() == EAccountType.Sip)&&(mAccounts.get(i).getDomain().equals(domain))){
				if((mAccounts.get(i).getAccountStatus().isRegistered()) && 
						(mAccounts.get(i).getIsIMPresence())){ 
					result.add(getAccountClone(mAccounts.get(i).getId()));
				}
			}
		}
		sortAccounts(result);
		return result;
	}
	/**
	 * Enabled means the account's own isEnabled flag, whether or not registration has succeeded.
	 */
	@Override
	public List<Account> getEnabledAccounts(EAccountType... types) {
		Log.d("AccountsCtrl", "getEnabledAccounts(EAccountType... types) called.");
		EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
		for(int i = 0; i<types.length;i++){
			accTypes.add(types[i]);
		}
		ArrayList<Account> result = new ArrayList<Account>();
		for (int i = 0 ; i < mAccounts.size() ; ++i){
			if (accTypes.contains(mAccounts.get(i).getType()) && mAccounts.get(i).isEnabled()){
				result.add(getAccountClone(mAccounts.get(i).getId()));
			}
		}
		sortAccounts(result);
		return result;
	}
	/**
	 * Returns enabled accounts of the given types that also have UsePushNotifications set.
	 */
	@Override
	public List<Account> getEnabledPushAccounts(EAccountType... types) {
		Log.d("AccountsCtrl", "getEnabledPushAccounts(EAccountType... types) called.");
		EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
		for(int i = 0; i<types.length;i++){
			accTypes.add(types[i]);
		}
		ArrayList<Account> result = new ArrayList<Account>();
		for (int i = 0 ; i < mAccounts.size() ; ++i){
			if (accTypes.contains(mAccounts.get(i).getType()) && mAccounts.get(i).isEnabled() 
					&& mAccounts.get(i).getBool(EAccSetting.UsePushNotifications)){
				result.add(getAccountClone(mAccounts.get(i).getId()));
			}
		}
		sortAccounts(result);
		return result;
	}
	/**
	 * Selects accounts that are not enabled but whose IsPushActive flag, as set through
	 * updateAccountPushState, is still true.
	 */
	@Override
	public List<Account> getAccountsWithActivePush(EAccountType... types) {
		Log.d("AccountsCtrl", "getAccountsWithActivePush(EAccountType... types) called.");
		EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
		for(int i = 0; i<types.length;i++){
			accTypes.add(types[i]);
		}
		ArrayList<Account> result = new ArrayList<Account>();
		for (int i = 0 ; i < mAccounts.size() ; ++i){
			if (accTypes.contains(mAccounts.get(i).getType()) && !mAccounts.get(i).isEnabled() 
					&& mAccounts.get(i).getBool(EAccSetting.IsPushActive)){
				result.add(getAccountClone(mAccounts.get(i).getId()));
			}
		}
		sortAccounts(result);
		return result;
	}
	/**
	 * Counts registered accounts without building clones, unlike getActiveAccounts. For example,
	 * two registered SIP accounts and one registered XMPP account, queried with (Sip), give 2.
	 */
	@Override
	public int getNumberActiveAccounts(EAccountType... types) {
		Log.d("AccountsCtrl", "getNumberActiveAccounts(EAccountType... types) called.");
		EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
		for(int i = 0; i<types.length;i++){
			accTypes.add(types[i]);
		}
		int result = 0;
		for (int i = 0 ; i < mAccounts.size() ; ++i){
			if (accTypes.contains(mAccounts.get(i).getType()) && mAccounts.get(i).getAccountStatus().isRegistered()){
				result++;
			}
		}
		return result;
	}
	/**
	 * Returns registered accounts of the given types whose IsSMS flag is set.
	 */
	@Override
	public List<Account> getActiveAccountsWithEnabledSMS(EAccountType... types) {
		EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
		for(int i = 0; i<types.length;i++){
			accTypes.add(types[i]);
		}
		ArrayList<Account> result = new ArrayList<Account>();
		for (int i = 0 ; i < mAccounts.size() ; ++i){
			if ((accTypes.contains(mAccounts.get(i).getType())) && (mAccounts.get(i).getAccountStatus().isRegistered())){
				if ((mAccounts.get(i).getBool(EAccSetting.IsSMS))){
					result.add(getAccountClone(mAccounts.get(i).getId()));
				}
			}
		}
		sortAccounts(result);
		return result;
	}

	/**
	 * Looks the nickname up with getAccountIdx and returns null when no account has that nickname.
	 */
	@Override
	public Account getAccount(String nickname) {
		Account clone = null;
		int idx = getAccountIdx(nickname);
		if (idx != -1)
			clone = getAccountClone(mAccounts.get(idx).getId());
		return clone;
	}
	
	/**
	 * idx is a position in the internal list, not an account id. -1 returns null, while any other
	 * out-of-range position reaches ArrayList.get, which throws IndexOutOfBoundsException.
	 */
	@Override
	public Account getAccount(int idx) {
		Account clone = null;
		if (idx != -1)
			clone = getAccountClone(mAccounts.get(idx).getId());
		return clone;
	}
	
	/**
	 * Marks the internal instance only; unknown nicknames are ignored.
	 */
	@Override
	public void setUnregisterInProgress(String nickname, boolean flag) {
		int idx = getAccountIdx(nickname);
		if (idx != -1)
			mAccounts.get(idx).setUnregisterInProgress(flag);
	}
	
	/**
	 * Records the buddy-list subscription on the internal instance. getAccountBuddySubscribed
	 * reports false for unknown nicknames.
	 */
	@Override
	public void setAccountBuddySubscribed(String nickname, boolean subed) {
		Log.d("AccountsCtrl", "setAccountBuddySubscribed - " + nickname + " " + subed );
		int idx = getAccountIdx(nickname);
		if (idx != -1)
			mAccounts.get(idx).setSubscribed(subed);
	}
	@Override
	public boolean getAccountBuddySubscribed(String nickname) {
		int idx = getAccountIdx(nickname);
		if (idx != -1){
			return mAccounts.get(idx).getSubscribed();
		}else{
			return false;
		}
	}

	/**
	 * Returns the clone of the first account, in storage order, that Account.isMatching accepts,
	 * or null if none does.
	 */
	@Override
	public Account getMatchingAccount(EAccountType type, String domain, String username) {
		Account clone = null;
		for (Account acc : mAccounts)
		{
			if (acc.isMatching(type, domain, username)){
				clone = getAccountClone(acc.getId());
				break;
			}
		}
		return clone;
	}

	/**
	 * Fails with MaxAccountsReached once the list holds mMaxAccounts entries. Otherwise the new
	 * account gets the next id and the nickname acc_<id>, and its visibility map is derived from
	 * the template and appended at the same index. It is optionally enabled, and all slots plus
	 * any global overrides are committed in one transaction. On success the result details carry
	 * the new nickname.
	 */
	@Override
	public EAccountResult createAccount(AccTemplate newAccountTemplate) {
		Log.d("AccountsCtrl", "createAccount(AccTemplate newAccountTemplate) called.");
		EAccountResult result;
		if (mAccounts.size() >= mMaxAccounts){
			result = EAccountResult.MaxAccountsReached;
		}
		else{
			Account newAccount = new Account(newAccountTemplate);
			// The id comes from generateAccountId before the account joins the list. With existing
			// ids 1 and 4 this gives id 5 and nickname acc_5.
			newAccount.setId(generateAccountId());
			newAccount.setNickname("acc_" + newAccount.getId());
			mAccounts.add(newAccount);
			
			// The template's key map is filled from the branding before its edit visibilities are
			// read. processVisibilities then marks groups whose whole content is hidden, and the
			// result is stored by key name.
			newAccountTemplate.initGuiKeyMap(mSettingsCtrl.getBranding().getGuiKeyMap());
			Map<IGuiKey, EGuiVisibility> visibilities = newAccountTemplate.getVisibilitiesForEdit();
			processVisibilities(visibilities);
			Map <String, EGuiVisibility> accVis = new HashMap <String, EGuiVisibility> ();
			for (Entry <IGuiKey, EGuiVisibility> entry : visibilities.entrySet())
			{
				accVis.put(entry.getKey().getName(), entry.getValue());
			}
			mAccountGuiVisibilities.add(accVis);

			// Enabling happens before the transaction, so the written slots already carry the
			// enabled state. If enabling fails, the account stays stored but disabled, and
			// createAccount still returns Success because this result is not passed on.
			if (newAccountTemplate.getAutoEnable()){
				enableAccountInternal(newAccount);
			}
			
			SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
			writeAccountsToSettings(transaction);
			
			// Global overrides carried by the template apply only when the new account is the
			// first non-XMPP account in the list, enabled or not, for example the first SIP
			// account created after two XMPP ones. Each value is cloned before it is set.
			if (newAccount == findFirstNonXmppAccount(false)){
				ESetting[] globalSettings = newAccountTemplate.getGlobalOverrides();
				for (ESetting setting : globalSettings){
					transaction.set(setting, newAccountTemplate.getGlobalSettingValue(setting).clone());
				}
			}
			// Re-evaluated after enabling, so a first enabled SIP account becomes primary here.
			boolean primaryAccChanged = fixPrimaryAccount();
			if (primaryAccChanged){
				writePrimaryAccNicknameToSettings(transaction);
			}
			
			//disable observation of settings changes caused by accounts modification
			detachSettingsObserver();
			transaction.commitUpdates();
			attachSettingsObserver();
			
			// The clone is refreshed after the commit, so the clone handed to observers reflects
			// the final state.
			updateAccountClone(newAccount);
			Account externalAcc = getAccountClone(newAccount.getId());
			fireOnAccountChangedDeletedOrAdded(externalAcc);
			if (primaryAccChanged){
				fireOnPrimaryAccountChanged(getPrimaryAccount());
			}
			result = EAccountResult.Success;
			// Result details are stored on the returned enum constant itself.
			result.setResultDetails(newAccount.getNickname());
		}
		return result;
	}

	/**
	 * Finds the internal instance by id. If it differs by equals, copies the caller's values into
	 * it and writes only its own Account<i> slot; GUI visibilities are not rewritten. With restart
	 * set, registrations are reinitialised right after the copy, before the settings commit.
	 * Returns NotFound, with the id as details, when no account has that id.
	 */
	@Override
	public EAccountResult changeAccount(Account changedAccount, boolean restart) {
		Log.d("AccountsCtrl", "changeAccount(Account changedAccount) called. "+restart);
		EAccountResult result;
		Account internalAcc = getInternalAccountInstance(changedAccount);
		if (internalAcc == null){
			result = EAccountResult.NotFound;
			result.setResultDetails(changedAccount.getId());
		}
		else{
			if(internalAcc.equals(changedAccount))
			{
				Log.d("AccountsCtrl", "changeAccount - nothing to change.");
				result = EAccountResult.Success;
			}else{
				String oldNickname = internalAcc.getNickname();
				internalAcc.copyValuesFromAccount(changedAccount);
				if (restart)
					reInit();

				SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
				// The slot name comes from the current list position, for example index 2 gives
				// Account2. ESetting.valueOf throws IllegalArgumentException if no such constant
				// exists.
				String accSettingName = "Account" + getAccountIdx(internalAcc.getId());
				ESetting accSetting = ESetting.valueOf(accSettingName);
				transaction.set(accSetting, internalAcc.getAccountSettings());
	
				// Any change to the primary account is reported to observers, even when its
				// nickname stays the same. A renamed primary account also has its nickname written
				// right away, outside the transaction.
				boolean primaryAccChanged = false;
				if (oldNickname.equals(mPrimaryAccNickname)){
					primaryAccChanged = true;
					if (!internalAcc.getNickname().equals(oldNickname)){
						mPrimaryAccNickname = internalAcc.getNickname();
						writePrimaryAccNicknameToSettings();
					}
				}
				
				//disable observation of settings changes caused by accounts modification
				detachSettingsObserver();
				transaction.commitUpdates();
				attachSettingsObserver();
				
				updateAccountClone(internalAcc);
				Account externalAcc = getAccountClone(internalAcc.getId());
				fireOnAccountChangedDeletedOrAdded(externalAcc);
				if (primaryAccChanged){
					fireOnPrimaryAccountChanged(externalAcc);
				}
	
				result = EAccountResult.Success;
			}
		}

		return result;
	}

	/**
	 * Refuses with CallInProgress while the phone controller lists calls for the account's
	 * nickname. Otherwise the account leaves both lists and is disabled if it was enabled. All
	 * slots are then rewritten, so later accounts move down one slot and the highest used slot is
	 * cleared.
	 */
	@Override
	public EAccountResult removeAccount(Account accountToRemove) {
		Log.d("AccountsCtrl", "removeAccount(Account accountToRemove) called.");
		EAccountResult result;
		int accIdx = getAccountIdx(accountToRemove.getId());
		if (accIdx == -1){
			result = EAccountResult.NotFound;
			result.setResultDetails(accountToRemove.getId());
		}
		else{
			IPhoneCtrlEvents phoneEvents = mController.getPhoneCtrl().getEvents();
			ArrayList<CallData> calls = phoneEvents.getCallsForAccount(accountToRemove.getNickname());
			if (calls != null && calls.size() != 0){
				result = EAccountResult.CallInProgress;
			}
			else{
				// Removing from both parallel lists at accIdx keeps them aligned.
				Account removedAcc = mAccounts.remove(accIdx);
				mAccountGuiVisibilities.remove(accIdx);
				
				// Disabling logs the account out of its SIP or XMPP service and notifies status
				// observers before the settings are written.
				if (removedAcc.getAccountStatus().isEnabled()){
					disableAccountInternal(removedAcc);
				}

				boolean primaryAccChanged = fixPrimaryAccount();
				
				SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
				writeAccountsToSettings(transaction);
				if (primaryAccChanged){
					writePrimaryAccNicknameToSettings(transaction);
				}
				
				//disable observation of settings changes caused by accounts modification
				detachSettingsObserver();
				transaction.commitUpdates();
				attachSettingsObserver();
				
				// Observers receive the removed internal instance rather than a clone.
				fireOnAccountChangedDeletedOrAdded(removedAcc);
				if (primaryAccChanged){
					fireOnPrimaryAccountChanged(getPrimaryAccount());
				}
				result = EAccountResult.Success;
			}
		}

		return result;
	}
	
	/**
	 * Runs the checks in enableAccountInternal. Only on Success are the slots and a changed
	 * primary nickname committed and primary-change observers told. On failure the transaction
	 * opened here is not committed, and the specific result, such as EmptyMandatoryField or
	 * NotUniqueUserDomain, is returned.
	 */
	@Override
	public EAccountResult enableAccount(Account accountToEnable) {
		Log.d("AccountsCtrl", "enableAccount(Account accountToEnable) - account.Nickname = " + accountToEnable.getNickname());
		EAccountResult result;
		Account internalAcc = getInternalAccountInstance(accountToEnable);
		if (internalAcc == null){
			Log.e("AccountsCtrl", "enableAccount - account not found ( id: " + accountToEnable.getId() + " )");
			result = EAccountResult.NotFound;
		}
		else{
			SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
			result = enableAccountInternal(internalAcc);
			if (result == EAccountResult.Success){
				writeAccountsToSettings(transaction);
				
				boolean primaryAccChanged = fixPrimaryAccount();
				if (primaryAccChanged){
					writePrimaryAccNicknameToSettings(transaction);
				}
				
				//disable observation of settings changes caused by accounts modification
				detachSettingsObserver();
				transaction.commitUpdates();
				attachSettingsObserver();
				
				if (primaryAccChanged){
					fireOnPrimaryAccountChanged(getPrimaryAccount());
				}
			}
		}
		return result;
	}

	/**
	 * Unlike enableAccount, this always commits: the account is disabled and logged out, the slots
	 * are written, and the primary account is re-chosen if it was this one. Unknown ids are only
	 * logged.
	 */
	@Override
	public void disableAccount(Account accountToDisable) {
		Log.d("AccountsCtrl", "disableAccount(Account accountToDisable) called.");
		Account internalAcc = getInternalAccountInstance(accountToDisable);
		if (internalAcc == null){
			Log.e("AccountsCtrl", "disableAccount - account not found ( id: " + accountToDisable.getId() + " )");
		}
		else{
			SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
			disableAccountInternal(internalAcc);
			writeAccountsToSettings(transaction);
			
			boolean primaryAccChanged = fixPrimaryAccount();
			if (primaryAccChanged){
				writePrimaryAccNicknameToSettings(transaction);
			}
			
			//disable observation of settings changes caused by accounts modification
			detachSettingsObserver();
			transaction.commitUpdates();
			attachSettingsObserver();
			
			if (primaryAccChanged){
				fireOnPrimaryAccountChanged(getPrimaryAccount());
			}
		}
	}

	/**
	 * Returns null with a warning when no primary nickname is stored, and null with an error when
	 * the stored nickname matches no account.
	 */
	@Override
	public Account getPrimaryAccount() {
		Account account = null;
		if (mPrimaryAccNickname != null && !mPrimaryAccNickname.equals("")){
			int idx = getAccountIdx(mPrimaryAccNickname);
			if (idx > -1){
				account = getAccountClone(mAccounts.get(idx).getId());
			}
			else{
				Log.e("AccountsCtrl", "getPrimaryAccount() - Primary account not found.");
			}
		}
		else{
			Log.w("AccountsCtrl", "getPrimaryAccount() - Primary account not defined.");
		}
		return account;
	}

	/**
	 * Compares nicknames, so a clone and the internal instance of the same account both match.
	 */
	@Override
	public boolean isPrimaryAccount(Account account) {
		return account.getNickname().equals(mPrimaryAccNickname);
	}
	
	@Override
	public void setPrimaryAccount(Account newPrimaryAccount) {
		setPrimaryAccount(newPrimaryAccount.getNickname());
	}
	
	/**
	 * Rejected when FeatureDisableChangeDefaultAccount is set or the nickname is unknown. Unlike
	 * fixPrimaryAccount, it does not check that the account is enabled or non-XMPP. It writes the
	 * nickname immediately rather than through a transaction.
	 */
	public void setPrimaryAccount(String nickname) {
		Log.d("AccountsCtrl", "disableAccount(String nickname) called. Nickname: " + nickname);
		if (mSettingsCtrl.getBool(ESetting.FeatureDisableChangeDefaultAccount)){
			Log.e("AccountsCtrl", "setPrimaryAccount() - changing of primary account is disabled.");
		}
		else if (getAccountIdx(nickname) == -1){
			Log.e("AccountsCtrl", "setPrimaryAccount() - could not find specified account: " + nickname);
		}
		else{
			mPrimaryAccNickname = nickname;
			writePrimaryAccNicknameToSettings();
			fireOnPrimaryAccountChanged(getPrimaryAccount());
		}
	}
	
	/**
	 * Fetches the points balance only when FeatureAccountPoints is on and the account came from a
	 * Branded or Provisioned template. The request runs on an AsyncTask against the internal
	 * instance, and the clone and observers are updated in onPostExecute.
	 */
	@Override
	public void updateAccountPoints(Account account) {
		if (mSettingsCtrl.getBool(ESetting.FeatureAccountPoints) && 
				(account.getTemplateType() == EAccTemplateType.Branded || account.getTemplateType() == EAccTemplateType.Provisioned)){
			Account internalAcc = getInternalAccountInstance(account);
			if (internalAcc != null){
				new UpdateAccountPointsAsyncTask().execute(internalAcc);
			}
		}
	}
	
	/**
	 * Video needs at least one video codec enabled for the current connection: each video codec's
	 * Wi-Fi flag is checked on Wi-Fi, and its cell flag otherwise. For example, off Wi-Fi with
	 * every video codec's cell setting false, the result is false even if all other switches are
	 * on. The codec scan runs even for a null account.
	 */
	@Override
	public boolean isVideoEnabled(Account account){
		boolean enabled = false;
		boolean videoCodecEnabled = false;
		boolean isWifi = (mController.getNetworkCtrl().getEvents().getConnectionStatus() 
				== INetworkCtrlObserver.EConnType.Wifi) ? true : false;  
		
		// We need to check if we have at least one video codec enabled, otherwise disable video for the account
		ECodecType[] ctypes = ECodecType.values();
		
		for(ECodecType ctype : ctypes){
			if(ctype.getMediaType() == EMediaType.Video){
				if(isWifi){
					videoCodecEnabled = videoCodecEnabled || mSettingsCtrl.getBool(ctype.getWifiSetting());
				}
				else{
					videoCodecEnabled = videoCodecEnabled || mSettingsCtrl.getBool(ctype.getCellSetting());
				}
			}
		}
		
		// All five conditions must hold: a non-null account, the FeatureVideo app feature, the
		// global VideoEnabled setting, the account's own VideoEnabled flag, and an enabled video
		// codec.
		enabled = (
				(account != null && 
				mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo) && 
				mSettingsCtrl.getBool(ESetting.VideoEnabled) && 
				account.getBool(EAccSetting.VideoEnabled) &&
				videoCodecEnabled)
				);
		return enabled;
	}
	
	/**
	 * Returns the stored map itself, so callers' changes go into the list entry that
	 * writeAccountsToSettings persists. The account must be known by nickname; otherwise the -1
	 * index makes ArrayList.get throw.
	 */
	@Override
	public Map<String, EGuiVisibility> getAccGuiVisibilities(Account account){
		return mAccountGuiVisibilities.get(getAccountIdx(account.getNickname()));
	}
	
	/**
	 * Sums NewVMCount over registered SIP accounts with MWI subscription, skipping negative
	 * counts: counts 2, -1 and 3 give 5.
	 */
	@Override
	public int getVMCountForAllMwiSubscribedActiveAccounts(){	
		List<Account> accountList = getActiveAccounts(EAccountType.Sip);
		int count = 0;
		for(Account account: accountList){
			if (account.getBool(EAccSetting.MwiSubscription) && 
					account.getInt(EAccSetting.NewVMCount) > -1){
				count = count + account.getInt(EAccSetting.NewVMCount);
			}
		}
		return count;
	}
	
	/**
	 * True if any registered, MWI-subscribed SIP account has a positive new count, or a
	 * waiting-message string equal (ignoring case) to the localised tYes resource. The loop does
	 * not stop at the first hit.
	 */
	@Override
	public boolean isThereVMForActiveAccounts(){		
		boolean isThereVM = false;
		List<Account> accountList = getActiveAccounts(EAccountType.Sip);	
		for(Account account: accountList){
			if (account.getBool(EAccSetting.MwiSubscription) && 
					(account.getInt(EAccSetting.NewVMCount) > 0 || account.getStr(EAccSetting.MwiWaitingMsg).equalsIgnoreCase(Utils.getResourceString("tYes")))){
				isThereVM = true;
			}
		}
		return isThereVM;
	}

	/**
	 * Copies the new count, saved count and waiting message from the notification into the
	 * internal account, refreshes its clone and persists all slots before observers hear of it.
	 * Notifications for unknown nicknames are logged and dropped.
	 */
	@Override
	public void onMwiChange(VoiceMail voiceMail){
		Log.d("AccountsCtrl", "onMwiChange: " + voiceMail._newMessageCount);

		String nickname = voiceMail.getAccountNickname();
		if (getAccountIdx(nickname) != -1)
		{
		//Update account in memory
		Account internalAcc = mAccounts.get(getAccountIdx(nickname));
		internalAcc.set(EAccSetting.NewVMCount, voiceMail.getNewMessageCount());
		internalAcc.set(EAccSetting.SavedVMCount, voiceMail.getSavedMessageCount());
		internalAcc.set(EAccSetting.MwiWaitingMsg, voiceMail.getMwiWaitingMsg());
		//And updated accounts clone
		updateAccountClone(internalAcc); 
		writeAccountsToSettings();
		fireOnAccountVMNumberChanged(voiceMail);
		}
		else
		{
			Log.e("AccountsCtrl", "onMwiChange - account \"" + nickname + "\" not found!");
		}
	}

	/**
	 * Returns an empty list unless both the IMAP sync feature and its global setting are on.
	 * Otherwise it filters by type and by the per-account sync flag.
	 */
	@Override
	public List<Account> getAccountsWithIMAPEnabled(EAccountType... types) {
		ArrayList<Account> result = new ArrayList<Account>();
		if (mSettingsCtrl.getBool(ESetting.FeatureIMAPSync) && mSettingsCtrl.getBool(ESetting.IMAPSyncEnabled)){
			EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
			for(int i = 0; i<types.length;i++){
				accTypes.add(types[i]);
			}

			for (int i = 0 ; i < mAccounts.size() ; ++i){
				if (accTypes.contains(mAccounts.get(i).getType()) && mAccounts.get(i).getBool(EAccSetting.AccountIMAPSyncEnabled)){
					result.add(getAccountClone(mAccounts.get(i).getId()));
				}
			}
			sortAccounts(result);
		}
		return result;
	}

	/**
	 * Maps account id to cloned account and is handed out instead of internal instances. null
	 * means stale: the cache is rebuilt in full on the next getAccountClone, which is why reloads
	 * simply set it to null.
	 */
	private HashMap <Integer, Account> mAccountClones = null;

	/**
	 * Rebuilds the whole cache from mAccounts, sized to the current list.
	 */
	private synchronized void generateAccountClones(){
		mAccountClones = new HashMap <Integer, Account>(mAccounts.size());
		for (int i = 0; i < mAccounts.size(); i++){
			mAccountClones.put(mAccounts.get(i).getId(), mAccounts.get(i).clone());
		}
	}

	/**
	 * Replaces a single entry after a mutation. A null cache is left alone, since the next read
	 * rebuilds it anyway.
	 */
	private synchronized void updateAccountClone(Account internalAcc){
		if (mAccountClones != null){
			mAccountClones.put(internalAcc.getId(), internalAcc.clone());
		}
	}

	/**
	 * Builds the cache lazily, then falls back to cloning straight from mAccounts when an id has
	 * no entry, and stores that clone. Returns null only if no account has the id. Every caller
	 * asking for the same id receives the same cached object until the cache is rebuilt or the
	 * entry replaced.
	 */
	private synchronized Account getAccountClone(int accId){
		if (mAccountClones == null){
			generateAccountClones();
		}

		Account clone =  mAccountClones.get(accId);
		
		if(clone == null){
			Log.e("AccountsCtrl", "getAccountClone - Clone is null!");
			int accountIdx  = getAccountIdx(accId); 
			if(accountIdx == -1){
				Log.e("AccountsCtrl","getAccountClone - Could not find accoutn with id: "+ accId);
			}else{
				clone = mAccounts.get(accountIdx).clone();
				mAccountClones.put(clone.getId(), clone);
			}
		}
		
		return clone;
	}

	/*
	 * Sorts accounts by their account type.
	 */
	private void sortAccounts(List<Account> aList) {
		// The comparison follows EAccountType declaration order. A null account or null type
		// compares as equal to anything.
		Log.d("AccountsCtrl", "sortAccounts(List<Account> aList) called. For size: "+aList.size());
		Collections.sort(aList, new Comparator<Account>() {
			public int compare(Account aAccount1, Account aAccount2) {
				int liReturnValue = 0;
				if (aAccount1 != null && aAccount2 != null && aAccount1.getType() != null && aAccount2.getType() != null) {		
					liReturnValue = aAccount1.getType().compareTo(aAccount2.getType()); 
				}
				return liReturnValue;
			}
		});

	}
	
	/**
	 * Subscribes to the account-data and global-settings groups, plus the integration data group
	 * when broadWorksEnabled() is true. Each detach in this class is paired with a call here, so
	 * the same group set is restored.
	 */
	private void attachSettingsObserver(){
		ArrayList<ESettingGroup> settingsGroup = new ArrayList<ESettingGroup>();
		settingsGroup.add(ESettingGroup.AccountsData);
		settingsGroup.add(ESettingGroup.GlobalSettings);
		if(mSettingsCtrl.broadWorksEnabled()){
			settingsGroup.add(ESettingGroup.BroadWorksData);
		}
		mSettingsCtrl.attachObserver(this, settingsGroup.toArray(new ESettingGroup[settingsGroup.size()]));
	}
	
	private void detachSettingsObserver(){
		mSettingsCtrl.detachObserver(this);
	}
	
	/**
	 * Returns one more than the largest id held, so ids 1, 4 and 2 give 5 and an empty list gives
	 * 1. After the account with the top id is removed, that id is handed out again.
	 */
	private int generateAccountId(){
		int result = 0;
		for (Account acc : mAccounts){
			if (acc.getId() > result)
				result = acc.getId();
		}
		return result + 1;
	}
	
	/**
	 * Replaces both lists with the contents of slots Account0 upward and discards the clone cache.
	 * Slot i's visibility map comes from Account<i>_GuiVisibilities and may be null.
	 */
	private synchronized void readAccountsFromSettings(){
		mAccounts.clear();
		mAccountGuiVisibilities.clear();
		mAccountClones = null;
		for (int i = 0; i < mMaxAccounts; i++){
			String accSettingName = "Account" + i;
			String guiVisSettingName = accSettingName + "_GuiVisibilities";
			ESetting accSetting = ESetting.valueOf(accSettingName);
			ESetting guiVisSetting = ESetting.valueOf(guiVisSettingName);
			
			Map<EAccSetting, SimpleSettingValue> accSettings = mSettingsCtrl.getMap(accSetting, EAccSetting.class, SimpleSettingValue.class);
			if(accSettings == null)
			{
				/*
				 * Assume there are no further accounts since accounts are created one after the other and not at random
				 */
				break;
			}
			Map<String, EGuiVisibility> guiVisibilities = mSettingsCtrl.getMap(guiVisSetting, String.class, EGuiVisibility.class);
			mAccounts.add(new Account(accSettings));
			mAccountGuiVisibilities.add(guiVisibilities);
		}
	}

	/**
	 * Commits all slots in a transaction of its own, with this observer detached so the write does
	 * not come back through onSettingsChanged.
	 */
	private void writeAccountsToSettings(){
		SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
		writeAccountsToSettings(transaction);
		detachSettingsObserver();
		transaction.commitUpdates();
		attachSettingsObserver();
	}

	/**
	 * Writes every slot from 0 to mMaxAccounts-1: occupied positions get the account settings and
	 * visibility map, and the rest are set to null. With mMaxAccounts 3 and two accounts, Account2
	 * and Account2_GuiVisibilities are cleared, so a removed account is not read back. The casts
	 * select the typed overload for null.
	 */
	private void writeAccountsToSettings(SettingsUpdateTransaction transaction){
		for (int i = 0; i < mMaxAccounts; i++){
			String accSettingName = "Account" + i;
			String guiVisSettingName = accSettingName + "_GuiVisibilities";
			ESetting accSetting = ESetting.valueOf(accSettingName);
			ESetting guiVisSetting = ESetting.valueOf(guiVisSettingName);
			if(i <mAccounts.size()){
				transaction.set(accSetting, mAccounts.get(i).getAccountSettings());
				transaction.set(guiVisSetting, mAccountGuiVisibilities.get(i));
			}else{
				transaction.set(accSetting, (Map<EAccSetting, SimpleSettingValue>)null);
				transaction.set(guiVisSetting, (Map<String, EGuiVisibility>)null);
			}
		}
	}
	
	private void readPrimaryAccNicknameFromSettings(){
		mPrimaryAccNickname = mSettingsCtrl.getStr(ESetting.PrimaryAccountNickname);
	}
	
	/**
	 * Writes outside any transaction, with the observer detached so the write is not treated as an
	 * outside change.
	 */
	private void writePrimaryAccNicknameToSettings(){
		detachSettingsObserver();
		mSettingsCtrl.set(ESetting.PrimaryAccountNickname, mPrimaryAccNickname);
		attachSettingsObserver();
	}
	
	/**
	 * Transaction variant; observer handling is left to whoever commits.
	 */
	private void writePrimaryAccNicknameToSettings(SettingsUpdateTransaction transaction){
		transaction.set(ESetting.PrimaryAccountNickname, mPrimaryAccNickname);
	}
	
	/**
	 * Linear search returning the first position whose nickname equals the argument, or -1.
	 */
	private int getAccountIdx(String nickname){
		int idx = -1;
		for (int i = 0; i < mAccounts.size(); i++){
			if (mAccounts.get(i).getNickname().equals(nickname)){
				idx = i;
				break;
			}
		}
		return idx;
	}
	
	/**
	 * Same search, by numeric id.
	 */
	private int getAccountIdx(int accountId){
		int idx = -1;
		for (int i = 0; i < mAccounts.size(); i++){
			if (mAccounts.get(i).getId() == accountId){
				idx = i;
				break;
			}
		}
		return idx;
	}
	
	/**
	 * Scans in storage order; with enabledOnly false, disabled SIP accounts count too. Returns the
	 * internal instance, or null when only XMPP accounts exist.
	 */
	public Account findFirstNonXmppAccount(boolean enabledOnly){
		Account account = null;
		for (Account acc : mAccounts){
			if (acc.getType() != EAccountType.Xmpp && (!enabledOnly || acc.isEnabled())){
				account = acc;
				break;
			}
		}
		return account;
	}
	
	/**
	 * Keeps the primary nickname pointing at an enabled non-XMPP account and reports whether it
	 * changed. An empty nickname is always repaired. A non-empty one is left alone when
	 * FeatureDisableChangeDefaultAccount is on; otherwise it is replaced if it is unknown, belongs
	 * to an XMPP account or is not enabled.
	 */
	private boolean fixPrimaryAccount(){
		boolean changed = false;
		String oldPrimAccNickname = mPrimaryAccNickname;
		boolean doFix = false;
		if (mPrimaryAccNickname == null || mPrimaryAccNickname.equals("")){
			doFix = true;
		}
		else if (mSettingsCtrl.getBool(ESetting.FeatureDisableChangeDefaultAccount)){
			return false;
		}
		if (!doFix){
			int primAccIdx = getAccountIdx(mPrimaryAccNickname);
			if (primAccIdx == -1 || mAccounts.get(primAccIdx).getType() == EAccountType.Xmpp || 
					!mAccounts.get(primAccIdx).getAccountStatus().isEnabled()){
				doFix = true;
			}
		}
		if (doFix){
			// Reset first, so the result is empty when no candidate exists. For example, with
			// primary acc_3 disabled, acc_1 XMPP and acc_2 an enabled SIP account, the new primary
			// is acc_2.
			mPrimaryAccNickname = "";
			for (Account acc : mAccounts){
				if (acc.getType() != EAccountType.Xmpp && acc.getAccountStatus().isEnabled()){
					mPrimaryAccNickname = acc.getNickname();
					break;
				}
			}
		}
		// mPrimaryAccNickname is non-null here. Since equals with a null argument is false, going
		// from null to the empty string counts as a change.
		changed = !mPrimaryAccNickname.equals(oldPrimAccNickname);
		return changed;
	}
	
	/**
	 * Checks, in order, that all mandatory fields are filled, that no other enabled account
	 * matches the same user and domain, and that a base licence exists. Each failure disables the
	 * account and returns a specific result. On success the account is marked enabled, its clone
	 * refreshed, and a SIP login or XMPP connect started. A negative login result is only logged,
	 * and Success is still returned.
	 */
	private EAccountResult enableAccountInternal(Account account){
		Log.d("AccountsCtrl", "enableAccountInternal() - account.Nickname = " + account.getNickname());
		EAccountResult result;
		EAccSetting missingMandatorySetting = account.getMissingMandatoryField();;
		if (missingMandatorySetting != null){
			result = EAccountResult.EmptyMandatoryField;
			// The missing setting becomes the result details.
			EAccountResult.EmptyMandatoryField.setResultDetails(missingMandatorySetting);
			disableAccountInternal(account);
			return result;
		}

		// Verify user and domain are unique within active accounts
		for (Account currAccount : mAccounts){
			if (currAccount.isEnabled() && currAccount.getId() != account.getId()){
				if (currAccount.isMatching(account)){
					result = EAccountResult.NotUniqueUserDomain;
					disableAccountInternal(account);
					return result;
				}
			}
		}
		
		account.enable();
		updateAccountClone(account);
		
		ILicenseCtrlActions licenceCtrl = (ILicenseCtrlActions)mController.getLicenseCtrl().getEvents();
		if(licenceCtrl.isLicensed(ELicenseType.eBaseLicense)){
			if(account.getType() == EAccountType.Sip){
				int activationResult = mRegManager.loginAccount(account);
				if(activationResult<0){
					Log.e("AccountsCtrl", "enableAccountInternal() - loginAcocunt in registeration manager failed: " + activationResult);
				}
			}else if(account.getType() == EAccountType.Xmpp){
				// Connects on port 5222, the standard XMPP client port, with the account's
				// resource and outbound proxy.
				XMPPImManager.getInstance().connect(account.getNickname(), account.getUserName(), account.getPassword(), 
						account.getDomain(), 5222, account.getXmppResource(), account.getOutboundProxy());
			}

			fireOnAccountStatusChanged(getAccountClone(account.getId()), account.getAccountStatus(), 0, "");
			result = EAccountResult.Success;
		}else{		
			result = EAccountResult.LicenseCheckFailed;
			disableAccountInternal(account);
		}
		return result;
	}
	
	/**
	 * State and clone change before the logout, and status observers are notified last, so they
	 * receive the disabled clone.
	 */
	private void disableAccountInternal(Account account){
		Log.d("AccountsCtrl", "disableAccount() accountNickname==" + account.getNickname());
		account.disable();
		updateAccountClone(account);
		disableAccountInSuaInterface(account);
		fireOnAccountStatusChanged(getAccountClone(account.getId()), account.getAccountStatus(), 0, "");
	}
	
	/**
	 * Only SIP and XMPP accounts have a service to log out of; for other types only the state
	 * changes.
	 */
	private void disableAccountInSuaInterface(Account account){
		if(account.getType() == EAccountType.Sip)
			mRegManager.logoutAccount(account.getNickname());
		else if(account.getType() == EAccountType.Xmpp)
			XMPPImManager.getInstance().disconnect(account.getNickname());
	}
	
	/**
	 * Matches by id only, so a clone whose nickname was edited still resolves to its internal
	 * instance.
	 */
	private Account getInternalAccountInstance(Account account){
		Account internalAcc = null;
		if (getAccountIdx(account.getId()) > -1){
			internalAcc = mAccounts.get(getAccountIdx(account.getId()));
		}
		return internalAcc;
	}
	
	/**
	 * Starts at the first key with no parent group and collapses fully hidden groups from there. A
	 * missing root, or a root that is not a group, only logs an error and leaves the map
	 * unchanged.
	 */
	private void processVisibilities(Map<IGuiKey, EGuiVisibility> visibilities){
		IGuiKey root = findRootGuiKey(visibilities);
		if (root == null){
			Log.e("AccountsCtrl", "processVisibilities - root gui key not found");
		}
		else if (root instanceof IGuiGroupKey){
			processGuiGroup((IGuiGroupKey)root, visibilities);
		}
		else{
			Log.e("AccountsCtrl", "processVisibilities - root gui key is not IGuiGroupKey");
		}
	}
	
	/**
	 * Recurses into subgroups first, so their hidden state is settled before this group is judged.
	 * The group becomes Hidden only if every subgroup and every key is Hidden, and a key absent
	 * from the map counts as visible. For example, a group with keys A and B both Hidden and no
	 * subgroups is hidden, but adding a key C with no entry keeps it visible.
	 */
	private void processGuiGroup(IGuiGroupKey group, Map<IGuiKey, EGuiVisibility> visibilities){
		IGuiGroupKey[] subgroups = group.getSubgroups();
		if (subgroups != null){
			for (IGuiGroupKey subgroup : subgroups){
				processGuiGroup(subgroup, visibilities);
			}
		}
		boolean hide = true;
		if (subgroups != null){
			for (IGuiGroupKey subgroup : subgroups){
				EGuiVisibility vis = visibilities.get(subgroup);
				if (vis == null || vis != EGuiVisibility.Hidden){
					hide = false;
					break;
				}
			}
		}
		IGuiKey[] elems = group.getKeys();
		if (hide && elems != null){
			for (IGuiKey elem : elems){
				EGuiVisibility vis = visibilities.get(elem);
				if (vis == null || vis != EGuiVisibility.Hidden){
					hide = false;
					break;
				}
			}
		}
		if (hide){
			visibilities.put(group, EGuiVisibility.Hidden);
		}
	}
	
	/**
	 * Returns the first entry, in the map's iteration order, whose key has no parent group, or
	 * null if there is none.
	 */
	private IGuiKey findRootGuiKey(Map<IGuiKey, EGuiVisibility> visibilities) {
		IGuiKey key = null;
		for (Entry<IGuiKey, EGuiVisibility> entry : visibilities.entrySet()){
			if (entry.getKey().getGroup() == null){
				key = entry.getKey();
				break;
			}
		}
		return key;
	}
	
	/**
	 * Each fire method wraps the observer call in an INotificationAction passed to notifyObserver,
	 * capturing the arguments as final locals.
	 */
	private void fireOnAccountChangedDeletedOrAdded(final Account account){
		notifyObserver(new INotificationAction <IAccountsCtrlObserver> (){
				@Override
				public void execute(IAccountsCtrlObserver a_observer){
					a_observer.onAccountChangedDeletedOrAdded(account);
				}
		});
	}

	/**
	 * A null account, such as getPrimaryAccount returns when no primary exists, is not reported.
	 */
	private void fireOnPrimaryAccountChanged(final Account account){
		if (account != null){
			notifyObserver(new INotificationAction <IAccountsCtrlObserver> (){
					@Override
					public void execute(IAccountsCtrlObserver a_observer){
						a_observer.onPrimaryAccountChanged(account);
					}
			});
		}
	}
	
	private void fireOnAccountStatusChanged(final Account account, final EAccountStatus newAccountStatus, final int errorCode, final String errorMessage){
		notifyObserver(new INotificationAction <IAccountsCtrlObserver> (){
					@Override
					public void execute(IAccountsCtrlObserver a_observer){
						a_observer.onAccountStatusChanged(account, newAccountStatus, errorCode, errorMessage);
					}
		});
	}

	private void fireOnVpnConnectionFailed(final int errorCode, final String errorMsg){
		notifyObserver(new INotificationAction <IAccountsCtrlObserver> (){
				@Override
				public void execute(IAccountsCtrlObserver a_observer){
					a_observer.onVpnConnectionFailed(errorCode, errorMsg);
				}
		});
	}
	
	/**
	 * Tells observers that this controller is shutting down, passing itself.
	 */
	public void fireOnRCShuttingDown(){
		notifyObserver(new INotificationAction <IAccountsCtrlObserver> (){
				@Override
				public void execute(IAccountsCtrlObserver a_observer){
					a_observer.onRCShuttingDown(AccountsCtrl.this);
				}
		});
	}
	
	private void fireOnAccountVMNumberChanged(final VoiceMail voiceMail){
		notifyObserver(new INotificationAction <IAccountsCtrlObserver> (){
				@Override
				public void execute(IAccountsCtrlObserver a_observer){
					a_observer.onAccountVMNumberChanged(voiceMail);
				}
		});
	}
	
	/**
	 * True when any setting of the AccountsData group is among the changes.
	 */
	private boolean isAccountSettingChanged(Set <ESetting> changedSettings){
		ESetting[] applicationsSettings = mSettingsCtrl.getSettingsByGroup(ESettingGroup.AccountsData);
		boolean changed = false;
		for (ESetting setting : applicationsSettings){
			if (changedSettings.contains(setting)){
				changed = true;
				break;
			}
		}
		return changed;
	}

	/**
	 * Handles changes made outside this controller, because its own writes happen with the
	 * observer detached. An account-data change reloads everything; otherwise an ImPresence change
	 * logs XMPP accounts out or back in and updates IM presence. Separately, a change to the XSI
	 * username or password is pushed into the account object provided by the settings controller.
	 */
	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings){
		// Builds a comma-separated list of setting names, used only for the log line.
		String changedSettingsStr = "";
		for (ESetting setting : changedSettings){
			if (!changedSettingsStr.equals("")){
				changedSettingsStr += ", ";
			}
            changedSettingsStr += setting.getName();
		}
		
		Log.d("AccountsCtrl", "Changed account settings: " + changedSettingsStr);
		
		if (isAccountSettingChanged(changedSettings)){
			Log.d("AccountsCtrl", "Account settings changed in application upgrade process or during provisioning.");
			mAccountClones = null;
			readAccountsFromSettings();
			readPrimaryAccNicknameFromSettings();
			// Normalises every reloaded account. Non-positive ids get a fresh one from
			// generateAccountId, which also sees ids assigned earlier in this loop; nicknames
			// become acc_<id>; and enabled accounts missing a mandatory field are disabled. For
			// example, if the ids held are 3 and 5, an account with stored id 0 becomes 6 and
			// acc_6.
			for (int i = 0; i < mAccounts.size(); i++){
				int accId = mAccounts.get(i).getInt(EAccSetting.Id);
				if (accId <= 0){
					accId = generateAccountId();
				}
				mAccounts.get(i).setId(accId);
				mAccounts.get(i).setNickname("acc_" + accId);
				if (mAccounts.get(i).isEnabled() && mAccounts.get(i).getMissingMandatoryField() != null){
					mAccounts.get(i).disable();
				}
			}

			// fixPrimaryAccount runs before the writes because the nickname it may change is
			// written unconditionally into the same transaction.
			SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
			fixPrimaryAccount();
			writeAccountsToSettings(transaction);
			writePrimaryAccNicknameToSettings(transaction);
			
			//disable observation of settings changes caused by accounts modification
			detachSettingsObserver();
			transaction.commitUpdates();
			attachSettingsObserver();
			// Registrations are reinitialised only after the normalised data has been committed.
			// Observers then receive every account and the primary account.
			reInit();
			for (int i = 0; i < mAccounts.size(); i++){
				fireOnAccountChangedDeletedOrAdded(getAccountClone(mAccounts.get(i).getId()));
			}
			fireOnPrimaryAccountChanged(getPrimaryAccount());
		}
		else if (changedSettings.contains(ESetting.ImPresence)){
			boolean newImPresence = mSettingsCtrl.getBool(ESetting.ImPresence);
			Log.d("AccountsCtrl", "ImPresence is now " + newImPresence);
			// Turning IM presence off publishes an offline presence with an empty note (unless
			// passive presence is on) for each enabled account that is XMPP or has IM presence.
			// XMPP accounts are also disabled and marked EnabledBefore, so the on-branch below can
			// restore them.
			if (!newImPresence){
				for (int i = 0; i < mAccounts.size(); i++){
					Account account = mAccounts.get(i);
					if (account.isEnabled()){
						Presence presence = new Presence(null, null);
						presence.setStatus(EPresenceStatus.eOffline);
						presence.setPresenceNote("");
						if (account.getType() == EAccountType.Xmpp){
							if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)){
								mController.getImCtrl().getEvents().updatePresence(presence,false);
							}
							disableAccount(account);
							// The flag is set on the internal instance after disableAccount has
							// already committed the slots.
							account.set(EAccSetting.EnabledBefore, Boolean.TRUE);
						}
						else if (account.getBool(EAccSetting.IsIMPresence)){
							if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)){
								mController.getImCtrl().getEvents().updatePresence(presence,false);
							}
						}
					}
				}
			}
			else{
				// Turning it back on restores only accounts that are not enabled and are flagged
				// EnabledBefore. The presence to publish is read from settings for each account:
				// eConnected when genbandEnabled() is true, eAvailable otherwise.
				for (int i = 0; i < mAccounts.size(); i++){
					Account account = mAccounts.get(i);
					EPresenceStatus ePStatus;
					if(mSettingsCtrl.genbandEnabled())
						ePStatus = EPresenceStatus.eConnected;
					else
						ePStatus = EPresenceStatus.eAvailable;
					Presence presence = mController.getImCtrl().getEvents().getPresenceFromSettings(ePStatus);
					if (!account.isEnabled() && account.getBool(EAccSetting.EnabledBefore)){
						if (account.getType() == EAccountType.Xmpp){
							// enable() sets the flag directly; enableAccount then runs the full
							// checks, login or connect and the commit on the same instance.
							account.enable();
							account.set(EAccSetting.EnabledBefore, Boolean.TRUE);
							enableAccount(account);
							boolean connected = XMPPImManager.getInstance().isConnected(account.getNickname());
							if (connected){
								if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)){
									mController.getImCtrl().getEvents().updatePresence(presence,false);
								}
							}else{
								// Not connected yet, retry the presence update with increasing delays
								mPresenceUpdateCounter = 0;
								startAccountAndPresenceUpdateProcess();
							}
						}
						else if (account.getBool(EAccSetting.IsIMPresence)){
							if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)){
								mController.getImCtrl().getEvents().updatePresence(presence,false);
							}
						}
					}
				}
			}
		}
		// Runs after either branch above, including after a full reload.
		if(mSettingsCtrl.broadWorksEnabled()){
			String prefUsername = "";
			String prefPassword = "";
			boolean updateBWAcc = false;
			// When either XSI credential changes, both XSI values are used if both are non-empty.
			// Otherwise the stored provisioning username and password are used instead, even if
			// those are empty.
			if(changedSettings.contains(ESetting.BroadWorksXsiUsername) || changedSettings.contains(ESetting.BroadWorksXsiPassword)){
				if(!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername)) &&
						!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword))){
					prefUsername = mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
					prefPassword = mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword);
				}else{
					prefUsername = mSettingsCtrl.getStr(ESetting.StoredProvisioningUsername);
					prefPassword = mSettingsCtrl.getStr(ESetting.StoredProvisioningPassword);
				}
				updateBWAcc = true;
			}
			if(updateBWAcc){
				try {
					Account broadWorksAccount = mSettingsCtrl.getBroadWorksAccount();
					
					broadWorksAccount.set(EAccSetting.BwUserName, prefUsername);
					broadWorksAccount.set(EAccSetting.BwPassword, prefPassword);
					
					// changeAccount with restart true reinitialises registrations. An exception
					// from getting the account is only logged at info level.
					this.changeAccount(broadWorksAccount, true);
				} catch (BroadWorksException e) {
					Log.i("AccountsCtrl", e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Callback from the registration manager. Three guards drop the event: an id not in the list;
	 * a status other than Unregistered arriving for an account whose passed-in status is
	 * Deregistered; and a change of enabled state other than to Deregistered. Otherwise points,
	 * first-registration, push, visibility and credential work runs first. Then the new status,
	 * code and message are stored on the internal instance and its clone, observers are told, and
	 * the primary account is re-checked.
	 */
	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus newAccountStatus, final int errorCode, final String errorMessage){
		Log.d("AccountsCtrl", "onAccountStatusChanged()" +
				" -  accountNickname==" + account.getNickname() +
				"; oldAccountStatus==" + account.getAccountStatus() +
				"; newAccountStatus==" + newAccountStatus +
				"; errorCode==" + errorCode + "; errorMessage" + errorMessage);
		
		Account internalAcc = getInternalAccountInstance(account);
		if (internalAcc == null){
			Log.e("AccountsCtrl", "onAccountStatusChanged() - internal account instance not found ( nickname: " 
					+ account.getNickname() + ", id: " + account.getId() + " )");
		}
		else if (account.getAccountStatus() == EAccountStatus.Deregistered &&
				newAccountStatus != EAccountStatus.Unregistered){
			Log.e("AccountsCtrl", "onAccountStatusChanged() - race condition. Register happened after deregister. Ignore it");
		}
		else if (internalAcc.getAccountStatus().isEnabled() != newAccountStatus.isEnabled() &&
				newAccountStatus != EAccountStatus.Deregistered){
			Log.e("AccountsCtrl", "onAccountStatusChanged() - this case is not expected, accountNickname==" + account.getNickname() + 
					"; oldAccountStatus==" + account.getAccountStatus() +
					", newAccountStatus==" + newAccountStatus + 
					" ;Changing status from Enabled to Disabled (and vice versa) should not be done calling this f-on");
		}
		else{
			
			// Points only apply to Branded or Provisioned accounts with the feature on. A status
			// other than Registered or RegisteredOutboundOnly clears the stored balance and
			// notifies at once, while either registered state triggers a fresh fetch.
			if (mSettingsCtrl.getBool(ESetting.FeatureAccountPoints) && 
					(account.getTemplateType() == EAccTemplateType.Branded || account.getTemplateType() == EAccTemplateType.Provisioned)){
				if (newAccountStatus != EAccountStatus.Registered && newAccountStatus != EAccountStatus.RegisteredOutboundOnly){
					internalAcc.setPhytterPoints("");
					updateAccountClone(internalAcc);
					fireOnAccountChangedDeletedOrAdded(getAccountClone(internalAcc.getId()));
				}
				else{
					Log.d("AccountsCtrl", "onAccountStatusChanged() - scheduleAccountForPointsUpdate");
					updateAccountPoints(account);
				}
			}
			
			if(newAccountStatus == EAccountStatus.Registered){
				// The first Registered event sets the seen flag and persists it through
				// changeAccount without a restart. The 408 handling below uses this flag to pick
				// out accounts that have never registered.
				if (!account.isSeenRegistered()){
					account.setSeenRegistered(true);
					changeAccount(account, false);
				}
				
				// Push registration is refreshed on every Registered event while both push
				// settings are on.
				if(mSettingsCtrl.getBool(ESetting.FeaturePush) && mSettingsCtrl.getBool(ESetting.PushRegistered))
				{
					mController.getPushCtrl().getEvents().registerToPushServer(false);
				}
				
				
				//for genband, enable mobile dn in the gui visibility when it is empty
				if(mSettingsCtrl.genbandEnabled()){
					// When the account has no mobile number and genbandEnabled() is true, the
					// MobileDN entry of its stored visibility map is set to Enabled. Because this
					// is the live map, the change is persisted by the next full slot write.
					String mobileDn = account.getStr(EAccSetting.GenbandMobileDn).trim();
					if(TextUtils.isEmpty(mobileDn)){
						Map<String, EGuiVisibility> accVisibilities = (getAccGuiVisibilities(account));
						
						if(accVisibilities != null)
							accVisibilities.put("MobileDN", EGuiVisibility.Enabled);
					}
				}
				

				
				// On each registration the integration account receives the XSI credentials, or
				// the provisioning ones when either XSI value is empty. A restart through
				// changeAccount and a full data reload follow.
				if(mSettingsCtrl.broadWorksEnabled()){
					String bwUsername = mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
					String bwPassword = mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword);
					if(TextUtils.isEmpty(bwUsername) || TextUtils.isEmpty(bwPassword)){
						bwUsername = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
						bwPassword = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
					}
					if(bwUsername != null && bwPassword != null){
						try {
							Account broadWorksAccount = mSettingsCtrl.getBroadWorksAccount();
							
							broadWorksAccount.set(EAccSetting.BwUserName, bwUsername);
							broadWorksAccount.set(EAccSetting.BwPassword, bwPassword);
							
							this.changeAccount(broadWorksAccount, true);
							mController.getBWServiceMgtCtrl().getEvents().reloadAllBroadWorksData();
						} catch (BroadWorksException e) {
							Log.i("AccountsCtrl", e.getMessage());
						}
					}
				}
			}

			if (newAccountStatus == EAccountStatus.RegistrationFailed) {
				// Error code 403 on a single-register account turns single register off and
				// persists it, so later registrations use the changed flag.
				if (errorCode == 403 && account.getSingleRegister()) {
					account.set(EAccSetting.SingleReg, Boolean.valueOf(false));
					changeAccount(account, false);
					Log.d("AccountsCtrl","Trying with single register off before disabling account");
				}
				// Error code 408 before the account was ever registered clears a global IP option
				// for the current link: GlobalIP when the registration manager reports connection
				// type 4, GlobalIP3G for any other non-zero type, and nothing for 0.
				if (errorCode == 408 && !account.isSeenRegistered()) {
					int connType = mRegManager.getConnectionType();
					if (connType == 4) {
						if (account.getGlobalIp()) {
							account.set(EAccSetting.GlobalIP, Boolean.valueOf(false));
							changeAccount(account, false);
						}
					} else if (connType != 0) {
						if (account.getGlobalIp3G()) {
							account.set(EAccSetting.GlobalIP3G, Boolean.valueOf(false));
							changeAccount(account, false);
						}
					}
				}
			}

			// The cached clone is updated in place, so clones handed out since the cache was last
			// built see the new status too. The else branch stores a fresh clone if none is
			// cached.
			internalAcc.setAccountStatus(newAccountStatus);
			internalAcc.setRegistrationErrorCode(errorCode);
			internalAcc.setRegistrationErrorMessage(errorMessage);
			Account clone = getAccountClone(internalAcc.getId());
			if(clone != null){
				clone.setAccountStatus(newAccountStatus);
				clone.setRegistrationErrorCode(errorCode);
				clone.setRegistrationErrorMessage(errorMessage);
			}else{
				updateAccountClone(internalAcc);
			}
			fireOnAccountStatusChanged(clone, newAccountStatus, errorCode, errorMessage);
	
			// fixPrimaryAccount reads isEnabled() from the status, so a status change can make the
			// primary account ineligible. A resulting change is written immediately and reported.
			boolean primaryAccChanged = fixPrimaryAccount();
			if (primaryAccChanged){
				writePrimaryAccNicknameToSettings();
				fireOnPrimaryAccountChanged(getPrimaryAccount());
			}
		}
	}

	/**
	 * Forwards VPN failures from the registration manager to observers unchanged.
	 */
	@Override
	public void onVpnConnectionFailed(int errorCode, String errorMessage) {
		fireOnVpnConnectionFailed(errorCode, errorMessage);
	}
	
	/**
	 * Cancels the pending presence retry and all battery-saver callbacks before the handler is
	 * released, then detaches from settings and the registration manager, destroys the SIP stack
	 * singleton and notifies observers last. After this, mPresenceUpdateHandler is null, so
	 * nothing may post to it.
	 */
	@Override
	public void shutDown()
			throws Throwable {
		Log.d("AccountsCtrl", "shutdown()");
		
		mPresenceUpdateHandler.removeCallbacks(mAccountAndPresenceUpdateRunnable);
		mPresenceUpdateHandler = null;
		
		mBatterySaverHandler.removeCallbacksAndMessages(null);
		
		detachSettingsObserver();
		mRegManager.detachObserver(this);
		SipStackManager.destroyInstance();
		
		fireOnRCShuttingDown();
	}
	
	/**
	 * The controller is its own actions interface.
	 */
	@Override
	public IAccountsCtrlActions getEvents() {
		return this;
	}
	
	/**
	 * Shutdown notices from other controllers are ignored.
	 */
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> r) {}
	
	
	//Get phytter points
	public String getPhytterPoints(String username, String password){
		// Posts to the configured balance URL with 10-second connect and read timeouts, sending
		// username and password as UTF-8 form fields only when the username is non-empty. Returns
		// the first response line as a normalised integer string (007 becomes 7), or the empty
		// string on a request error, a non-200 status, a read error or a non-numeric line. The
		// call blocks on network I/O, which is why UpdateAccountPointsAsyncTask calls it from
		// doInBackground.
		String phytterBalanceUrl = mSettingsCtrl.getStr(ESetting.PhytterBalanceUrl);
		Log.d("AccountsCtrl", "getPhytterPoints() called, Phytter server URL = "+phytterBalanceUrl);

		InputStream is = null;
		int resultInt = 0;
		String result = "";
		int statusCode;

		//http post
		HttpParams httpParams = new BasicHttpParams();  
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);  
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);

		try{
			HttpPost httpPost = new HttpPost(phytterBalanceUrl);
			if(username != null && username.equals("") == false){
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("username", username));
				nameValuePairs.add(new BasicNameValuePair("password", password));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			}

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			statusCode = response.getStatusLine().getStatusCode();

		} catch(Exception e){
			Log.e("AccountsCtrl", "getPhytterPoints() - Error performing HTTP post request", e);
			return result;
		}

		//read result
		if(statusCode != 200){
			Log.e("AccountsCtrl", "getPhytterPoints() - Unable to connect to server, status code = "+statusCode);
			result = "";
		} else {
			try{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
				String resultStr = reader.readLine();
				// readLine returns null for an empty body, and Integer.parseInt(null) throws
				// NumberFormatException, so that case also yields the empty string.
				resultInt = Integer.parseInt(resultStr);
				result= Integer.toString(resultInt);

			}catch(IOException e){
				Log.e("AccountsCtrl", "getPhytterPoints - Error reading phytter points balance form server", e);
				result = "";
			}
			catch(NumberFormatException ne)
			{
				Log.e("AccountsCtrl", "getPhytterPoints - Eror parsing phytter points to integer", ne);
				result = "";
			}
			Log.d("AccountsCtrl", "getPhytterPoints() result = "+result);
		}
		return result;
	}

	/**
	 * Retries the account and IM presence update.
	 */
	private final Runnable mAccountAndPresenceUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			startAccountAndPresenceUpdateProcess();
		}
	};

	/**
	 * Publishes the settings presence only while the current status is unknown, offline or
	 * unreadable. An enabled account that is a connected XMPP account, or a non-XMPP account with
	 * IM presence, triggers the update; an enabled XMPP account that is still connecting schedules
	 * another attempt instead. Retries wait 500 ms times the attempt number, so attempts 1 to 10
	 * follow after 500, 1000 and up to 5000 ms (27.5 s in total), then stop.
	 */
	private void startAccountAndPresenceUpdateProcess() {
		boolean updatePresence = false;
		boolean tryAgain = false;
		EPresenceStatus presenceStatus = EPresenceStatus.eUnknown;

		// An exception while reading the current presence leaves it at eUnknown, which permits the
		// update.
		try{presenceStatus = mController.getImCtrl().getEvents().getPresence().getStatus();}catch(Exception e){}

		if (presenceStatus == EPresenceStatus.eUnknown  || presenceStatus == EPresenceStatus.eOffline) {
			for (int i = 0; i < mAccounts.size(); i++) { 
				Account account = mAccounts.get(i);
				
				// A qualifying account found later still wins: once updatePresence is true, a
				// tryAgain set by an earlier unconnected XMPP account is ignored.
				if (account.isEnabled()){
					if (account.getType() == EAccountType.Xmpp){
						boolean connected = XMPPImManager.getInstance().isConnected(account.getNickname());
						if (connected){
							updatePresence = true;
							break;
						}
						else{
							tryAgain = true;
						}
					}
					else if (account.getBool(EAccSetting.IsIMPresence)){
						updatePresence = true;
						break;
					}
				}
			}
		}

		if (updatePresence){

			EPresenceStatus status ;
			if(mSettingsCtrl.genbandEnabled())
				status = EPresenceStatus.eConnected;
			else
				status = EPresenceStatus.eAvailable;

			Presence presence = mController.getImCtrl().getEvents().getPresenceFromSettings(status);
			if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)){
				mController.getImCtrl().getEvents().updatePresence(presence,false);
			}
		}
		else if (tryAgain){
			mPresenceUpdateCounter++;
			if (mPresenceUpdateCounter <= 10){
				mPresenceUpdateHandler.postDelayed(mAccountAndPresenceUpdateRunnable, 500 * mPresenceUpdateCounter);
			}
			else{
				Log.d("AccountsCtrl", "Unable to update presence after 10 attempts");
			}
		}
	}
	
	/**
	 * Flags accounts logged out for battery saving. As a Boolean object, it is also the monitor
	 * that registerAccounts and unregisterAccounts synchronise on.
	 */
	private Boolean mInBatterySaverMode = false;
	/**
	 * Set when a deferred enter run finds the saver conditions met, and cleared by a deferred exit
	 * run.
	 */
	private boolean mEnteringBatterySaverMode = false;
	/**
	 * True from enterBatterySaver until exitBatterySaver. updateBatterySaverStatus leaves saver
	 * mode only when it is false.
	 */
	private boolean mAppIsInBackground = false;
	/**
	 * Schedules the delayed re-check in unregisterAccounts. A new Timer replaces it each time,
	 * since a cancelled Timer cannot schedule more tasks.
	 */
	private Timer mBatterySaverTimer = new Timer();
	private Handler mBatterySaverHandler;
	
	/**
	 * Time in ms of the last enter or exit request. It spaces the deferred runs at least 5 s
	 * apart.
	 */
	private long mLastBatterySaverAction = 0;
	
	@Override
	public boolean getInBatterySaver(){
		return mInBatterySaverMode;
	}
	
	/**
	 * Enters saver mode when its conditions hold without force. Otherwise it leaves saver mode
	 * only if accounts were logged out for saving and the app is not in the background.
	 */
	@Override
	public void updateBatterySaverStatus() {
		if (shouldGoToBatterySaverMode(false)) {
			enterBatterySaver(false);
		} 
		else if (mInBatterySaverMode && !mAppIsInBackground) {
			exitBatterySaver();
		}
	}
	
	/**
	 * Debounced: the work runs no sooner than 5 s after the previous enter or exit request, and
	 * any pending run is cancelled first. For example, an exit at t=10000 ms followed by an enter
	 * at t=12000 ms delays the enter by 3000 ms, while an enter at t=16000 runs at once.
	 * mLastBatterySaverAction records the request time, not the run time.
	 */
	@Override
	public void enterBatterySaver(final boolean force) {
		Log.d("AccountsCtrl", "enterBatterySaver");
		
		mAppIsInBackground = true;
		
		long time = new Date().getTime();
		long delay = Math.max(0, mLastBatterySaverAction + 5000 - time);
		mLastBatterySaverAction = time;
		mBatterySaverHandler.removeCallbacksAndMessages(null);
		
		mBatterySaverHandler.postDelayed(new Runnable()
		{
			
			public void run() {
				Log.d("AccountsCtrl", "enterBatterySaver: Unregister");
				// When this runs, an account already Deregistered stops the logout entirely, after
				// the friend-list unsubscribe has already been attempted.
				if (shouldGoToBatterySaverMode(force)) {
					mEnteringBatterySaverMode = true;
				}
				unsubscribeAllGenbandFriends(force);
				for (int i = 0; i < mAccounts.size(); i++) {
					Account acc = mAccounts.get(i);
					if (acc.getAccountStatus() == EAccountStatus.Deregistered)
					{
						return;
					}
				}
				unregisterAccounts(force);
			}
		}, delay);
	}

	/**
	 * Uses the same 5-second spacing as enterBatterySaver and cancels a pending enter, so a quick
	 * switch to the background and back runs only the exit.
	 */
	@Override
	public void exitBatterySaver() {
		Log.d("AccountsCtrl", "exitBatterySaver");
		
		mAppIsInBackground = false;
		
		long time = new Date().getTime();
		long delay = Math.max(0, mLastBatterySaverAction + 5000 - time);
		mLastBatterySaverAction = time;
		mBatterySaverHandler.removeCallbacksAndMessages(null);
		
		mBatterySaverHandler.postDelayed(new Runnable()
		{
			
			public void run() {
				Log.d("AccountsCtrl", "exitBatterySaver: Register");
				mEnteringBatterySaverMode = false;
				registerAccounts();
				subscribeAllGenbandFriends();
			}
		}, delay);
	}
	
	/**
	 * While RegistrationManager reports getIsDeregistered(), nothing is logged in and the flag is
	 * only cleared. Otherwise all active accounts are logged in when they were logged out for
	 * saving, or when the saver setting is Always or MobileNetwork, and the pending re-check timer
	 * is cancelled.
	 */
	private void registerAccounts() {
		synchronized (mInBatterySaverMode) {
			Log.d("AccountsCtrl", "registerAccounts");	
			
			if (RegistrationManager.getInstance().getIsDeregistered()) {
				mInBatterySaverMode = false;
				return;
			}
			
			EBatterySaverMode batterySaverMode = (EBatterySaverMode) mSettingsCtrl.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);

			if (mInBatterySaverMode || (batterySaverMode == EBatterySaverMode.Always ||
					batterySaverMode == EBatterySaverMode.MobileNetwork)) {
				
				Log.d("AccountsCtrl", "registerAccounts: Login all accounts");
				mBatterySaverTimer.cancel();
				mInBatterySaverMode = false;
				RegistrationManager.getInstance().loginAllActive();
			}
		}
	}
	
	/**
	 * Logs out immediately when no call is active and the saver conditions hold. It then schedules
	 * a check 3 s later on the timer thread, which logs out again only if the conditions still
	 * hold and every enabled SIP account reports registered (an empty list counts as all
	 * registered). Any earlier scheduled check is cancelled first.
	 */
	private void unregisterAccounts(final boolean force) {
		synchronized (mInBatterySaverMode) {
			Log.d("AccountsCtrl", "unregisterAccounts");	
			if (checkForUnregisterAccounts(force)) {
				Log.d("AccountsCtrl", "unregisterAccounts: Logout all accounts");
				mInBatterySaverMode = true;
				RegistrationManager.getInstance().logoutAllActive();
			}
			mBatterySaverTimer.cancel();
			mBatterySaverTimer = new Timer();
			mBatterySaverTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					synchronized (mInBatterySaverMode) {
						Log.d("AccountsCtrl", "unregisterAccounts (Background Thread)");
						if (checkForUnregisterAccounts(force)) {
							boolean registred = true;
							ArrayList<Account> accounts = (ArrayList<Account>) getEnabledAccounts(EAccountType.Sip);
							for (Account acc : accounts) {
								if(registred && acc.isRegistered()) {
									registred = true;
								}
								else {
									registred = false;
								}
								Log.d("AccountsCtrl", "unregisterAccounts (Background Thread): Account: "+acc.getAccountName()+" Registered:"+acc.isRegistered());
							}
							if (registred) {
								Log.d("AccountsCtrl", "unregisterAccounts (Background Thread): Logout all accounts");
								mInBatterySaverMode = true;
								RegistrationManager.getInstance().logoutAllActive();
							}
						}
					}
				}
			}, 3000);
		}
	}
	
	/**
	 * True when the mode is Always, or MobileNetwork while isCellServiceReady() reports true
	 * (assumed true if the query throws), and in addition force is set, the screen is off or the
	 * app is in the background. For example, MobileNetwork with isCellServiceReady() false gives
	 * false regardless of force.
	 */
	private boolean shouldGoToBatterySaverMode(boolean force) {
		EBatterySaverMode batterySaverMode = (EBatterySaverMode) mSettingsCtrl.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);	
		boolean cellServiceReady = true;
		
		try {
			cellServiceReady = mController.getNetworkCtrl().getEvents().isCellServiceReady();
		}
		catch(Exception e) {
		}
		
		return ((batterySaverMode == EBatterySaverMode.Always ||
				(batterySaverMode == EBatterySaverMode.MobileNetwork &&
				cellServiceReady)) &&
				(force || !Utils.isScreenOn() || Utils.isApplicationInBackground()));
	}
	
	/**
	 * Adds call checks to shouldGoToBatterySaverMode: no calls counted and no incoming call in
	 * progress. A failing incoming-call query counts as no incoming call, and a null events object
	 * as zero calls.
	 */
	private boolean checkForUnregisterAccounts(boolean force) {
		boolean shouldGoToBatterySaverMode = shouldGoToBatterySaverMode(force);

		if(shouldGoToBatterySaverMode == false) 
			return false;
		
		boolean incomingCallInProgress = false;
		try {
			incomingCallInProgress = mController.getPhoneCtrl().getEvents().isIncomingCallInProgress();
		}
		catch(Exception e) {
		}
		
		int callCount = mController.getPhoneCtrl().getEvents() != null ? mController.getPhoneCtrl().getEvents().getCallCount() : 0;
		
		return callCount == 0 && !incomingCallInProgress && shouldGoToBatterySaverMode;
	}
	
	/**
	 * Resubscribes the friend list only if it was unsubscribed in the background, reversing the
	 * unsubscribe below.
	 */
	private void subscribeAllGenbandFriends() {
		if (mSettingsCtrl.genbandEnabled()) {
			IGenbandContactCtrlEvents mGenbandContactCtrl = mController.getGenbandContactCtrl().getEvents();
			if(mGenbandContactCtrl.getAllFriendsUnsubscribedInBackground()) {
				Log.d("AccountsCtrl", "subscribeAllGenbandFriends");
				mGenbandContactCtrl.subscribeFriendList();
			}
		}
	}
	
	/**
	 * Unsubscribes the friend list once, only when it is not already unsubscribed and either force
	 * is set or the app is in the background. Does nothing unless genbandEnabled() is true.
	 */
	@Override
	public void unsubscribeAllGenbandFriends(boolean force) {
		if (mSettingsCtrl.genbandEnabled()) {
			IGenbandContactCtrlEvents mGenbandContactCtrl = mController.getGenbandContactCtrl().getEvents();
			if(mGenbandContactCtrl.getAllFriendsUnsubscribedInBackground() == false && (force || Utils.isApplicationInBackground())) {
				Log.d("AccountsCtrl", "unsubscribeAllGenbandFriends");
				mGenbandContactCtrl.unsubscribeFriendList(false);
			}
		}
	}

	/**
	 * Sets IsPushActive on the internal account found by nickname, refreshes its clone and
	 * persists all slots at once. Unknown nicknames are only logged.
	 */
	@Override
	public void updateAccountPushState(Account account, boolean state) {

		if(getAccountIdx(account.getNickname())!= -1){
			Account internalAcc = mAccounts.get(getAccountIdx(account.getNickname()));
			internalAcc.set(EAccSetting.IsPushActive,Boolean.valueOf(state));
			updateAccountClone(internalAcc);
			writeAccountsToSettings();
		}else{
			Log.d("AccountsCtrl", "updateAccountPushState - account \"" + account.getNickname() + "\" not found!");
		}				
	}

	/**
	 * Returns enabled accounts of any type with both the presence-watcher and
	 * personal-address-book options on.
	 */
	@Override
	public List<Account> getAccountsWithEnabledPWA() {
		Log.d("AccountsCtrl", "getAccountsWithActivePWA() called.");
		ArrayList<Account> result = new ArrayList<Account>();
		for (int i = 0 ; i < mAccounts.size() ; ++i){
			if(mAccounts.get(i).isEnabled() && mAccounts.get(i).getBool(EAccSetting.GenbandAccEnablePresenceWatcher) && mAccounts.get(i).getBool(EAccSetting.GenbandAccEnablePersonalAddressBook)){
				result.add(getAccountClone(mAccounts.get(i).getId()));
			}
		}
		sortAccounts(result);
		return result;	
	}

	/**
	 * doInBackground runs the blocking HTTP fetch off the main thread and stores the balance on
	 * the internal account. onPostExecute, on the main thread, copies it into the clone cache and
	 * notifies observers.
	 */
	private class UpdateAccountPointsAsyncTask extends AsyncTask<Account, Void, Account>{
		@Override
		protected Account doInBackground(Account... params) {
			Account acc = params[0];
			String points = getPhytterPoints(acc.getUserName(), acc.getPassword());
			acc.setPhytterPoints(points);
			return acc;
		}
		
		@Override
		protected void onPostExecute(Account result) {
			updateAccountClone(result);
			fireOnAccountChangedDeletedOrAdded(getAccountClone(result.getId()));
		}
	}
}
