package com.lanvino.common.controller.accounts;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.controller.accounts.DialPlanHelper.DialPlan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialPlanHelperTest
{
	/**
	 * All three fields are always set, and an empty string is used rather than null.
	 */
	private static DialPlan plan(String match, String remove, String add)
	{
		DialPlan dp = new DialPlan();
		dp.match = match;
		dp.remove = remove;
		dp.add = add;
		return dp;
	}

	@Test
	public void matchingNumbersAreRewrittenOthersKept()
	{
		// "9x." : a 9 then any digits; the 9 (outside line) is removed.
		assertEquals("5551234", DialPlanHelper.applyDialPlan("95551234", plan("9x.", "9", "")));
		// A number not starting with 9 does not match and comes back unchanged.
		assertEquals("5551234", DialPlanHelper.applyDialPlan("5551234", plan("9x.", "9", "")));
		// A wildcard remove prefix strips the matching digits, the add prefix goes in front.
		assertEquals("005551234", DialPlanHelper.applyDialPlan("915551234", plan("9x.", "9x", "00")));
		// The whole number must match: a four digit rule leaves a five digit number alone.
		assertEquals("80021", DialPlanHelper.applyDialPlan("80021", plan("8xxx", "8", "800100")));
		// "8002" matches 8xxx. Dropping "8" leaves "002", and "800100" in front gives "800100002".
		assertEquals("800100002", DialPlanHelper.applyDialPlan("8002", plan("8xxx", "8", "800100")));
		// Character sets and escaped symbols.
		assertEquals("+4412", DialPlanHelper.applyDialPlan("012", plan("0[12]x", "0", "+44")));
		// "*" is matched as itself. Empty remove and add leave the number as dialled.
		assertEquals("*72", DialPlanHelper.applyDialPlan("*72", plan("*7x", "", "")));
	}

	@Test
	public void malformedOrEmptyRulesNeverMatch()
	{
		// An unclosed set, unknown symbols and an empty rule all leave "123" as it is.
		assertEquals("123", DialPlanHelper.applyDialPlan("123", plan("[12", "1", "9")));
		assertEquals("123", DialPlanHelper.applyDialPlan("123", plan("1:2>", "1", "9")));
		assertEquals("123", DialPlanHelper.applyDialPlan("123", plan("", "1", "9")));
		// An empty number stays empty, even under a rule with an add prefix.
		assertEquals("", DialPlanHelper.applyDialPlan("", plan("x.", "", "9")));
	}

	@Test
	public void accountRulesApplyInSlotOrderEachToThePreviousResult()
	{
		Account account = new Account();
		account.setDpMatch1("9x.");
		account.setDpRemovePrefix1("9");
		account.setDpAddPrefix1("");
		account.setDpMatch2("555xxxx");
		account.setDpRemovePrefix2("");
		account.setDpAddPrefix2("1613");
		// Two filled slots give two plans.
		assertEquals(2, DialPlanHelper.getAllDialPlans(account).size());
		// Slot 1 turns "95551234" into "5551234". Slot 2's "555xxxx" matches that result and adds
		// "1613" in front.
		assertEquals("16135551234", DialPlanHelper.applyDialPlan("95551234", account));
		assertEquals("42", DialPlanHelper.applyDialPlan("42", account));
		// No account or no digits: nothing to dial.
		assertEquals("", DialPlanHelper.applyDialPlan("95551234", (Account) null));
		// Blank input gives an empty string, like a null account.
		assertEquals("", DialPlanHelper.applyDialPlan("  ", account));
	}
}
