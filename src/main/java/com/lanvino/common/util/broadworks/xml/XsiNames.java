/*
 * Collects shared constants for building and reading a server's XML documents: a default host, the
 * character encoding, the namespace declaration, and the element and resource names. The class has
 * no methods, so other code reads these static fields directly.
 */
package com.lanvino.common.util.broadworks.xml;

import android.util.Xml;

/**
 * Every field is static and not final, so one copy is shared by the whole process and any
 * reassignment is seen by every reader.
 */
public class XsiNames {
	
	/**
	 * Bare host name with no scheme or port.
	 */
	static public String BS_HOST = "xsp1.xdp.broadsoft.com";
	/**
	 * ISO-8859-1 covers only single-byte Latin-1 characters, so text outside that range cannot be
	 * encoded as-is.
	 */
	static public Xml.Encoding XML_ENCODING = Xml.Encoding.ISO_8859_1;
	/**
	 * Used as an attribute name together with XML_NAMESPACE_VALUE to declare the default
	 * namespace, which unprefixed child elements then inherit.
	 */
	static public String XML_NAMESPACE_NAME = "xmlns";
	static public String XML_NAMESPACE_VALUE = "http://schema.broadsoft.com/xsi";

	/**
	 * The names from here through ENTERPRISE start with a capital letter, unlike the lower
	 * camel-case element names that follow.
	 */
	static public String BROADWORKS_ANYWHERE = "BroadWorksAnywhere";
	static public String BROADWORKS_ANYWHERE_LOCATION = "BroadWorksAnywhereLocation";
    /**
     * This is a different value from BROADWORKS_ANYWHERE_LOCATION, so the two are not
     * interchangeable.
     */
    static public String BW_ANYWHERE_LOCATION = "Location";
	static public String DO_NOT_DISTURB = "DoNotDisturb";
	static public String CALL_FORWARDING_ALWAYS = "CallForwardingAlways";
	static public String CALL_FORWARDING_BUSY = "CallForwardingBusy";
	static public String CALL_FORWARDING_NO_ANSWER = "CallForwardingNoAnswer";
	static public String REMOTE_OFFICE = "RemoteOffice";
	static public String SIMULTANEOUS_RING = "SimultaneousRingPersonal";
	static public String CALL_LOGS = "CallLogs";
	static public String ENHANCED_CALL_LOGS ="EnhancedCallLogs";
	static public String PERSONAL = "Personal";
	static public String ENTERPRISE = "Enterprise";
	/**
	 * From here on, each value is a lower camel-case element name.
	 */
	static public String ACTIVE = "active";
	static public String FORWARD_TO_PHONE_NUMBER = "forwardToPhoneNumber";
	static public String RING_SPLASH = "ringSplash";
	static public String NUMBER_OF_RINGS = "numberOfRings";
	static public String REMOTE_OFFICE_NUMBER = "remoteOfficeNumber";
	static public String ALERT_ALL_LOCATIONS_FOR_CLICK_TO_DIAL_CALLS = "alertAllLocationsForClickToDialCalls";
    /**
     * The plural forms name the container elements and the singular forms their entries, as with
     * simRingLocations and simRingLocation.
     */
    static public String LOCATIONS = "locations";
    static public String LOCATION = "location";
    static public String LOCATION_URI= "locationUri";
    static public String PHONE_NUMBER = "phoneNumber";
    static public String DESCRIPTION = "description";
    static public String INCOMING_CALLS = "incomingCalls";
    static public String SIM_RING_LOCATION = "simRingLocation";
    static public String SIM_RING_LOCATIONS = "simRingLocations";
    static public String ADDRESS = "address";
    static public String ANSWER_CONFIRMATION_REQUIRED = "answerConfirmationRequired";
    /**
     * These three names select the placed, received or missed group of call log entries.
     */
    static public String PLACED = "placed";
    static public String RECEIVED = "received";
    static public String MISSED = "missed";
    static public String CALL_LOGS_ENTRY = "callLogsEntry";
    static public String COUNTRY_CODE = "countryCode";
    static public String TIME = "time";
    static public String NAME = "name";
    static public String CALLLOGID = "callLogId";
    /**
     * Together with numberOfRecords and totalAvailableRecords, these names describe paging through
     * a longer result list.
     */
    static public String START_INDEX = "startIndex";
    static public String NUMBER_OF_RECORDS = "numberOfRecords";
    static public String TOTAL_AVAILABLE_RECORDS = "totalAvailableRecords";
    static public String ENTRY = "entry";
    static public String NUMBER = "number";
    static public String USER_LIST = "userList";
    static public String USER_DETAILS = "userDetails";
    static public String USER_ID ="userId";
    static public String FIRST_NAME = "firstName";
    static public String LAST_NAME = "lastName";
    static public String GROUP_ID = "groupId";
    static public String  EXTENSION = "extension";
    static public String ENTERPRISE_DIRECTORY = "enterpriseDirectory";
    static public String DIRCTORY_DETAILS = "directoryDetails";
    static public String OUTBOUND_ALTERNATE_NUMBER = "outboundAlternateNumber";
    static public String BROADWORKS_CALL_CONTROL = "broadworksCallControl";
    static public String USE_DIVERSION_INHIBITOR = "useDiversionInhibitor";
    static public String CRITERIA_ACTIVATION = "criteriaActivation";
    static public String CRITERIA_NAME = "criteriaName";
    static public String URI = "uri";



}
