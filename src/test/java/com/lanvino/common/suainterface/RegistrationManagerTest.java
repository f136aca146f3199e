/*
 * Adds SIP accounts through SipTestSupport on a freshly started app harness, then checks the
 * account statuses that result, either right away, after settle, or after SipTestSupport.wait.
 * watchStates collects each status change from the moment it is called. That is why the retry test
 * can require an exact sequence of states and check that nothing happened at all.
 */
package com.lanvino.common.suainterface;

import static com.lanvino.common.controller.accounts.EAccountStatus.Disabled;
import static com.lanvino.common.controller.accounts.EAccountStatus.Registered;
import static com.lanvino.common.controller.accounts.EAccountStatus.RegisteredOutboundOnly;
import static com.lanvino.common.controller.accounts.EAccountStatus.RegistrationFailed;
import static com.lanvino.common.controller.accounts.EAccountStatus.TryingToRegister;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.calls.SipTestSupport;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RegistrationManager in the started app, with the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationManagerTest {

	@Test
	public void registersAnAccountAndReportsAFailureForABadOne() {
		AppHarness app = SipTestSupport.start();
		// The status is read as soon as addSipAccount returns, so the test expects registration
		// against a valid domain to have finished by then.
		assertEquals(Registered, SipTestSupport.addSipAccount(app, "alice", "sip.example.org").getAccountStatus());

		Account bad = SipTestSupport.addSipAccount(app, "bob", "bad domain");
		assertEquals(RegistrationFailed, bad.getAccountStatus());
		// The error message doubles as the assertion message, so a failure prints whatever text
		// came back; the only requirement is that it is not empty.
		assertTrue(bad.getRegistrationErrorMessage(), bad.getRegistrationErrorMessage().length() > 0);
	}

	@Test
	public void aFailedRegistrationIsRetriedAfter3SecondsUntilTheAccountIsDisabled() {
		AppHarness app = SipTestSupport.start();
		Account bad = SipTestSupport.addSipAccount(app, "bob", "bad domain");
		// Watching starts after the first failure, so only the transitions of the later retry are
		// recorded.
		List<EAccountStatus> states = SipTestSupport.watchStates(app);

		// 2900 ms and then 200 ms bracket the 3 second retry. Nothing may happen before 3000 ms,
		// and by 3100 ms one whole attempt, trying and then failed, must be in the list.
		SipTestSupport.wait(2900);
		assertTrue(states.toString(), states.isEmpty());
		SipTestSupport.wait(200);
		assertEquals(Arrays.asList(TryingToRegister, RegistrationFailed), states);

		states.clear();
		// The account is fetched again by nickname before it is disabled.
		SipTestSupport.accounts(app).disableAccount(SipTestSupport.accounts(app).getAccount(bad.getNickname()));
		// 10 seconds would cover three retry periods, so seeing only Disabled shows that disabling
		// stopped the retries.
		SipTestSupport.wait(10000);
		assertEquals(Arrays.asList(Disabled), states);
	}

	@Test
	public void anAccountWithoutIncomingCallsOnlyCallsOutAndDisablingUnregisters() {
		AppHarness app = SipTestSupport.start();
		AccTemplate template = SipTestSupport.sipTemplate(app, "carol", "sip.example.org");
		// Turning off incoming calls is what makes the expected status RegisteredOutboundOnly
		// rather than Registered.
		template.set(EAccSetting.AllowIncomingCalls, false);
		// createAccount's result details carry the new account's nickname, which is used to look
		// the account up once work has settled.
		String nickname = (String) SipTestSupport.accounts(app).createAccount(template).getResultDetails();
		SipTestSupport.settle();
		Account account = SipTestSupport.accounts(app).getAccount(nickname);
		assertEquals(RegisteredOutboundOnly, account.getAccountStatus());

		Account registered = SipTestSupport.addSipAccount(app, "alice", "sip.example.org");
		SipTestSupport.accounts(app).disableAccount(registered);
		SipTestSupport.settle();
		assertEquals(Disabled, SipTestSupport.accounts(app).getAccount(registered.getNickname()).getAccountStatus());
	}
}
