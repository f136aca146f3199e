/*
 * Single instance that takes address book subscription events from the native engine and hands
 * them to Java observers. Each of the three engine callbacks wraps its arguments in a notification
 * action and passes it to post. post queues it on the main looper, so observers run on the UI
 * thread in the order the events were posted. The first getInstance creates the instance and
 * registers it with the native side.
 */
package com.lanvino.common.suainterface;

import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Client of the stack's address book (SOPI) subscription: hands the subscription results and the
 * address book changes that the engine reports to its observers.
 */
public class SopiAddrBookSubsClient implements IObservable<ISopiAddrBookCtrlObserver> {

	private static SopiAddrBookSubsClient mInstance = null;

	private SyncObservableDelegate<ISopiAddrBookCtrlObserver> m_observableAdapter = new SyncObservableDelegate<ISopiAddrBookCtrlObserver>();
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private SopiAddrBookSubsClient() {
		// Hands this object to the native side as the receiver of the three callbacks below.
		SipMain_swig.SopiAddrBookSubsClient_setGlobalReference(this);
	}

	public static synchronized SopiAddrBookSubsClient getInstance(IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> accountsCtrl) {
		if (mInstance == null) {
			mInstance = new SopiAddrBookSubsClient();
		}
		return mInstance;
	}

	/**
	 * Called by the engine once a subscription request has been answered.
	 */
	public void onSubscriptionStartResult(final int resultCode) {
		post(new INotificationAction<ISopiAddrBookCtrlObserver>() {
			@Override
			public void execute(ISopiAddrBookCtrlObserver a_observer) {
				a_observer.onSubscriptionStartResult(resultCode);
			}
		});
	}

	/**
	 * Follows the same path as the start result, and the reason code goes on unchanged.
	 */
	public void onSubscriptionStopResult(final int reasonCode) {
		post(new INotificationAction<ISopiAddrBookCtrlObserver>() {
			@Override
			public void execute(ISopiAddrBookCtrlObserver a_observer) {
				a_observer.onSubscriptionStopResult(reasonCode);
			}
		});
	}

	public void onAddressBookChanged(final int aChangeType, final String aAddressBookXmlDoc) {
		post(new INotificationAction<ISopiAddrBookCtrlObserver>() {
			@Override
			public void execute(ISopiAddrBookCtrlObserver a_observer) {
				// The XML document is passed on as a string, and the observer does any parsing.
				a_observer.onAddressBookChanged(aChangeType, aAddressBookXmlDoc);
			}
		});
	}

	private void post(final INotificationAction<ISopiAddrBookCtrlObserver> action) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The observers attached when this runnable executes get the event, not those
				// attached at the time of the engine callback.
				m_observableAdapter.notifyObserver(action);
			}
		});
	}

	@Override
	public void attachObserver(ISopiAddrBookCtrlObserver a_observer) {
		m_observableAdapter.attachObserver(a_observer);
	}

	@Override
	public void detachObserver(ISopiAddrBookCtrlObserver a_observer) {
		m_observableAdapter.detachObserver(a_observer);
	}
}
