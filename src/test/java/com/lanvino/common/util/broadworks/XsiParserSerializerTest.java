/*
 * Round-trips one object of each service type through XsiSerializer.serialize and the matching
 * XsiParser method, then checks every field read back. Flags take both true and false across the
 * objects, so a value swapped or lost on either side shows up. A second test requires parsing to
 * fail for a truncated document and for a document of another service type.
 */
package com.lanvino.common.util.broadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimRingLocations;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.common.util.broadworks.xml.XsiParser;
import com.lanvino.common.util.broadworks.xml.XsiSerializer;

import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every BroadWorks service object written by XsiSerializer reads back the same with XsiParser. */
@RunWith(RobolectricTestRunner.class)
public class XsiParserSerializerTest {

	@Test
	public void everyServiceRoundTrips() throws Exception {
		// The constructor takes the active flag, the forward-to number and the ring splash flag,
		// matching the getters that read them back.
		CallForwardingAlways cfa = XsiParser.parseCallForwardingAlways(XsiSerializer.serialize(new CallForwardingAlways(true, "+15551001", true)));
		assertTrue(cfa.isActive());
		assertEquals("+15551001", cfa.getForwardToPhoneNumber());
		assertTrue(cfa.isRingSplash());

		CallForwardingBusy cfb = XsiParser.parseCallForwardingBusy(XsiSerializer.serialize(new CallForwardingBusy(true, "2002")));
		assertTrue(cfb.isActive());
		assertEquals("2002", cfb.getForwardToPhoneNumber());

		// The number of rings travels as the string 5 and comes back as that string.
		CallForwardingNoAnswer cfna = XsiParser.parseCallForwardingNoAnswer(XsiSerializer.serialize(new CallForwardingNoAnswer(false, "3003", "5")));
		assertFalse(cfna.isActive());
		assertEquals("3003", cfna.getForwardToPhoneNumber());
		assertEquals("5", cfna.getNumberOfRings());

		// One flag true and one false shows that the two are kept apart.
		DoNotDisturb dnd = XsiParser.parseDoNotDisturb(XsiSerializer.serialize(new DoNotDisturb(true, false)));
		assertTrue(dnd.isActive());
		assertFalse(dnd.isRingSplash());

		// markup characters in a value are escaped on the way out and come back unchanged
		RemoteOffice ro = XsiParser.parseRemoteOffice(XsiSerializer.serialize(new RemoteOffice(true, "<ext> 4 & 5")));
		assertTrue(ro.isActive());
		assertEquals("<ext> 4 & 5", ro.getRemoteOfficeNumber());

		// A null location list comes back as a location list with no entries.
		BroadWorksAnywhere bwa = XsiParser.parseBroadWorksAnywhere(XsiSerializer.serialize(new BroadWorksAnywhere(true, null)));
		assertTrue(bwa.isAlertAllLocationsForClickToDialCalls());
		assertFalse(bwa.getLocations().iterateLocation().hasNext());

		SimRingLocations locations = new SimRingLocations();
		// addSimRingLocation returns the list, so the calls chain; the insertion order is kept
		// through the round trip.
		locations.addSimRingLocation(new SimRingLocation("6001", true)).addSimRingLocation(new SimRingLocation("6002", false));
		SimultaneousRingPersonal srp = XsiParser.parseSimultaneousRingPersonal(XsiSerializer.serialize(
				new SimultaneousRingPersonal(true, "Ring for all Incoming Calls", locations)));
		assertTrue(srp.isActive());
		assertEquals("Ring for all Incoming Calls", srp.getIncomingCalls());
		Iterator<SimRingLocation> i = srp.getSimRingLocations().iterateSimRingLocation();
		// Exactly two entries come back in insertion order, each with its own confirmation flag.
		SimRingLocation first = i.next(), second = i.next();
		assertEquals("6001", first.getAddress());
		assertTrue(first.isAnswerConfirmationRequired());
		assertEquals("6002", second.getAddress());
		assertFalse(second.isAnswerConfirmationRequired());
		assertFalse(i.hasNext());
	}

	@Test
	public void malformedOrForeignDocumentIsRefused() throws Exception {
		// Removing the closing tag leaves the root element unclosed.
		String unclosed = XsiSerializer.serialize(new CallForwardingAlways(true, "1", false)).replace("</CallForwardingAlways>", "");
		try {
			// Any exception type passes; only a successful parse fails the test.
			XsiParser.parseCallForwardingAlways(unclosed);
			fail("unclosed document parsed");
		} catch (Exception expected) {
		}
		try {
			// Well-formed XML is not enough; a document whose root belongs to another service must
			// also be refused.
			XsiParser.parseRemoteOffice(XsiSerializer.serialize(new DoNotDisturb(true, true)));
			fail("DoNotDisturb document read as RemoteOffice");
		} catch (Exception expected) {
		}
	}
}
