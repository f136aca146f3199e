/*
 * Starts the app through SipTestSupport, adds a SIP account, and attaches a call-state observer
 * that records each state change into mStates. Calls are then driven through the phone
 * controller's IPhoneCtrlEvents. Each test calls startRegistered first, so every test gets a
 * freshly started app and an empty state list. The remaining observer callbacks ignore their
 * events.
 */
package com.lanvino.common.suainterface;

import static com.lanvino.common.observers.ICallStateObserver.ECallStates.STATE_CALLING;
import static com.lanvino.common.observers.ICallStateObserver.ECallStates.STATE_CONFIRMED;
import static com.lanvino.common.observers.ICallStateObserver.ECallStates.STATE_DISCONNECTED;
import static com.lanvino.common.observers.ICallStateObserver.ECallStates.STATE_EARLY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.calls.SipTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CallManager's call states in the started app, with the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallManagerTest {

	private final List<ECallStates> mStates = new ArrayList<ECallStates>();

	private IPhoneCtrlEvents startRegistered() {
		AppHarness app = SipTestSupport.start();
		SipTestSupport.addSipAccount(app, "alice", "sip.example.org");
		// The observer is passed through SipTestSupport.keep before being attached, and only state
		// changes are recorded.
		CallManager.getInstance().attachObserver(SipTestSupport.keep(new ICallStateObserver() {
			public void OnCallStateChange(ECallStates state, CallData call) {
				mStates.add(state);
			}
			public void OnCallVideoStateChange(CallData.EVideoState state, CallData call) {
			}
			public void OnIncomingDtmf(int digit, int session) {
			}
			public void OnTransferStatus(int status, int session) {
			}
			public void displayMessage(String message) {
			}
		}));
		return app.controller().getPhoneCtrl().getEvents();
	}

	@Test
	public void placesACallThatIsAnsweredAndEndsIt() {
		IPhoneCtrlEvents phone = startRegistered();
		// call returns true once the call is placed. The states then arrive asynchronously, hence
		// the wait before checking them.
		assertTrue(phone.call("2345", null));
		SipTestSupport.wait(1000);
		// Calling, ringing, the answer's media (while still early), then confirmed.
		assertEquals(Arrays.asList(STATE_CALLING, STATE_EARLY, STATE_EARLY, STATE_CONFIRMED), mStates);
		CallData call = phone.getCallListCopy().get(0);
		// The dialled digits are combined with the account's domain into a SIP URI.
		assertEquals("sip:2345@sip.example.org", call.getRemoteUri());
		assertEquals("G711u", call.getMediaCodec());

		// Clearing the list first means only the states caused by hangup are checked.
		mStates.clear();
		phone.hangup(call.getCallId());
		SipTestSupport.settle();
		assertEquals(Arrays.asList(STATE_DISCONNECTED), mStates);
		assertEquals(0, phone.getCallCount());
		// After the call ends it is no longer counted, but it is kept as the last call with the
		// status code of the answer.
		assertEquals(200, phone.getLastCall().getStatusCode());
	}

	@Test
	public void aCallToAnAddressThatDoesNotParseFailsWithoutAnyState() {
		IPhoneCtrlEvents phone = startRegistered();
		// The space makes the address unparseable, so call returns false before any state is
		// reported. Only the last error records the failure.
		assertFalse(phone.call("bob@bad host", null));
		SipTestSupport.settle();
		assertTrue(mStates.toString(), mStates.isEmpty());
		assertEquals(0, phone.getCallCount());
		assertEquals("The call failed.", phone.getLastError().getDescription());
	}
}
