/*
 * Checks PhoneNumberUtils under the US default locale. A local number is formatted nationally and
 * a foreign one internationally, and plain text passes through unchanged. A number with an
 * extension parses into country code, lookup number, subscriber number and extension, and empty
 * input gives null.
 */
package com.lanvino.common.util.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvino.common.suainterface.jni.PhoneNumberData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberUtilsTest
{
	/**
	 * The locale is JVM-wide, so it is captured here and put back after the test switches it to
	 * US.
	 */
	private final Locale mLocale = Locale.getDefault();

	@After
	public void restoreLocale()
	{
		Locale.setDefault(mLocale);
	}

	@Test
	public void formatsLocalNumbersNationallyAndForeignOnesInternationally()
	{
		Locale.setDefault(Locale.US);
		PhoneNumberUtils utils = PhoneNumberUtils.getInstance();

		assertEquals("(604) 555-0100", utils.getFormattedNumber("604 555 0100"));
		assertEquals("+44 20 7946 0958", utils.getFormattedNumber("+442079460958"));
		assertEquals("bob", utils.getFormattedNumber("bob"));

		PhoneNumberData data = utils.getPhoneNumber("+1 604 555 0100 ext. 12");
		assertEquals(1, data.getCountryCode());
		assertEquals("+16045550100", data.getLookupNumber());
		assertEquals("5550100", data.getSubscriberNumber());
		assertEquals("12", data.getExtension());
		data.delete();
		assertNull(utils.getPhoneNumber(""));
	}
}
