/*
 * Sits between the UI and the accounts controller: most account queries and commands are passed
 * straight through to the accounts controller, while result codes get localized error messages
 * attached. The constructor registers this object as an observer of the accounts controller and
 * onUiCtrlShutDown removes it, so status, primary-account, account-list and voicemail events
 * arrive here and are re-sent to this object's own UI observers. Registration status changes also
 * drive user alerts: a TLS certificate error, a repeated-failure alert and a recovery notice,
 * tracked with a per-account flag map and one shared failure counter. Enabling an account and
 * checking whether it can call both apply cellular-data rules from global settings and the
 * account.
 */
package com.lanvino.voip.uicontroller.accounts;

import android.text.format.DateUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.facebook.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountsUiCtrl extends SpecUICtrl<IAccountsUiCtrlObserver, IAccountsUiCtrlActions, IAccountsUiCtrlActions.EAccountsUiCtrlState> implements
		IAccountsCtrlObserver, IUIBaseType.Accounts, IAccountsUiCtrlActions
{
	private IUIController mUiCtrl;
	private IRealCtrlBase<IControllerObserver, IController> mController;
	private IAccountsCtrlActions mAccountsCtrl;

	private ISettingsUiCtrlActions mSettingsUiCtrl;

	/**
	 * Per account id: true once a repeated-failure alert was shown for it, false after it was
	 * disabled or registered. Created lazily on first use, so it stays null until a relevant
	 * status arrives with the alert setting on.
	 */
	private HashMap<Integer, Boolean> mFailedBefore;
	/**
	 * Counts RegistrationFailed events not yet alerted on. It is one int for all accounts, so
	 * failures of two different accounts add up toward the same alert; every other branch of
	 * onAccountStatusChanged resets it to 0.
	 */
	private int failureCounter = 0;

	public AccountsUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl)
	{
		mUiCtrl = uiCtrl;
		mController = ctrl;
		// Looked up once here; this cached reference serves all the pass-through methods below.
		mAccountsCtrl = ctrl.getEvents().getAccountsCtrl().getEvents();
		mSettingsUiCtrl = uiCtrl.getSettingsUICBase().getUICtrlEvents();

		// Matched by the detach in onUiCtrlShutDown; without this attach no account events reach
		// this class or its observers.
		mController.getEvents().getAccountsCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IAccountsUiCtrlActions getUICtrlEvents()
	{
		return this;
	}

	@Override
	public void onUiCtrlShutDown()
	{
		mController.getEvents().getAccountsCtrl().getObservable().detachObserver( this );
	}

	@Override
	public void onRCShuttingDown( IRealCtrlBase<? extends IRealCtrlObserver, ?> controller	) {}

	@Override
	public void onAccountStatusChanged(final Account account, final EAccountStatus newAccountStatus, final int errorCode, final String errorMessage)
	{
		// forwarding the notification to the observers
		fireOnAccountStatusChanged( account, newAccountStatus, errorCode, errorMessage );
		
		// Observers are told first, before any dialog. A failed TLS registration with a tag on the
		// status is treated as a certificate problem: the tag text is appended under the localized
		// explanation and shown at once, without the counting below.
		if(newAccountStatus==EAccountStatus.RegistrationFailed
				&& newAccountStatus.getTag() != null
				&& account.getSipTransportType() == ESipTransportType.TLS)
		{
			final StringBuffer sBuf = new StringBuffer(500);

			sBuf.append(LocalString.getStr(R.string.tTlsCertError));
			sBuf.append("\n\n");
			sBuf.append(newAccountStatus.getTag());

			SimpleNotification notif = new SimpleNotification(
					sBuf.toString(),
					LocalString.getStr(R.string.tTlsRegistrationError), -1
					);
			mUiCtrl.showNotification(R.id.dlgIdTlsCertError, notif);
			// A certificate error restarts the repeated-failure count.
			failureCounter = 0;
		}
		else
		{
			// With the ShowRegIssueAlert setting off, every status only resets the counter and the
			// flag map is left untouched.
			if (mSettingsUiCtrl.getBool( ESetting.ShowRegIssueAlert))
			{
				if(newAccountStatus == EAccountStatus.Disabled)
				{
					failureCounter = 0;
					if(mFailedBefore == null)
					{
						mFailedBefore = new HashMap<Integer, Boolean>();
					}
					// Disabling clears the alerted mark, so a later failure of this account can
					// raise a new alert.
					mFailedBefore.remove(account.getId());
					mFailedBefore.put(account.getId(), false);
				}
				else if(newAccountStatus == EAccountStatus.RegistrationFailed)
				{
					if(mFailedBefore == null)
					{
						mFailedBefore = new HashMap<Integer, Boolean>();
					}
					// An account already alerted on gets no further alert until it registers or is
					// disabled. The null check comes first because comparing a missing entry with
					// true would unbox null and throw.
					if(mFailedBefore.get(account.getId()) != null
							&& mFailedBefore.get(account.getId()) == true)
					{
						failureCounter = 0;
					}
					else
					{
						failureCounter++;
						// Alerts on the second counted failure: the first failure takes the
						// counter from 0 to 1 with no alert; the next takes it to 2, and since 2 >
						// 1 it resets to 0, marks the account and shows the alert.
						if(failureCounter > 1)
						{
							failureCounter = 0;
							
							mFailedBefore.remove(account.getId());
							mFailedBefore.put(account.getId(), true);

							final StringBuffer sBuf = new StringBuffer(128);

							long dtime = System.currentTimeMillis();
							// Start and end are the same instant, so this formats the current time
							// with weekday, date and year for the message suffix.
							CharSequence dateClause = DateUtils.formatDateRange(Utils.getContext(), dtime, dtime,
									DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
									| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);

							sBuf.append(LocalString.getStr(R.string.tRegistrationFailed, account.getDisplayName()));
							
							SimpleNotification notif = new SimpleNotification(
									sBuf.toString() + " (" + dateClause + ")",
									LocalString.getStr(R.string.tRegistrationError), -1
							);
							mUiCtrl.showNotification(R.id.dlgIdRegisterStateChange, notif);
							// Besides the dialog, the main activity is brought to the front so the
							// alert is seen.
							mUiCtrl.getTabUICBase().getUICtrlEvents().bringMainActToForeground();
						}
					}
				}
				else if (newAccountStatus == EAccountStatus.Registered)
				{
					failureCounter = 0;
					// A recovery notice appears only for an account that earlier triggered the
					// failure alert; the mark is then set to false, so later registrations stay
					// silent.
					if(mFailedBefore != null
							&& mFailedBefore.get(account.getId()) != null
							&& mFailedBefore.get(account.getId()) == true)
					{
						final StringBuffer sBuf = new StringBuffer(128);

						long dtime = System.currentTimeMillis();
						CharSequence dateClause = DateUtils.formatDateRange(Utils.getContext(), dtime, dtime,
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
								| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);

						sBuf.append(LocalString.getStr(R.string.tRegistrationSucceeded, account.getDisplayName()));
						
						SimpleNotification notif = new SimpleNotification(
								sBuf.toString() + " (" + dateClause + ")",
								LocalString.getStr(R.string.tReRegister), -1
						);
						mUiCtrl.showNotification(R.id.dlgIdRegisterStateChange, notif);
						mUiCtrl.getTabUICBase().getUICtrlEvents().bringMainActToForeground();
					}
					if(mFailedBefore == null)
					{
						mFailedBefore = new HashMap<Integer, Boolean>();
					}
					mFailedBefore.remove(account.getId());
					mFailedBefore.put(account.getId(), false);
				}
				else
				{
					// Any other status breaks a run of failures.
					failureCounter = 0;
				}
			}
			else
			{
				failureCounter = 0;
			}
		}
	}

	@Override
	public void onPrimaryAccountChanged(final Account primaryAccount)
	{
		fireOnPrimaryAccountChanged(primaryAccount);
	}

	@Override
	public void onAccountChangedDeletedOrAdded(final Account account)
	{
		fireOnAccountChangedDeletedOrAdded(account);
	}

	@Override
	public void reInit()
	{
		mAccountsCtrl.reInit();
	}

	@Override
	public void unregisterAllAccounts()
	{
		mAccountsCtrl.unregisterAllAccounts();
	}

	public int getAccountsSize()
	{
		return mAccountsCtrl.getAccountsSize();
	}

	@Override
	public List<Account> getAccounts()
	{
		return mAccountsCtrl.getAccounts();
	}

	@Override
	public List<Account> getAccounts(EAccountType eSipType)
	{
		return mAccountsCtrl.getAccounts(eSipType);
	}

	@Override
	public List<Account> getActiveAccounts(EAccountType ...eSipTypes)
	{
		return mAccountsCtrl.getActiveAccounts(eSipTypes);
	}

	@Override
	public List<Account> getActiveImAccountsForDomain(String domain) {
		return mAccountsCtrl.getActiveImAccountsForDomain(domain);
	}

	@Override
	public List<Account> getActiveAccountsWithEnabledSMS(EAccountType ...eSipTypes)
	{
		return mAccountsCtrl.getActiveAccountsWithEnabledSMS(eSipTypes);
	}

	@Override
	public List<Account> getEnabledAccounts(EAccountType ...eSipTypes)
	{
		return mAccountsCtrl.getEnabledAccounts(eSipTypes);
	}
	
	@Override
	public List<Account> getEnabledPushAccounts(EAccountType ...eSipTypes)
	{
		return mAccountsCtrl.getEnabledPushAccounts(eSipTypes);
	}

	@Override
	public List<Account> getAccountsWithActivePush(EAccountType ...eSipTypes)
	{
		return mAccountsCtrl.getAccountsWithActivePush(eSipTypes);
	}
	
	@Override
	public int getNumberActiveAccounts(EAccountType ...eSipTypes)
	{
		return mAccountsCtrl.getNumberActiveAccounts(eSipTypes);
	}

	@Override
	public Account getAccount(String nickName)
	{
		return mAccountsCtrl.getAccount(nickName);
	}

	@Override
	public int getVMCountForAllMwiSubscribedActiveAccounts()
	{
		return mAccountsCtrl.getVMCountForAllMwiSubscribedActiveAccounts();
	}

	@Override
	public boolean isThereVMForActiveAccounts()
	{
		return mAccountsCtrl.isThereVMForActiveAccounts();
	}
	
	@Override
	public EAccountResult createAccount(AccTemplate newAccountTemplate)
	{
		// The accounts controller's result gets its user-facing message set before it is returned;
		// changeAccount and removeAccount do the same.
		return updatetErrorMessageForAccountResult(mAccountsCtrl.createAccount(newAccountTemplate));
	}
	
	@Override
	public EAccountResult changeAccount(Account changedAccount, boolean forceOffline)
	{
		return updatetErrorMessageForAccountResult(mAccountsCtrl.changeAccount(changedAccount, forceOffline));
	}
	
	@Override
	public EAccountResult removeAccount(Account accountToRemove)
	{
		return updatetErrorMessageForAccountResult(mAccountsCtrl.removeAccount(accountToRemove));
	}
	
	@Override
	public EAccountResult enableAccount(Account accountToEnable)
	{
		EAccountResult result;

		// On a cell connection the account is refused unless both the global Allow3gCall setting
		// and the account's own flag permit it; on any other connection type the request goes to
		// the accounts controller.
		IConnectivityCtrlObserver.EDataConType eDataConType = mController.getEvents().getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType();
		boolean bAllow3gCalls = mSettingsUiCtrl.getBool( ESetting.Allow3gCall );
		boolean bAllow3gCallsAcc = accountToEnable.getAllow3gCallAcc();
		// perform additional 3g check
		if( eDataConType == IConnectivityCtrlObserver.EDataConType.eCell && !(bAllow3gCalls && bAllow3gCallsAcc) )
		{
			String notifMessage;

			// The second paragraph of the message is picked by a branding check first, then by
			// whether the GUI visibility of the Allow3gCalls key is Enabled; a null visibility
			// falls to the last text.
			if (mSettingsUiCtrl.genbandEnabled())
			{		
				notifMessage = LocalString.getStr(R.string.tRegistrationFailed, accountToEnable.getAccountName())
						+ "\n\n" + LocalString.getStr(R.string.tCellDataConnectionIsNotEnabledGenband);
			}
			else
			{
				IGuiKey allow3gCallsGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("Allow3gCalls");
				EGuiVisibility guiVis = mSettingsUiCtrl.getGuiVisibility( allow3gCallsGuiKey );
				if( guiVis != null && guiVis == EGuiVisibility.Enabled  )
				{
					notifMessage = LocalString.getStr(R.string.tRegistrationFailed, accountToEnable.getAccountName())
							+ "\n\n" + LocalString.getStr(R.string.tCellDataConnectionIsNotEnabled);
				}
				else
				{
					notifMessage = LocalString.getStr(R.string.tRegistrationFailed, accountToEnable.getAccountName())
							+ "\n\n" + LocalString.getStr(R.string.tNoWifiConnection);
				}
			}

			//display error message
			SimpleNotification notif = new SimpleNotification(
					notifMessage,
					SimpleNotification.DEF_TITLE, -1
			);
			mUiCtrl.showNotification(R.id.dlgIdCellConnectionNotEnabled, notif);

			// The accounts controller is not called in this case, so the account is unchanged and
			// no error message is attached to this result.
			result = EAccountResult.CellDataNotEnabled;
		}
		else
		{
			EAccountResult enableResult = mAccountsCtrl.enableAccount(accountToEnable);
			// A failed license check also posts an urgent status bar message whose text depends on
			// whether the network controller reports no connection; nothing is posted when the
			// status bar controller is null.
			if (enableResult == EAccountResult.LicenseCheckFailed) 
			{
				IStBarUICtrlEvents stBarUiCtrl = mUiCtrl.getStatusBarUICBase().getUICtrlEvents();
				INetworkCtrlEvents networkCtrl = mController.getEvents().getNetworkCtrl().getEvents();
				if( stBarUiCtrl != null )
				{
					StatusMessage statMsg = new StatusMessage();
					statMsg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
					statMsg.Title = LocalString.getStr(R.string.tLicenseErrorTitle);
					if (networkCtrl.getConnectionStatus() == INetworkCtrlObserver.EConnType.None) 
					{
						statMsg.Message = LocalString.getStr(R.string.tLicenseVerificationDidNotPassNoNetwork);
					}
					else
					{
						statMsg.Message = LocalString.getStr(R.string.tLicenseVerificationDidNotPass);
					}
					stBarUiCtrl.sendNewMsg(statMsg);
				}
			}
			// Every result of the controller call, LicenseCheckFailed included, still goes through
			// the message mapping.
			result = updatetErrorMessageForAccountResult(enableResult);
		}
		return result;
	}
	
	@Override
	public boolean accountCanMakeCall( Account account )
	{
		// Requires a non-null, enabled, registered account. On cellular data the Allow3gCall and
		// AllowVoipCalls settings and the account's own 3G and VoIP flags must all be true. For
		// example, on a cell connection with Allow3gCall on but the account's VoIP flag off this
		// gives false, while the same account on any non-cell connection gives true.
		boolean canMakeCall = false;
		
		if( account != null )
		{
			if ( account.isEnabled() && account.isRegistered() )
			{
				IConnectivityCtrlObserver.EDataConType eDataConType = mController.getEvents().getNetworkCtrl().getEvents().
						getConnectivityCtrl().getConnectionType();
				boolean bAllow3gCalls = mSettingsUiCtrl.getBool( ESetting.Allow3gCall ) && 
						mSettingsUiCtrl.getBool( ESetting.AllowVoipCalls );
				boolean bAllow3gCallsAcc = account.getAllow3gCallAcc() && account.getAllowVoipCallAcc();
				if (!(eDataConType == IConnectivityCtrlObserver.EDataConType.eCell && !(bAllow3gCalls && bAllow3gCallsAcc)) )
				{
					canMakeCall = true;	
				}
			}
		}
		
		return canMakeCall;
	}

	@Override
	public void disableAccount(Account accountToDisable)
	{
		mAccountsCtrl.disableAccount(accountToDisable);
	}
	
	@Override
	public Account getPrimaryAccount()
	{
		return mAccountsCtrl.getPrimaryAccount();
	}
	public boolean isPrimaryAccount(Account account)
	{
		return mAccountsCtrl.isPrimaryAccount(account);
	}
		
	@Override
	public void setPrimaryAccount(Account newPrimaryAccount)
	{
		mAccountsCtrl.setPrimaryAccount(newPrimaryAccount);
	}

	@Override
	public Map<IGuiKey, EGuiVisibility> getAccGuiVisibilities(Account account)
	{
		// The accounts controller reports visibilities keyed by name; they are turned into IGuiKey
		// keys through the settings GUI key map.
		Map<String, EGuiVisibility> visibilities = mAccountsCtrl.getAccGuiVisibilities(account);
		return VisibilitiesHelper.toKeyMap(mSettingsUiCtrl.getGuiKeyMap(), visibilities);
	}

	@Override
	public void updateAccountPoints(Account account)
	{
		mAccountsCtrl.updateAccountPoints(account);
	}

	@Override
	public boolean isVideoEnabled(Account currentAccount)
	{
		return mAccountsCtrl.isVideoEnabled(currentAccount);
	}

	/**
	 * Each fire method wraps one observer callback in an INotificationAction and hands it to the
	 * base class's notifyObserver; the final parameters are captured by the anonymous class.
	 */
	private void fireOnAccountChangedDeletedOrAdded(final Account account)
	{
		notifyObserver( 
			new INotificationAction<IAccountsUiCtrlObserver>()
			{
				public void execute(IAccountsUiCtrlObserver observer){
					observer.onAccountChangedDeletedOrAdded(account);
				}
			} );
	}

	private void fireOnPrimaryAccountChanged(final Account account)
	{
		notifyObserver( 
				new INotificationAction<IAccountsUiCtrlObserver>()
				{
					public void execute(IAccountsUiCtrlObserver observer){
						observer.onPrimaryAccountChanged(account);
					}
				} );
	}

	private void fireOnAccountStatusChanged(final Account account, final EAccountStatus newAccountStatus, final int errorCode, final String errorMessage)
	{
		notifyObserver( 
				new INotificationAction<IAccountsUiCtrlObserver>()
				{
					public void execute(IAccountsUiCtrlObserver observer)
					{
						observer.onAccountStatusChanged(account, newAccountStatus, errorCode, errorMessage);
					}
				} );
	}

	private void fireOnAccountVMNumberChanged(final VoiceMail voiceMail)
	{
		notifyObserver( new INotificationAction<IAccountsUiCtrlObserver>(){ public void execute(IAccountsUiCtrlObserver observer){observer.onAccountVMNumberChanged(voiceMail);}} );
	}
	
	private String getTitleOfMandatoryField(EAccSetting setting)
	{
		// Maps the setting named in an EmptyMandatoryField result to a localized field title; any
		// setting other than these five yields null.
		return setting == EAccSetting.Nickname ? LocalString.getStr(R.string.tNickname) :
					( setting == EAccSetting.AccountName ? LocalString.getStr(R.string.tNickname) :
						( setting == EAccSetting.UserName ? LocalString.getStr(R.string.tUserName) :
							( setting == EAccSetting.Domain ? LocalString.getStr(R.string.tSipDomain) :
								( setting == EAccSetting.Password ? LocalString.getStr(R.string.tPassword) : null))));
	}
	
	/**
	 * EAccountResult is an enum, as the bare case labels show, so setErrorMessage stores the text
	 * on the shared constant, where it stays until set again. Success, MaxAccountsReached and
	 * NotFound get an empty message; constants not listed keep whatever message they already held.
	 * A null result throws NullPointerException at the switch.
	 */
	private EAccountResult updatetErrorMessageForAccountResult(EAccountResult result)
	{
		switch(result)
		{
		case Success:
			result.setErrorMessage("");
			break;
		case DuplicateNickname:
			result.setErrorMessage(LocalString.getStr(R.string.tAccountAlreadyExists));
			break;
		case MaxAccountsReached:
			result.setErrorMessage("");
			break;
		case EmptyMandatoryField:
			// For EmptyMandatoryField the result details must be an EAccSetting; its title is
			// formatted into the missing-field template.
			result.setErrorMessage(String.format(LocalString.getStr(R.string.tMandatoryFieldMissing),
					getTitleOfMandatoryField((EAccSetting)result.getResultDetails())));
			break;
		case NotUniqueUserDomain:
			result.setErrorMessage(LocalString.getStr(R.string.tAccountWithTheUsernameAndDomainAlreadyExists));
			break;
		case NotFound:
			result.setErrorMessage("");
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Account screen action chosen by the UI. It is null until setAccountAction is called and is
	 * only stored here; this class does not read it.
	 */
	private EAccountAction mAccountAction;
	@Override
	public void setAccountAction(EAccountAction eAccountAction)
	{
		mAccountAction = eAccountAction;
	}

	@Override
	public EAccountAction getAccountAction()
	{
		return mAccountAction;
	}

	@Override
	public void onAccountVMNumberChanged(final VoiceMail voiceMail)
	{
		fireOnAccountVMNumberChanged(voiceMail);
	}

	@Override
	public void onVpnConnectionFailed(final int errCode, final String msg)
	{
		// VPN failures go straight to the status bar as a network-category error carrying the
		// given text; observers of this class are not told.
		mUiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewErrorMsg(
				LocalString.getStr(R.string.tVpnFailure), msg,
				StatusMessage.EStatusMsgCategory.NETWORK_CATEGORY);
	}

}
