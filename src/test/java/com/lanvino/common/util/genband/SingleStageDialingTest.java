/*
 * Checks single-stage dialing against the loopback WAM server. A good call must fill the response
 * with the realm's IMRN and record a route. Three bad calls must each throw with a localized
 * message, leave the IMRN unset and leave the route table as it was.
 */
package com.lanvino.common.util.genband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.ssd.ImrnResponseDO;
import com.lanvino.common.util.genband.ssd.SingleStageDialingWamClient;
import com.lanvino.stubs.server.WamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Single-stage dialing: an IMRN is requested from the loopback WAM server, and its errors are mapped. */
@RunWith(RobolectricTestRunner.class)
public class SingleStageDialingTest {
	private WamServer server;

	@Before
	public void setUp() throws Exception {
		// Utils is set up first because the failure checks compare messages with
		// Utils.getResourceString.
		Utils.init(RuntimeEnvironment.getApplication(), false);
		server = new WamServer();
		server.addUser("alice@example.com", "secret");
		// The realm's number is the IMRN that the server hands out for the realm, so a good call
		// expects "5550100".
		server.addRealm("example.com", 5550100);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void anImrnIsAllocatedForTheCallAndErrorsAreMapped() throws Exception {
		ImrnResponseDO response = new ImrnResponseDO();
		SingleStageDialingWamClient.placeCall("alice@example.com", "secret", server.getUrl(), "example.com", "1001", "3003", "test", false, response);
		assertEquals("5550100", response.getImrn());
		assertEquals(200, response.getHttpStatusCode());
		assertEquals("1001>3003", server.getRoutes().get("5550100"));

		// Each row holds a password, a realm, a destination and the resource key of the expected
		// message. The rows break the credentials, the realm and the destination in turn.
		String[][] failures = {
				{ "wrong", "example.com", "3003", "tUsernameOrPasswordIsIncorrect" },
				{ "secret", "other.com", "3003", "tInvalidParameterValue" },
				{ "secret", "example.com", null, "tInsufficientInfo" } };
		for (String[] f : failures) {
			ImrnResponseDO failed = new ImrnResponseDO();
			try {
				SingleStageDialingWamClient.placeCall("alice@example.com", f[0], server.getUrl(), f[1], "1001", f[2], "test", false, failed);
				fail("no error for " + f[3]);
			} catch (GenbandException e) {
				assertEquals(Utils.getResourceString(f[3]), e.getMessage());
				assertEquals(null, failed.getImrn());
			}
		}
		// Only the first, successful call added a route.
		assertEquals(1, server.getRoutes().size());
	}
}
