/*
 * Checks main-screen rules that need little or no running app. Every EScreen maps back to itself
 * by id and has a MainActivity constructor. ScreenBackStack is last-in first-out. TabUICtrl
 * reports the main activity gone on two paths. The status bar text counts logged-in accounts.
 */
package com.lanvino.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.voip.calls.SipTestSupport;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.ScreenBackStack;
import com.lanvino.voip.uicontroller.tab.ITabUICtrlObserver;
import com.lanvino.voip.uicontroller.tab.TabUICtrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the main screen: screen ids and classes, the back stack, the tab controller's events, the status bar's text. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {

	@Test
	public void everyScreenIsFoundByItsIdAndCanBeCreatedByTheScreenManager() throws Exception {
		// getConstructor throws when the MainActivity constructor is absent, which fails the test.
		// Screens without a class are skipped.
		for (EScreen screen : EScreen.values()) {
			assertSame(screen, EScreen.getScreenByID(screen.getScreenID()));
			// ScreenManager creates a screen through its public constructor taking the MainActivity.
			if (screen.getScreenClass() != null)
				screen.getScreenClass().getConstructor(MainActivity.class);
		}
	}

	@Test
	public void backStackReturnsTheLastScreenFirstAndNullWhenEmpty() {
		ScreenBackStack stack = new ScreenBackStack();
		ScreenKey more = new ScreenKey(EScreen.MainMoreScreen.getScreenID());
		ScreenKey help = new ScreenKey(EScreen.HelpMoreScreen.getScreenID());
		stack.push(more);
		stack.push(help);
		assertSame(help, stack.pop());
		assertSame(more, stack.pop());
		assertNull(stack.pop());
	}

	@Test
	public void tabControllerReportsTheMainActivityGoneOnDestroyAndOnShutdown() {
		final int[] destroyed = { 0 };
		// The controller is built with null, so these events need nothing from it. The counter is
		// an array so the anonymous observer can change it.
		TabUICtrl tabs = new TabUICtrl(null);
		tabs.getObservable().attachObserver(new ITabUICtrlObserver() {
			@Override
			public void onMainActDestroyed() {
				destroyed[0]++;
			}
		});
		tabs.getUICtrlEvents().mainActDestroyed();
		tabs.onUiCtrlShutDown();
		// The explicit mainActDestroyed event and the shutdown must each notify the observer once.
		assertEquals(2, destroyed[0]);
	}

	@Test
	public void statusBarCountsTheLoggedInAccountsAndNotADisabledOne() {
		AppHarness app = SipTestSupport.start();
		SipTestSupport.addSipAccount(app, "alice", "example.com");
		Account bob = SipTestSupport.addSipAccount(app, "bob", "example.org");
		// With two accounts logged in the text gives the count. Once one is disabled and the stack
		// has settled, the plain "Logged in" shows.
		assertEquals("Logged in with 2 accounts", ShellJobsTest.accountText());
		// An account the user turned off is no failed login ("Some accounts are not logged in").
		SipTestSupport.accounts(app).disableAccount(bob);
		SipTestSupport.settle();
		assertEquals("Logged in", ShellJobsTest.accountText());
	}
}
