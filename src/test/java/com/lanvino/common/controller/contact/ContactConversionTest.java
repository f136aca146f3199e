/*
 * Checks that directory entries from several sources (LDAP, BroadWorks, Genband address books)
 * convert into contact data, that Genband contacts sort and display by the order settings, and
 * that buddy requests compare equal by identity. Each test calls the static conversion methods
 * directly with hand-built entries. The contact order set through Utils is global state, so it is
 * reset to (1, 1) after every test.
 */
package com.lanvino.common.controller.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.contact.bw.BWContactDataConversion;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.ldap.LdapContactDataConversion;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.adrbook.AddrBookObjectConversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Directory entries turned into contacts, their order and display, and buddy request identity. */
@RunWith(RobolectricTestRunner.class)
public class ContactConversionTest {

	@Before
	public void setUp() {
		Utils.init(RuntimeEnvironment.getApplication(), false);
	}

	@After
	public void tearDown() {
		// Restores order (1, 1) so that the (2, 2) set in the sort test does not reach later
		// tests.
		Utils.initContactOrder(1, 1);
	}

	@Test
	public void ldapEntryBecomesContactWithSoftphonesAndNameFallback() {
		LdapContactDataObject entry = new LdapContactDataObject("jdoe", -1, "", "", "+1 555 0100");
		entry.setSoftphone("2001@pbx.example");
		entry.setJabber("jdoe@chat.example");
		entry.setBusinessPhoneNumber("555 0101");
		ContactFullInfo info = LdapContactDataConversion.getDirectoryContactFullInfo(entry);

		assertEquals(ContactFullInfo.ContactFullInfoType.eLdap, info.getType());
		assertEquals("jdoe", info.getDisplayName());
		assertEquals("2001", info.getExtension());
		assertEquals("pbx.example", info.getDomain());
		// The constructor's number and the business number give two phones.
		assertEquals(2, info.getPhones().size());
		assertEquals(2, info.getSoftphones().size());
		// The softphone comes first and the jabber address second, typed eImCustom.
		assertEquals(PhoneNumber.EPhoneNumberType.eImCustom, info.getSoftphones().get(1).getMainType());
	}

	@Test
	public void broadWorksEntryGivesNameNumberAndSipAddress() {
		ContactFullInfo info = BWContactDataConversion.getContactFullInfo(new BWContactDataObject("Ann", "", "5550100", "ann@bw.example"));
		assertEquals("Ann", info.getDisplayName());
		assertEquals("ann@bw.example", info.getSipAddress());
		assertEquals("5550100", info.getPhones().get(0).getNumber());
		// The SIP address also appears as a softphone entry; the test pins its sub type.
		assertEquals(-999, info.getSoftphones().get(0).getSubType());

		// All-null input gives empty phone and softphone lists rather than entries holding nulls.
		ContactFullInfo empty = BWContactDataConversion.getContactFullInfo(new BWContactDataObject(null, null, null, null));
		assertTrue(empty.getPhones().isEmpty());
		assertTrue(empty.getSoftphones().isEmpty());
	}

	@Test
	public void genbandEntriesIncludingMalformedOneAreConverted() {
		SoapObject good = new SoapObject("urn:sopi", "AddressBookEntryDO");
		good.addProperty("name", "bob");
		good.addProperty("buddy", "true");
		good.addProperty("firstName", "Bob");
		good.addProperty("lastName", "Stone");
		good.addProperty("primaryContact", "bob@gb.example");
		SoapObject malformed = new SoapObject("urn:sopi", "AddressBookEntryDO");
		// A buddy value other than "true" reads as false, and the null mobile property becomes "".
		malformed.addProperty("buddy", "maybe");
		malformed.addProperty("mobile", null);

		List<GenbandContactDataObject> list = AddrBookObjectConversion.toDataObjectsOptimized(
				GenbandContactDataObject.ContactType.eGab, Arrays.asList(good, malformed), "acc1");
		assertEquals(2, list.size());
		assertTrue(list.get(0).isBuddy());
		assertEquals("bob@gb.example", list.get(0).getPrimaryContact());
		assertFalse(list.get(1).isBuddy());
		// An entry with no name property gets "" as its name.
		assertEquals("", list.get(1).getName());
		assertEquals("", list.get(1).getMobile());
		// A null entry list converts to an empty list, not null.
		assertEquals(0, AddrBookObjectConversion.toDataObjectsOptimized(GenbandContactDataObject.ContactType.eGab, null, "acc1").size());
	}

	@Test
	public void sortAndDisplayOrderFollowTheSettings() {
		GenbandContactDataObject ann = new GenbandContactDataObject(GenbandContactDataObject.ContactType.ePab, "a", -1, "acc",
				false, null, null, null, "Ann", null, "Zeller", null, null, null, null);
		GenbandContactDataObject bob = new GenbandContactDataObject(GenbandContactDataObject.ContactType.ePab, "b", -1, "acc",
				false, null, null, null, "bob", null, "Adams", null, null, null, null);
		List<GenbandContactDataObject> list = new ArrayList<GenbandContactDataObject>(Arrays.asList(bob, ann));

		// With order (1, 1) contacts sort by first name, Ann before bob, and display as first
		// name, last name, then " | " and the entry name.
		Utils.initContactOrder(1, 1);
		Collections.sort(list);
		assertEquals(Arrays.asList(ann, bob), list);
		assertEquals("Ann Zeller | a", ann.getDisplayName());

		// With order (2, 2) they sort by last name, Adams before Zeller, and display the last name
		// first.
		Utils.initContactOrder(2, 2);
		Collections.sort(list);
		assertEquals(Arrays.asList(bob, ann), list);
		assertEquals("Zeller Ann | a", ann.getDisplayName());
	}

	@Test
	public void buddyRequestsAreTheSameRequestWhateverTheirNameOrSeenState() {
		// Equality ignores the display name and the seen flag but not the account.
		BuddyRequest first = new BuddyRequest("sip:ann@x", "Ann", "acc", IBuddyRequest.EBuddyRequestType.Xmpp, true);
		BuddyRequest again = new BuddyRequest("sip:ann@x", "Annie", "acc", IBuddyRequest.EBuddyRequestType.Xmpp, false);
		BuddyRequest otherAccount = new BuddyRequest("sip:ann@x", "Ann", "acc2", IBuddyRequest.EBuddyRequestType.Xmpp, true);
		List<BuddyRequest> pending = new ArrayList<BuddyRequest>(Collections.singletonList(first));
		assertTrue(pending.contains(again));
		assertFalse(pending.contains(otherAccount));
		// Equal requests share a hash code, so hashed collections find them as well.
		assertEquals(first.hashCode(), again.hashCode());
	}
}
