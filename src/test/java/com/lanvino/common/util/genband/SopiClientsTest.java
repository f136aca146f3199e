/*
 * Exercises the SOPI address book, directory search, click-to-call and presence-authorization
 * clients against a loopback SopiServer holding one user. Each test calls the static client
 * methods with the server's URL. It then checks the returned objects or the state the server
 * recorded, so both the request sent and the mapping of the answer are covered. A new server per
 * test keeps each test's address book and call lists apart.
 */
package com.lanvino.common.util.genband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject.ContactType;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.adrbook.AddressBookSopiClient;
import com.lanvino.common.util.genband.click2call.Click2CallSopiClient;
import com.lanvino.common.util.genband.pwa.PresenceAuthorizationSopiClient;
import com.lanvino.stubs.server.SopiServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SOAP requests of the SOPI clients and the mapping of their answers, against the loopback SOPI server. */
@RunWith(RobolectricTestRunner.class)
public class SopiClientsTest {
	private SopiServer server;
	private String sopi;

	@Before
	public void setUp() throws Exception {
		Utils.init(RuntimeEnvironment.getApplication(), false);
		server = new SopiServer();
		server.addUser("alice@example.com", "secret");
		// The URL is read once per test and passed to every client call as the SOPI endpoint.
		sopi = server.getUrl();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds a personal address book (ePab) contact in which only the name and mobile number vary.
	 * The business number stays "2002", so the read-back shows that fields left alone survive a
	 * modify.
	 */
	private static GenbandContactDataObject contact(String name, String mobile) {
		return new GenbandContactDataObject(ContactType.ePab, name, -1, "acc", false, "2002", "bob@example.com", "", "Bob", "",
				"Baker", mobile, "", "", "sip:bob@example.com");
	}

	@Test
	public void addressBookEntriesAreAddedChangedReadAndRemoved() throws Exception {
		AddressBookSopiClient.addAddressBookEntry("alice@example.com", "secret", sopi, contact("Bob", "7001"), "test", false);
		// The entry is modified under its old name "Bob", so afterwards only "Bob B" exists and
		// the book read below has one entry.
		AddressBookSopiClient.modifyAddressBookEntryService("alice@example.com", "secret", sopi, "Bob", contact("Bob B", "7002"), "test", false);

		List<GenbandContactDataObject> book = AddressBookSopiClient.getAddressBook("alice@example.com", "secret", sopi, "test", false, new Account());
		assertEquals(1, book.size());
		GenbandContactDataObject bob = book.get(0);
		assertEquals("Bob B", bob.getName());
		assertEquals("7002", bob.getMobile());
		assertEquals("2002", bob.getBusinessPhoneNumber());
		assertEquals(ContactType.ePab, bob.getType());

		// Adding under a name that already exists must fail. The message is compared word for word
		// with the server's text, not with a resource string.
		try {
			AddressBookSopiClient.addAddressBookEntry("alice@example.com", "secret", sopi, contact("Bob B", "1"), "test", false);
			fail("duplicate entry added");
		} catch (GenbandException e) {
			assertEquals("Entry already exists", e.getMessage());
		}
		AddressBookSopiClient.deleteAddressBookEntryService("alice@example.com", "secret", sopi, "Bob B", "test", false);
		assertTrue(server.getAddressBook("alice@example.com").isEmpty());
	}

	@Test
	public void directorySearchClickToCallAndPresenceAuthorization() throws Exception {
		server.addGabEntry("name", "Carol Cole", "firstName", "Carol", "lastName", "Cole", "businessPhoneNumber", "3003");
		server.addGabEntry("name", "Dan Dale", "firstName", "Dan", "lastName", "Dale", "businessPhoneNumber", "4004");

		// The range "co" matches Carol Cole but not Dan Dale, so the search must filter rather
		// than list the whole directory. Results come back typed eGab.
		List<GenbandContactDataObject> found = AddressBookSopiClient.searchGABByNameRange("alice@example.com", "secret", sopi, "co", "test", false, "acc");
		assertEquals(1, found.size());
		assertEquals("3003", found.get(0).getBusinessPhoneNumber());
		assertEquals(ContactType.eGab, found.get(0).getType());

		Click2CallSopiClient.placeCall("alice@example.com", "secret", sopi, "1001", "3003", "test", false);
		assertEquals("1001>3003", server.getClickToCalls().get(0));
		PresenceAuthorizationSopiClient.addBannedUserRequest("alice@example.com", "secret", sopi, "sip:dan@example.com", "test", false);
		// The server keys authorizations by user and banned SIP address, with the request name as
		// the value.
		assertEquals("addBannedUser", server.getAuthorizations().get("alice@example.com:sip:dan@example.com"));

		// A wrong password must throw, and the click-to-call list must still hold only the first
		// call.
		try {
			Click2CallSopiClient.placeCall("alice@example.com", "wrong", sopi, "1001", "3003", "test", false);
			fail("call placed with a wrong password");
		} catch (GenbandException e) {
			assertEquals(1, server.getClickToCalls().size());
		}
	}
}
