/*
 * Keeps the BroadWorks account's call log as an in-memory list fetched from the XSI server, and
 * serves it to observers through the same events interface as the local call log. Loading and bulk
 * deletion run on worker threads. Each one calls BroadWorksConnectionManager with the account's
 * user name, domain and password plus the XSI server setting, then moves to the main thread to
 * show a toast on error and notify observers. A provisioning login fills in the account
 * credentials and starts a load, and a logout empties the full list. Reads go through getData,
 * which picks the full list or a filtered subset according to the current filter type.
 */
package com.lanvino.common.controller.commlog.broadworks;

import static com.lanvino.common.controller.settings.EAccSetting.BwPassword;
import static com.lanvino.common.controller.settings.EAccSetting.BwUserName;
import static com.lanvino.common.controller.settings.ESetting.BroadWorksXsiServer;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.commlog.local.LocalCommLogController.ECallLogFilterType;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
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
import java.util.List;

public class BroadWorksCommLogController extends RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents>
	implements IAccountsCtrlObserver, ICommLogCtrlEvents, IProvisioningCtrlObserver {

	/**
	 * Settings events, set in the constructor; the source of the XSI server address, the fallback
	 * credentials and the BroadWorks account.
	 */
	private ISettingsCtrlActions settingsCtrl;

	private Context context = null;
	private IController mController = null;
	/**
	 * Full list as last loaded. It is a synchronized wrapper because worker threads clear and
	 * refill it while readers use it; multi-step work such as clear, add and sort also locks the
	 * list itself.
	 */
	private List<CommLogDataObject> allData = Collections.synchronizedList(new ArrayList<CommLogDataObject>());
	/**
	 * Subset used for every filter other than eAll. Only refreshCallList rebuilds it, and it is a
	 * plain ArrayList.
	 */
	private List<CommLogDataObject> filteredData = null;
	/**
	 * Counts only missed calls reported through createNewLog since the last markAllRead; it is not
	 * derived from the loaded list.
	 */
	private int unreadMissedCall = 0;
	private String lastMissedCallDisplayName = "";
	private ECallLogFilterType mCallLogFilterType;
	/**
	 * Non-null while a load thread is in progress, which makes reloadCommLogData skip. It is
	 * cleared on the main thread after observers have been told.
	 */
	private Thread runningLoadingCommLogDataThread = null;
	/**
	 * Item held between callers through setCommLogDataObject and getCommLogDataObject; nothing
	 * else here reads it.
	 */
	private CommLogDataObject mCommLogDataObject;

	/**
	 * filteredData must exist before setCallLogFilterType runs, since refreshCallList clears it at
	 * once. On that first call both lists are empty.
	 */
	public BroadWorksCommLogController(IController controller, Context parent) {
		context = parent;
		filteredData = new ArrayList<CommLogDataObject>();
		mController = controller;
		mController.getAccountsCtrl().getObservable().attachObserver(this);
		mController.getProvisioningCtrl().getObservable().attachObserver(this);
		settingsCtrl = mController.getSettingsCtrl().getEvents();
		setCallLogFilterType(ECallLogFilterType.eAll);
	}

	/***** overrides *****/
	@Override
	public void shutDown() throws Throwable {
	}

	@Override
	public ICommLogCtrlEvents getEvents() {
		return this;
	}

	@Override
	public CommLogDataObject getCommLogItem(int position) {
		// As the local call log: null for a position outside the current list.
		List<CommLogDataObject> data = getData();
		synchronized (data) {
			// A position equal to or past the size returns null (for example 5 in a list of 5). A
			// negative position still reaches get and throws IndexOutOfBoundsException.
			return position < data.size() ? data.get(position) : null;
		}
	}

	@Override
	public int getListSize() {
		return getData() == null ? 0 : getData().size();
	}

	private List<CommLogDataObject> getData(){
		// Any filter other than eAll reads filteredData, so filtered views show new data only
		// after refreshCallList runs again.
		return mCallLogFilterType == ECallLogFilterType.eAll ? allData : filteredData;
	}

	@Override
	public void deleteAllLog() {
		// The server call blocks, so it runs on its own thread rather than the caller's.
		Runnable r = new Runnable() {
			public void run() {
				try {
					// getBroadWorksAccount can throw BroadWorksException, which the catch below
					// handles the same way as a failed delete.
					Account bwAcc = getBroadWorksAccount();
					BroadWorksConnectionManager.deleteAllCallLogs(
							bwAcc.getStr(BwUserName),
							bwAcc.getDomain(),
							bwAcc.getStr(BwPassword),
							settingsCtrl.getStr(BroadWorksXsiServer));
					// The local lists are cleared only when the server call returns without an
					// exception; on failure they keep their entries.
					allData.clear();
					filteredData.clear();
				} catch (final BroadWorksException e) {
					final String exceptionMessage = e.getMessage();
					Threading.executeOnMainThread(new Runnable() {
						public void run() {
							Toast.makeText(context, Utils.getResourceString("tBroadWorksDeleteAllLogFailed") + "\n" + exceptionMessage, Toast.LENGTH_LONG).show();
						}
					});
				}
				// This runs after both success and failure, so observers always reload and are
				// given a missed count of 0.
				Threading.executeOnMainThread(new Runnable() {
					public void run() {
						fireOnLogListUpdated();
						fireOnMissedCallListUpdated(0);
					}
				});
			}
		};
		new Thread(r).start();
	}

	@Override
	public void deleteLog(int id, String recFileName, int callStatus) {
		// The arguments are ignored, and the whole log is deleted as in deleteAllLog.
		deleteAllLog();
	}

	@Override
	public int markAllRead() {
		// Only the counter is reset; the loaded entries are not changed.
		unreadMissedCall = 0;
		fireOnLogListUpdated();
		fireOnMissedCallListUpdated(0);
		return 0;
	}

	@Override
	public int updateContactNameById(String newContactName, long id) {
		return 0;
	}

	@Override
	public int updateContactIdByPhoneNumberAndName(String displayName, String phoneNumber, long contactId) {
		return 0;
	}

	@Override
	public int getMissedCallCount() {
		return unreadMissedCall;
	}

	@Override
	public String getLastMissedCallDisplayName() {
		return lastMissedCallDisplayName;
	}

	@Override
	public void createNewLog(ICommLog newLog) {
		// The reload is started, or skipped if one is running, and the missed-call check uses the
		// new log itself. Two missed calls in a row give a count of 2 and the second caller's
		// name.
		reloadCommLogData();
		if (newLog.getCallStatus().equals(ICommLog.ECallStatus.CALL_STATUS_MISSED)) {
			unreadMissedCall++;
			lastMissedCallDisplayName = newLog.getRemoteName();
			fireOnMissedCallListUpdated(unreadMissedCall);
		}

	}


	@Override
	synchronized public void reloadCommLogData() {
		// The method is synchronized and the field is checked, so only one load thread runs at a
		// time. A request made during a load is dropped, not queued.
		if (runningLoadingCommLogDataThread == null) {
			try {
				// The account is fetched on the calling thread; if that throws, no thread starts
				// and only a warning is logged.
				final Account broadWorksAccount = getBroadWorksAccount();
				Runnable loadCommlogThread = new Runnable() {
					public void run() {
						try {
							List<CommLogDataObject> freshLoadedCallLogs = BroadWorksObjectConversion.toDataObjects(
									BroadWorksConnectionManager.loadCallLogs(
											broadWorksAccount.getStr(BwUserName),
											broadWorksAccount.getDomain(),
											broadWorksAccount.getStr(BwPassword),
											settingsCtrl.getStr(BroadWorksXsiServer)));
							for (CommLogDataObject cldo : freshLoadedCallLogs) {
								cldo.setAccountDomaine(broadWorksAccount.getDomain());
								// make domain part of remote number
								if (!cldo.getNumber().contains("@")) {
									cldo.setNumber(cldo.getNumber() + "@" + broadWorksAccount.getDomain());
								}
							}
							// Clearing, refilling and sorting happen under one lock, so readers
							// that lock allData never see a half-built list.
							synchronized (allData) {
								allData.clear();
								allData.addAll(freshLoadedCallLogs);
								// Sorting uses the natural ordering of CommLogDataObject. It runs on
								// the loader thread while holding the list lock that getCommLogItem
								// also takes.
								Collections.sort(allData);
							}
						} catch (final BroadWorksException e) {
							final String exceptionMessage = e.getMessage();
							Threading.executeOnMainThread(new Runnable() {
								public void run() {
									Toast.makeText(context, Utils.getResourceString("tBroadWorksEnterpriseCommLogLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_LONG).show();
								}
							});
						}
						// This runs after success or failure. The flag is cleared only here, so a
						// new load can start only after the main thread has handled this
						// notification.
						Threading.executeOnMainThread(new Runnable() {
							public void run() {
								fireOnLogListUpdated();
								runningLoadingCommLogDataThread = null;
							}
						});
					}
				};
				runningLoadingCommLogDataThread = new Thread(loadCommlogThread);
				runningLoadingCommLogDataThread.start();
			} catch (BroadWorksException e) {
				Log.w("BroadWorksCommLogController", e.getMessage());
			}
		}
	}

	/**
	 * Called from worker code through the main thread, but from markAllRead and createNewLog
	 * directly on the caller's thread.
	 */
	void fireOnLogListUpdated() {
		notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
			public void execute(ICommLogCtrlObserver observer) {
				observer.onLogListUpdated();
			}
		});
	}

	void fireOnMissedCallListUpdated(final int missedCallCount) {
		notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
			public void execute(ICommLogCtrlObserver observer) {
				observer.onMissedCallListUpdated(missedCallCount);
			}
		});
	}

	/**
	 * Callers handle the exception differently: reload logs a warning, delete shows a toast, and
	 * provisioning login logs it at info level.
	 */
	private Account getBroadWorksAccount() throws BroadWorksException {
		return settingsCtrl.getBroadWorksAccount();
	}

	/***** IAccountsCtrlObserver *****/
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> sender) {
	}

	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus status, int errCode, String errMsg) {
	}

	@Override
	public void onPrimaryAccountChanged(Account newPrimaryAccount) {
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voicemailInfo) {
	}

	@Override
	public void onVpnConnectionFailed(int veErrCode, String errMsg) {
	}

	/***** IProvisioningCtrlObserver *****/
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
		// Only LoggedIn and LoggedOut are acted on; other states do nothing.
		if (loginState == EProvisioningLoginState.LoggedIn) {
			if (settingsCtrl.getBool(ESetting.BroadWorksEnterpriseCallLog)) {
				String bwUsername = settingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
				String bwPassword = settingsCtrl.getStr(ESetting.BroadWorksXsiPassword);
				// If either XSI value is empty, both are replaced by the provisioning pair. An XSI
				// user name with an empty password therefore falls back entirely.
				if (TextUtils.isEmpty(bwUsername) || TextUtils.isEmpty(bwPassword)) {
					bwUsername = settingsCtrl.getStr(ESetting.ProvisioningUsername);
					bwPassword = settingsCtrl.getStr(ESetting.ProvisioningPassword);
				}
				// After the fallback the values may be null, which skips the setup; empty strings
				// pass this check.
				if (bwUsername != null && bwPassword != null) {
					try {
						Account account = settingsCtrl.getBroadWorksAccount();
						account.set(BwUserName, bwUsername);
						account.set(BwPassword, bwPassword);
						// The credentials are written to the account and passed to changeAccount
						// before the reload, whose loader reads the user name and password from
						// the account returned by getBroadWorksAccount.
						mController.getAccountsCtrl().getEvents().changeAccount(account, true);
						reloadCommLogData();
					} catch (BroadWorksException e) {
						Log.i("BroadWorksCommLogController", e.getMessage());
					}
				}
			}
		} else if (loginState == EProvisioningLoginState.LoggedOut) {
			// Only the full list is emptied; filteredData and the observers are left untouched.
			allData.clear();
		}
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {
	}

	@Override
	public void setPositionForScreen(int position) {

	}

	@Override
	public int getPositionForScreen() {
		return 0;
	}

	@Override
	public void setCallLogFilterType(ECallLogFilterType callLogFilterType) {
		mCallLogFilterType = callLogFilterType;
		// Changing the filter rebuilds filteredData at once from the current full list.
		refreshCallList();
	}

	@Override
	public ECallLogFilterType getCallLogFilterType() {
		return mCallLogFilterType;
	}

	@Override
	public void refreshCallList() {
		// For eAll, filteredData stays empty, since getData reads allData instead.
		filteredData.clear();
		if (mCallLogFilterType != ECallLogFilterType.eAll) {
			synchronized (allData) {
			for (CommLogDataObject dataObject : allData) {
				// eIn keeps call status 0, eOut status 1 and eMissed status 2. Any other filter
				// value gives an empty list.
				if (mCallLogFilterType == LocalCommLogController.ECallLogFilterType.eIn && dataObject.getCallStatus() == 0) {
					filteredData.add(dataObject);
				} else if (mCallLogFilterType == LocalCommLogController.ECallLogFilterType.eOut && dataObject.getCallStatus() == 1) {
					filteredData.add(dataObject);
				} else if (mCallLogFilterType == LocalCommLogController.ECallLogFilterType.eMissed && dataObject.getCallStatus() == 2) {
					filteredData.add(dataObject);
				}
			}
			}
		}
	}

	/**
	 * No-op, like the outgoing and missed variants below: nothing is deleted on the server or
	 * locally.
	 */
	@Override
	public void deleteIncomingCallsLog() {
	}

	@Override
	public void deleteOutgoingCallsLog() {
	}

	@Override
	public void deleteMissedCallsLog() {
	}

	@Override
	public CommLogDataObject getCommLogDataObject() {
		return mCommLogDataObject;
	}

	@Override
	public void setCommLogDataObject(CommLogDataObject callLogItem) {
		mCommLogDataObject = callLogItem;
	}

	@Override
	public int updateNumberType(String type, int commId) {
		return 0;
	}

	@Override
	public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CommLogDataObject callLogDataObject) {
		// Returns null rather than an empty list, as do the Genband and XMPP checks below; the
		// matching update methods return 0 without acting.
		return null;
	}

	@Override
	public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> listToParse, CommLogDataObject cldo) {
		return 0;
	}

	@Override
	public List<GenbandContactDataObject> checkGenbandOnly(CommLogDataObject callLogDataObject) {
		return null;
	}

	@Override
	public int updateGenband(List<GenbandContactDataObject> storedOnly, CommLogDataObject cldo) {
		return 0;
	}

	@Override
	public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CommLogDataObject callLogDataObject) {
		return null;
	}

	@Override
	public int updateXMPPBuddies(ArrayList<XmppBuddy> buddies, CommLogDataObject cldo) {
		return 0;
	}

	@Override
	public String getNumberWithDomain(CommLogDataObject callLogDataObject) {
		// The loaded numbers carry the account's domain (see reloadCommLogData).
		return callLogDataObject.getNumber();
	}

	@Override
	public String getNumberWithoutDomain(CommLogDataObject callLogDataObject) {
		// Loaded numbers have "@domain" appended by reloadCommLogData, so this yields the number
		// part that the loader prefixed.
		return Utils.getPartBeforeAtSign(callLogDataObject.getNumber());
	}
}
