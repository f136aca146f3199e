/*
 * Calls the static connection manager methods against an XsiServer on loopback. Each test gets a
 * fresh server, seeded in setUp with two users and their assigned services and stopped in
 * tearDown. Loaded objects are compared with what was written or seeded on the server. Failures
 * are checked by matching the exception message against a string resource.
 */
package com.lanvino.common.util.broadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.Location;
import com.lanvino.stubs.server.XsiServer;

import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BroadWorksConnectionManager against the loopback Xsi server: per-user settings, data, errors. */
@RunWith(RobolectricTestRunner.class)
public class BroadWorksConnectionManagerTest {
	private XsiServer server;
	private String xsi;

	@Before
	public void setUp() throws Exception {
		// Utils is initialised first because assertFailure resolves the expected messages through
		// Utils.getResourceString.
		Utils.init(RuntimeEnvironment.getApplication(), false);
		server = new XsiServer();
		// alice has both services and bob only call forwarding; errorsAreMappedToMessages relies
		// on bob lacking the other service.
		server.addUser("alice@example.com", "secret", "CallForwardingAlways", "BroadWorksAnywhere");
		server.addUser("bob@example.com", "pw", "CallForwardingAlways");
		xsi = server.getUrl();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void settingsAreKeptPerUser() throws Exception {
		// The arguments after the object are user, domain, password and the server URL.
		BroadWorksConnectionManager.setCallForwardingAlways(new CallForwardingAlways(true, "+15551234", true), "alice", "example.com", "secret", xsi);

		CallForwardingAlways alice = BroadWorksConnectionManager.loadCallForwardingAlways("alice", "example.com", "secret", xsi);
		assertTrue(alice.isActive());
		assertEquals("+15551234", alice.getForwardToPhoneNumber());
		// bob's forwarding is still inactive after alice's was set, so settings are kept per user.
		// Here his user is given as a full address with a different domain argument.
		assertFalse(BroadWorksConnectionManager.loadCallForwardingAlways("bob@example.com", "other.org", "pw", xsi).isActive());
	}

	@Test
	public void anywhereLocationsAreCreatedAndDeleted() throws Exception {
		// Two locations are created, then the one for 6001 is deleted by its number, so 6002
		// should be the only one left.
		for (String number : new String[] { "6001", "6002" }) {
			BroadWorksAnywhereLocation location = new BroadWorksAnywhereLocation();
			location.setPhoneNumber(number);
			location.setActive(true);
			BroadWorksConnectionManager.createBroadWorksAnywhereLocation(location, "alice", "example.com", "secret", xsi);
		}
		BroadWorksAnywhere anywhere = BroadWorksConnectionManager.loadBroadWorksAnywhere("alice", "example.com", "secret", xsi);
		// The loaded object is changed and written back whole.
		anywhere.setAlertAllLocationsForClickToDialCalls(true);
		BroadWorksConnectionManager.setBroadWorksAnywhere(anywhere, "alice", "example.com", "secret", xsi);
		BroadWorksConnectionManager.deleteBroadWorksAnywhereLocation("alice", "example.com", "secret", xsi, "6001");

		// Loading again after the delete makes the checks read the server's state rather than the
		// local object.
		anywhere = BroadWorksConnectionManager.loadBroadWorksAnywhere("alice", "example.com", "secret", xsi);
		assertTrue(anywhere.isAlertAllLocationsForClickToDialCalls());
		Iterator<Location> i = anywhere.getLocations().iterateLocation();
		assertEquals("6002", i.next().getPhoneNumber());
		assertFalse(i.hasNext());
	}

	@Test
	public void callLogsDirectoryAndClickToDial() throws Exception {
		// The third field becomes the entry's id: 11:0 reads back as 11.
		server.addCallLog("alice@example.com", "placed", "11:0", "Bob", "2002", "2013-05-14T10:21:05.123+02:00");
		server.addCallLog("alice@example.com", "missed", "12:0", "Carol", "3003", "2013-05-14T11:00:00.000+02:00");
		server.addDirectoryEntry("bob@example.com", "Bob", "Baker", "2002", "202");

		List<CommLogDataObject> logs = BroadWorksObjectConversion.toDataObjects(BroadWorksConnectionManager.loadCallLogs("alice", "example.com", "secret", xsi));
		assertEquals(2, logs.size());
		assertEquals(11, logs.get(0).getId());
		// placed maps to call status 1, and missed, checked below, maps to 2.
		assertEquals(1, logs.get(0).getCallStatus());
		// The time is the epoch millisecond value of the entry's timestamp, with the +02:00 offset
		// applied and the .123 milliseconds kept.
		assertEquals(1368519665123L, logs.get(0).getTime());
		assertEquals("Carol", logs.get(1).getName());
		assertEquals(2, logs.get(1).getCallStatus());
		BroadWorksConnectionManager.deleteAllCallLogs("alice", "example.com", "secret", xsi);
		// After deleting all logs, the reloaded list is empty.
		assertTrue(BroadWorksObjectConversion.toDataObjects(BroadWorksConnectionManager.loadCallLogs("alice", "example.com", "secret", xsi)).isEmpty());

		List<BWContactDataObject> contacts = BroadWorksObjectConversion.toDataObjects(BroadWorksConnectionManager.loadEnterprise("alice", "example.com", "secret", xsi));
		assertEquals("Baker", contacts.get(0).getLastName());
		// The directory entry's last name and full user id survive the conversion to contact data
		// objects.
		assertEquals("bob@example.com", contacts.get(0).getUserID());

		BroadWorksConnectionManager.callEnterpriseNumber("+1 555 2002", "alice", "example.com", "secret", xsi);
		// The server receives the number exactly as given, plus sign and spaces included.
		assertEquals("+1 555 2002", server.getDialedNumbers().get(0));
	}

	@Test
	public void errorsAreMappedToMessages() throws Exception {
		// A wrong password, a service the user lacks, and a broken server each map to their own
		// resource key.
		assertFailure("tUsernameOrPasswordIsIncorrect", "alice", "wrong", "CallForwardingAlways");
		assertFailure("tBroadWorksServiceNotAssigned", "bob", "pw", "BroadWorksAnywhere");
		server.setBroken(true);
		assertFailure("tInternalServerError", "alice", "secret", "CallForwardingAlways");
	}

	/**
	 * Loads the named service and requires an exception whose message is the resource string for
	 * the key. fail throws an assertion error that the catch does not take, so a successful load
	 * fails the test. Any other exception type propagates.
	 */
	private void assertFailure(String message, String user, String password, String service) {
		try {
			// Only these two services are used; any other name loads call forwarding.
			if (service.equals("BroadWorksAnywhere")) {
				BroadWorksConnectionManager.loadBroadWorksAnywhere(user, "example.com", password, xsi);
			} else {
				BroadWorksConnectionManager.loadCallForwardingAlways(user, "example.com", password, xsi);
			}
			fail("no BroadWorksException");
		} catch (BroadWorksException e) {
			assertEquals(Utils.getResourceString(message), e.getMessage());
		}
	}
}
