package com.lanvino.common.util.broadworks.xml;

import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.CriteriaActivation;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A class to serialize broadworks classes to xml.
 */
public class XsiSerializer {
	/**
	 * Used for child elements; only the root element of each document carries the namespace
	 * attribute.
	 */
	private static void startTag(StringBuffer buffer, String tag) {
		startTag(buffer, tag, null);
	}

	/**
	 * A LinkedHashMap keeps insertion order, so attributes are written in the order they were put.
	 * A null or empty map yields a bare tag such as "<tag>". Each value is written between double
	 * quotes exactly as given, without passing through text().
	 */
	private static void startTag(StringBuffer buffer, String tag,
			LinkedHashMap<String, String> attributes) {
		buffer.append("<");
		buffer.append(tag);

		// Both checks are needed: the one-argument overload passes null, while callers may pass an
		// empty map.
		if (attributes != null && attributes.size() > 0) {
			Iterator<String> i = attributes.keySet().iterator();

			while (i.hasNext()) {
				String s = i.next();
				buffer.append(" ");
				buffer.append(s);
				buffer.append("=\"");
				buffer.append(attributes.get(s));
				buffer.append("\"");
			}
		}

		buffer.append(">");
	}

	/**
	 * Every endTag must mirror an earlier startTag in reverse order. Nothing here tracks nesting,
	 * so a missing or misplaced call silently produces unbalanced xml.
	 */
	private static void endTag(StringBuffer buffer, String tag) {
		buffer.append("</");
		buffer.append(tag);
		buffer.append(">");
	}

	/**
	 * The ampersand must be replaced first; otherwise the "&" inside the "&lt;" and "&gt;"
	 * produced below would be escaped again into "&amp;lt;". A null value appends nothing, so the
	 * surrounding start and end tags still form an empty element.
	 */
	private static void text(StringBuffer buffer, String text) {
		if (text != null) {
			// escape markup characters so values cannot break the xml
			buffer.append(text.replace("&", "&amp;").replace("<", "&lt;")
					.replace(">", "&gt;"));
		}
	}

	/**
	 * Serialize a BroadWorksAnywhere object into XML
	 *
	 * @param objBroadWorksAnywhere
	 *            the object
	 * @return the xml
	 * @throws Exception
	 *             thrown if the building of the xml encountered a problem
	 */
	public static String serialize(BroadWorksAnywhere objBroadWorksAnywhere)
			throws Exception {
		StringBuffer xml = new StringBuffer();

		// start broadworks anywhere tag
		LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
		// The namespace is declared once on the root, and every child element below inherits it.
		attributes.put(XsiNames.XML_NAMESPACE_NAME,
				XsiNames.XML_NAMESPACE_VALUE);
		startTag(xml, XsiNames.BROADWORKS_ANYWHERE, attributes);

		// set alert all locations for click to dial calls
		startTag(xml, XsiNames.ALERT_ALL_LOCATIONS_FOR_CLICK_TO_DIAL_CALLS);
		// String.valueOf on a boolean always yields "true" or "false", so this element is never
		// empty.
		text(xml,
				String.valueOf(objBroadWorksAnywhere
						.isAlertAllLocationsForClickToDialCalls()));
		endTag(xml, XsiNames.ALERT_ALL_LOCATIONS_FOR_CLICK_TO_DIAL_CALLS);

		// end broadworks anywhere tag
		endTag(xml, XsiNames.BROADWORKS_ANYWHERE);

		return xml.toString();
	}

