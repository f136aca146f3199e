/*
 * Keeps a directory contact list fetched from a remote server and serves it to the UI by position,
 * either whole or narrowed by a search. reloadContactData fetches on a background thread using the
 * account's credentials and the XSI server setting. It replaces allData under the list's lock and
 * sorts it, then on the main thread notifies observers and clears the loading guard.
 * setSearchString rebuilds filteredData, and getData picks between the two lists depending on
 * whether a search is set. A provisioning login copies credentials into the account and triggers a
 * reload, and a logout empties everything.
 */
package com.lanvino.common.controller.contact.bw;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own events interface and as an observer of the accounts and provisioning
 * controllers, and reports list changes to IBWContactCtrlObserver instances.
 */
public class BWContactController extends RCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> implements IAccountsCtrlObserver, IBWContactCtrlEvents, IProvisioningCtrlObserver {

	private Context context = null;
	private IController mController;
	private ISettingsCtrlActions mSettingsUiCtrl;
	
	/**
	 * allData is filled on the loader thread and read on the UI thread, so it is a synchronized
	 * list. Iteration and reloads hold the list's lock.
	 */
	private List<BWContactDataObject> allData = Collections.synchronizedList(new ArrayList<BWContactDataObject>());
	/**
	 * Replaced rather than mutated by each search and by logout; getData reads it only while
	 * searchString is non-empty.
	 */
	private List<BWContactDataObject> filteredData = new ArrayList<BWContactDataObject>();
	/**
	 * Null or empty means no filter, so getData returns allData.
	 */
	private String searchString = null;
	/**
	 * Non-null while a load is running and until its main-thread notification has run; a
	 * reloadContactData call in that window does nothing.
	 */
	private Thread runningLoadingCommLogDataThread = null;
	
	
	public BWContactController(IController controller, Context context) {		
		this.context = context;
		mController = controller;
		// Settings actions supply the account lookup, the XSI server address and the credentials
		// read at login.
		mSettingsUiCtrl = mController.getSettingsCtrl().getEvents();
		// Attaching here means this object receives login and account callbacks from the moment it
		// is built.
		mController.getAccountsCtrl().getObservable().attachObserver(this);
		mController.getProvisioningCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void shutDown() throws Throwable {
	}

	/* Controllable interface implementation */
	@Override
	public IBWContactCtrlEvents getEvents() {
		// Callers get this same object as the action interface, so events and observer state share
		// the fields above.
		return this;
	}

	@Override
	public BWContactDataObject getContactItem(int position) {
		// The position indexes whichever list getData currently picks, so it must come from
		// getListSize after the latest search; out-of-range values throw
		// IndexOutOfBoundsException.
		return getData().get(position);
	}

	@Override
	public int getListSize() {
		return getData() == null? 0 : getData().size();
	}

	@Override
	public void setSearchString(String searchString) {
		// Built fresh on each call, so results from the previous search never carry over.
		this.filteredData = new ArrayList<BWContactDataObject>();
		// A null argument throws NullPointerException here.
		this.searchString = searchString.trim();
		
		// split tokens 
		ArrayList<String> tokens = getSearchTokens(this.searchString);
		
		if (tokens.size()>=0) {
			// Iterating a synchronized list needs its lock held; this also waits while the loader
			// is replacing the contents.
			synchronized (this.allData) {
			Iterator<BWContactDataObject> iterator = this.allData.iterator();
			while (iterator.hasNext()) {
				BWContactDataObject contact = iterator.next();
				boolean allTokensFouond = true; 
				for(String token : tokens) {
					// A token matches if it is a substring of the first or last name, and every
					// token must match. For example, "jo sm" matches John Smith. A null first
					// name throws here; a null last name matches no token.
					if (!contact.getFirstName().toLowerCase().contains(token) && (contact.getLastName() == null || !contact.getLastName().toLowerCase().contains(token))){
						allTokensFouond = false;
						break;
					}
				}
				if (allTokensFouond) {
					this.filteredData.add(contact);
				}
			}
			}
		}
	}

	/**
	 * Splits on single spaces, dropping the empty pieces that repeated spaces produce, and
	 * lowercases each token. For example, "Jo  Sm" gives ["jo", "sm"], and an empty string gives
	 * an empty list.
	 */
	private ArrayList<String> getSearchTokens(String searchString) {
		ArrayList<String> result = new  ArrayList<String>();
		
		if (searchString.contains(" ")) {
			
			String[] tokensArr = TextUtils.split(searchString, " ");
			
			for (String token : tokensArr) {
				if (!TextUtils.isEmpty(token)) {
					result.add(token.toLowerCase());
				}	
			}
			
		} else if (!TextUtils.isEmpty(searchString)) {
			result.add(searchString.toLowerCase());
		}
		return result;
	}
	
	@Override
	public void reloadContactData() {
		
		try {
			
			// Skips the reload while one is still in progress instead of starting a second thread.
			if (this.runningLoadingCommLogDataThread == null) {
			
				// initialize thread for loading contacts
				final Account broadWorksAccount = getBroadWorksAccount();
				
				Runnable runnable = new Runnable() {
					
					@Override
					public void run() {
					   				
						try {
							
							// Failures in getBroadWorksAccount are caught outside the thread. Once
							// inside, BroadWorksException and runtime errors are caught, so the
							// guard field is always cleared.
							List<BWContactDataObject> freshLoadedData = BroadWorksObjectConversion.toDataObjects (
									BroadWorksConnectionManager.loadEnterprise(
											broadWorksAccount.getStr(EAccSetting.BwUserName),
											broadWorksAccount.getDomain(),
											broadWorksAccount.getStr(EAccSetting.BwPassword),
											mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer)
									));
							
							// Clear and addAll are two separate steps. They run under the list's
							// lock, so readers do not see an empty or partial list.
							synchronized (allData) {
							allData.clear();
							allData.addAll(freshLoadedData);
							
							Collections.sort(allData);
							}
							
						} catch (BroadWorksException e) {
							final String exceptionMessage = e.getMessage();
							// The toast has to be shown from the main thread, so the message is
							// copied into a final local and posted there.
							Threading.executeOnMainThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(BWContactController.this.context, Utils.getResourceString("tBroadWorksEnterpriseCommLogLoadingFailed")+"\n"+exceptionMessage, Toast.LENGTH_LONG).show();		
								}
							});
						} catch (RuntimeException e) {
							// getMessage may be null; String.valueOf turns that into "null" for
							// the log call.
							Log.w("BWContactController", String.valueOf(e.getMessage()));
						}
					
						
						// notify on UI thread (loading can be easily run on separate thread but this should happen on UI thread) 
						Threading.executeOnMainThread(new Runnable() {		       
							@Override
							public void run() {
								// Runs after both success and failure, so observers refresh even
								// when the list stayed unchanged. The guard is cleared only after
								// they have been told.
								fireOnContactListUpdated();
								
								//throw out this thread
								runningLoadingCommLogDataThread = null;
							}
						});
					}
				};
				
