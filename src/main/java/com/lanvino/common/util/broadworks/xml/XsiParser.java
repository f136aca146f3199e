/*
 * Turns BroadWorks XSI XML strings into the matching objects from the broadworks object package,
 * one static method per kind of response. Each method builds its own result object and an
 * android.sax element tree rooted at the expected element in XML_NAMESPACE_VALUE. It registers
 * listeners that copy text bodies into setters, then runs Xml.parse, which fires those listeners
 * synchronously, and returns the filled object. List-shaped responses reuse one mutable scratch
 * entry per list and add a clone of it each time an entry element ends. Every object and listener
 * is local to a call, so separate calls share no state.
 */
package com.lanvino.common.util.broadworks.xml;

import static com.lanvino.common.util.broadworks.xml.XsiNames.*;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.CallLogsEntries;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.common.util.broadworks.object.DirectoryDetails;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.Enterprise;
import com.lanvino.common.util.broadworks.object.EnterpriseDirectory;
import com.lanvino.common.util.broadworks.object.Location;
import com.lanvino.common.util.broadworks.object.Locations;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimRingLocations;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xml.sax.Attributes;

/**
 * Parsers for BroadWorks XSI XML responses.
 */
public class XsiParser {
    /**
     * Builds a BroadWorksAnywhere from its XML. The alert flag comes from a direct child of the
     * root, and each location element inside the locations element becomes one cloned Location.
     * Malformed XML makes Xml.parse throw, and the exception reaches the caller through the throws
     * clause.
     */
    public static BroadWorksAnywhere parseBroadWorksAnywhere(final String stringBroadWorksAnywhere) throws Exception {
        // Created before parsing and captured by the listeners, so the same instance that the
        // callbacks fill is the one returned once Xml.parse completes.
        final BroadWorksAnywhere objBroadWorksAnywhere = new BroadWorksAnywhere();
        // Handlers are keyed by namespace URI plus local name. An element with the same local name
        // in another namespace, or at a depth not registered below, gets no listener and is
        // skipped.
        final RootElement elBroadWorksAnywhere = new RootElement(XML_NAMESPACE_VALUE, BROADWORKS_ANYWHERE);
        elBroadWorksAnywhere.getChild(XML_NAMESPACE_VALUE, ALERT_ALL_LOCATIONS_FOR_CLICK_TO_DIAL_CALLS).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // new Boolean(String) is true only for "true" in any letter case. Any other body,
                // such as "1", "yes" or an empty string, yields false rather than an error.
                objBroadWorksAnywhere.setAlertAllLocationsForClickToDialCalls(new Boolean(body));
            }
        });
        // The Locations container is attached before parsing. A response with no locations element
        // still returns a non-null, empty Locations rather than null.
        final Locations objLocations = new Locations();
        objBroadWorksAnywhere.setLocations(objLocations);
        final Element elLocations = elBroadWorksAnywhere.getChild(XML_NAMESPACE_VALUE, LOCATIONS);
        // This single Location is a scratch buffer shared by all location elements. The child
        // listeners overwrite its fields, and its text fields are cleared when each location
        // starts, so an entry that lacks one of them leaves it null.
        final Location objLocation = new Location();
        // Registered under the locations element only, so a location element placed directly under
        // the root would match nothing and be ignored.
        final Element elLocation = elLocations.getChild(XML_NAMESPACE_VALUE, LOCATION);
        elLocation.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                objLocation.setLocationUri(null);
                objLocation.setPhoneNumber(null);
                objLocation.setDescription(null);
            }
        });
        elLocation.getChild(XML_NAMESPACE_VALUE, LOCATION_URI).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objLocation.setLocationUri(body);
            }
        });
        elLocation.getChild(XML_NAMESPACE_VALUE, PHONE_NUMBER).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objLocation.setPhoneNumber(body);
            }
        });
        elLocation.getChild(XML_NAMESPACE_VALUE, ACTIVE).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The active flag follows the same Boolean(String) rule as the alert flag, so a
                // missing or non-"true" body gives false when the element is present.
                objLocation.setActive(new Boolean(body));
            }
        });
        elLocation.getChild(XML_NAMESPACE_VALUE, DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objLocation.setDescription(body);
            }
        });
        // Fires after all of a location's child text listeners have run, so the scratch object
        // holds this entry's values at this point.
        elLocation.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                 // A clone is stored because the next location element overwrites objLocation.
                 // Adding objLocation itself would leave the list holding one object repeated,
                 // with only the last entry's values.
                 objLocations.addLocation(objLocation.clone());
            }
        });
        // Turns the response string into bytes for the stream-based Xml.parse overload. A null
        // argument fails here with a NullPointerException before any parsing starts.
        final InputStream is = new ByteArrayInputStream(stringBroadWorksAnywhere.getBytes());
        // Parsing is synchronous. All start, text and end listeners registered above have run by
        // the time this call returns, which is why the result can be returned on the next line.
        Xml.parse(is, XML_ENCODING, elBroadWorksAnywhere.getContentHandler());
        return objBroadWorksAnywhere;
    }
    
    /**
     * Reads a call-forwarding-always response, which is flat: three direct children of the root
     * map onto three setters. Children that are absent leave the corresponding property at
     * whatever the new CallForwardingAlways holds by default.
     */
    public static CallForwardingAlways parseCallForwardingAlways(final String stringCallForwardingAlways) throws Exception {
        final CallForwardingAlways objCallForwardingAlways = new CallForwardingAlways();
        final RootElement elCallForwardingAlways = new RootElement(XML_NAMESPACE_VALUE, CALL_FORWARDING_ALWAYS);
        elCallForwardingAlways.getChild(XML_NAMESPACE_VALUE, ACTIVE).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // For example, a body of "True" gives true, while "false" or "0" gives false.
                objCallForwardingAlways.setActive(new Boolean(body));
            }
        });
        elCallForwardingAlways.getChild(XML_NAMESPACE_VALUE, FORWARD_TO_PHONE_NUMBER).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objCallForwardingAlways.setForwardToPhoneNumber(body);
            }
        });
        elCallForwardingAlways.getChild(XML_NAMESPACE_VALUE, RING_SPLASH).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The ring-splash flag uses the same conversion, so only a case-insensitive "true"
                // turns it on.
                objCallForwardingAlways.setRingSplash(new Boolean(body));
            }
        });
        final InputStream is = new ByteArrayInputStream(stringCallForwardingAlways.getBytes());
        Xml.parse(is, XML_ENCODING, elCallForwardingAlways.getContentHandler());
        return objCallForwardingAlways;
    }
    
    /**
     * Same flat pattern as the always variant, but only the active flag and forward-to number are
     * read, under the busy root element.
     */
    public static CallForwardingBusy parseCallForwardingBusy(final String stringCallForwardingBusy) throws Exception {
        final CallForwardingBusy objCallForwardingBusy = new CallForwardingBusy();
        final RootElement elCallForwardingBusy = new RootElement(XML_NAMESPACE_VALUE, CALL_FORWARDING_BUSY);
        elCallForwardingBusy.getChild(XML_NAMESPACE_VALUE, ACTIVE).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objCallForwardingBusy.setActive(new Boolean(body));
            }
        });
        elCallForwardingBusy.getChild(XML_NAMESPACE_VALUE, FORWARD_TO_PHONE_NUMBER).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objCallForwardingBusy.setForwardToPhoneNumber(body);
            }
        });
        final InputStream is = new ByteArrayInputStream(stringCallForwardingBusy.getBytes());
        Xml.parse(is, XML_ENCODING, elCallForwardingBusy.getContentHandler());
        return objCallForwardingBusy;
    }
    
    /**
     * Same flat pattern for the no-answer variant, adding the ring count.
     */
    public static CallForwardingNoAnswer parseCallForwardingNoAnswer(final String stringCallForwardingNoAnswer) throws Exception {
        final CallForwardingNoAnswer objCallForwardingNoAnswer = new CallForwardingNoAnswer();
        final RootElement elCallForwardingNoAnswer = new RootElement(XML_NAMESPACE_VALUE, CALL_FORWARDING_NO_ANSWER);
        elCallForwardingNoAnswer.getChild(XML_NAMESPACE_VALUE, ACTIVE).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objCallForwardingNoAnswer.setActive(new Boolean(body));
            }
        });
        elCallForwardingNoAnswer.getChild(XML_NAMESPACE_VALUE, FORWARD_TO_PHONE_NUMBER).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objCallForwardingNoAnswer.setForwardToPhoneNumber(body);
            }
        });
        elCallForwardingNoAnswer.getChild(XML_NAMESPACE_VALUE, NUMBER_OF_RINGS).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The ring count is stored as the raw text body with no numeric conversion, so a
                // non-numeric value cannot make this parse fail.
                objCallForwardingNoAnswer.setNumberOfRings(body);
            }
        });
        final InputStream is = new ByteArrayInputStream(stringCallForwardingNoAnswer.getBytes());
        Xml.parse(is, XML_ENCODING, elCallForwardingNoAnswer.getContentHandler());
        return objCallForwardingNoAnswer;
    }    

    /**
     * Reads the do-not-disturb state from the root's active and ring-splash children, both
     * converted with Boolean(String).
     */
    public static DoNotDisturb parseDoNotDisturb(final String stringDoNotDisturb) throws Exception {
        final DoNotDisturb objDoNotDisturb = new DoNotDisturb();
        final RootElement elDoNotDisturb = new RootElement(XML_NAMESPACE_VALUE, DO_NOT_DISTURB);
        elDoNotDisturb.getChild(XML_NAMESPACE_VALUE, ACTIVE).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objDoNotDisturb.setActive(new Boolean(body));
            }
        });
        elDoNotDisturb.getChild(XML_NAMESPACE_VALUE, RING_SPLASH).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objDoNotDisturb.setRingSplash(new Boolean(body));
            }
        });
        final InputStream is = new ByteArrayInputStream(stringDoNotDisturb.getBytes());
        Xml.parse(is, XML_ENCODING, elDoNotDisturb.getContentHandler());
        return objDoNotDisturb;
    }  
    
    /**
     * Reads the remote-office state: the active flag plus the remote office number, kept as raw
     * text.
     */
    public static RemoteOffice parseRemoteOffice(final String stringRemoteOffice) throws Exception {
        final RemoteOffice objRemoteOffice = new RemoteOffice();
        final RootElement elRemoteOffice = new RootElement(XML_NAMESPACE_VALUE, REMOTE_OFFICE);
        elRemoteOffice.getChild(XML_NAMESPACE_VALUE, ACTIVE).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objRemoteOffice.setActive(new Boolean(body));
            }
        });
        elRemoteOffice.getChild(XML_NAMESPACE_VALUE, REMOTE_OFFICE_NUMBER).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objRemoteOffice.setRemoteOfficeNumber(body);
            }
        });
        final InputStream is = new ByteArrayInputStream(stringRemoteOffice.getBytes());
        Xml.parse(is, XML_ENCODING, elRemoteOffice.getContentHandler());
        return objRemoteOffice;
    }
    
    /**
     * Reads simultaneous-ring settings. Two flat fields sit under the root, and each sim ring
     * location inside the locations list element becomes a cloned SimRingLocation.
     */
    public static SimultaneousRingPersonal parseSimultaneousRingPersonal(final String stringSimultaneousRingPersonal) throws Exception {
        final SimultaneousRingPersonal objSimultaneousRingPersonal = new SimultaneousRingPersonal();
        // The root element name used here is SIMULTANEOUS_RING. A response whose root uses another
        // local name does not reach these listeners.
        final RootElement elSimultaneousRingPersonal = new RootElement(XML_NAMESPACE_VALUE, SIMULTANEOUS_RING);
        elSimultaneousRingPersonal.getChild(XML_NAMESPACE_VALUE, ACTIVE).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objSimultaneousRingPersonal.setActive(new Boolean(body));
            }
        });
        elSimultaneousRingPersonal.getChild(XML_NAMESPACE_VALUE, INCOMING_CALLS).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The incoming-calls value is kept as the raw string, with no conversion or
                // validation.
                objSimultaneousRingPersonal.setIncomingCalls(body);
            }
        });
        
        // Attached up front, so the returned object always has a SimRingLocations container even
        // when the response lists none.
        final SimRingLocations objSimRingLocations = new SimRingLocations();
        objSimultaneousRingPersonal.setSimRingLocations(objSimRingLocations);
        final Element elSimRingLocations = elSimultaneousRingPersonal.getChild(XML_NAMESPACE_VALUE, SIM_RING_LOCATIONS);
        // Scratch entry shared by every sim ring location. No start listener resets it, so a
        // location that omits address or the confirmation flag is cloned with the value the
        // previous location left behind.
        final SimRingLocation objSimRingLocation = new SimRingLocation();
        final Element elSimRingLocation = elSimRingLocations.getChild(XML_NAMESPACE_VALUE, SIM_RING_LOCATION);
        elSimRingLocation.getChild(XML_NAMESPACE_VALUE, ADDRESS).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objSimRingLocation.setAddress(body);
            }
        });
        elSimRingLocation.getChild(XML_NAMESPACE_VALUE, ANSWER_CONFIRMATION_REQUIRED).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objSimRingLocation.setAnswerConfirmationRequired(new Boolean(body));
            }
        });
        elSimRingLocation.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Cloning freezes this entry's values before the next sim ring location element
                // reuses the scratch object.
                objSimRingLocations.addSimRingLocation(objSimRingLocation.clone());
            }
        });
        
        final InputStream is = new ByteArrayInputStream(stringSimultaneousRingPersonal.getBytes());
        Xml.parse(is, XML_ENCODING, elSimultaneousRingPersonal.getContentHandler());
        return objSimultaneousRingPersonal;
    }    
    
    /** Clears the text fields of a reused entry when its element starts, so a child it omits is null. */
    private static StartElementListener clearedOnStart(final CallLogsEntry entry) {
        // Country code is absent from this list, so it is not cleared between entries and keeps
        // its previous value when the next entry omits it.
        return new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                entry.setPhoneNumber(null);
                entry.setName(null);
                entry.setTime(null);
                entry.setCallLogId(null);
            }
        };
    }

    /**
     * Reads call logs grouped under three child elements: placed, received and missed. Each group
     * gets its own CallLogsEntries container and its own scratch CallLogsEntry, so entries from
     * one group never write into another's scratch object. Each entry element adds a clone to its
     * group's list when it ends.
     */
    public static CallLogs parseCallLogs(final String stringCallLogs) throws Exception {
        final CallLogs objCallLogs = new CallLogs();
        final RootElement elCallLogs = new RootElement(XML_NAMESPACE_VALUE, CALL_LOGS);
        
        // All three containers are attached before parsing, so a log with no placed, received or
        // missed section still returns an empty list for it rather than null.
        final CallLogsEntries objPlaced = new CallLogsEntries();
        objCallLogs.setPlaced(objPlaced);
        final Element elPlaced = elCallLogs.getChild(XML_NAMESPACE_VALUE, PLACED);
        final CallLogsEntry objPlacedCallLogsEntry = new CallLogsEntry();
        final Element elPlacedCallLogsEntry = elPlaced.getChild(XML_NAMESPACE_VALUE, CALL_LOGS_ENTRY);
        // Resets the placed scratch entry at each entry start, using the helper shared by all
        // three groups.
        elPlacedCallLogsEntry.setStartElementListener(clearedOnStart(objPlacedCallLogsEntry));
        elPlacedCallLogsEntry.getChild(XML_NAMESPACE_VALUE, COUNTRY_CODE).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // new Integer(body) throws NumberFormatException for an empty or non-numeric
                // country code, for example "+1" or "". That ends the parse with an exception
                // instead of skipping the entry.
                objPlacedCallLogsEntry.setCountryCode(new Integer(body));
            }
        });
        elPlacedCallLogsEntry.getChild(XML_NAMESPACE_VALUE, PHONE_NUMBER).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objPlacedCallLogsEntry.setPhoneNumber(body);
            }
        });
        elPlacedCallLogsEntry.getChild(XML_NAMESPACE_VALUE, NAME).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objPlacedCallLogsEntry.setName(body);
            }
        });
        elPlacedCallLogsEntry.getChild(XML_NAMESPACE_VALUE, TIME).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objPlacedCallLogsEntry.setTime(body);
            }
        });
        // Only placed entries register a call log id listener. Received and missed entries get a
        // null call log id, because the start listener clears it and nothing sets it again.
        elPlacedCallLogsEntry.getChild(XML_NAMESPACE_VALUE, CALLLOGID).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objPlacedCallLogsEntry.setCallLogId(body);
            }
        });
        elPlacedCallLogsEntry.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // The entry is cloned because objPlacedCallLogsEntry is reused for the next placed
                // entry. Text fields are cleared when each entry starts.
                objPlaced.addCallLogsEntry(objPlacedCallLogsEntry.clone());
            }
        });
        
        // Mirrors the placed block for received calls, with a separate scratch entry and
        // container.
        final CallLogsEntries objReceived = new CallLogsEntries();
        objCallLogs.setReceived(objReceived);
        final Element elReceived = elCallLogs.getChild(XML_NAMESPACE_VALUE, RECEIVED);
        final CallLogsEntry objReceivedCallLogsEntry = new CallLogsEntry();
        final Element elReceivedCallLogsEntry = elReceived.getChild(XML_NAMESPACE_VALUE, CALL_LOGS_ENTRY);
        elReceivedCallLogsEntry.setStartElementListener(clearedOnStart(objReceivedCallLogsEntry));
        elReceivedCallLogsEntry.getChild(XML_NAMESPACE_VALUE, COUNTRY_CODE).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Same integer conversion as for placed entries, so a bad country code here also
                // aborts the whole parse.
                objReceivedCallLogsEntry.setCountryCode(new Integer(body));
            }
        });
        elReceivedCallLogsEntry.getChild(XML_NAMESPACE_VALUE, PHONE_NUMBER).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objReceivedCallLogsEntry.setPhoneNumber(body);
            }
        });
        elReceivedCallLogsEntry.getChild(XML_NAMESPACE_VALUE, NAME).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objReceivedCallLogsEntry.setName(body);
            }
        });
        elReceivedCallLogsEntry.getChild(XML_NAMESPACE_VALUE, TIME).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objReceivedCallLogsEntry.setTime(body);
            }
        });
        // Fires after the entry's children have been processed, then copies the scratch entry into
        // the received list.
        elReceivedCallLogsEntry.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                objReceived.addCallLogsEntry(objReceivedCallLogsEntry.clone());
            }
        });
        
        // Mirrors the placed block for missed calls, again with its own scratch entry so
        // interleaved sections cannot mix values.
        final CallLogsEntries objMissed = new CallLogsEntries();
        objCallLogs.setMissed(objMissed);
        final Element elMissed = elCallLogs.getChild(XML_NAMESPACE_VALUE, MISSED);
        final CallLogsEntry objMissedCallLogsEntry = new CallLogsEntry();
        final Element elMissedCallLogsEntry = elMissed.getChild(XML_NAMESPACE_VALUE, CALL_LOGS_ENTRY);
        elMissedCallLogsEntry.setStartElementListener(clearedOnStart(objMissedCallLogsEntry));
        elMissedCallLogsEntry.getChild(XML_NAMESPACE_VALUE, COUNTRY_CODE).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objMissedCallLogsEntry.setCountryCode(new Integer(body));
            }
        });
        elMissedCallLogsEntry.getChild(XML_NAMESPACE_VALUE, PHONE_NUMBER).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objMissedCallLogsEntry.setPhoneNumber(body);
            }
        });
        elMissedCallLogsEntry.getChild(XML_NAMESPACE_VALUE, NAME).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objMissedCallLogsEntry.setName(body);
            }
        });
        elMissedCallLogsEntry.getChild(XML_NAMESPACE_VALUE, TIME).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objMissedCallLogsEntry.setTime(body);
            }
        });
        elMissedCallLogsEntry.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // The clone keeps this missed entry's values after the scratch object is reused
                // for the next missed entry.
                objMissed.addCallLogsEntry(objMissedCallLogsEntry.clone());
            }
        });

        // The whole call log tree is registered before this point. Listeners added after Xml.parse
        // starts would miss events already delivered.
        final InputStream is = new ByteArrayInputStream(stringCallLogs.getBytes());
        Xml.parse(is, XML_ENCODING, elCallLogs.getContentHandler());
        return objCallLogs;
    }    
    
    /**
     * Reads one page of the enterprise directory: paging counters from the root's children, then
     * one cloned DirectoryDetails per entry inside the enterprise directory element.
     */
    public static Enterprise parseEnterprise(final String stringEnterprise) throws Exception {
        final Enterprise objEnterprise = new Enterprise();
        final RootElement elEnterprise = new RootElement(XML_NAMESPACE_VALUE, ENTERPRISE);
        elEnterprise.getChild(XML_NAMESPACE_VALUE, START_INDEX).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Each paging counter is converted with new Integer. A body of "10" gives 10,
                // while an empty body or text such as "ten" throws NumberFormatException and
                // aborts the parse.
                objEnterprise.setStartIndex(new Integer(body));
            }
        });
        elEnterprise.getChild(XML_NAMESPACE_VALUE, NUMBER_OF_RECORDS).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objEnterprise.setNumberOfRecords(new Integer(body));
            }
        });
        elEnterprise.getChild(XML_NAMESPACE_VALUE, TOTAL_AVAILABLE_RECORDS).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objEnterprise.setTotalAvailableRecords(new Integer(body));
            }
        });
        
        // Attached before parsing, so a page with no directory element returns an empty directory
        // rather than null.
        final EnterpriseDirectory objEnterpriseDirectory = new EnterpriseDirectory();
        objEnterprise.setEnterpriseDirectory(objEnterpriseDirectory);
        final Element elEnterpriseDirectory = elEnterprise.getChild(XML_NAMESPACE_VALUE, ENTERPRISE_DIRECTORY);
        // A single scratch DirectoryDetails is reused for every entry. Its fields are cleared when
        // each entry starts, so a field that an entry omits is null.
        final DirectoryDetails objDirectoryDetails = new DirectoryDetails();
        // Child listeners hang off this element, so only details nested directly inside the
        // enterprise directory element are collected.
        final Element elDirectoryDetails = elEnterpriseDirectory.getChild(XML_NAMESPACE_VALUE, DIRCTORY_DETAILS);
        elDirectoryDetails.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                objDirectoryDetails.setUserId(null);
                objDirectoryDetails.setFirstName(null);
                objDirectoryDetails.setLastName(null);
                objDirectoryDetails.setGroupId(null);
                objDirectoryDetails.setNumber(null);
                objDirectoryDetails.setExtension(null);
            }
        });
        elDirectoryDetails.getChild(XML_NAMESPACE_VALUE, USER_ID).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objDirectoryDetails.setUserId(body);
            }
        });
        elDirectoryDetails.getChild(XML_NAMESPACE_VALUE, FIRST_NAME).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objDirectoryDetails.setFirstName(body);
            }
        });
        // XsiNames.LAST_NAME is the same constant the static import provides. The qualified form
        // resolves to the same element name.
        elDirectoryDetails.getChild(XML_NAMESPACE_VALUE, XsiNames.LAST_NAME).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objDirectoryDetails.setLastName(body);
            }
        });
        elDirectoryDetails.getChild(XML_NAMESPACE_VALUE, GROUP_ID).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objDirectoryDetails.setGroupId(body);
            }
        });
        elDirectoryDetails.getChild(XML_NAMESPACE_VALUE, NUMBER).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objDirectoryDetails.setNumber(body);
            }
        });
        elDirectoryDetails.getChild(XML_NAMESPACE_VALUE, EXTENSION).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                objDirectoryDetails.setExtension(body);
            }
        });
        // Runs once per directory entry, after all of its child text listeners. Cloning keeps this
        // entry's values apart from the scratch object that the next entry overwrites.
        elDirectoryDetails.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                objEnterpriseDirectory.addDirectoryDetails(objDirectoryDetails.clone());
            }
        });
        
        // Same synchronous parse step as the other methods. When it returns, the paging counters
        // and all cloned directory entries are in objEnterprise.
        final InputStream is = new ByteArrayInputStream(stringEnterprise.getBytes());
        Xml.parse(is, XML_ENCODING, elEnterprise.getContentHandler());
        return objEnterprise;
    }        
}
