/*
 * Drives call handling end to end under Robolectric. register adds a SIP account through
 * SipTestSupport, keeps its nickname in sNickname and opens the phone tab. Tests then click dial
 * pad, in-call and add-call controls, or inject incoming calls through SipEngine using that
 * nickname, and check the phone controller's call list and which screen the details container
 * shows. Helpers such as slide, callFromDialPad, addCallPad and pickCallingMode replay user
 * gestures, while SipTestSupport.settle and wait let queued and timed work run before assertions.
 * Some tests also run local servers for provisioning, analytics, click-to-call and routing, and
 * stop them after their last assertion.
 */
package com.lanvino.voip.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;
import static com.lanvino.voip.im.ImJobsTest.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.ListPreference;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.facebook.android.R;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallData.EVideoState;
import com.lanvino.common.suainterface.stub.SipEngine;
import com.lanvino.voip.ui.Panel;
import com.lanvino.voip.ui.ToggleImageButton;
import com.lanvino.voip.ui.phone.CallStatisticsDialog;
import com.lanvino.stubs.server.ProvisioningServer;
import com.lanvino.stubs.server.ReceivingServer;
import com.lanvino.stubs.server.SopiServer;
import com.lanvino.stubs.server.WamServer;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ServicesJobsTest;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.ENavigation;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The call jobs, each through the started app with a registered account and the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

	/**
	 * Shared by the helpers and tests: register sets it and the incoming-call tests pass it to
	 * SipEngine, so register must run before any call is injected.
	 */
	static String sNickname;

	static AppHarness startRegistered() {
		return register(SipTestSupport.start());
	}

	/** Adds a SIP account to the started app, lets it register and opens the phone tab. */
	static AppHarness register(AppHarness app) {
		// The account's nickname is what SipEngine uses to address this account for incoming
		// calls.
		sNickname = SipTestSupport.addSipAccount(app, "alice", "sip.example.org").getNickname();
		// The phone tab must be selected so that the phone screens fill the details container that
		// shown reads.
		app.main.setSelectedTab(ENavigation.Phone);
		SipTestSupport.settle();
		return app;
	}

	/**
	 * Reads which screen the details container shows, the value every call test checks against the
	 * expected EScreen.
	 */
	static EScreen shown(AppHarness app) {
		return app.main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen();
	}

	/** The texts of the dialog shown last, if it still shows. */
	static List<String> dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns an empty list when no dialog was ever shown or the last one was dismissed, so
		// contains checks simply fail instead of throwing.
		return dialog != null && dialog.isShowing() ? AppHarness.texts(dialog.getWindow().getDecorView()) : Collections.<String>emptyList();
	}

	@Test
	public void placesACallFromTheDialPadAndEndsIt() {
		AppHarness app = startRegistered();
		View screen = app.main.getWindow().getDecorView();
		// Call with nothing typed and nothing dialled yet: there is no last number to fill in.
		screen.findViewById(R.id.phone_dial).performClick();
		// Dialling with an empty pad and no earlier call must leave the field empty rather than
		// fill in a previous number.
		assertEquals("", ((TextView) screen.findViewById(R.id.phone_edit)).getText().toString());
		// The keys 2, 3, 4 and 5 type "2345", which becomes the remote URI together with the
		// account's domain.
		for (int key : new int[] { R.id.button2, R.id.button3, R.id.button4, R.id.button5 })
			screen.findViewById(key).performClick();
		screen.findViewById(R.id.phone_dial).performClick();
		// Waits long enough for the engine to answer, so the call is already confirmed when it is
		// checked.
		SipTestSupport.wait(1000);
		IPhoneCtrlEvents phone = app.controller().getPhoneCtrl().getEvents();
		assertEquals("sip:2345@sip.example.org", phone.getCallListCopy().get(0).getRemoteUri());
		assertEquals(ECallStates.STATE_CONFIRMED, phone.getCallListCopy().get(0).getCallState());
		assertEquals(EScreen.InCall, shown(app));

		screen.findViewById(R.id.ibHangupCall_Incall).performClick();
		SipTestSupport.wait(1000);
		assertEquals(0, phone.getCallCount());
		assertEquals(EScreen.IdlePhoneScreen, shown(app));
		// Ending the call normally must not raise the call error dialog.
		assertFalse(dialogTexts().contains(app.main.getString(R.string.tPhoneTabCallError)));
	}

	/** Drags the slider's handle to its open end, as the user does. */
	public static void slide(View screen, int panelId) {
		Panel panel = (Panel) screen.findViewById(panelId);
		// The panel holds two children, and the narrower one is taken as the draggable handle.
		View a = panel.getChildAt(0), b = panel.getChildAt(1);
		View handle = a.getWidth() < b.getWidth() ? a : b;
		assertTrue(handle.getWidth() > 0);
		// The touch starts at the handle's visual centre, including any translation; a handle at
		// left 0 with no translation and width 80 gives x = 40.
		float x = handle.getLeft() + handle.getTranslationX() + handle.getWidth() / 2f;
		// A handle in the left half is dragged right by the content width, otherwise left; with x
		// = 40 on a 480-wide panel, the drag goes to 40 plus the content width.
		float to = x + (x < panel.getWidth() / 2f ? panel.getContentWidth() : -panel.getContentWidth());
		long t = SystemClock.uptimeMillis();
		// All three events share the down time t and are 100 ms apart at a fixed y of 10, forming
		// one down, move and up gesture.
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, 10, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, to, 10, 0));
		SipTestSupport.settle();
	}

	@Test
	public void answersAnIncomingCall() {
		AppHarness app = startRegistered();
		// Injects a call from bob to this account through SipEngine; the test expects 0 back
		// before it looks at the screen.
		assertEquals(0, SipEngine.incomingCall(sNickname, "sip:bob@sip.example.org"));
		SipTestSupport.settle();
		assertEquals(EScreen.IncomingCallPhoneScreen, shown(app));
		IPhoneCtrlEvents phone = app.controller().getPhoneCtrl().getEvents();
		assertEquals(ECallStates.STATE_INCOMING, phone.getCallListCopy().get(0).getCallState());

		// Sliding the accept panel to its open end answers the call, moving it from incoming to
		// confirmed.
		slide(app.main.getWindow().getDecorView(), R.id.acceptPanel);
		assertEquals(ECallStates.STATE_CONFIRMED, phone.getCallListCopy().get(0).getCallState());
		assertEquals(EScreen.InCall, shown(app));
	}

	@Test
	public void declinesAnIncomingCall() {
		AppHarness app = startRegistered();
		assertEquals(0, SipEngine.incomingCall(sNickname, "sip:bob@sip.example.org"));
		SipTestSupport.settle();
		assertEquals(EScreen.IncomingCallPhoneScreen, shown(app));

		// Sliding the decline panel instead removes the call entirely and returns to the idle
		// screen.
		slide(app.main.getWindow().getDecorView(), R.id.declinePanel);
		assertEquals(0, app.controller().getPhoneCtrl().getEvents().getCallCount());
		assertEquals(EScreen.IdlePhoneScreen, shown(app));
	}

	/** Places a call from the dial pad and waits until the far end answers. */
	public static IPhoneCtrlEvents callFromDialPad(AppHarness app, int... keys) {
		View screen = app.main.getWindow().getDecorView();
		for (int key : keys)
			screen.findViewById(key).performClick();
		// With no keys given, this dials whatever the pad still holds.
		screen.findViewById(R.id.phone_dial).performClick();
		// The one-second wait lets the engine answer, so callers see a confirmed call.
		SipTestSupport.wait(1000);
		return app.controller().getPhoneCtrl().getEvents();
	}

	@Test
	public void mutesHoldsResumesSendsDtmfAndEndsACall() {
		AppHarness app = startRegistered();
		IPhoneCtrlEvents phone = callFromDialPad(app, R.id.button7);
		View screen = app.main.getWindow().getDecorView();
		assertEquals(EScreen.InCall, shown(app));

		// Mute is a toggle: the first click mutes the microphone and the second unmutes it.
		screen.findViewById(R.id.tibMute_Incall).performClick();
		assertTrue(phone.isMicrophoneMuted());
		screen.findViewById(R.id.tibMute_Incall).performClick();
		assertFalse(phone.isMicrophoneMuted());

		// Hold toggles too; settle is needed after each click because the state change arrives
		// asynchronously.
		screen.findViewById(R.id.tibHoldCall_Incall).performClick();
		SipTestSupport.settle();
		assertEquals(ECallStates.STATE_ON_HOLD, phone.getCallListCopy().get(0).getCallState());
		screen.findViewById(R.id.tibHoldCall_Incall).performClick();
		SipTestSupport.settle();
		assertEquals(ECallStates.STATE_CONFIRMED, phone.getCallListCopy().get(0).getCallState());

		// Opens the in-call DTMF keypad, then presses 1 and #, in that order.
		screen.findViewById(R.id.ibDtmfKeypad_Incall).performClick();
		for (int key : new int[] { R.id.dtmf1, R.id.dtmfHash })
			screen.findViewById(key).performClick();
		SipTestSupport.settle();
		// Reads SipEngine's private static calls map by reflection and takes its first value,
		// which works because exactly one call exists here.
		Object call = ReflectionHelpers.<java.util.Map<Integer, Object>>getStaticField(SipEngine.class, "calls").values().iterator().next();
		// The call's dtmf field holds the digits in the order they were sent.
		assertEquals("1#", ReflectionHelpers.getField(call, "dtmf").toString());

		screen.findViewById(R.id.ibHangupCall_Incall).performClick();
		SipTestSupport.settle();
		assertEquals(0, phone.getCallCount());
		assertEquals(EScreen.IdlePhoneScreen, shown(app));
	}

	@Test
	public void placesANumberFromTheSystemDialerThroughTheApp() {
		AppHarness app = startRegistered();
		// With interception set to always, the app takes numbers dialled in the phone's own
		// dialer.
		app.controller().getSettingsCtrl().getEvents().set(ESetting.CallIntercept, EInterceptType.Always);
		// A one-element array lets the anonymous receiver write back the final result data.
		final String[] nativeNumber = { "" };
		Intent dialed = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "2345");
		// An ordered broadcast with initial data "2345" and a final receiver, as the system sends
		// for an outgoing call.
		app.main.sendOrderedBroadcast(dialed, null, new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				nativeNumber[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, "2345", null);
		SipTestSupport.settle();
		// The app's receiver cleared the result data, so the native dialer gets no number to call.
		assertNull(nativeNumber[0]);

		// The host delivers the intent that the receiver started the service with.
		Intent intercept = shadowOf(app.main.getApplication()).getNextStartedService();
		// The receiver hands the number to the service with the intercept action.
		assertEquals("com.lanvino.voip.action.CALL_INTERCEPT", intercept.getAction());
		long start = System.nanoTime();
		// Flags 0 and start id 2 are passed directly, since Robolectric does not deliver the
		// started service intent itself.
		app.service.onStartCommand(intercept, 0, 2);
		// The service returns at once, leaving the main thread to the app, and dials two seconds later.
		assertTrue((System.nanoTime() - start) / 1000000 < 1000);
		// Three seconds covers the service's two-second delay before it dials.
		SipTestSupport.wait(3000);
		IPhoneCtrlEvents phone = app.controller().getPhoneCtrl().getEvents();
		assertEquals("sip:2345@sip.example.org", phone.getCallListCopy().get(0).getRemoteUri());
		assertEquals(ECallStates.STATE_CONFIRMED, phone.getCallListCopy().get(0).getCallState());
		assertEquals(EScreen.InCall, shown(app));
	}

	/** In a call, opens the add-call pad and types the given keys on it. */
	static View addCallPad(AppHarness app, int... keys) {
		View screen = app.main.getWindow().getDecorView();
		// The add-call button replaces the in-call screen with the add-call pad; the assertion
		// confirms this before any key is typed.
		screen.findViewById(R.id.ibAddCall_Incall).performClick();
		SipTestSupport.settle();
		assertEquals(EScreen.AddCallPhoneScreen, shown(app));
		for (int key : keys)
			screen.findViewById(key).performClick();
		return screen;
	}

	@Test
	public void transfersACallToTheNumberTypedAndReportsItToAnalytics() throws Exception {
		ReceivingServer receiver = new ReceivingServer();
		// Provisioning is set up so that analytics reports go to the receiving server.
		ProvisioningServer server = ServicesJobsTest.analyticsProvisioning(receiver);
		AppHarness app = ServicesJobsTest.loggedIn(server);
		// Registration comes after login here; the call goes to 7, which is the sip:7 URI the
		// report must contain.
		IPhoneCtrlEvents phone = callFromDialPad(register(app), R.id.button7);
		// The pad shows 7160 formatted as 716-0.
		addCallPad(app, R.id.ib7_AddCall, R.id.ib1_AddCall, R.id.ib6_AddCall, R.id.ib0_AddCall).findViewById(R.id.ibTransferCall_AddCall).performClick();
		SipTestSupport.settle();
		// A transfer ends this side's call, so the call list is empty and the idle screen shows.
		assertEquals(0, phone.getCallCount());
		assertEquals(EScreen.IdlePhoneScreen, shown(app));
		// The last call keeps the transfer target, built from 7160 and the account's domain.
		assertEquals("sip:7160@sip.example.org", phone.getLastCall().getmTransferUri());
		// The ended call goes to analytics with its transfer and the engine's final report.
		waitFor(() -> receiver.getStored().containsKey("/analytics"));
		String report = receiver.getStored().get("/analytics");
		// The report must flag the transfer, include the engine's voice-quality report and name
		// the transferred call's URI.
		assertTrue(report, report.contains("<call_transfer>true</call_transfer>") && report.contains("<vqm_report>")
				&& report.contains("sip:7@sip.example.org"));
		server.stop();
		receiver.stop();
	}

	@Test
	public void addsACallAndJoinsBothInAConference() {
		AppHarness app = startRegistered();
		IPhoneCtrlEvents phone = callFromDialPad(app, R.id.button7);
		// Typing 8 and adding the call places a second call while the first is held.
		addCallPad(app, R.id.ib8_AddCall).findViewById(R.id.ibAddCall_AddCall).performClick();
		SipTestSupport.wait(1000);
		assertEquals(2, phone.getCallCount());
		// The call list keeps its order: index 0 is the first call, now on hold, and index 1 is
		// the new, confirmed call.
		assertEquals(ECallStates.STATE_ON_HOLD, phone.getCallListCopy().get(0).getCallState());
		assertEquals(ECallStates.STATE_CONFIRMED, phone.getCallListCopy().get(1).getCallState());
		assertEquals(EScreen.InCallAndHold, shown(app));

		View screen = app.main.getWindow().getDecorView();
		// The conference button joins both calls, and hanging up all then ends every call at once.
		screen.findViewById(R.id.ibConference_IncallAndHold).performClick();
		SipTestSupport.settle();
		assertEquals(EScreen.InConference, shown(app));
		screen.findViewById(R.id.ibHangupAllCalls_InConference).performClick();
		SipTestSupport.settle();
		assertEquals(0, phone.getCallCount());
		assertEquals(EScreen.IdlePhoneScreen, shown(app));
	}

	@Test
	public void showsTheCallStatistics() {
		AppHarness app = startRegistered();
		callFromDialPad(app, R.id.button7);
		// The statistics dialog is opened from the options menu.
		shadowOf(app.main).clickMenuItem(R.id.miShowStatistics);
		SipTestSupport.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CallStatisticsDialog);
		assertTrue(dialog.isShowing());
		// The dialog follows the confirmed call (the stand-in engine has no RTP to count).
		SipTestSupport.wait(1000);
		String stats = ((TextView) dialog.findViewById(R.id.call_statistics_data)).getText().toString();
		// The statistics must name the call's URI, the PCMU8000 codec and a connected state.
		assertTrue(stats, stats.contains("sip:7@sip.example.org") && stats.contains("PCMU8000") && stats.contains("Connected"));
	}

	/** On the accounts screen: opens the account's details and picks the mobile data calling mode with the given value. */
	static void pickCallingMode(AppHarness app, String mode) {
		// Opens the accounts screen directly, then the first account's details through a row
		// click.
		app.main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountsMoreScreen2);
		AppHarness.idle();
		((ListView) app.main.getWindow().getDecorView().findViewById(R.id.lvAccounts_Accounts)).performItemClick(null, 0, 0);
		AccountJobsTest.editDetails(app, act -> {
			ListPreference modes = (ListPreference) act.findPreference(act.getString(R.string.MobileDataCallingMode_PrefKey));
			// Maps the given mode value to its entry index, so callers pass the value and not the
			// position.
			modes.setValueIndex(modes.findIndexOfValue(mode));
		});
		// Returns to the phone tab so the dial pad can be used right after.
		app.main.setSelectedTab(ENavigation.Phone);
		SipTestSupport.settle();
	}

	@Test
	public void callsOnMobileDataGoThroughTheAccountsCallingMode() throws Exception {
		SopiServer sopi = new SopiServer();
		sopi.addUser("alice@sip.example.org", "secret");
		WamServer wam = new WamServer();
		wam.addUser("alice@sip.example.org", "secret");
		// The WAM realm for the domain is given the routing number 5550100, which later shows up
		// as the tel: URI the phone dials.
		wam.addRealm("sip.example.org", 5550100);
		AppHarness app = SipTestSupport.start();
		// The operator's services for the account, as provisioning hands them down.
		AccTemplate account = SipTestSupport.sipTemplate(app, "alice", "sip.example.org");
		// Calls on mobile data allowed for the account (the plain branding reads the setting inverted).
		account.set(EAccSetting.Allow3gCallAcc, false);
		// The mobile number 5550199 is the first half of the "5550199>3003" pairs the servers
		// record.
		account.set(EAccSetting.GenbandMobileDn, "5550199");
		account.set(EAccSetting.GenbandAccEnableClickToCall, true);
		account.set(EAccSetting.GenbandAccSopiServer, sopi.getUrl());
		account.set(EAccSetting.GenbandAccEnableSingleStageDialing, true);
		account.set(EAccSetting.GenbandAccWamUrl, wam.getUrl());
		account.set(EAccSetting.GenbandAccImrnRealm, "sip.example.org");
		// The account is created directly from the template rather than through the screens, so
		// all the settings above apply.
		SipTestSupport.accounts(app).createAccount(account);
		// The phone leaves Wi-Fi for mobile data (LTE), as the system reports it.
		app.main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// Settles after losing Wi-Fi and before mobile data comes up, so the app sees two separate
		// changes.
		SipTestSupport.settle();
		// A connected LTE network of mobile type, made active and then announced by broadcast.
		NetworkInfo cell = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
				TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
		shadowOf(app.main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(cell);
		app.main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cell));
		SipTestSupport.settle();
		// The wait text is resolved once and compared with the dialog shown for each mode.
		String wait = app.main.getString(R.string.tCallInProgressWait);

		// With mode 101, the call goes through the SOPI server as click-to-call from 5550199 to
		// the dialled 3003.
		pickCallingMode(app, "101");
		IPhoneCtrlEvents phone = callFromDialPad(app, R.id.button3, R.id.button0, R.id.button0, R.id.button3);
		assertTrue(dialogTexts().contains(wait));
		waitFor(() -> sopi.getClickToCalls().contains("5550199>3003"));
		// Dismisses the wait dialog so the next dialogTexts check sees only the dialog for the
		// second call.
		ShadowDialog.getLatestDialog().dismiss();

		// With mode 100, the same number is routed through the WAM server instead.
		pickCallingMode(app, "100");
		// The dial pad keeps the number while such a call is set up: call it again in the other mode.
		callFromDialPad(app);
		assertTrue(dialogTexts().contains(wait));
		// The WAM route for 5550100 pairs the mobile number with the dialled number.
		waitFor(() -> "5550199>3003".equals(wam.getRoutes().get("5550100")));
		// The routing number is dialled through the phone's own dialer, once the WAM answer is in; no call goes over VoIP.
		List<Intent> dialed = new ArrayList<Intent>();
		waitFor(() -> {
			// Drains every started activity on each retry and keeps only ACTION_CALL intents,
			// since other starts may come first.
			for (Intent next; (next = shadowOf(app.main.getApplication()).getNextStartedActivity()) != null;)
				if (Intent.ACTION_CALL.equals(next.getAction()))
					dialed.add(next);
			return !dialed.isEmpty();
		});
		// The phone's dialer calls the routing number, while the VoIP call list stays empty.
		assertEquals("tel:5550100", dialed.get(0).getData().toString());
		assertEquals(0, phone.getCallCount());
		sopi.stop();
		wam.stop();
	}

	@Test
	public void switchesTheSpeakerOnAndOffInACall() {
		AppHarness app = startRegistered();
		IPhoneCtrlEvents phone = callFromDialPad(app, R.id.button7);
		ToggleImageButton speaker = (ToggleImageButton) app.main.findViewById(R.id.tibSpeakerphone_Incall);
		AudioManager audio = (AudioManager) app.main.getSystemService(Context.AUDIO_SERVICE);
		// The speaker toggle is visible during a call, and the speakerphone starts off.
		assertEquals(View.VISIBLE, speaker.getVisibility());
		assertFalse(audio.isSpeakerphoneOn());

		// Each click switches the system speakerphone, the toggle's checked state and the phone
		// controller's audio output together.
		speaker.performClick();
		assertTrue(audio.isSpeakerphoneOn());
		assertTrue(speaker.isChecked());
		assertEquals(EPhoneAudioOutput.eSpeakerPhone, phone.getPhoneAudioOutput());
		speaker.performClick();
		assertFalse(audio.isSpeakerphoneOn());
		assertFalse(speaker.isChecked());
		assertEquals(EPhoneAudioOutput.eHandsetEarpiece, phone.getPhoneAudioOutput());
	}

	@Test
	public void startsAndStopsVideoInACall() {
		AppHarness app = SipTestSupport.start();
		// The test's own call buys the video feature, as the billing service reports a purchase.
		((BillingCtrl) app.controller().getBillingCtrl()).onItemPurchasedStateChange(EBillingItem.VideoFeature, true);
		// The video purchase comes before registering and calling, so that the video button is
		// visible once the call is up.
		IPhoneCtrlEvents phone = callFromDialPad(register(app), R.id.button7);
		IVideoCtrlEvents video = app.controller().getVideoCtrl().getEvents();
		View start = app.main.findViewById(R.id.ibVideo_Incall);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		SipTestSupport.settle();
		CallData call = phone.getCallListCopy().get(0);
		assertEquals(EScreen.InCallVideoPhoneScreen, shown(app));
		// Starting video moves the call to the video screen and starts transmission for this call
		// id.
		assertEquals(EVideoState.Started, call.getVideoData().getState());
		assertTrue(video.isVideoTransmitStarted(call.getCallId()));

		shadowOf(app.main).clickMenuItem(R.id.miRemoveVideo);
		SipTestSupport.settle();
		// The call is read again after the menu action, so the asserts see its state after the
		// video stopped.
		call = phone.getCallListCopy().get(0);
		assertEquals(EScreen.InCall, shown(app));
		assertEquals(EVideoState.Stopped, call.getVideoData().getState());
		assertFalse(video.isVideoTransmitStarted(call.getCallId()));
		// Removing video keeps the call itself confirmed.
		assertEquals(ECallStates.STATE_CONFIRMED, call.getCallState());
	}

	static Bitmap drawn(View view) {
		// The bitmap matches the view's size; createBitmap throws when the width or height is
		// zero, so the view must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void inCallControlsShowTheirKindAndWordAndNoLayoutPlaceholderTextShows() {
		AppHarness app = SipTestSupport.start();
		((BillingCtrl) app.controller().getBillingCtrl()).onItemPurchasedStateChange(EBillingItem.VideoFeature, true);
		callFromDialPad(register(app), R.id.button7);
		View screen = app.main.getWindow().getDecorView();
		// A toggle (mute), an action (keypad) and the end of the call each have their own colour...
		Set<Integer> colours = new HashSet<Integer>();
		for (int id : new int[] { R.id.tibMute_Incall, R.id.ibDtmfKeypad_Incall, R.id.ibHangupCall_Incall }) {
			View control = screen.findViewById(id);
			// Samples one pixel at the horizontal centre, 3 pixels below the top padding; a
			// 120-wide control with padding 8 gives pixel (60, 11).
			colours.add(drawn(control).getPixel(control.getWidth() / 2, control.getPaddingTop() + 3));
		}
		// Three different colours mean mute, keypad and hang-up each look distinct.
		assertEquals(3, colours.size());
		// ...and two toggles are told apart by their words.
		assertFalse(drawn(screen.findViewById(R.id.tibMute_Incall)).sameAs(drawn(screen.findViewById(R.id.tibHoldCall_Incall))));

		// Switching to video must leave none of the listed placeholder texts showing on screen.
		screen.findViewById(R.id.ibVideo_Incall).performClick();
		SipTestSupport.settle();
		assertEquals(EScreen.InCallVideoPhoneScreen, shown(app));
		List<String> texts = AppHarness.texts(screen);
		for (String placeholder : new String[] { "Time", "Recording State", "Messages Waiting For Remote Video" })
			assertFalse(placeholder + " shows in " + texts, texts.contains(placeholder));
	}
}