				this.runningLoadingCommLogDataThread = new Thread(runnable);
				this.runningLoadingCommLogDataThread.start();			
			}				
		
		} catch (BroadWorksException e) {
		   	Log.w("BWContactController", e.getMessage());
		}
	}
	
	/**
	 * Posts onContactListUpdated to every attached observer through the base class; callers here
	 * invoke it on the main thread.
	 */
	void fireOnContactListUpdated() {
		notifyObserver(new INotificationAction<IBWContactCtrlObserver>() {
			@Override
			public void execute(IBWContactCtrlObserver observer) {
				observer.onContactListUpdated();
			}
		});
	}

	private List<BWContactDataObject> getData() {
		// searchString is already trimmed, so a whitespace-only search shows the full list.
		return (this.searchString == null || this.searchString.equals("")) ? this.allData : this.filteredData;
	}

	private Account getBroadWorksAccount() throws BroadWorksException {
		return mSettingsUiCtrl.getBroadWorksAccount();
	}

	/* Observer handler implementation */
		
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> controllable) {		
	}

	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus newAccountStatus, int errorCode, String errorMessage) {
	}

	@Override
	public void onPrimaryAccountChanged(Account primaryAccount) {		
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account changedAccount) {		
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail mVmailAcc) {		
	}

	@Override
	public void onVpnConnectionFailed(int error, String errorMessage) {
	}	
	
	
	/* Provisioning handler implementation */

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {

		if (loginState == EProvisioningLoginState.LoggedIn) {
			
			String bwUsername = mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiUsername);
			String bwPassword = mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiPassword);
			// If either XSI value is empty, both are taken from the provisioning credentials, so a
			// user name and password from different sources are never mixed.
			if(TextUtils.isEmpty(bwUsername) || TextUtils.isEmpty(bwPassword)){
				bwUsername = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
				bwPassword = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);	
			}
			
			if (bwUsername != null && bwPassword != null) {
				try {
					Account broadWorksAccount = mSettingsUiCtrl.getBroadWorksAccount();
					
					broadWorksAccount.set(EAccSetting.BwUserName, bwUsername);
					broadWorksAccount.set(EAccSetting.BwPassword, bwPassword);

					// The account is updated before the reload because reloadContactData reads the
					// credentials from the account it fetches again.
					mController.getAccountsCtrl().getEvents().changeAccount(broadWorksAccount, true);
					
					reloadContactData();
				} catch (BroadWorksException e) {
					Log.i("BWContactController", e.getMessage());
				}
			}
			
			
		} else if (loginState == EProvisioningLoginState.LoggedOut) {
			// The search is reset and observers are notified, so the list is emptied at once.
			allData.clear();
			// With the search cleared, getData returns allData, which is now empty.
			this.searchString = null;
			this.filteredData = new ArrayList<BWContactDataObject>();
			fireOnContactListUpdated();
		}
	}	

	@Override
	public void onProvisioningError(ProvisioningError error) {
	}
}
