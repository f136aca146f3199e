package com.lanvino.voip.uicontroller.im.rogers;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;

import java.util.Date;

public class SmsSyncUICtrl
		extends
		SpecUICtrl<ISmsSyncUICtrlObserver, ISmsSyncUICtrlEvents, ISmsSyncUICtrlEvents.ESmsSyncUIState>
		implements ISmsSyncCtrlObserver, IUIBaseType.SmsSyncInterface,
		IAccountsUiCtrlObserver, ISmsSyncUICtrlEvents {

	private ISmsSyncCtrlActions	mSmsSyncCtrlActions;
	private IController			mCtrl;
	private IUIController		mUICtrl;
	
	private Date mDeregistrationTime;

	public SmsSyncUICtrl(IUIController aUIController, IController aIController) {
		mUICtrl   = aUIController;
		mCtrl     = aIController;
		
		// Cached actions handle; it is set to null when the sync controller shuts down, after
		// which the sync calls below would throw.
		mSmsSyncCtrlActions = mCtrl.getSmsSyncCtrl().getEvents();
		
		// == start: Set up observers ==
		mCtrl.getSmsSyncCtrl().getObservable().attachObserver(this); // Hook up to the sync controller that controls the sync
		// Account status drives the sync: a Registered status starts it, subject to the 5-second
		// rule in onAccountStatusChanged.
		mUICtrl.getAccountsUICBase().getObservable().attachObserver(this); // Attach to the account status, so that sync can be initiated when we are registered.

		// == end: Set up observers ==
	}

	@Override
	public ISmsSyncUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		// Only the sync controller observer is detached here; the accounts observer attached in
		// the constructor stays attached.
		mCtrl.getSmsSyncCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> r) {
		// Exact class match, so a subclass of SmsSyncController is not detached here.
		if (r.getClass() == SmsSyncController.class) {
			mSmsSyncCtrlActions = null;
			RCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> rc 
				= (RCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions>)r;
			rc.detachObserver(this);
		}
	}
	
	@Override
	public void startSmsSync() {
		mSmsSyncCtrlActions.startSmsSync();
		fireOnSmsSyncStarted();
	}

	@Override
	public void pauseSmsSync() {
		mSmsSyncCtrlActions.pauseSmsSync();
		
		fireOnSmsSyncPaused();
	}

	@Override
	public void requestOlderMessagesForImSession(
			ImSession aImSession,
			int aMessageLimit) {
		// Zero is passed as the second argument; the page size is the caller's limit.
		mSmsSyncCtrlActions.requestSmsMessagesOlderOrEqual(aImSession, 0, aMessageLimit);
	}

	@Override
	public boolean canRequestMoreMessages() {
		return mSmsSyncCtrlActions.canRequestMoreMessages();
	}
	
	
	@Override
	public void onMainActStopped() {
		pauseSmsSync();
	}
	
	// == start: SmsSyncUICtrl: Begin -- Implementation of the ISmsSyncCtrlObserver ==
	@Override
	public void onSmsThreadsRetrieved(SmsThreadsParsedResult threads) {}
	
	@Override
	public void onSmsMessagesOlderOrEqualRetrieved(
			SmsMessagesParsedResult messages,
			String sessionKey) {}
	
	@Override
	public void onFailedToRetrieveSmsMessagesOlderOrEqual(String sessionKey) {} 
	
	@Override
	public void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason reason) {
		// Observers hear the failure before any retry, so a retry shows as failed then started.
		fireOnSmsSyncFailed();
		
		// Retry only while the main activity is visible; if it is stopped the sync stays failed
		// until registration or a new start. No retry without a data connection: the start would
		// fail again at once, and so on without end.
		if(reason != SmsSyncController.ESmsSyncFailureReason.eSmsSyncFailureReason_NoInternet
				&& (mUICtrl.getMainActivityState() == EActivityState.Running || mUICtrl.getMainActivityState() == EActivityState.Started || mUICtrl.getMainActivityState() == EActivityState.Restarted))
			startSmsSync();

	}
	
	@Override
	public void onSmsSyncPaused() {
		fireOnSmsSyncPaused();
	}
	
	@Override
	public void onSmsSyncResumed() {
		fireOnSmsSyncStarted();
	}
	
	@Override
	public void onSmsSyncSucceeded() {
		fireOnSmsSyncSucceeded();
	}
	// == end: SmsSyncUICtrl: Ending -- Implementation of the ISmsSyncCtrlObserver ==
	
	// == start: SmsSyncUICtrl: Begin -- Implementation of the IAccountsUiCtrlObserver ==
	@Override
	public void onAccountStatusChanged(
			Account account,
			EAccountStatus newAccountStatus,
			int errorCode,
			String errorMsg) {
		
		// Remembers the first moment of losing registration; repeated failures keep the earliest
		// time.
		if (newAccountStatus == EAccountStatus.Disabled ||
				newAccountStatus == EAccountStatus.RegistrationFailed) {
			
			if (mDeregistrationTime == null) {
				mDeregistrationTime = new Date();
			}
		}
		else if (newAccountStatus == EAccountStatus.Registered) {
			
			if (mDeregistrationTime != null) {
				Date currentTime = new Date();
				long delta = currentTime.getTime() - mDeregistrationTime.getTime();
				// Registration returning within 5 s of the first loss does not restart sync, and
				// the time is kept, so a later Registered is measured from the same loss. Example:
				// lost at t=0, back at t=3 s gives no sync; back again at t=6 s starts it.
				if (delta >= 5000) { // Set to 5 seconds.
					startSmsSync();
					mDeregistrationTime = null;
				}
			}
			else {
				// No loss recorded, so every Registered status, including the first one, starts a
				// sync.
				startSmsSync(); // Capture the first sync.
			}
		}
		else if (newAccountStatus == EAccountStatus.Deregistered) {
			
			// An orderly deregistration cancels the timer, so the next Registered starts sync
			// immediately.
			mDeregistrationTime = null;
		}
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {}

	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vmLink) {}
	// == end: SmsSyncUICtrl: Ending -- Implementation of the IAccountsUiCtrlObserver ==
	
	
	private void fireOnSmsSyncStarted() {
		notifyObserver(new INotificationAction<ISmsSyncUICtrlObserver>() {
			@Override
			public void execute(ISmsSyncUICtrlObserver aObserver) {
				aObserver.onSmsSyncStarted();
				
			}});
	}
	
	private void fireOnSmsSyncPaused() {
		notifyObserver(new INotificationAction<ISmsSyncUICtrlObserver>() {
			@Override
			public void execute(ISmsSyncUICtrlObserver aObserver) {
				aObserver.onSmsSyncPaused();
				
			}});
	}
	
	private void fireOnSmsSyncFailed() {
		notifyObserver(new INotificationAction<ISmsSyncUICtrlObserver>() {
			@Override
			public void execute(ISmsSyncUICtrlObserver aObserver) {
				aObserver.onSmsSyncFailed();
				
			}});
	}
	
	private void fireOnSmsSyncSucceeded() {
		notifyObserver(new INotificationAction<ISmsSyncUICtrlObserver>() {
			@Override
			public void execute(ISmsSyncUICtrlObserver aObserver) {
				aObserver.onSmsSyncSucceeded();
				
			}});
	}
}