	/**
	 * Serialize a BroadWorksAnywhereLocation object into xml
	 *
	 * @param objBroadWorksAnywhereLocation
	 *            the object
	 * @return the xml
	 * @throws Exception
	 *             thrown if the building of the xml encountered a problem
	 */
	public static String serialize(
			BroadWorksAnywhereLocation objBroadWorksAnywhereLocation)
			throws Exception {
		StringBuffer xml = new StringBuffer();

		// start broadworks anywhere location tag
		LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
		attributes.put(XsiNames.XML_NAMESPACE_NAME,
				XsiNames.XML_NAMESPACE_VALUE);
		startTag(xml, XsiNames.BROADWORKS_ANYWHERE_LOCATION, attributes);

		// set phone number
		startTag(xml, XsiNames.PHONE_NUMBER);
		// The phone number element is always written. A null number leaves an empty element rather
		// than omitting it, unlike description and outbound alternate number below.
		text(xml, objBroadWorksAnywhereLocation.getPhoneNumber());
		endTag(xml, XsiNames.PHONE_NUMBER);

		// set description
		if (objBroadWorksAnywhereLocation.getDescription() != null
				&& !objBroadWorksAnywhereLocation.getDescription().equals("")) {
			// Written only when the description is non-null and non-empty, so an empty string and
			// null produce the same xml.
			startTag(xml, XsiNames.DESCRIPTION);
			text(xml, objBroadWorksAnywhereLocation.getDescription());
			endTag(xml, XsiNames.DESCRIPTION);
		}

		// set active
		startTag(xml, XsiNames.ACTIVE);
		// Elements are emitted in a fixed sequence. A reader that expects this order depends on
		// statements staying in this sequence.
		text(xml, String.valueOf(objBroadWorksAnywhereLocation.isActive()));
		endTag(xml, XsiNames.ACTIVE);

		// set outbound alternate number
		if (objBroadWorksAnywhereLocation.getOutboundAlternateNumber() != null
				&& !objBroadWorksAnywhereLocation.getOutboundAlternateNumber()
						.equals("")) {
			// Same rule as description: the element is left out entirely for null or "".
			startTag(xml, XsiNames.OUTBOUND_ALTERNATE_NUMBER);
			text(xml,
					objBroadWorksAnywhereLocation.getOutboundAlternateNumber());
			endTag(xml, XsiNames.OUTBOUND_ALTERNATE_NUMBER);
		}

		// set broadworks call control
		startTag(xml, XsiNames.BROADWORKS_CALL_CONTROL);
		text(xml,
				String.valueOf(objBroadWorksAnywhereLocation
						.isBroadworksCallControl()));
		endTag(xml, XsiNames.BROADWORKS_CALL_CONTROL);

		// set use diversion inhibitor
		startTag(xml, XsiNames.USE_DIVERSION_INHIBITOR);
		text(xml,
				String.valueOf(objBroadWorksAnywhereLocation
						.isUseDiversionInhibitor()));
		endTag(xml, XsiNames.USE_DIVERSION_INHIBITOR);

		// set answer confirmation required
		startTag(xml, XsiNames.ANSWER_CONFIRMATION_REQUIRED);
		text(xml,
				String.valueOf(objBroadWorksAnywhereLocation
						.isAnswerConfirmationRequired()));
		endTag(xml, XsiNames.ANSWER_CONFIRMATION_REQUIRED);

		// set criteria activation
		if (objBroadWorksAnywhereLocation.getCriteriaActivation() != null) {
			// The whole criteria activation block, wrapper included, is skipped when it is null.
			// When present, its name and uri elements are always written, empty if null.
			CriteriaActivation objCriteriaActivation = objBroadWorksAnywhereLocation
					.getCriteriaActivation();
			startTag(xml, XsiNames.CRITERIA_ACTIVATION);

			// set criteria name
			startTag(xml, XsiNames.CRITERIA_NAME);
			text(xml, objCriteriaActivation.getCriteriaName());
			endTag(xml, XsiNames.CRITERIA_NAME);

			// set active
			startTag(xml, XsiNames.ACTIVE);
			text(xml, String.valueOf(objCriteriaActivation.isActive()));
			endTag(xml, XsiNames.ACTIVE);

			// set uri
			startTag(xml, XsiNames.URI);
			text(xml, objCriteriaActivation.getUri());
			endTag(xml, XsiNames.URI);

			endTag(xml, XsiNames.CRITERIA_ACTIVATION);
		}

		// end broadworks anywhere location tag
		endTag(xml, XsiNames.BROADWORKS_ANYWHERE_LOCATION);

		return xml.toString();
	}

	/**
	 * Serialize a CallForwardingAlways object into xml
	 *
	 * @param objCallForwardingAlways
	 *            the object
	 * @return the xml
	 * @throws Exception
	 *             thrown if the building of the xml encountered a problem
	 */
	public static String serialize(CallForwardingAlways objCallForwardingAlways)
			throws Exception {
		StringBuffer xml = new StringBuffer();

		// start call forwarding always
		LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
		attributes.put(XsiNames.XML_NAMESPACE_NAME,
				XsiNames.XML_NAMESPACE_VALUE);
		startTag(xml, XsiNames.CALL_FORWARDING_ALWAYS, attributes);

		// set active
		startTag(xml, XsiNames.ACTIVE);
		text(xml, String.valueOf(objCallForwardingAlways.isActive()));
		endTag(xml, XsiNames.ACTIVE);

		// set forward to phone number
		startTag(xml, XsiNames.FORWARD_TO_PHONE_NUMBER);
		// Always emitted. A null forward-to number gives an empty element, while ACTIVE still
		// reports the boolean state.
		text(xml, objCallForwardingAlways.getForwardToPhoneNumber());
		endTag(xml, XsiNames.FORWARD_TO_PHONE_NUMBER);

		// set ring splash
		startTag(xml, XsiNames.RING_SPLASH);
		text(xml, String.valueOf(objCallForwardingAlways.isRingSplash()));
		endTag(xml, XsiNames.RING_SPLASH);

		// end call forwarding always
		endTag(xml, XsiNames.CALL_FORWARDING_ALWAYS);

		return xml.toString();
	}

