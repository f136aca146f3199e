/*
 * Converts address book entries between the SOAP form and the app's GenbandContactDataObject.
 * toDataObject reads each tagged field through SopiClient.getProperty, which gives "" for an
 * absent field. The two list methods apply it to every entry, and only toDataObjects adds
 * presence. fromDataObject goes the other way and builds an AddressBookEntryDO to send. The tag
 * strings must equal the SOAP property names, which are also the names AddressBookEntryDO reports.
 */
package com.lanvino.common.util.genband.adrbook;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject.ContactType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.util.genband.SopiClient;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class AddrBookObjectConversion {

	// tags for name/value pairs for Genband Address Book Entry Data Object
	static private String NAME				  = "name";	
	/**
	 * Each tag is the property name looked up in the SOAP entry.
	 */
	static private String BUDDY				  = "buddy";				
	static private String BUSINESSPHONENUMBER = "businessPhoneNumber";		
	static private String EMAILADDRESS		  = "emailAddress";		
	static private String FAX					= "fax";	
	static private String FIRSTNAME			  = "firstName";	
	static private String HOMEPHONENUMBER	  = "homePhoneNumber";	
	static private String LASTNAME			  = "lastName";	
	static private String MOBILE				= "mobile";	
	static private String PAGER				  = "pager";	
	static private String PHOTOURL			  = "photoURL";	
	static private String PRIMARYCONTACT	  = "primaryContact";	
	
	static private String BACK_LIMITER                 = ";";

	/**
	 * Boolean.valueOf treats only "true", in any case, as true, so a missing buddy field ("")
	 * becomes false. The arguments must follow the GenbandContactDataObject constructor's order.
	 */
	public static GenbandContactDataObject toDataObject(ContactType contactType, SoapObject addressBookEntryDO, String accountId) {
		GenbandContactDataObject addressBookEntry = new GenbandContactDataObject (
				contactType,
				SopiClient.getProperty(addressBookEntryDO, NAME),
				-1, 
				accountId,
				Boolean.valueOf(SopiClient.getProperty(addressBookEntryDO, BUDDY)).booleanValue(),
				SopiClient.getProperty(addressBookEntryDO, BUSINESSPHONENUMBER),
				SopiClient.getProperty(addressBookEntryDO, EMAILADDRESS),
				SopiClient.getProperty(addressBookEntryDO, FAX),
				SopiClient.getProperty(addressBookEntryDO, FIRSTNAME),
				SopiClient.getProperty(addressBookEntryDO, HOMEPHONENUMBER),
				SopiClient.getProperty(addressBookEntryDO, LASTNAME),
				SopiClient.getProperty(addressBookEntryDO, MOBILE),
				SopiClient.getProperty(addressBookEntryDO, PAGER),
				SopiClient.getProperty(addressBookEntryDO, PHOTOURL),
				SopiClient.getProperty(addressBookEntryDO, PRIMARYCONTACT));
		
		return addressBookEntry;
	}

	/**
	 * A null list gives an empty list. Account must be non-null whenever the list has entries,
	 * because its nickname is used as the account id and it is passed to each Presence.
	 */
	public static List<GenbandContactDataObject> toDataObjects(ContactType contactType, List<SoapObject> addressBookEntryDOList, Account account) {
		List<GenbandContactDataObject> listContactDataObjects = null;
		

		if (addressBookEntryDOList == null) {
			listContactDataObjects = new ArrayList<GenbandContactDataObject>(0);
		} else {
			listContactDataObjects = new ArrayList<GenbandContactDataObject>(addressBookEntryDOList.size());
			GenbandContactDataObject lContact = null;
			
			for (int i=0; i < addressBookEntryDOList.size() ; i++) {
				lContact = toDataObject(contactType, addressBookEntryDOList.get(i), account.getNickname());
				
				// buddies with a primary contact start out with offline presence
				if (lContact.isBuddy() && !TextUtils.isEmpty(lContact.getPrimaryContact())) {
					Presence lPresence = new Presence(lContact.getPrimaryContact(), account);
					lPresence.setStatus(EPresenceStatus.eOffline);
					lContact.setPresence(lPresence);
				}
				
				listContactDataObjects.add(lContact);
			}	
		}

		return listContactDataObjects;
	}

	// version that is used for search since we don't need to have the account
	public static List<GenbandContactDataObject> toDataObjectsOptimized(ContactType contactType, List<SoapObject> addressBookEntryDOList, String accountName) {
		// Same conversion as toDataObjects, but it sets no presence and takes the account name
		// directly. A null list again gives an empty list.
		List<GenbandContactDataObject> listContactDataObjects = null;
		

		if (addressBookEntryDOList == null) {
			listContactDataObjects = new ArrayList<GenbandContactDataObject>(0);
		} else {
			listContactDataObjects = new ArrayList<GenbandContactDataObject>(addressBookEntryDOList.size());
			GenbandContactDataObject lContact = null;
			
			for (int i=0; i < addressBookEntryDOList.size() ; i++) {
				lContact = toDataObject(contactType, addressBookEntryDOList.get(i), accountName);
				listContactDataObjects.add(lContact);
			}	
		}

		return listContactDataObjects;
	}
    
		
	/**
	 * Copies the twelve fields in the order the AddressBookEntryDO constructor declares them.
	 * Reordering either side would put values in the wrong fields.
	 */
	public static AddressBookEntryDO fromDataObject(GenbandContactDataObject contact) {
		return new AddressBookEntryDO(contact.getName(),
				contact.isBuddy(),
				contact.getBusinessPhoneNumber(),
				contact.getEmailAddress(),
				contact.getFax(),
				contact.getFirstName(),
				contact.getHomePhoneNumber(),
				contact.getLastName(),
				contact.getMobile(),
				contact.getPager(),
				contact.getPhotoURL(),
				contact.getPrimaryContact());
	}
}
