/*
 * Robolectric tests that build call history through SipEngine's incoming-call hooks and the dial
 * pad, then check the call log tab. They cover filtering, details, deleting, calling back, loading
 * from a call-log server during provisioning, and opening a contact from a row. Each test stores
 * the started app, its decor view and usually its SIP account in the fields, which every private
 * helper reads, so these must be set before answeredCall, missedCall, outgoingCall, list or
 * contextMenu run. Call helpers settle the SIP side after each step, while view helpers settle
 * through LocalContactsJobTest.
 */
package com.lanvino.voip.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.android.R;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.stub.SipEngine;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.TelcoJobsTest;
import com.lanvino.stubs.server.ProvisioningServer;
import com.lanvino.stubs.server.XsiServer;
import com.lanvino.voip.calls.CallJobsTest;
import com.lanvino.voip.calls.SipTestSupport;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.calllog.CallLogDetailsScreen;
import com.lanvino.voip.ui.navigation.ENavigation;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The call log jobs, from the Call log tab of the started app. */
@RunWith(RobolectricTestRunner.class)
public class CallLogJobTest {

	/**
	 * Set at the start of each test; the helpers read these fields with no null checks.
	 */
	private AppHarness mApp;
	private View mDecor;
	private Account mAccount;

	/** An incoming call that the user answers on the incoming call screen, then ends. */
	private void answeredCall(String uri) {
		// Rings the account by its nickname with a display-name URI; the settle lets the incoming
		// screen show before the accept panel is slid.
		SipEngine.incomingCall(mAccount.getNickname(), uri);
		SipTestSupport.settle();
		CallJobsTest.slide(mDecor, R.id.acceptPanel);
		// Hangs up from the in-call screen after the call was accepted, so it is logged as
		// answered.
		mDecor.findViewById(R.id.ibHangupCall_Incall).performClick();
		SipTestSupport.settle();
	}

	/** An incoming call whose caller gives up before it is answered. */
	private void missedCall(String uri) {
		// Keeps the call id from the engine so that the same call can be ended by the caller,
		// unanswered.
		int call = SipEngine.incomingCall(mAccount.getNickname(), uri);
		SipTestSupport.settle();
		SipEngine.callerHangsUp(call);
		SipTestSupport.settle();
	}

	/** A call placed from the phone tab's dial pad, answered by the far end, then ended. */
	private void outgoingCall(int... keys) {
		// Presses the given keys and places the call, e.g. 5,5,5,0,1,2,3 dials 5550123, which the
		// details show as 555-0123.
		CallJobsTest.callFromDialPad(mApp, keys);
		mDecor.findViewById(R.id.ibHangupCall_Incall).performClick();
		SipTestSupport.settle();
	}

	private TextView number(int row) {
		// Row is a child index of the list, so it matches the list position only while the list is
		// scrolled to the top.
		return list().getChildAt(row).findViewById(R.id.tvExtension_CommLogMain);
	}

	/** The colour that a view is drawn on: the nearest plain background behind it. */
	private static int behind(View view) {
		// Walks up through the parents, stopping when a parent is not a View, and returns the
		// first ColorDrawable colour found, e.g. a row's before the list's.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			if (v.getBackground() instanceof ColorDrawable)
				return ((ColorDrawable) v.getBackground()).getColor();
		// Reached when no view up to the root has a ColorDrawable background.
		throw new AssertionError("no background");
	}

	private ListView list() {
		return mDecor.findViewById(R.id.lvCL_list);
	}

	private void click(int id) throws Exception {
		// Clicks, then settles with the contacts helper rather than the SIP one.
		mDecor.findViewById(id).performClick();
		LocalContactsJobTest.settle();
	}