	/**
	 * Serialize a CallForwardingBusy object into xml
	 *
	 * @param objCallForwardingBusy
	 *            the object
	 * @return the xml
	 * @throws Exception
	 *             thrown if the building of the xml encountered a problem
	 */
	public static String serialize(CallForwardingBusy objCallForwardingBusy)
			throws Exception {
		StringBuffer xml = new StringBuffer();

		// start call forwarding busy
		LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
		attributes.put(XsiNames.XML_NAMESPACE_NAME,
				XsiNames.XML_NAMESPACE_VALUE);
		startTag(xml, XsiNames.CALL_FORWARDING_BUSY, attributes);

		// set active
		startTag(xml, XsiNames.ACTIVE);
		text(xml, String.valueOf(objCallForwardingBusy.isActive()));
		endTag(xml, XsiNames.ACTIVE);

		// set forward to phone number
		startTag(xml, XsiNames.FORWARD_TO_PHONE_NUMBER);
		text(xml, objCallForwardingBusy.getForwardToPhoneNumber());
		endTag(xml, XsiNames.FORWARD_TO_PHONE_NUMBER);

		// end call forwarding busy
		endTag(xml, XsiNames.CALL_FORWARDING_BUSY);

		return xml.toString();
	}

	/**
	 * Serialize a CallForwardingNoAnswer object into xml
	 *
	 * @param objCallForwardingNoAnswer
	 *            the object
	 * @return the xml
	 * @throws Exception
	 *             thrown if the building of the xml encountered a problem
	 */
	public static String serialize(
			CallForwardingNoAnswer objCallForwardingNoAnswer) throws Exception {
		StringBuffer xml = new StringBuffer();

		// start call forwarding no answer
		LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
		attributes.put(XsiNames.XML_NAMESPACE_NAME,
				XsiNames.XML_NAMESPACE_VALUE);
		startTag(xml, XsiNames.CALL_FORWARDING_NO_ANSWER, attributes);

		// set active
		startTag(xml, XsiNames.ACTIVE);
		text(xml, String.valueOf(objCallForwardingNoAnswer.isActive()));
		endTag(xml, XsiNames.ACTIVE);

		// set forward to phone number
		startTag(xml, XsiNames.FORWARD_TO_PHONE_NUMBER);
		text(xml, objCallForwardingNoAnswer.getForwardToPhoneNumber());
		endTag(xml, XsiNames.FORWARD_TO_PHONE_NUMBER);

		// set number of rings
		startTag(xml, XsiNames.NUMBER_OF_RINGS);
		// The int is written as its decimal form. For example, 3 rings becomes "3", and 0 or a
		// negative value is written unchanged as "0" or "-2".
		text(xml, String.valueOf(objCallForwardingNoAnswer.getNumberOfRings()));
		endTag(xml, XsiNames.NUMBER_OF_RINGS);

		// end call forwarding no answer
		endTag(xml, XsiNames.CALL_FORWARDING_NO_ANSWER);

		return xml.toString();
	}

	/**
	 * Serialize a DoNotDisturb object into xml
	 *
	 * @param objDoNotDisturb
	 *            the object
	 * @return the xml
	 * @throws Exception
	 *             thrown if the building of the xml encountered a problem
	 */
	public static String serialize(DoNotDisturb objDoNotDisturb)
			throws Exception {
		StringBuffer xml = new StringBuffer();

		// start do not disturb
		LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
		attributes.put(XsiNames.XML_NAMESPACE_NAME,
				XsiNames.XML_NAMESPACE_VALUE);
		startTag(xml, XsiNames.DO_NOT_DISTURB, attributes);

		// set active
		startTag(xml, XsiNames.ACTIVE);
		text(xml, String.valueOf(objDoNotDisturb.isActive()));
		endTag(xml, XsiNames.ACTIVE);

		// set ring splash
		startTag(xml, XsiNames.RING_SPLASH);
		text(xml, String.valueOf(objDoNotDisturb.isRingSplash()));
		endTag(xml, XsiNames.RING_SPLASH);

		// end do not disturb
		endTag(xml, XsiNames.DO_NOT_DISTURB);

		return xml.toString();
	}

