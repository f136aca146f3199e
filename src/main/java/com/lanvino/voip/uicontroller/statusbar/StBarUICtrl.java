/*
 * Turns account, call, missed-call, voicemail, IM, SMS, buddy-request and remote-debug state into
 * Android status-bar notifications, and relays status messages to its own observers. The
 * constructor caches the sibling UI controllers and the per-type enable settings, attaches itself
 * as an observer to them, and then builds the first set of notifications. Each observer callback
 * checks the cached enable flags and calls a type-specific update method. That method picks the
 * strings, icon and counts, then passes them to updateNotificationParams, which fills the single
 * shared NotificationParams holder and posts through updateStatusBarNotification. Typed
 * notifications are posted and cancelled under their eNotificationType ordinal, while the account
 * notification uses a fixed resource id.
 */
package com.lanvino.voip.uicontroller.statusbar;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.AccountsUiCtrl;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlObserver;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.util.BriaSendLog;
import com.facebook.android.R;

import java.util.Set;

public class StBarUICtrl extends SpecUICtrl<IStBarUICtrlObserver, IStBarUICtrlEvents, IStBarUICtrlEvents.EStBarUIState>
        implements IUIBaseType.StatusBar, IAccountsUiCtrlObserver, ICommLogUICtrlObserver, INabSyncUICtrlObserver, IPhoneUIObserver, IProvisioningUiCtrlObserver, ISettingsUiObserver, IStBarUICtrlEvents {

	
	/**
	 * A single holder that is reused for every post; each updateNotificationParams call overwrites
	 * it completely before updateStatusBarNotification reads it.
	 */
	private final NotificationParams mNotificationParams = new NotificationParams();

	private IPhoneUIEvents mPhoneUiCtrl;
	private IAccountsUiCtrlActions mAccountsUICtrl;
	private ISettingsUiCtrlActions mSettingsUICtrl;
	private NotificationManager mNotificationManager;
	private Context mAppContext;
	/**
	 * The account (Ongoing) notification, which is kept between updates so that its flags survive
	 * each rebuild; setAccountNotification can replace it from outside.
	 */
	private Notification mNotification;
	private IUIController mUICtrl;
	private BriaSendLog mBSL;
	
	/**
	 * Cached result of checkNotificationsEnabled, recomputed when settings, data connection or
	 * service state change; the callbacks read this instead of the live settings.
	 */
	private boolean mNotificationsEnabled = true;
	private boolean mNotificationsActiveCallEnabled = true;
	private boolean mNotificationsMissedCallEnabled = true;
	private boolean mNotificationsVoicemailEnabled = true;
	private boolean mNotificationsIMEnabled = true;
	private boolean mNotificationsSMSEnabled = true;
	/**
	 * True until a logged-out update has stamped the notification time; any other text sets it
	 * back to true, so the next logged-out update gets a fresh timestamp again.
	 */
	private boolean mNotificationsFirstTimeLoggedOut = true;
	
	public StBarUICtrl(IUIController uic, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mUICtrl = uic;
		mAppContext = mUICtrl.getContext().getApplicationContext();
		
		// Declares that this controller depends on the accounts and phone UI controllers, which it
		// reads throughout.
		mDependentUics = new Class[] {
				AccountsUiCtrl.class, PhoneUICtrl.class
		};
		
		// Fetched through the Utils context, not the stored application context.
		mNotificationManager = (NotificationManager) Utils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mPhoneUiCtrl = mUICtrl.getPhoneUICBase().getUICtrlEvents();
		mAccountsUICtrl = mUICtrl.getAccountsUICBase().getUICtrlEvents();
		mSettingsUICtrl = mUICtrl.getSettingsUICBase().getUICtrlEvents();

		// This must run after mPhoneUiCtrl and mSettingsUICtrl are assigned above, because
		// checkNotificationsEnabled dereferences both.
		mNotificationsEnabled = checkNotificationsEnabled();
		mNotificationsActiveCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsActiveCallEnabled);
		mNotificationsMissedCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsMissedCallEnabled);
		mNotificationsVoicemailEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsVoicemailEnabled);
		mNotificationsIMEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsIMEnabled);
		mNotificationsSMSEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsSMSEnabled);
		
		// Attached before setupNotifications, so updates raised from here on reach this object.
		mUICtrl.getAccountsUICBase().getObservable().attachObserver(this);
		mUICtrl.getPhoneUICBase().getObservable().attachObserver(this);
		mUICtrl.getSettingsUICBase().getObservable().attachObserver(this);
		mUICtrl.getLogUICBase().getObservable().attachObserver(this);
		mUICtrl.getProvisioningUICBase().getObservable().attachObserver(this);
		// The sync observer is attached only when this feature setting is on; shutdown checks the
		// same setting to decide whether to detach.
		if(mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync)) {
			mUICtrl.getNabSyncUICBase().getObservable().attachObserver(this);
		}
		
		// Runs last because it needs every cached controller and enable flag to be set first.
		setupNotifications();
	}
	
	
	/**
	 * Wraps the message in a notification action so that every attached status-bar observer
	 * receives it through onNewStatusMessage.
	 */
	void fireOnNewStatusMessage(final StatusMessage msg) {
		notifyObserver(new INotificationAction<IStBarUICtrlObserver>() {
			@Override
			public void execute(IStBarUICtrlObserver a_observer) {
				a_observer.onNewStatusMessage(msg);
			}
		});		
	}
	
	@Override
	public IStBarUICtrlEvents getUICtrlEvents() {
		return this;
	}
	
	@Override
	public void onUiCtrlShutDown() {
		// cancelAll also removes the account notification, which cancelNotifications never touches
		// because it is posted under a resource id and not under an ordinal.
		mNotificationManager.cancelAll();
		
		// The detaches read mSettingsUICtrl and mUICtrl, so they have to come before those
		// references are nulled below.
		mUICtrl.getAccountsUICBase().getObservable().detachObserver(this);
		mUICtrl.getPhoneUICBase().getObservable().detachObserver(this);
		mUICtrl.getSettingsUICBase().getObservable().detachObserver(this);
		mUICtrl.getLogUICBase().getObservable().detachObserver(this);
		mUICtrl.getProvisioningUICBase().getObservable().detachObserver(this);
		if(mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync)) {
			mUICtrl.getNabSyncUICBase().getObservable().detachObserver(this);
		}
		
		mPhoneUiCtrl = null;
		mAccountsUICtrl = null;
		mSettingsUICtrl = null;
		mNotificationManager = null;
		mAppContext = null;
		mUICtrl = null;
	}

	@Override
	public void onRCShuttingDown(
			IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		// A change to the master switch or to battery saver re-evaluates the gate and clears all
		// typed notifications; nothing is reposted here, so they come back only on the next event
		// or rebuild.
		if(changedSettings.contains(ESetting.NotificationsEnabled) || changedSettings.contains(ESetting.BatterySaver)) {
			mNotificationsEnabled = checkNotificationsEnabled();
			cancelNotifications();
		}

		// Each per-type change cancels that type's notification whatever the new value is; when
		// the type is enabled again, it reappears with its next update event.
		if(changedSettings.contains(ESetting.NotificationsActiveCallEnabled)) {
			mNotificationsActiveCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsActiveCallEnabled);
			mNotificationManager.cancel(eNotificationType.Call.ordinal());
		}
		
		if(changedSettings.contains(ESetting.NotificationsMissedCallEnabled)) {
			mNotificationsMissedCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsMissedCallEnabled);
			mNotificationManager.cancel(eNotificationType.MissedCall.ordinal());
		}
		
		if(changedSettings.contains(ESetting.NotificationsVoicemailEnabled)) {
			mNotificationsVoicemailEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsVoicemailEnabled);
			mNotificationManager.cancel(eNotificationType.VoiceMail.ordinal());
			
		}
		
		if(changedSettings.contains(ESetting.NotificationsIMEnabled)) {
			mNotificationsIMEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsIMEnabled);
			mNotificationManager.cancel(eNotificationType.UnreadIM.ordinal());
			
		}
		
		if(changedSettings.contains(ESetting.NotificationsSMSEnabled)) {
			 mNotificationsSMSEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsSMSEnabled);
			 mNotificationManager.cancel(eNotificationType.UnreadSMS.ordinal());
		}
	}
	
	/**
	 * Reads the gate live instead of using mNotificationsEnabled, and it only posts, never
	 * cancels, so a zero count leaves any existing notification of that type in place.
	 */
	private void setupNotifications() {
		// Rebuilds every notification from current counts; the global check and the per-type
		// enable settings both apply.
		if(checkNotificationsEnabled()) {
			updateAccountNotification();
	    	
	    	// The counts are read up front; the IM and SMS counts are read only when the
	    	// FeatureImps setting is on.
	    	int missedCalls = mUICtrl.getLogUICBase().getUICtrlEvents().getMissedCallCount();
			boolean isThereVM = mAccountsUICtrl.isThereVMForActiveAccounts();
			int vmCount = mAccountsUICtrl.getVMCountForAllMwiSubscribedActiveAccounts();
			
			if(missedCalls > 0 && mNotificationsMissedCallEnabled) {
				updateMissedCallNotification(missedCalls);
			}
			if (mSettingsUICtrl.getBool(ESetting.FeatureImps)){
				int imCount = mUICtrl.getImUICBase().getUICtrlEvents().getNumberOfUnreadIMMessages();
				int smsCount = mUICtrl.getImUICBase().getUICtrlEvents().getNumberOfUnreadSMSMessages();
				if(imCount > 0 && mNotificationsIMEnabled) {
					updateUnreadImNotification(imCount);
				}
				if(smsCount > 0 && mNotificationsSMSEnabled) {
					updateUnreadSmsNotification(smsCount);
				}
			}
			// Voicemail is gated on whether any active account has voicemail, not on the count, so
			// a count of 0 or -1 can still post.
			if(isThereVM && mNotificationsVoicemailEnabled) {
				updateNewVoicemailNotification(vmCount);
			}
		}
	}
	
	/**
	 * Cancels the typed notifications by ordinal; Ongoing, ContactSync and RemoteDebug are left as
	 * they are.
	 */
	private void cancelNotifications() {	
		mNotificationManager.cancel(eNotificationType.Call.ordinal());
		mNotificationManager.cancel(eNotificationType.MissedCall.ordinal());
		mNotificationManager.cancel(eNotificationType.VoiceMail.ordinal());
		mNotificationManager.cancel(eNotificationType.UnreadIM.ordinal());
		mNotificationManager.cancel(eNotificationType.UnreadSMS.ordinal());
		mNotificationManager.cancel(eNotificationType.XmppSubscRequest.ordinal());
	}
	
	/**
	 * Chooses one icon, text and tap action for the ongoing account notification from the primary
	 * account's status and from counts of active and push-enabled accounts, then posts it as
	 * Ongoing.
	 */
	private void updateAccountNotification() {
	    Log.d("StBarUiCtrl", "account reg status changed");
		String title = LocalString.getStr(R.string.tStatusBarNotification);
		String text = null;
		int icon = 0;
		String action = null;
		Account acct = mAccountsUICtrl.getPrimaryAccount();
		final int  numberOfAccounts = mAccountsUICtrl.getAccountsSize();

		// The active count adds SIP and XMPP accounts; the push count covers SIP accounts only.
		int numberOfActiveAccounts = mAccountsUICtrl.getNumberActiveAccounts(EAccountType.Sip) + mAccountsUICtrl.getNumberActiveAccounts(EAccountType.Xmpp);
		int numberOfActivePushAccounts = mAccountsUICtrl.getAccountsWithActivePush(EAccountType.Sip).size();
		// True whenever at least one configured account is not active, for example 3 accounts with
		// 2 active.
		boolean areAccountsNotResgistered = numberOfActiveAccounts < numberOfAccounts;
		// This is the "nothing active" path, taken only when the primary account is missing or in
		// one of these inactive or registering states.
		if (numberOfActiveAccounts == 0 && (acct == null || acct.getAccountStatus() == EAccountStatus.Disabled || acct.getAccountStatus() == EAccountStatus.Deregistered || acct.getAccountStatus() == EAccountStatus.Unregistered
				|| acct.getAccountStatus() == EAccountStatus.RegistrationFailed || acct.getAccountStatus() == EAccountStatus.TryingToRegister)) {

			// Push can stand in for registration: when push is enabled and registered and at least
			// one SIP account has active push, a push icon is shown instead of logged-out.
			if (mSettingsUICtrl.getBool(ESetting.FeaturePush)
					&& mSettingsUICtrl.getBool(ESetting.PushRegistered)
					&& numberOfActivePushAccounts > 0) {
				// One push account gets the single-account string; for example, 3 push accounts
				// fill the count into the multiple string.
				if (numberOfActivePushAccounts == 1) {
					icon = R.drawable.ic_stat_notify_push;
					text = LocalString.getStr(R.string.tSingleLoggedInPush);
					action = "NOTIFICATION_REGISTERED_ACCOUNT";
				} else {
					icon = R.drawable.ic_stat_notify_push;
					text = String.format(LocalString.getStr(R.string.tMultipleLoggedInPush),numberOfActivePushAccounts);
					action = "NOTIFICATION_REGISTERED_ACCOUNT";
				}
			} else {
				text = LocalString.getStr(R.string.tLoggedOut);
				icon = R.drawable.ic_stat_notify_notregistered;
				action = "NOTIFICATION_UNREGISTERED_ACCOUNT";
			}

		} else {
			// Starts true and becomes false only when a primary account exists in Unregistered,
			// Deregistered or RegistrationFailed status.
			boolean wasAcctManuallyDisabled = true;
			if (acct != null
					&& (acct.getAccountStatus() == EAccountStatus.Unregistered
							|| acct.getAccountStatus() == EAccountStatus.Deregistered || acct
							.getAccountStatus() == EAccountStatus.RegistrationFailed)) {
				wasAcctManuallyDisabled = false;
			}

			// For example, 3 accounts and 2 active with the primary Deregistered gives the partial
			// logged-in text; if the primary were in a registered status, the count branches below
			// would run instead.
			if (!wasAcctManuallyDisabled && areAccountsNotResgistered)
			{
				icon = R.drawable.ic_stat_notify_registered;
				text = LocalString.getStr(R.string.tPartialLoggedIn);
				action = "NOTIFICATION_REGISTERED_ACCOUNT";
			} else if (numberOfActiveAccounts == 1) {
				// With any push account, the with-push string is filled with both counts, for
				// example 1 active and 1 push.
				if(numberOfActivePushAccounts > 0)
				{
					text = String.format(LocalString.getStr(R.string.tMultipleLoggedInWithPush), numberOfActiveAccounts, numberOfActivePushAccounts);
					icon = R.drawable.ic_stat_notify_push;
					action = "NOTIFICATION_REGISTERED_ACCOUNT";
				}
				else
				{
					text = LocalString.getStr(R.string.tSingleLoggedIn);
					icon = R.drawable.ic_stat_notify_registered;
					action = "NOTIFICATION_REGISTERED_ACCOUNT";
				}
			} else if (numberOfActiveAccounts > 1) {
				if(numberOfActivePushAccounts > 0)
				{
					text = String.format(LocalString.getStr(R.string.tMultipleLoggedInWithPush), numberOfActiveAccounts, numberOfActivePushAccounts);
					icon = R.drawable.ic_stat_notify_push;
					action = "NOTIFICATION_REGISTERED_ACCOUNT";
				}
				else
				{
					icon = R.drawable.ic_stat_notify_registered;
					text = String.format(LocalString.getStr(R.string.tMultipleLoggedIn), numberOfActiveAccounts);
					action = "NOTIFICATION_REGISTERED_ACCOUNT";
				}
			} 
		}
		// When none of the branches above matched (zero active accounts with the primary in a
		// status outside the first test), icon 0 and null text and action are posted.
		updateNotificationParams(icon, null, title, text, null, -1, action, eNotificationType.Ongoing);
	}
	
	/**
	 * State and call count are read from the phone controller; the notification shows only while
	 * at least one call exists and the phone is not idle.
	 */
	private void updatePhoneNotification(IPhoneUIEvents.EPhoneUIState aPhoneUIState) {
	    
	    Log.d("StBarUiCtrl", "phone status changed");
	    
	    IPhoneUIEvents phoneUiCtrlActions = mUICtrl.getPhoneUICBase().getUICtrlEvents();
		IPhoneUIEvents.EPhoneUIState phoneUiState = mUICtrl.getPhoneUICBase()
				.getState();

		final int liCallCount = phoneUiCtrlActions.getOngoingCallCount();
		String contentText = null;

		if (liCallCount > 0 && IPhoneUIEvents.EPhoneUIState.eIdle != phoneUiState) {
			String contentTitle;
			// Two or more calls put the count into the title, for example 2 gives the
			// multiple-calls string, and leave the text empty.
			if (liCallCount > 1) {
				contentTitle = String.format(LocalString.getStr(R.string.tMultipleCallsInProgress), liCallCount);
				contentText = "";
			} else {
				contentTitle = LocalString.getStr(R.string.tCallInProgress);
				// With a single call, the text is the first call's contact display name.
				if (phoneUiCtrlActions.getCallListCopy().size() > 0) {
					contentText = phoneUiCtrlActions.getCallListCopy().get(0)
							.getContactDisplayName();
					// An empty display name falls back to the remote user of the same call.
					if (contentText.equals("")) {
						contentText = phoneUiCtrlActions.getCallListCopy()
								.get(0).getRemoteUser();
					}
				}
			}
			updateNotificationParams(R.drawable.ic_stat_notify_incall, null, contentTitle, contentText, null, -1, "com.lanvino.voip.action.PHONE_TAB", eNotificationType.Call);
		} else {
			// With no calls or an idle phone, the call notification is removed.
			mNotificationManager.cancel(eNotificationType.Call.ordinal());
		}
	}
	
	/**
	 * A positive count posts, 0 cancels, and a negative count does nothing; a positive count also
	 * does nothing when there is no IM UI controller.
	 */
	private void updateUnreadImNotification(int aUnreadImCount) {
	    Log.d("StBarUiCtrl", "IM status changed");
		if (aUnreadImCount > 0 && mUICtrl.getImUICBase() != null ) {
			String contentTitle;
			String contentText;
			String secondaryText;
			
			// Several unread messages show only the count in the title; a single one shows the
			// sender's name and the body, and the body later becomes the expanded big-text.
			if (aUnreadImCount > 1) {
				contentTitle = String.format(LocalString.getStr(R.string.tMultipleUnreadIm), aUnreadImCount);
				contentText = "";
				secondaryText = "";
			}
			else {
				contentTitle = LocalString.getStr(R.string.tSingleUnreadIm);
				contentText = mUICtrl.getImUICBase().getUICtrlEvents().getLastUnreadMessageDisplayName();
				secondaryText = mUICtrl.getImUICBase().getUICtrlEvents().getLastUnreadMessageBodyText();
			}
			updateNotificationParams(R.drawable.ic_stat_notify_im,	null, contentTitle, contentText, secondaryText, aUnreadImCount, "NOTIFICATION_UNREAD_IM", eNotificationType.UnreadIM);
		}
		else if (aUnreadImCount == 0) {
			// Only an exact 0 cancels the notification.
			mNotificationManager.cancel(eNotificationType.UnreadIM.ordinal());
		}
	}

	/**
	 * Mirrors the IM method for SMS, posting under its own ordinal, icon and action, with the same
	 * handling of positive, zero and negative counts.
	 */
	private void updateUnreadSmsNotification(int aUnreadSmsCount) {
	    Log.d("StBarUiCtrl", "SMS status changed");
	    if (aUnreadSmsCount > 0 && mUICtrl.getImUICBase() != null) {
			String contentTitle;
			String contentText;
			String secondaryText;
			
			if (aUnreadSmsCount > 1) {
				contentTitle = String.format(LocalString.getStr(R.string.tMultipleUnreadSms), aUnreadSmsCount);
				contentText = "";
				secondaryText = "";
			} else {
				contentTitle = LocalString.getStr(R.string.tSingleUnreadSms);
				contentText = mUICtrl.getImUICBase().getUICtrlEvents().getLastUnreadMessageDisplayName();
				secondaryText = mUICtrl.getImUICBase().getUICtrlEvents().getLastUnreadMessageBodyText();
			}
			updateNotificationParams(R.drawable.ic_stat_notify_sms, null, contentTitle, contentText, secondaryText, aUnreadSmsCount, "NOTIFICATION_UNREAD_SMS", eNotificationType.UnreadSMS);
		} 
		else if (aUnreadSmsCount == 0) {
			mNotificationManager.cancel(eNotificationType.UnreadSMS.ordinal());
		}
	}

	/**
	 * The argument only selects the undefined-count text when it is -1; the count that is
	 * displayed and passed on is read again from the accounts controller.
	 */
	private void updateNewVoicemailNotification(int newVoicemailCount) {
	    Log.d("StBarUiCtrl", "VM status changed");
		// newMessageCount is the total across active MWI-subscribed accounts, and it becomes the
		// count that is posted.
		int newMessageCount = mUICtrl.getAccountsUICBase().getUICtrlEvents().getVMCountForAllMwiSubscribedActiveAccounts();
		boolean isThereVM = mUICtrl.getAccountsUICBase().getUICtrlEvents().isThereVMForActiveAccounts();
		String contentText;

		if (isThereVM ) {

			// A count of -1 from the caller means the number of messages is not known, so a
			// generic text is used.
			if(newVoicemailCount == -1)
			{
				contentText = LocalString.getStr(R.string.tUndefinedNumberOfVoiceMessage);
			}
			else
			{
				// For example, a total of 3 fills the multiple-messages string with 3, and a total
				// of 1 uses the single-message string.
				if (newMessageCount > 0) {
					if (newMessageCount == 1) {
						contentText = LocalString.getStr(R.string.tSingleVoiceMessage);
					} else {
						contentText = LocalString.getStr(R.string.tMultipleVoiceMessages);
						contentText = String.format(contentText, newMessageCount);
					}
				} else {
					// When voicemail is flagged but the total is 0, the single-message text is
					// still shown.
					contentText = LocalString.getStr(R.string.tSingleVoiceMessage);
				}
			}
			// Posted with FLAG_NO_CLEAR, so the user cannot swipe it away.
			updateNotificationParams(R.drawable.ic_stat_notify_vm,	null, LocalString.getStr(R.string.tStatusBarNotification), contentText, null, newMessageCount, "NOTIFICATION_VOIP_VOICE_MAIL", eNotificationType.VoiceMail);
		} else {
			mNotificationManager.cancel(eNotificationType.VoiceMail.ordinal());
		}
	}

	/**
	 * A positive count posts, and 0 removes the notification only while the main activity is
	 * Running; in any other activity state, or with a negative count, it is left as it is.
	 */
	private void updateMissedCallNotification(int aMissedCallCount) {
	    Log.d("StBarUiCtrl", "missed call status changed - "+aMissedCallCount+" "+mUICtrl.getMainActivityState());
		// Several missed calls show the count in the title; a single one shows the last caller's
		// display name.
		if (aMissedCallCount > 0 ) {
			String contentTitle;
			String contentText;
			if (aMissedCallCount > 1) {
				contentTitle = String.format(LocalString.getStr(R.string.tMultipleMissedCalls), aMissedCallCount);
				contentText = "";
			}
			else {
				contentTitle = LocalString.getStr(R.string.tSingleMissedCall);
				contentText = mUICtrl.getLogUICBase().getUICtrlEvents().getLastMissedCallDisplayName();
			}
			

			updateNotificationParams(R.drawable.ic_stat_notify_call_missed,	null, contentTitle, contentText, null, aMissedCallCount, "NOTIFICATION_VOIP_MISSED_CALL", eNotificationType.MissedCall);
		} else if (aMissedCallCount == 0 && (mUICtrl == null || mUICtrl.getMainActivityState() == EActivityState.Running)) {
			// Cancellation here is limited to a Running main activity, so the notification stays
			// while the app is in the background.
			mNotificationManager.cancel(eNotificationType.MissedCall.ordinal());
		}
	}

	/**
	 * Shows or removes the ongoing remote-debug notification; it taps through with the same action
	 * as the registered-account notification.
	 */
	@Override
	public void updateRemoteDebugNotification(boolean show)
	{
		if(show)
		{
			updateNotificationParams(R.drawable.ic_stat_raw_icons_remote_debugging_remote_debugging,
									 null,
									 LocalString.getStr(R.string.tRemoteDebug),
									 LocalString.getStr(R.string.tRemoteDebugIsConnected),
									 null,
									 0,
									 "NOTIFICATION_REGISTERED_ACCOUNT",
									 eNotificationType.RemoteDebug);
		}
		else
		{
			mNotificationManager.cancel(eNotificationType.RemoteDebug.ordinal());
		}
	}
	
	/**
	 * Each ordinal is the id that a typed notification is posted and cancelled under, so
	 * reordering these constants changes the ids that are already in use; Ongoing's ordinal is not
	 * used for posting.
	 */
	public enum eNotificationType {
		Ongoing,
		Call,
		MissedCall,
		VoiceMail,
		UnreadIM,
		UnreadSMS,
		ContactSync,
		RemoteDebug,
		XmppSubscRequest,
	}
	
	/**
	 * Carries one pending notification from updateNotificationParams to
	 * updateStatusBarNotification; the timestamp now is read only by the Ongoing branch.
	 */
	private class NotificationParams {
	int id = -1;
	String action = null;
	int iconResId = R.drawable.ic_stat_notify_notregistered;
	String tickerText = null;
	String contentTitle = null;
	String contentText = null;
	String secondaryText = null;
	
	/**
	 * Kept between calls; it is updated only by the timestamp rule in updateNotificationParams.
	 */
	long now = 0;
	eNotificationType type = null;
	
	int count = 0;
	int flags = 0;
	}
	
	/**
	 * Stores the requested content in the shared holder, chooses the flags for the type, and posts
	 * at once, so the caller's values are what gets shown.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateNotificationParams(int iconResId, String tickerText, String contentTitle,
										  String contentText, String secondaryText, int count, String action, eNotificationType type) {
	
		// Any text other than the logged-out string refreshes the time; a logged-out or null text
		// refreshes it only on its first occurrence, so repeated logged-out updates keep the time
		// when logging out was first shown.
		if (contentText != null && !contentText.equals(LocalString.getStr(R.string.tLoggedOut))) {
		    mNotificationParams.now = System.currentTimeMillis();
			mNotificationsFirstTimeLoggedOut = true;
		}
		else if (mNotificationsFirstTimeLoggedOut) {
			mNotificationParams.now = System.currentTimeMillis();
			mNotificationsFirstTimeLoggedOut = false;
		}

		
		// Every field except id and now is overwritten, so nothing from an earlier notification
		// carries over.
		mNotificationParams.iconResId = iconResId;
		mNotificationParams.tickerText = tickerText;
		mNotificationParams.contentTitle = contentTitle;
		mNotificationParams.contentText = contentText;
		mNotificationParams.secondaryText = secondaryText;
		mNotificationParams.action = action;
		mNotificationParams.type = type;
		mNotificationParams.count = count;
		
		// The flags chosen here become builder settings later: AUTO_CANCEL maps to auto-cancel,
		// ONGOING_EVENT to ongoing, and SHOW_LIGHTS allows the LED.
		switch (type) {
		case Ongoing :
			mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT;
			break;
		case Call :
			mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_HIGH_PRIORITY;
			break;
		case MissedCall:
			mNotificationParams.flags = android.app.Notification.FLAG_AUTO_CANCEL | android.app.Notification.FLAG_SHOW_LIGHTS;
			break;
		case VoiceMail:
			mNotificationParams.flags = (android.app.Notification.FLAG_NO_CLEAR);
			break;
		case UnreadIM:
			mNotificationParams.flags = (android.app.Notification.FLAG_AUTO_CANCEL | android.app.Notification.FLAG_SHOW_LIGHTS);
			break;
		case UnreadSMS:
			mNotificationParams.flags = (android.app.Notification.FLAG_AUTO_CANCEL | (android.app.Notification.FLAG_SHOW_LIGHTS));
			break;
		case ContactSync :
			mNotificationParams.flags = android.app.Notification.FLAG_ONGOING_EVENT;
			break;
		case RemoteDebug :
			mNotificationParams.flags = android.app.Notification.FLAG_ONGOING_EVENT;
			break;
	    case XmppSubscRequest :
		    mNotificationParams.flags = android.app.Notification.FLAG_AUTO_CANCEL | android.app.Notification.FLAG_SHOW_LIGHTS;
		    break;
		default :
			Log.e("StBarUiCtrl", "Notification type is unknown.");
			break;
		}
		
		// This call has to stay last, after the holder is filled, because it reads only the
		// holder.
		updateStatusBarNotification();
	}
	
	
	
	/**
	 * Posts the holder's contents, using the kept Notification object for Ongoing and a fresh
	 * compat builder for every other type.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateStatusBarNotification()
	{
        if (mNotificationParams.type == eNotificationType.Ongoing)
        {
			// The first ongoing notification starts as non-clearable and ongoing, and these flags
			// are then carried through each rebuild below.
			if(mNotification == null)
			{
				mNotification = new Notification();
				mNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			}

			mNotification.when = mNotificationParams.now;
        	
            // Tapping opens MainActivity with the holder's action; FLAG_CANCEL_CURRENT replaces
            // any earlier PendingIntent that has the same action.
            Intent notificationIntent = new Intent(mAppContext, MainActivity.class);
            notificationIntent.setAction(mNotificationParams.action);
            PendingIntent contentIntent = PendingIntent.getActivity(mAppContext,
                    0,/* no requestCode */
                    notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
                    );

			mNotification.icon = mNotificationParams.iconResId;
			mNotification.tickerText = mNotificationParams.tickerText;
			// Rebuilt as setLatestEventInfo did, keeping the fields set directly and the flags.
			int flags = mNotification.flags;
			mNotification = new Notification.Builder(mAppContext).setWhen(mNotification.when).setSmallIcon(mNotification.icon)
					.setTicker(mNotification.tickerText).setContentTitle(mNotificationParams.contentTitle)
					.setContentText(mNotificationParams.contentText).setContentIntent(contentIntent).build();
			mNotification.flags = flags;

			// Posted under a fixed resource id, so every account update replaces the same entry.
			mNotificationManager.notify(R.id.notificaitonId, mNotification);
        }
        else {
            NotificationCompat.Builder mBuilder;

            // Only buddy requests get timestamp, sound and vibration defaults.
            if (mNotificationParams.type == eNotificationType.XmppSubscRequest) {
                mBuilder = new NotificationCompat.Builder(mAppContext);
                mBuilder.setWhen(System.currentTimeMillis())
                        .setAutoCancel(true);

                // When LED notifications are on, a light is set for buddy requests; otherwise only
                // the sound and vibration defaults apply.
                if (mSettingsUICtrl.getBool(ESetting.UseLEDNotifications)){
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                    mBuilder.setLights(android.R.color.white, 300, 1000);
                }
                else {
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

                }
            }
            else {
                // Other types start from a plain builder; the XmppSubscRequest builder above keeps
                // its when, defaults, sound, vibrate and light values.
                mBuilder = new NotificationCompat.Builder(mAppContext);
            }

            // The fields below are shared by every non-Ongoing type.
            mBuilder.setSmallIcon(mNotificationParams.iconResId);
            mBuilder.setContentTitle(mNotificationParams.contentTitle);
            mBuilder.setContentText(mNotificationParams.contentText);

            // The large icon is loaded by resource entry name through Utils.
            mBuilder.setLargeIcon(Utils.getResourceBitmapDrawable(mAppContext.getResources()
                    .getResourceEntryName(R.drawable.ic_company_logo)).getBitmap());
		
        // A non-empty secondary text, such as a single unread message body, becomes the expanded
        // big text, with contentText as the summary.
        if(!TextUtils.isEmpty(mNotificationParams.secondaryText))
        {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(mNotificationParams.secondaryText)
                    .setSummaryText(mNotificationParams.contentText));
        }
        // The flag bits are tested by masking, so a result above zero means the bit was set.
        int autoCancelFlag    = (mNotificationParams.flags & Notification.FLAG_AUTO_CANCEL);
		mBuilder.setAutoCancel(autoCancelFlag > 0);
		int ongoingEventFlag  = (mNotificationParams.flags & Notification.FLAG_ONGOING_EVENT);
		mBuilder.setOngoing(ongoingEventFlag > 0);
		int highPriorityFlag  = (mNotificationParams.flags & Notification.FLAG_HIGH_PRIORITY);
        mBuilder.setPriority(highPriorityFlag);

		// Among the types here, SHOW_LIGHTS is set for MissedCall, UnreadIM, UnreadSMS and
		// XmppSubscRequest.
		int lights = (mNotificationParams.flags & Notification.FLAG_SHOW_LIGHTS);
		
		// A brand colour setting takes priority over the resource colour.
		String primaryColour = mSettingsUICtrl.getStr(ESetting.ColorBrandDefault);
		int primColour;
		if(primaryColour != null)
		{
			// The setting is parsed as hexadecimal and narrowed to int, so for example "FF3366CC"
			// becomes the ARGB value 0xFF3366CC.
			primColour = (int) Long.parseLong(primaryColour, 16);
		}
		else
		{
			primColour = Utils.getResources().getColor(R.color.primaryColor);
		}
		// The LED is lit only when the setting is on and the type carries SHOW_LIGHTS, blinking
		// 300 ms on and 1000 ms off.
		if (mSettingsUICtrl.getBool(ESetting.UseLEDNotifications)){
			if(lights > 0)
			{
				mBuilder.setLights(primColour, 300, 1000);
			}
		}

			Intent notificationIntent = new Intent(mAppContext, MainActivity.class);
            notificationIntent.setAction(mNotificationParams.action);

			// Uses FLAG_UPDATE_CURRENT with request code 0, so posts with the same action share
			// one PendingIntent and the latest extras replace the earlier ones.
			PendingIntent contentIntent = PendingIntent.getActivity(mAppContext,
				0,/* no requestCode */
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT
				);
			
			mBuilder.setContentIntent(contentIntent);

            // The id is the type's ordinal, which matches the cancel calls elsewhere.
            mNotificationManager.notify(mNotificationParams.type.ordinal(), mBuilder.build());
        }
	}
	
	/**
	 * Notifications are allowed only when the master setting is on and battery saver is Never, or
	 * is MobileNetwork while on Wi-Fi with no cell service; any other battery-saver mode returns
	 * false.
	 */
	private boolean checkNotificationsEnabled() {
		EBatterySaverMode batterySaverMode = (EBatterySaverMode)mSettingsUICtrl.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);
		boolean cellServiceReady = true; // stays true if the phone controller cannot report cell service
		try {
			cellServiceReady = mPhoneUiCtrl.isCellServiceAvailable();
		}
		catch (Exception e) {}
		
		// For example, with MobileNetwork on Wi-Fi, a phone controller that throws leaves
		// cellServiceReady true, and the result is false.
		return mSettingsUICtrl.getBool(ESetting.NotificationsEnabled) && (batterySaverMode == EBatterySaverMode.Never ||
				(batterySaverMode == EBatterySaverMode.MobileNetwork && Utils.isConnectedToWiFi() && !cellServiceReady));
	}

	/**
	 * Routes by session type; eIM goes to the IM path, and every other type goes to the SMS path.
	 */
	@Override
	public void updateUnreadMessagesNotification(int aCountOfUnreadMessages,
			ImSession.ESessionType eSessionType) {
		if (eSessionType == ImSession.ESessionType.eIM) {
			if(mNotificationsEnabled && mNotificationsIMEnabled) {
				updateUnreadImNotification(aCountOfUnreadMessages);
			}
			else {
				Log.d("StBarUiCtrl", "IM notification suppressed due to disabled setting");
			}
		} else {
			if(mNotificationsEnabled && mNotificationsSMSEnabled) {
				updateUnreadSmsNotification(aCountOfUnreadMessages);
			}
			else {
				Log.d("StBarUiCtrl", "SMS notification suppressed due to disabled setting");
			}
		}
	}

	/**
	 * Any change to the account list rebuilds the account notification.
	 */
	@Override
	public void onAccountChangedDeletedOrAdded(Account aAccount) {
		updateAccountNotification();
	}

	/**
	 * Posts the voicemail notification with the callback's new-message count, which only matters
	 * when it is -1.
	 */
	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
		if(mNotificationsEnabled && mNotificationsVoicemailEnabled) {
			updateNewVoicemailNotification(voiceMail.getNewMessageCount());
		}
		else {
			Log.d("StBarUiCtrl", "Voicemail notification suppressed due to disabled setting");
		}
	}

	/**
	 * Replaces the kept account notification, and its flags are then used by the next Ongoing
	 * rebuild.
	 */
	@Override
	public void setAccountNotification(Notification notif) {
		mNotification = notif;
		
	}

	@Override
	public Notification getAccountNotification() {
		return mNotification;
	}
	
	/**
	 * The TryingToRegister check reads the account's own status, not the new-status argument, and
	 * skips the refresh while registration is in progress.
	 */
	@Override
	public void onAccountStatusChanged(Account a_account,
			EAccountStatus a_newAccountStatus, int a_errorCode, String a_errorMessage) {
		if(a_account.getAccountStatus() != EAccountStatus.TryingToRegister)
		{
			updateAccountNotification();
		}
		// Only SIP accounts carry voicemail, so only their changes refresh it, when notifications
		// and voicemail notifications are enabled.
		if (a_account.getType() == EAccountType.Sip && mNotificationsEnabled && mNotificationsVoicemailEnabled) {
			updateNewVoicemailNotification(mAccountsUICtrl.getVMCountForAllMwiSubscribedActiveAccounts());
		}

	}
	
	@Override
	public void onPrimaryAccountChanged(Account a_primaryAccount) {
		updateAccountNotification();
	}

	/**
	 * The phone state argument is passed on, but updatePhoneNotification reads its state from the
	 * phone controller.
	 */
	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState a_phoneUIState,
			Object[] a_params) {
		if(mNotificationsActiveCallEnabled) {
			updatePhoneNotification(a_phoneUIState);
		}
		else {
			Log.d("StBarUiCtrl", "Active call notification suppressed due to disabled setting");
		}
	}

	@Override
	public void onGoodQualityProven() {
		// do nothing
	}

	/**
	 * The send methods below build a StatusMessage and hand it to every status-bar observer.
	 */
	@Override
	public void sendNewMsg(StatusMessage msg) {
		fireOnNewStatusMessage(msg);
	}

	/**
	 * The two-argument variants use the application name as the message title.
	 */
	@Override
	public void sendNewErrorMsg(String msg, StatusMessage.EStatusMsgCategory cat) {
		sendNewMsg(new StatusMessage(msg, Utils.getApplicationName(), cat, StatusMessage.EStatusMsgType.MSG_TYPE_ERROR));
	}

	@Override
	public void sendNewStatusMsg(String msg, StatusMessage.EStatusMsgCategory cat) {
		sendNewMsg(new StatusMessage(msg, Utils.getApplicationName(), cat, StatusMessage.EStatusMsgType.MSG_TYPE_STATUS));
	}

	/**
	 * These variants take a title from the caller; the body and title keep the same argument order
	 * as in the constructor calls above.
	 */
	@Override
	public void sendNewErrorMsg(String title, String msg, StatusMessage.EStatusMsgCategory cat) {
		sendNewMsg(new StatusMessage(msg, title, cat, StatusMessage.EStatusMsgType.MSG_TYPE_ERROR));
	}

	@Override
	public void sendNewUrgentMsg(String title, String msg,
			StatusMessage.EStatusMsgCategory cat) {
		sendNewMsg(new StatusMessage(msg, title, cat, StatusMessage.EStatusMsgType.MSG_TYPE_URGENT));
	}

	@Override
	public void onNewCommLog(ICommLog a_commLog) {
	}

	@Override
	public void onPktLossInfo(int a_pktLossPercent) {
		// do nothing
	}

	@Override
	public void onPoorNetworkQuality(boolean isPoor) {
		// do nothing

	}

	@Override
	public void onPhoneUIShutdown() {
		// intentionally empty, the observer stays attached
	}

	@Override
	public void onSetPhoneNumber(String a_number) {
		// do nothing
		
	}


	/**
	 * Re-evaluates the gate because battery-saver mode MobileNetwork depends on Wi-Fi;
	 * notifications that are already shown are not touched.
	 */
	@Override
	public void onDataConnectionStatusChanged(
			INetworkCtrlObserver.EConnType eDataConnectionType) {
		mNotificationsEnabled = checkNotificationsEnabled();
	}


	@Override
	public void OnCallVideoStateChanged(CallData a_call) {
		//do nothing
	}


	@Override
	public void onSetAddCallPhoneNumber(String number) {
		//do nothing
	}


	@Override
	public void onWiredHeadsetStateChanged(boolean wiredHeadsetConnected) {
		//do nothing
	}


	@Override
	public void onMicrophoneMuteStateChanged() {
		//do nothing
	}


	@Override
	public void OnCallDataUpdated(CallData a_call) {
		//do nothing
	}


	@Override
	public void onNoAudioFix(CallData a_callData, INetworkCtrlObserver.EConnType a_connInfo) {
		// do nothing
		
	}


	/**
	 * Cell service availability also feeds the battery-saver gate, so the cached gate is refreshed
	 * here.
	 */
	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState eState) {
		mNotificationsEnabled = checkNotificationsEnabled();
	}


	@Override
	public void onNativeCallTerminated() {
		//do nothing
	}


	@Override
	public void onLogListUpdated() {
		//do nothing
	}


	@Override
	public void onChangeCallLogFilterType(LocalCommLogController.ECallLogFilterType callLogFilterType) {
		//do nothing	
	}

	@Override
	public void onCallLogCursorRefreshed() {
		//do nothing	
	}

	/**
	 * Posts or clears the missed-call notification only when both the global gate and the
	 * missed-call setting allow it.
	 */
	@Override
	public void onMissedCallListUpdated(int missedCallCount) {
		if(mNotificationsEnabled && mNotificationsMissedCallEnabled) {
			updateMissedCallNotification(missedCallCount);
		}
		else {
			Log.d("StBarUiCtrl", "Missed call notification suppressed due to disabled setting");
		}
	}


	/**
	 * LoggedOut clears the typed notifications and LoggedIn rebuilds them all; any other login
	 * state is ignored.
	 */
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
		if(loginState == EProvisioningLoginState.LoggedOut) {
			cancelNotifications();
		}
		else if(loginState == EProvisioningLoginState.LoggedIn) {
			setupNotifications();
		}
	}


	@Override
	public void onProvisioningError(ProvisioningError aError) {
	}


	@Override
	public void showRegeventDialog() {
	}


	@Override
	public void setBriaSendLog(BriaSendLog bsl) {
		mBSL = bsl;
	}
	
	
	@Override
	public BriaSendLog getBriaSendLog() {
		return mBSL;
	}
	
	@Override
	public void onLocaleChanged() {
		setupNotifications();	
	}
	
	/**
	 * The count is read from the buddy controller; a false argument or a zero count removes the
	 * notification.
	 */
	@Override
    public void updateBuddySubscReqNotification(boolean showNotification) {
	    final int newCount = mUICtrl.getBuddyUICBase().getUICtrlEvents().getNewRequestsCount();
		// For example, 3 new requests put the count into the multiple-request title, and a single
		// request uses the plain title.
		if (showNotification && newCount > 0) {
			String contentTitle;
	        if(newCount > 1)
	        {
	        	contentTitle = LocalString.getStr(R.string.tNewBuddyRequestMultiple, newCount);
	        }
	        else
	        {
	        	contentTitle = LocalString.getStr(R.string.tNewBuddyRequest);
	        }

			// Posted with no content text and a count of 0; the XmppSubscRequest type brings the
			// sound and vibration defaults.
			updateNotificationParams(R.drawable.ic_stat_notify_new_buddy,	null, contentTitle, null, null, 0, "NOTIFICATION_NEW_BUDDY_REQUEST", eNotificationType.XmppSubscRequest);
		}
		else {
            mNotificationManager.cancel(eNotificationType.XmppSubscRequest.ordinal());
		}
    }
}