	@Test
	public void listFilterDetailsDeleteOneAndClearAll() throws Exception {
		mApp = SipTestSupport.start();
		mDecor = mApp.main.getWindow().getDecorView();
		mAccount = LocalContactsJobTest.addSipAccount(mApp);
		mApp.main.setSelectedTab(ENavigation.Phone);
		SipTestSupport.settle();
		// One answered, one missed and one outgoing call, so the All filter shows three rows and
		// the Missed filter one.
		answeredCall("\"Ann Lee\" <sip:5550100@sip.example.org>");
		missedCall("\"Bob Ray\" <sip:5550199@sip.example.org>");
		outgoingCall(R.id.button5, R.id.button5, R.id.button5, R.id.button0, R.id.button1, R.id.button2, R.id.button3);
		mApp.main.setSelectedTab(ENavigation.CallLog);
		AppHarness.idle();
		click(R.id.call_log_tab_screen_btnFilterAll);
		assertEquals(3, list().getCount());
		// Each number reads on its row; the missed call's (the middle one) stands apart.
		for (int row = 0; row < 3; row++)
			assertNotEquals(behind(number(row)), number(row).getCurrentTextColor());
		// Row 0 is the outgoing call and row 1 the missed one, so their number colours must
		// differ.
		assertNotEquals(number(0).getCurrentTextColor(), number(1).getCurrentTextColor());
		click(R.id.call_log_tab_screen_btnFilterMissed);
		assertEquals(1, list().getCount());
		// The caller's 5550199 is shown formatted as 555-0199.
		assertTrue(LocalContactsJobTest.texts(mDecor).contains("555-0199"));
		click(R.id.call_log_tab_screen_btnFilterAll);

		// the newest first: the outgoing call
		list().performItemClick(list().getChildAt(0), 0, 0);
		AppHarness.idle();
		assertTrue(mApp.main.getScreenManager().getScreen(EScreenContainer.DetailsScreen) instanceof CallLogDetailsScreen);
		assertTrue(LocalContactsJobTest.texts(mDecor).containsAll(Arrays.asList("555-0123", "Outgoing call", "Account: Office")));
		// Back leaves the details screen and returns to the list, whose rows the context menu then
		// uses.
		mApp.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		LocalContactsJobTest.settle();

		// Deleting row 0 must shrink both the list view and the log controller's list to 2.
		contextMenu(0, "Delete");
		assertEquals(2, list().getCount());
		assertEquals(2, mApp.ui().getLogUICBase().getUICtrlEvents().getListSize());
		// Delete all empties the list and shows its empty text.
		contextMenu(0, "Delete all");
		assertEquals(0, list().getCount());
		assertTrue(LocalContactsJobTest.texts(mDecor).contains("No calls"));
	}

	@Test
	public void callsBackFromTheCallLog() throws Exception {
		mApp = SipTestSupport.start();
		mDecor = mApp.main.getWindow().getDecorView();
		// Dialing confirmation is off, so tapping the call icon dials at once.
		mApp.controller().getSettingsCtrl().getEvents().set(ESetting.FeatureConfirmDialing, false);
		mAccount = LocalContactsJobTest.addSipAccount(mApp);
		missedCall("\"Bob Ray\" <sip:5550199@sip.example.org>");
		mApp.main.setSelectedTab(ENavigation.CallLog);
		LocalContactsJobTest.settle();
		// The call icon on the only row, the missed call from 5550199.
		list().getChildAt(0).findViewById(R.id.ivCall_CommLogMain).performClick();
		// Waits a fixed second, then expects the first call to target the missed caller's URI and
		// to be confirmed.
		SipTestSupport.wait(1000);
		CallData call = mApp.controller().getPhoneCtrl().getEvents().getCallListCopy().get(0);
		assertEquals("sip:5550199@sip.example.org", call.getRemoteUri());
		assertEquals(ECallStates.STATE_CONFIRMED, call.getCallState());
	}

