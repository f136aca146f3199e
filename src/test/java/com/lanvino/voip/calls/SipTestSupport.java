package com.lanvino.voip.calls;


import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.voip.AppHarness;

import java.util.ArrayList;
import java.util.List;


/** The started app on a Wi-Fi network, with the SIP engine's stand-in, for the calls part's tests. */
public final class SipTestSupport {

	/** Observers are held weakly by the app; the test's ones are kept here. */
	private static final List<Object> sObservers = new ArrayList<Object>();

	private SipTestSupport() {
	}

	/**
	 * Keeps the observer reachable until the next start(), because the app holds observers only
	 * weakly. The observer is returned so it can be passed inline to attachObserver.
	 */
	public static <T> T keep(T observer) {
		sObservers.add(observer);
		return observer;
	}

	/** Starts the app (AppHarness.start) and forgets the observers of an earlier test. */
	public static AppHarness start() {
		// Cleared before starting, so observers kept by an earlier test are no longer held from
		// here.
		sObservers.clear();
		return AppHarness.start();
	}

	/** Lets the stack thread, the engine's callbacks and the main looper run until all is delivered. */
	public static void settle() {
		AppHarness.settle();
	}

	/** Settles, lets time pass, then settles again. */
	public static void wait(int millis) {
		settle();
		AppHarness.idleFor(millis);
		// An alarm hands its message on from a thread of its own.
		try {
			// The alarm's thread gets 100 ms to post before the last settle. A message posted
			// later than that is not delivered by this call.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// An interruption ends the test as a failure rather than being swallowed.
			throw new AssertionError(e);
		}
		settle();
	}

	public static IAccountsCtrlActions accounts(AppHarness app) {
		return app.controller().getAccountsCtrl().getEvents();
	}

	/** The branding's SIP account template, filled in as the user does. */
	public static AccTemplate sipTemplate(AppHarness app, String user, String domain) {
		ISettingsCtrlActions settings = app.controller().getSettingsCtrl().getEvents();
		for (AccTemplate t : settings.getAccountTemplates())
			if (!t.isSectionHeader() && t.getAccountType() == EAccountType.Sip) {
				AccTemplate copy = new AccTemplate(t);
				copy.set(EAccSetting.UserName, user);
				copy.set(EAccSetting.Password, "secret");
				copy.set(EAccSetting.Domain, domain);
				return copy;
			}
		// Reached only when the branding offers no SIP template.
		throw new AssertionError("no SIP template");
	}

	/** Adds an account from the SIP template and lets it register; returns it. */
	public static Account addSipAccount(AppHarness app, String user, String domain) {
		EAccountResult result = accounts(app).createAccount(sipTemplate(app, user, domain));
		settle();
		// The result details are cast to String and used as the key for getAccount.
		return accounts(app).getAccount((String) result.getResultDetails());
	}

	/** Records the account states that the accounts controller reports. */
	public static List<EAccountStatus> watchStates(AppHarness app) {
		final List<EAccountStatus> states = new ArrayList<EAccountStatus>();
		// Without keep(), nothing else would refer to this anonymous observer once it is attached.
		app.controller().getAccountsCtrl().getObservable().attachObserver(keep(new IAccountsCtrlObserver() {
			public void onAccountStatusChanged(Account account, EAccountStatus status, int code, String text) {
				states.add(status);
			}
			public void onAccountVMNumberChanged(VoiceMail voiceMail) {
			}
			public void onAccountChangedDeletedOrAdded(Account account) {
			}
			public void onPrimaryAccountChanged(Account account) {
			}
			public void onVpnConnectionFailed(int code, String text) {
			}
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
			}
		}));
		// Entries are added as the callbacks arrive, so read the list after settle().
		return states;
	}
}