	/**
	 * Serialize a RemoteOffice object into xml
	 *
	 * @param objRemoteOffice
	 *            the object
	 * @return the xml
	 * @throws Exception
	 *             thrown if the building of the xml encountered a problem
	 */
	public static String serialize(RemoteOffice objRemoteOffice)
			throws Exception {
		StringBuffer xml = new StringBuffer();

		// start remote office
		LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
		attributes.put(XsiNames.XML_NAMESPACE_NAME,
				XsiNames.XML_NAMESPACE_VALUE);
		startTag(xml, XsiNames.REMOTE_OFFICE, attributes);

		// set active
		startTag(xml, XsiNames.ACTIVE);
		text(xml, String.valueOf(objRemoteOffice.isActive()));
		endTag(xml, XsiNames.ACTIVE);

		// set remote office number
		startTag(xml, XsiNames.REMOTE_OFFICE_NUMBER);
		text(xml, objRemoteOffice.getRemoteOfficeNumber());
		endTag(xml, XsiNames.REMOTE_OFFICE_NUMBER);

		// end remote office
		endTag(xml, XsiNames.REMOTE_OFFICE);

		return xml.toString();
	}

	/**
	 * Serialize a SimultaneousRingPersonal object into xml
	 *
	 * @param objSimultaneousRingPersonal
	 *            the object
	 * @return the xml
	 * @throws Exception
	 *             thrown if the building of the xml encountered a problem
	 */
	public static String serialize(
			SimultaneousRingPersonal objSimultaneousRingPersonal)
			throws Exception {
		StringBuffer xml = new StringBuffer();

		// start simultaneous ring personal
		LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
		attributes.put(XsiNames.XML_NAMESPACE_NAME,
				XsiNames.XML_NAMESPACE_VALUE);
		// The root element name here is SIMULTANEOUS_RING, not a name built from the object's
		// class name.
		startTag(xml, XsiNames.SIMULTANEOUS_RING, attributes);

		// set active
		startTag(xml, XsiNames.ACTIVE);
		text(xml, String.valueOf(objSimultaneousRingPersonal.isActive()));
		endTag(xml, XsiNames.ACTIVE);

		// set incoming calls
		startTag(xml, XsiNames.INCOMING_CALLS);
		// Incoming calls are written as the raw string value, escaped. Null gives an empty
		// element.
		text(xml, objSimultaneousRingPersonal.getIncomingCalls());
		endTag(xml, XsiNames.INCOMING_CALLS);

		// set sim ring locations
		if (objSimultaneousRingPersonal.getSimRingLocations() != null
				&& objSimultaneousRingPersonal.getSimRingLocations()
						.getSimRingLocationCount() > 0) {
			// The wrapper is written only when the list is non-null and has at least one entry, so
			// a zero-length list produces no SIM_RING_LOCATIONS element at all rather than an
			// empty one.
			startTag(xml, XsiNames.SIM_RING_LOCATIONS);

			// iterate through sim ring locations
			Iterator<SimRingLocation> i = objSimultaneousRingPersonal
					.getSimRingLocations().iterateSimRingLocation();

			// Locations are written in the order the iterator returns them, each as its own
			// element with address and answer-confirmation children.
			while (i.hasNext()) {
				SimRingLocation objSimRingLocation = i.next();

				// start sim ring location
				startTag(xml, XsiNames.SIM_RING_LOCATION);

				// set address
				startTag(xml, XsiNames.ADDRESS);
				// A null address leaves an empty ADDRESS element; the location is still emitted.
				text(xml, objSimRingLocation.getAddress());
				endTag(xml, XsiNames.ADDRESS);

				// set answer confirmation required
				startTag(xml, XsiNames.ANSWER_CONFIRMATION_REQUIRED);
				text(xml, String.valueOf(objSimRingLocation
						.isAnswerConfirmationRequired()));
				endTag(xml, XsiNames.ANSWER_CONFIRMATION_REQUIRED);

				// end sim ring location
				endTag(xml, XsiNames.SIM_RING_LOCATION);
			}

			// Closes the wrapper only inside the same guard that opened it, which keeps the tags
			// balanced when the list is empty.
			endTag(xml, XsiNames.SIM_RING_LOCATIONS);
		}

		// end simultaneous ring personal
		endTag(xml, XsiNames.SIMULTANEOUS_RING);

		return xml.toString();
	}
}
