/*
 * Saves a contact through ContactFullInfo into the contacts provider that setUp installs, then
 * finds it again through the list condition, a phone lookup and a text filter. The last test
 * checks how PhoneNumber shows a SIP address with or without its domain and which strings count as
 * non-empty numbers.
 */
package com.lanvino.common.controller.contact.local.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lanvino.common.controller.contact.local.stub.ContactsProviderStandIn;
import com.lanvino.common.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A contact saved to the contacts store, found again by the list condition and by its number. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberTest {

	private ContentResolver mResolver;

	@Before
	public void setUp() {
		Utils.init(RuntimeEnvironment.getApplication(), false);
		// Installed before the resolver is used, so every query and save below goes to this
		// provider.
		ContactsProviderStandIn.install();
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Counts the rows a query returns and closes the cursor even if counting throws.
	 */
	private int count(Uri uri, String where) {
		Cursor c = mResolver.query(uri, null, where, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void savedContactIsListedAndMatchedByNumber() {
		ContactFullInfo ann = new ContactFullInfo();
		ann.setFirstName("Ann");
		ann.setLastName("Lee");
		ann.setDisplayName("Ann Lee");
		ann.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null,
				"+1 (555) 010-0123", false, null);
		// The contact saves its own data, and the save assigns the positive id checked next.
		assertTrue(ann.saveContactData(ann));
		assertTrue(ann.getId() > 0);

		assertEquals(1, count(ContactsContract.CommonDataKinds.Contactables.CONTENT_URI, PhoneNumber.get_WHERE_WITH_NO_FILTER()));
		// Digits only, "5550100123" still matches the number stored as "+1 (555) 010-0123";
		// changing the last digit to 4 matches nothing.
		assertEquals(1, count(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("5550100123")), null));
		assertEquals(0, count(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("5550100124")), null));
		// a filter with letters matches no phone number
		assertEquals(0, count(ContactsContract.Data.CONTENT_URI, PhoneNumber.get_FIND_BY_PHONE("ann")));
	}

	@Test
	public void numbersShowWithOrWithoutTheirDomain() {
		// The ";transport=tcp" parameter is dropped in both forms; the domain is kept only when
		// asked for with true.
		PhoneNumber uri = new PhoneNumber(PhoneNumber.EPhoneNumberType.eSipAddress, 0, "alice@host;transport=tcp", false, null, null);
		assertEquals("alice", uri.getNumber(false));
		assertEquals("alice@host", uri.getNumber(true));
		// With nothing before "@", the whole "@host" is returned rather than an empty user.
		assertEquals("@host", new PhoneNumber(PhoneNumber.EPhoneNumberType.eSipAddress, 0, "@host", false, null, null).getNumber(false));
		assertTrue(PhoneNumber.isNonEmptyNumber(" 12 "));
		// " 0 " does not count as a number, while " 12 " does.
		assertEquals(false, PhoneNumber.isNonEmptyNumber(" 0 "));
	}
}
