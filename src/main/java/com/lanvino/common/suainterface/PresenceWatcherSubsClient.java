/*
 * Single instance that links the native engine's presence watcher subscription to Java observers.
 * Start, stop and suppress go straight to SipMain_swig, and start and stop return the engine's
 * result code. Watcher list changes are reposted to the main looper before attached observers see
 * them. The first getInstance with arguments creates the instance; the no-argument form only
 * returns it.
 */
package com.lanvino.common.suainterface;

import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Client of the presence watcher (PWA) subscription of the stack: starts and stops the
 * subscription of an account and hands the watcher lists that the engine reports to its observers.
 */
public class PresenceWatcherSubsClient implements IObservable<IPresenceWatcherSubsObserver> {

	private static final String LOG_TAG = "PresenceWatcherSubsClient";

	/**
	 * Created once and never cleared, so the object handed to the native side stays the same.
	 */
	private static PresenceWatcherSubsClient mInstance = null;

	private SyncObservableDelegate<IPresenceWatcherSubsObserver> m_observableAdapter = new SyncObservableDelegate<IPresenceWatcherSubsObserver>();
	/**
	 * Bound to the main looper, so posted observer calls run on the UI thread whatever thread the
	 * engine reports on.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private PresenceWatcherSubsClient() {
		// Hands this object to the native side as the receiver of its watcher list reports.
		SipMain_swig.PresenceWatcherSubsClient_setGlobalReference(this);
	}

	public static synchronized PresenceWatcherSubsClient getInstance(IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> accountsCtrl, IBuddyCtrlEvents buddyCtrl) {
		if (mInstance == null) {
			mInstance = new PresenceWatcherSubsClient();
		}
		return mInstance;
	}

	/**
	 * The existing client, or null before the Genband contacts controller created it.
	 */
	public static synchronized PresenceWatcherSubsClient getInstance() {
		return mInstance;
	}

	public int initPresenceWatcherSubscription(String nickname, String userName, String domain) {
		Log.d(LOG_TAG, "initPresenceWatcherSubscription " + nickname);
		return SipMain_swig.startPresenceWatcherSubs(nickname, "sip:" + userName + "@" + domain);
	}

	public int stopPresenceWatcherSubscription() {
		Log.d(LOG_TAG, "stopPresenceWatcherSubscription");
		return SipMain_swig.stopPresenceWatcherSubs();
	}

	public void suppressPresenceWatcherRefresh(boolean suppress) {
		// The native call takes an int flag: 1 to suppress and 0 to allow.
		SipMain_swig.suppressPresenceWatcherRefresh(suppress ? 1 : 0);
	}

	/**
	 * Called by the engine with the new watcher list (JSON) of an account.
	 */
	public void onPresenceWatcherListChanged(final int accountID, final String jsonWatcherSubsListString) {
		// The final parameters let the posted runnable capture them, and the JSON string is passed
		// on unparsed.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyObserver(new INotificationAction<IPresenceWatcherSubsObserver>() {
					@Override
					public void execute(IPresenceWatcherSubsObserver a_observer) {
						a_observer.onPresenceWatcherListChanged(accountID, jsonWatcherSubsListString);
					}
				});
			}
		});
	}

	@Override
	public void attachObserver(IPresenceWatcherSubsObserver a_observer) {
		m_observableAdapter.attachObserver(a_observer);
	}

	@Override
	public void detachObserver(IPresenceWatcherSubsObserver a_observer) {
		m_observableAdapter.detachObserver(a_observer);
	}

	/**
	 * Unlike the engine callback, this notifies observers at once on the caller's thread.
	 */
	public void notifyObserver(INotificationAction<IPresenceWatcherSubsObserver> a_action) {
		m_observableAdapter.notifyObserver(a_action);
	}
}
