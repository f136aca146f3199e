/*
 * Calls the static Validator checks and formatters with sample inputs, and each assertion pins one
 * accepted or rejected case. setUp initialises UtilsController with the Robolectric application
 * before every test.
 */
package com.lanvino.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ValidatorTest
{
	@Before
	public void setUp()
	{
		UtilsController.init(RuntimeEnvironment.getApplication(), false);
	}

	/** Ports and host:port pairs as the account and network settings screens check them. */
	@Test
	public void checksPortsAndHostPortPairs()
	{
		assertTrue(Validator.isValidRtpPort("5060"));
		assertFalse(Validator.isValidRtpPort("5061"));      // odd
		assertFalse(Validator.isValidRtpPort("1022"));      // below 1024
		assertFalse(Validator.isValidRtpPort("99999999999")); // not an int
		assertTrue(Validator.isValidHostPortCombination("sip.example.net:5060"));
		// A leading zero in the port is refused even though 05060 has a valid value.
		assertFalse(Validator.isValidHostPortCombination("sip.example.net:05060"));
		// 65536 is one past the highest port, 65535, which is accepted in the address check below.
		assertFalse(Validator.isValidHostPortCombination("sip.example.net:65536"));
		assertTrue(Validator.isValidIPAddressPortCombination("10.0.0.1:65535"));
		// 256 is outside the 0 to 255 range of an IPv4 octet.
		assertFalse(Validator.isValidIPAddressPortCombination("10.0.0.256:5060"));
	}

	/** '@' is allowed in an auth name only; a display name takes letters, digits and "_-. ". */
	@Test
	public void checksNames()
	{
		// The surrounding spaces do not make the auth name invalid.
		assertTrue(Validator.isValidAuthName(" bob@example.net "));
		assertFalse(Validator.isValidUserName("bob@example.net"));
		// A name made only of spaces is refused.
		assertFalse(Validator.isValidUserName("   "));
		assertTrue(Validator.isValidDisplayName("Bob Smith-2"));
		assertFalse(Validator.isValidDisplayName("Bob!"));
	}

	/** Numbers are cleaned, formatted and reversed for lookups. */
	@Test
	public void cleansAndFormatsNumbers()
	{
		// Dashes, inner spaces and outer whitespace are stripped from a numeric user part, while
		// the dot in a name is kept.
		assertEquals("6135556565@example.net", Validator.cleanSipUri(" 613-555 6565@example.net "));
		assertEquals("bob.smith@example.net", Validator.cleanSipUri("bob.smith@example.net"));
		// A plus sign, a 1 and ten digits become 1, the area code in parentheses, then a dash
		// group. Seven digits get only the dash. A star code is returned unchanged.
		assertEquals("1(613) 555-6565", Validator.getMetaswitchFormattedNumber("+1 613 555 6565"));
		assertEquals("555-6565", Validator.getMetaswitchFormattedNumber("5556565"));
		assertEquals("*69", Validator.getMetaswitchFormattedNumber("*69"));
		// The expected value is the input's last nine digits in reverse order.
		assertEquals("987654321", Validator.getNumberForPhoneLookup("0123456789"));
		// A stray character such as { yields an empty string, not a partly cleaned number.
		assertEquals("", Validator.getSanitizedPhoneNumber("12{3"));
	}

	/** The app's list is matched first; a number with no dialable digit is never an emergency. */
	@Test
	public void recognisesEmergencyNumbersAndCallSchemes()
	{
		// The spaces around the list entry do not stop the match.
		assertTrue(Validator.isEmergencyNumber(Arrays.asList(" 112 "), "112"));
		assertFalse(Validator.isEmergencyNumber(Arrays.asList("112"), "abc@example.net"));

		assertTrue(Validator.isValidCounterPathScheme(Intent.ACTION_CALL, new Intent(Intent.ACTION_CALL, Uri.parse("sip:bob@example.net"))));
		assertFalse(Validator.isValidCounterPathScheme(Intent.ACTION_CALL, new Intent(Intent.ACTION_CALL, Uri.parse("http://example.net"))));
		// Under ACTION_SEND even tel: is refused, so the action decides as well as the URI scheme.
		assertFalse(Validator.isValidCounterPathScheme(Intent.ACTION_SEND, new Intent(Intent.ACTION_SEND, Uri.parse("tel:123"))));
	}
}
