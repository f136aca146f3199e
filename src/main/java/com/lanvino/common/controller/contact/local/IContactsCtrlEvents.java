/*
 * Contract for the local contacts controller as seen by its callers. It covers lookups of contacts
 * by id, number, name or Facebook uid, formatted and typed phone numbers, searching and filter
 * text, the cursor the contact list is built from, background refresh and photo loading, deletion,
 * and flags that track whether the list has reached the UI. Results come back either as contact
 * objects or as the two small pair types in this package, one holding a contact with a PhoneNumber
 * and one holding only an id with a number string.
 */
package com.lanvino.common.controller.contact.local;

import android.database.Cursor;

import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public interface IContactsCtrlEvents 
{
	// Returns user's extension and domain
    public String getExtensionAndDomainForUser(int aDomain);
    
    public ContactData getContactByNumberAndName(final String phoneNumber, final String facebookUid);
    public ContactData getContactFullName(ContactDataBase aContactDataBase);
    
    ContactData getContactByNumber(String aNumber);
    public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo aContactFullInfo);
    /**
     * Each entry pairs a PhoneNumber with the ContactData it belongs to, so callers can show a
     * number together with its owner.
     */
    public ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int aContactId);
    public String getFormattedPhoneNumberForDataId(long aDataId);
    
	ContactData getContactById(int aId);
    /**
     * Declared next to getContactById as a second lookup by the same id, one that goes by the
     * controller's cache.
     */
    ContactData getCachedContactById(int aId);
    ContactDataBase getBaseContactById(int aId);
    
    ContactDataBase getBaseContactDataForNumber(String aNumberStripped);
    
    public String getPhoneTypeForNumber(String aNumber, int aType);
    public ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int aId);
    public FacebookContactDataObject getFacebookDataByContactId(int auid);

    Collection<? extends ContactData> getContacts();
    
    public void updateContactsInBackground();
    
    /**
     * Setter for the loaded state that isCursorLoaded reports.
     */
    public void setCursorLoaded(boolean cursorLoaded);
    public Cursor getExistingCursor();
    public boolean isUpdateInProgress();
    public int getNumberOfContacts();
    
    public boolean deleteContactById(int aId);
    
    void loadPhotos(int aStartAt);
    
    void loadPhotos(int aStartAt, boolean aLoadSmallPhotos);
    
    int getNumberOfContactsByPhoneNumber(String number);
    /**
     * Returns the lighter pair type, which carries only the contact id and the number string, with
     * no contact object.
     */
    ArrayList<ContactIDPhoneNumberPair> getListOfIdsByPhoneNumber(String aNumber);
    public ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String aFilterText, int aNumberFilterFlags);
    public int[] searchContacts(String aFilterText);
    
    public boolean isCursorLoaded();
    public void setFilterText(String aText);
    
    public int getContactID(String number);
    
    public String getContactNameById(int aId);
    
    /**
     * Takes the contacts cursor together with Facebook data in a map keyed by string.
     */
    public void requestContactsUpdate(Cursor aCursor, Map<String, FacebookContactDataObject> contactFacebookData);
    /**
     * Getter for the flag that setAllContactsSentToUI sets.
     */
    public boolean areAllContactsSentToUI();
    public void setAllContactsSentToUI(boolean flag);
    public void resortList();
    
    public String getRingTone(String aNumberStripped);
    
    public String getFilterText();

}