	@Test
	public void broadWorksCallLogsComeFromTheServer() throws Exception {
		XsiServer xsi = new XsiServer();
		xsi.addUser("alice@sip.example.org", "secret");
		// Two server-side entries for alice, one placed and one missed, checked later by name and
		// through the Missed filter.
		xsi.addCallLog("alice@sip.example.org", "placed", "11:0", "Bob Ray", "2002", "2013-05-14T10:21:05.123+02:00");
		xsi.addCallLog("alice@sip.example.org", "missed", "12:0", "Carol Cole", "3003", "2013-05-14T11:00:00.000+02:00");
		ProvisioningServer provisioning = new ProvisioningServer();
		// The sign-in turns the enterprise call log on while the app runs.
		provisioning.addUser("alice", "secret", "<core_data_list><data name=\"BroadWorksEnterpriseCallLog\" value=\"true\"/></core_data_list>");
		// The feature is marked as bought before the app starts.
		TelcoJobsTest.purchased("BroadWorksFeature");
		mApp = SipTestSupport.start();
		mDecor = mApp.main.getWindow().getDecorView();
		// On the call log before the account registers: the BroadWorks reload after registration changes
		// the account from its worker thread, and the accounts screen would re-show itself from there.
		mApp.main.setSelectedTab(ENavigation.CallLog);
		LocalContactsJobTest.settle();
		ISettingsCtrlActions settings = mApp.controller().getSettingsCtrl().getEvents();
		SipTestSupport.addSipAccount(mApp, "alice", "sip.example.org");
		// The server URL and credentials are set after the SIP account and before the sign-in that
		// loads the call logs.
		settings.set(ESetting.BroadWorksXsiServer, xsi.getUrl());
		settings.set(ESetting.BroadWorksXsiUsername, "alice");
		settings.set(ESetting.BroadWorksXsiPassword, "secret");
		// Signing in to the provisioning server loads the call logs.
		mApp.ui().getProvisioningUICBase().getUICtrlEvents().logIn("alice", "secret", provisioning.getUrl(), true);
		// Polls up to 50 times 100 ms, about five seconds, for two rows; the assertion after the
		// loop reports it if they never come.
		for (int i = 0; i < 50 && list().getChildCount() < 2; i++)
			SipTestSupport.wait(100);
		assertTrue(LocalContactsJobTest.texts(list()).containsAll(Arrays.asList("Carol", "Cole", "Bob", "Ray")));
		click(R.id.call_log_tab_screen_btnFilterMissed);
		assertEquals(1, list().getCount());
		assertTrue(LocalContactsJobTest.texts(list()).contains("Carol"));
		click(R.id.call_log_tab_screen_btnFilterAll);
		// Delete all reaches the server too: the loop waits up to about five seconds for the list
		// to empty, then alice's log on the server must be empty.
		contextMenu(0, "Delete all");
		for (int i = 0; i < 50 && list().getCount() > 0; i++)
			SipTestSupport.wait(100);
		assertEquals(0, list().getCount());
		assertTrue(xsi.getCallLogs("alice@sip.example.org").isEmpty());
		provisioning.stop();
		xsi.stop();
	}

	@Test
	public void viewContactFromTheCallLogFindsAFacebookFriendWhenContactsSortByLastName() throws Exception {
		// The device shows names first name first and sorts them by last name.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "android.contacts.DISPLAY_ORDER", 1);
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "android.contacts.SORT_ORDER", 2);
		BuddyJobsTest.signedInToFacebookWithFriendFayBook();
		try {
			mApp = SipTestSupport.start();
			mDecor = mApp.main.getWindow().getDecorView();
			mAccount = LocalContactsJobTest.addSipAccount(mApp);
			// Fay Book is both a device contact and the Facebook friend; the other two contacts
			// have other last names, so the last-name sort order comes into play.
			LocalContactsJobTest.seedContact("Fay", "Book", "555 0142");
			LocalContactsJobTest.seedContact("Bob", "Ray", "555 0199");
			LocalContactsJobTest.seedContact("Ann", "Zed", "555 0100");
			mApp.main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountsMoreScreen2, false);
			AppHarness.idle();
			// Ticking the checkbox signs in with the switches set by
			// signedInToFacebookWithFriendFayBook.
			click(R.id.Accounts_ivSocialFacebookCheckbox);
			mApp.main.setSelectedTab(ENavigation.Contacts);
			LocalContactsJobTest.settle();
			// Fay's missed call is the only call, so it is row 0 of the log.
			missedCall("\"Fay Book\" <sip:5550142@sip.example.org>");
			mApp.main.setSelectedTab(ENavigation.CallLog);
			LocalContactsJobTest.settle();
			contextMenu(0, "View contact");
			// The link comes only from the me/friends answer, so seeing it proves the view reached
			// the Facebook friend.
			assertTrue(LocalContactsJobTest.texts(mDecor).toString(), LocalContactsJobTest.texts(mDecor).contains("https://example.invalid/fay"));
		} finally {
			// Runs even when the test fails, so later tests start without the sign-in, the friends
			// answer or the proxy.
			Session.setSignInForTest(false);
			Request.setAnswerForTest("me/friends", null);
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	/** Long-presses a row and picks the named entry of its menu. */
	private void contextMenu(int row, String entry) throws Exception {
		// Opens the context menu of a visible row, which shows up as the latest AlertDialog.
		list().showContextMenuForChild(list().getChildAt(row));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// Clicks each item whose label equals the entry, passing a null view; when no label
		// matches, nothing is clicked and the caller's next assertions fail.
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().equals(entry))
				menu.getListView().performItemClick(null, i, i);
		// Settles so the chosen action has updated the list before the caller asserts.
		LocalContactsJobTest.settle();
	}
}
