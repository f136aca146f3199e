/*
 * Checks how an Account is built from an AccTemplate. Its user name, domain and type are copied,
 * and its status follows the Enabled setting both at creation and after a later change.
 * getMissingMandatoryField names the required field that is empty, and the password is required
 * for XMPP accounts only. Before each test, Utils is initialized with the Robolectric application.
 */
package com.lanvino.common.controller.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest
{
	@Before
	public void setUp()
	{
		Utils.init(RuntimeEnvironment.getApplication(), false);
	}

	/**
	 * Nickname and account name are fixed; Enabled is not set here, so each test sets it when it
	 * matters.
	 */
	private static AccTemplate template(EAccountType type, String user, String password, String domain)
	{
		AccTemplate t = new AccTemplate();
		t.set(EAccSetting.Type, type);
		t.set(EAccSetting.Nickname, "acc_1");
		t.set(EAccSetting.AccountName, "Office");
		t.set(EAccSetting.UserName, user);
		t.set(EAccSetting.Password, password);
		t.set(EAccSetting.Domain, domain);
		return t;
	}

	@Test
	public void accountTakesTheTemplateFieldsAndStartsByItsEnabledFlag()
	{
		AccTemplate t = template(EAccountType.Sip, "alice", "secret", "sip.example.org");
		t.set(EAccSetting.Enabled, Boolean.TRUE);
		Account account = new Account(t);
		assertEquals("alice", account.getUserName());
		assertEquals("sip.example.org", account.getDomain());
		assertEquals(EAccountType.Sip, account.getType());
		// An enabled account starts in TryingToRegister.
		assertEquals(EAccountStatus.TryingToRegister, account.getAccountStatus());

		// Setting Enabled to false on the account itself moves its status to Disabled, without
		// building a new account.
		account.set(EAccSetting.Enabled, false);
		assertEquals(EAccountStatus.Disabled, account.getAccountStatus());
	}

	@Test
	public void emptyUserNameOrDomainIsRefusedAndXmppAlsoNeedsAPassword()
	{
		// A SIP account with an empty password still has every mandatory field, so null is
		// returned.
		assertNull(new Account(template(EAccountType.Sip, "alice", "", "sip.example.org")).getMissingMandatoryField());
		assertEquals(EAccSetting.UserName, new Account(template(EAccountType.Sip, "", "x", "sip.example.org")).getMissingMandatoryField());
		assertEquals(EAccSetting.Domain, new Account(template(EAccountType.Sip, "alice", "x", "")).getMissingMandatoryField());
		// The same empty password that SIP accepts is reported as missing for XMPP.
		assertEquals(EAccSetting.Password, new Account(template(EAccountType.Xmpp, "alice", "", "jabber.org")).getMissingMandatoryField());
	}
}
