/*
 * Static helpers that send ksoap2 SOAP 1.1 requests to add, modify, remove and fetch address book
 * entries, and to run GAB searches by name, phone number or user name. Every method except
 * getAddressBook builds its request the same way: it wraps a data object in a PropertyInfo, adds
 * it to a SoapObject in the server's namespace, puts that on an envelope and registers a class
 * mapping for each complex type. It then hands the envelope to SopiClient.call, with the endpoint
 * formed as server plus a service name. Search and fetch results are cast to a list of SoapObject
 * and converted by AddrBookObjectConversion. Every failure is rethrown as the declared exception,
 * carrying only the original message.
 */
package com.lanvino.common.util.genband.adrbook;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.SopiClient;

import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class AddressBookSopiClient
{
	/**
	 * Upper bound on how many items a search asks for; NUMBER_OF_ITEMS copies it once, at class
	 * initialisation.
	 */
	private static int MAX_NUMBER_OF_ITEMS = 1000;
	/**
	 * Used as the stop value of every search's StartStopDO, so each search asks for the window 0
	 * to 1000. Both fields are static and non-final, so a change here affects all three searches.
	 */
	private static int NUMBER_OF_ITEMS = MAX_NUMBER_OF_ITEMS;

	/**
	 * Appended to the server string with no separator to form the endpoint, so the server value
	 * must already end in whatever separator the path needs.
	 */
	private static String ADDRESS_BOOK_USER_SERVICE = "AddressBookUserService";
	private static String GAB_USER_SERVICE = "GABUserService";

	/**
	 * Each *_DO name serves twice: as the PropertyInfo element name and as the type name in
	 * addMapping, so the two must stay identical for ksoap2 to match the object to its class.
	 */
	private static String ADDRESS_BOOKENTRY_DO = "AddressBookEntryDO";

	private static String ADDR_BOOK_ENTRY_NATURAL_KEY_DO = "AddrBookEntryNaturalKeyDO";

	private static String SEARCH_CRITERIA_DO = "SearchCriteriaDO";
	private static String START_STOP_DO = "StartStopDO";

	/**
	 * Each method name is used both as the SoapObject's name and as the method argument to
	 * SopiClient.call.
	 */
	private static String MODIFY_ADDRESS_BOOK_ENTRY_METHOD = "modifyAddressBookEntry";
	private static String REMOVE_ADDRESS_BOOK_ENTRY_METHOD = "removeAddressBookEntry";
	private static String ADD_ADDRESS_BOOK_ENTRY_METHOD = "addAddressBookEntry";
	private static String GET_ADDRESS_BOOK_METHOD = "getAddressBook";
	private static String SEARCH_GAB_BY_NAME_RANGE_METHOD = "searchGABByNameRange";
	private static String SEARCH_GAB_BY_PHONE_NUMBER_RANGE_METHOD = "searchGABByPhoneNumberRange";
	private static String SEARCH_GAB_BY_USER_NAME_RANGE_METHOD = "searchGABByUserNameRange";

	/**
	 * Unlike the other methods, this builds no envelope; it uses the call overload that takes only
	 * the method name and has no request properties.
	 */
	public static List<GenbandContactDataObject> getAddressBook(String userName, 
			String password, String server, String httpUserAgent, boolean ignoreSopiCertVerify, Account account) throws GenbandException
	{

		Object response = null;
		try
		{
			// The same endpoint string is passed for both of the two service arguments.
			response = SopiClient.call(server, GET_ADDRESS_BOOK_METHOD, userName,
					password, server + ADDRESS_BOOK_USER_SERVICE, server
							+ ADDRESS_BOOK_USER_SERVICE, httpUserAgent,
					ignoreSopiCertVerify);
		}
		catch (Exception e)
		{
			// Only the message is carried over; the original exception is not attached as a cause.
			throw new GenbandException(e.getMessage());
		}

		// Only the List type is checked at runtime; a list holding anything but SoapObject fails
		// later, inside the conversion.
		@SuppressWarnings("unchecked")
		List<SoapObject> soapObjects = (List<SoapObject>) response;
		
		// Results are tagged ePab and tied to the given Account, whereas the searches pass only an
		// account id string.
		return AddrBookObjectConversion.toDataObjects(GenbandContactDataObject.ContactType.ePab, soapObjects,  account);
	}

	/**
	 * Converts the contact into an AddressBookEntryDO and sends it as the single argument of the
	 * add call; nothing is returned on success.
	 */
	public static void addAddressBookEntry(String userName, String password,
			String server, GenbandContactDataObject dataObject, String httpUserAgent, boolean ignoreSopiCertVerify)
			throws GenbandException
	{
		AddressBookEntryDO newAddressBookEntryDO = AddrBookObjectConversion
				.fromDataObject(dataObject);

		// Setting the type to the object's own class makes ksoap2 serialize it as a complex
		// element named ADDRESS_BOOKENTRY_DO.
		PropertyInfo newAddressBookEntryDOPropertyInfo = new PropertyInfo();
		newAddressBookEntryDOPropertyInfo.setName(ADDRESS_BOOKENTRY_DO);
		newAddressBookEntryDOPropertyInfo.setValue(newAddressBookEntryDO);
		newAddressBookEntryDOPropertyInfo.setType(newAddressBookEntryDO
				.getClass());

		// Add newAddressBookEntryDOPropertyInfo to a SoapObject.
		SoapObject request = new SoapObject(server,
				ADD_ADDRESS_BOOK_ENTRY_METHOD);
		request.addProperty(newAddressBookEntryDOPropertyInfo);

		// Create the header and message related information.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// The request must be set on the envelope, and the mapping below registered, before the
		// call; without the mapping ksoap2 has no class bound to ADDRESS_BOOKENTRY_DO.
		envelope.setOutputSoapObject(request);

		// Set up the mapping.
		envelope.addMapping(server, ADDRESS_BOOKENTRY_DO,
				new AddressBookEntryDO().getClass());
		
		try
		{
			SopiClient.call(
					envelope, server, ADD_ADDRESS_BOOK_ENTRY_METHOD, userName, password,
					server + ADDRESS_BOOK_USER_SERVICE, server
							+ ADDRESS_BOOK_USER_SERVICE, httpUserAgent, ignoreSopiCertVerify);
		}
		catch (Exception e)
		{
			throw new GenbandException(e.getMessage());
		}
	}

	/**
	 * Replaces the address book entry with the given name in the PBX with
	 * the values of the given data object.
	 */

	public static void modifyAddressBookEntryService(String userName,
			String password, String server, String addressBookEntryName,
			GenbandContactDataObject dataObject, String httpUserAgent, boolean ignoreSopiCertVerify)
			throws GenbandException
	{
		// The data object supplies the new values, while the entry to replace is chosen only by
		// addressBookEntryName through the natural key.
		AddressBookEntryDO modifyAddressBookEntryDO = AddrBookObjectConversion
				.fromDataObject(dataObject);

		// The key object carries just the name; that name, not any field of the data object,
		// identifies the entry on the server.
		AddrBookEntryNaturalKeyDO addrBookEntryNaturalKeyDO = new AddrBookEntryNaturalKeyDO();
		addrBookEntryNaturalKeyDO.setName(addressBookEntryName);

		PropertyInfo addrBookEntryNaturalKeyDOPropertyInfo = new PropertyInfo();
		addrBookEntryNaturalKeyDOPropertyInfo.setName(ADDR_BOOK_ENTRY_NATURAL_KEY_DO);
		addrBookEntryNaturalKeyDOPropertyInfo.setValue(addrBookEntryNaturalKeyDO);
		addrBookEntryNaturalKeyDOPropertyInfo.setType(addrBookEntryNaturalKeyDO.getClass());

		PropertyInfo modifiedAddressBookEntryDOPropertyInfo = new PropertyInfo();
		modifiedAddressBookEntryDOPropertyInfo
				.setName(ADDRESS_BOOKENTRY_DO);
		modifiedAddressBookEntryDOPropertyInfo
				.setValue(modifyAddressBookEntryDO);
		modifiedAddressBookEntryDOPropertyInfo
				.setType(modifyAddressBookEntryDO.getClass());

		// Add modifiedAddressBookEntryPropertyInfo to a SoapObject.
		SoapObject request = new SoapObject(server,
				MODIFY_ADDRESS_BOOK_ENTRY_METHOD);
		// Properties are sent in the order they are added: the key first, then the replacement
		// entry.
		request.addProperty(addrBookEntryNaturalKeyDOPropertyInfo);
		request.addProperty(modifiedAddressBookEntryDOPropertyInfo);

		// Create the header and message related information.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		// Both complex types need a mapping, because this request carries two different DO
		// classes.
		envelope.addMapping(server, ADDR_BOOK_ENTRY_NATURAL_KEY_DO, new AddrBookEntryNaturalKeyDO().getClass());
		
		// Set up the mapping.
		envelope.addMapping(server, ADDRESS_BOOKENTRY_DO,
				new AddressBookEntryDO().getClass());
		
		try
		{
			SopiClient.call(
					envelope, server, MODIFY_ADDRESS_BOOK_ENTRY_METHOD, userName, password,
					server + ADDRESS_BOOK_USER_SERVICE, server
							+ ADDRESS_BOOK_USER_SERVICE, httpUserAgent, ignoreSopiCertVerify);
		}
		catch (Exception e)
		{
			throw new GenbandException(e.getMessage());
		}
	}

	/**
	 * Removal needs only the key built from the entry name; no contact data is sent.
	 */
	public static void deleteAddressBookEntryService(String userName, String password,
			String server, String addressBookEntryName, String httpUserAgent, boolean ignoreSopiCertVerify)
			throws GenbandException
	{
		AddrBookEntryNaturalKeyDO addrBookEntryNaturalKeyDO = new AddrBookEntryNaturalKeyDO();
		addrBookEntryNaturalKeyDO.setName(addressBookEntryName);

		PropertyInfo addrBookEntryNaturalKeyDOPropertyInfo = new PropertyInfo();
		addrBookEntryNaturalKeyDOPropertyInfo.setName(ADDR_BOOK_ENTRY_NATURAL_KEY_DO);
		addrBookEntryNaturalKeyDOPropertyInfo.setValue(addrBookEntryNaturalKeyDO);
		addrBookEntryNaturalKeyDOPropertyInfo.setType(addrBookEntryNaturalKeyDO.getClass());

		// Add addrBookEntryNaturalKeyDOPropertyInfo to a SoapObject.
		SoapObject request = new SoapObject(server,
				REMOVE_ADDRESS_BOOK_ENTRY_METHOD);
		request.addProperty(addrBookEntryNaturalKeyDOPropertyInfo);

		// Create the header and message related information.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		envelope.addMapping(server, ADDR_BOOK_ENTRY_NATURAL_KEY_DO, new AddrBookEntryNaturalKeyDO().getClass());
		
		// Nothing is read from the response; success means only that the call did not throw.
		try
		{

			SopiClient.call(
					envelope, server, REMOVE_ADDRESS_BOOK_ENTRY_METHOD, userName, password,
					server + ADDRESS_BOOK_USER_SERVICE, server
							+ ADDRESS_BOOK_USER_SERVICE, httpUserAgent, ignoreSopiCertVerify);
		}
		catch (Exception e)
		{
			throw new GenbandException(e.getMessage());

		}
	}

	/**
	 * Searches by name within the window 0 to NUMBER_OF_ITEMS against the GAB service, and
	 * converts the matches to eGab contacts for accountId.
	 */
	public static List<GenbandContactDataObject> searchGABByNameRange(String userName, String password,
			String server, String searchCriteriaString, String httpUserAgent, boolean ignoreSopiCertVerify, 
			final String accountId) throws GenbandException
	{
		// Set up property for searchCriteriaDO.
		SearchCriteriaDO searchCriteriaDO = new SearchCriteriaDO();
		// The search string is passed through unchanged; no trimming or null check is done here.
		searchCriteriaDO.setSearchCriteria(searchCriteriaString);

		PropertyInfo searchCriteriaDOPropertyInfo = new PropertyInfo();
		searchCriteriaDOPropertyInfo.setName(SEARCH_CRITERIA_DO);
		searchCriteriaDOPropertyInfo.setValue(searchCriteriaDO);
		searchCriteriaDOPropertyInfo.setType(searchCriteriaDO.getClass());

		// Set up property for startStopDO.
		StartStopDO startStopDO = new StartStopDO(0, NUMBER_OF_ITEMS);
		// The window starts at 0 on every call, so these methods never request a later page.
		PropertyInfo startStopDOPropertyInfo = new PropertyInfo();
		startStopDOPropertyInfo.setName(START_STOP_DO);
		startStopDOPropertyInfo.setValue(startStopDO);
		startStopDOPropertyInfo.setType(startStopDO.getClass());

		// Add searchCriteriaDOPropertyInfo to soapObject.
		SoapObject request = new SoapObject(server,
				SEARCH_GAB_BY_NAME_RANGE_METHOD);
		// The criteria go first and the window second, matching the order in which they were
		// added.
		request.addProperty(searchCriteriaDOPropertyInfo);
		request.addProperty(startStopDOPropertyInfo);

		// Create the header and message related information.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		// Set up the mapping.
		envelope.addMapping(server, SEARCH_CRITERIA_DO,
				new SearchCriteriaDO().getClass());
		// StartStopDO needs its own mapping next to SearchCriteriaDO's, because both complex types
		// travel in one request.
		envelope
				.addMapping(server, START_STOP_DO, new StartStopDO().getClass());

		Object response = null;

		try
		{

			// Searches use the GAB_USER_SERVICE endpoint instead of the address book service.
			response = SopiClient.call(envelope, server,
					SEARCH_GAB_BY_NAME_RANGE_METHOD, userName, password,
					server + GAB_USER_SERVICE, server + GAB_USER_SERVICE, httpUserAgent, ignoreSopiCertVerify);
		}
		catch (XmlPullParserException e)
		{
			// A response that can't be parsed is reported without a message.
			throw new GenbandException(null);
		}
		catch (Exception e)
		{
			// The XmlPullParserException clause must stay above this one, because Java rejects a
			// subclass catch placed after its superclass.
			throw new GenbandException(e.getMessage());
		}

		@SuppressWarnings("unchecked")
		List<SoapObject> soapObjects = (List<SoapObject>) response;

		// toDataObjectsOptimized takes only the account id string, not an Account.
		return AddrBookObjectConversion.toDataObjectsOptimized(GenbandContactDataObject.ContactType.eGab, soapObjects,  accountId);
	}

	/**
	 * Same request shape as the name search, with a different method name; here a parse failure
	 * keeps its message instead of being reported without one.
	 */
	public static List<GenbandContactDataObject> searchGABByPhoneNumberRange(String userName, String password,
			String server, String searchCriteriaString, String httpUserAgent, boolean ignoreSopiCertVerify, 
			final String accountId) throws GenbandException
	{
		// Set up property for searchCriteriaDO.
		SearchCriteriaDO searchCriteriaDO = new SearchCriteriaDO();
		searchCriteriaDO.setSearchCriteria(searchCriteriaString);

		PropertyInfo searchCriteriaDOPropertyInfo = new PropertyInfo();
		searchCriteriaDOPropertyInfo.setName(SEARCH_CRITERIA_DO);
		searchCriteriaDOPropertyInfo.setValue(searchCriteriaDO);
		searchCriteriaDOPropertyInfo.setType(searchCriteriaDO.getClass());

		// Set up property for startStopDO.
		StartStopDO startStopDO = new StartStopDO(0, NUMBER_OF_ITEMS);
		PropertyInfo startStopDOPropertyInfo = new PropertyInfo();
		startStopDOPropertyInfo.setName(START_STOP_DO);
		startStopDOPropertyInfo.setValue(startStopDO);
		startStopDOPropertyInfo.setType(startStopDO.getClass());

		// Add searchCriteriaDOPropertyInfo to soapObject.
		SoapObject request = new SoapObject(server,
				SEARCH_GAB_BY_PHONE_NUMBER_RANGE_METHOD);
		request.addProperty(searchCriteriaDOPropertyInfo);
		request.addProperty(startStopDOPropertyInfo);

		// Create the header and message related information.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		// Set up the mapping.
		envelope.addMapping(server, SEARCH_CRITERIA_DO,
				new SearchCriteriaDO().getClass());
		envelope
				.addMapping(server, START_STOP_DO, new StartStopDO().getClass());

		Object response = null;

		try
		{
			response = SopiClient.call(
					envelope, server, SEARCH_GAB_BY_PHONE_NUMBER_RANGE_METHOD, userName, password,
					server + GAB_USER_SERVICE, server + GAB_USER_SERVICE, httpUserAgent, ignoreSopiCertVerify);
		}
		catch (Exception e)
		{
			throw new GenbandException(e.getMessage());

		}

		@SuppressWarnings("unchecked")
		List<SoapObject> soapObjects = (List<SoapObject>) response;

		// Each result is tagged eGab, as in the other two searches.
		return AddrBookObjectConversion.toDataObjectsOptimized(GenbandContactDataObject.ContactType.eGab, soapObjects,  accountId);
	}
	
	/**
	 * Same as the other two searches except for the method name; the criteria string is
	 * interpreted by the server.
	 */
	public static List<GenbandContactDataObject> searchGABByUserNameRange(String userName, String password,
			String server, String searchCriteriaString, String httpUserAgent, boolean ignoreSopiCertVerify, 
			final String accountId) throws GenbandException
	{
		// Set up property for searchCriteriaDO.
		SearchCriteriaDO searchCriteriaDO = new SearchCriteriaDO();
		searchCriteriaDO.setSearchCriteria(searchCriteriaString);

		PropertyInfo searchCriteriaDOPropertyInfo = new PropertyInfo();
		searchCriteriaDOPropertyInfo.setName(SEARCH_CRITERIA_DO);
		searchCriteriaDOPropertyInfo.setValue(searchCriteriaDO);
		searchCriteriaDOPropertyInfo.setType(searchCriteriaDO.getClass());

		// Set up property for startStopDO.
		StartStopDO startStopDO = new StartStopDO(0, NUMBER_OF_ITEMS);
		PropertyInfo startStopDOPropertyInfo = new PropertyInfo();
		startStopDOPropertyInfo.setName(START_STOP_DO);
		startStopDOPropertyInfo.setValue(startStopDO);
		startStopDOPropertyInfo.setType(startStopDO.getClass());

		// Add searchCriteriaDOPropertyInfo to soapObject.
		SoapObject request = new SoapObject(server,
				SEARCH_GAB_BY_USER_NAME_RANGE_METHOD);
		request.addProperty(searchCriteriaDOPropertyInfo);
		request.addProperty(startStopDOPropertyInfo);

		// Create the header and message related information.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		// Set up the mapping.
		envelope.addMapping(server, SEARCH_CRITERIA_DO,
				new SearchCriteriaDO().getClass());
		envelope
				.addMapping(server, START_STOP_DO, new StartStopDO().getClass());

		Object response = null;

		try
		{
			response = SopiClient.call(
					envelope, server, SEARCH_GAB_BY_USER_NAME_RANGE_METHOD, userName, password,
					server + GAB_USER_SERVICE, server + GAB_USER_SERVICE, httpUserAgent, ignoreSopiCertVerify);
		}
		catch (Exception e)
		{
			throw new GenbandException(e.getMessage());

		}

		@SuppressWarnings("unchecked")
		List<SoapObject> soapObjects = (List<SoapObject>) response;

		return AddrBookObjectConversion.toDataObjectsOptimized(GenbandContactDataObject.ContactType.eGab, soapObjects,  accountId);
	}
}
