package com.lanvino.voip.calls;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.facebook.android.R;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.ENavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The call jobs, each through the started app with a registered account and the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

	static AppHarness startRegistered() {
		AppHarness app = SipTestSupport.start();
		SipTestSupport.addSipAccount(app, "alice", "sip.example.org");
		app.main.setSelectedTab(ENavigation.Phone);
		SipTestSupport.settle();
		return app;
	}

	static EScreen shown(AppHarness app) {
		return app.main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen();
	}

	@Test
	public void placesACallFromTheDialPadAndEndsIt() {
		AppHarness app = startRegistered();
		View screen = app.main.getWindow().getDecorView();
		for (int key : new int[] { R.id.button2, R.id.button3, R.id.button4, R.id.button5 })
			screen.findViewById(key).performClick();
		screen.findViewById(R.id.phone_dial).performClick();
		SipTestSupport.wait(1000);
		IPhoneCtrlEvents phone = app.controller().getPhoneCtrl().getEvents();
		assertEquals("sip:2345@sip.example.org", phone.getCallListCopy().get(0).getRemoteUri());
		assertEquals(ECallStates.STATE_CONFIRMED, phone.getCallListCopy().get(0).getCallState());
		assertEquals(EScreen.InCall, shown(app));

		screen.findViewById(R.id.ibHangupCall_Incall).performClick();
		SipTestSupport.settle();
		assertEquals(0, phone.getCallCount());
		assertEquals(EScreen.IdlePhoneScreen, shown(app));
	}
}
