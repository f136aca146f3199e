package com.lanvino.voip.uicontroller.contact.local;

import android.app.Activity;
import android.database.Cursor;

import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public interface IContactsUICtrlEvents extends IUICtrlEvents 
{  
    /**
     * The contacts UI controller keeps no screen state of its own.
     */
    public enum EContactsUIState implements IUIStateEnum {
    }

    /**
     * Stores the contact shown on the view and edit screens until it is replaced.
     */
    public void setContactForScreens(ContactFullInfo aContactFullInfo);
    public ContactFullInfo getContactForScreens();

    public boolean getForceIntercept();
    public boolean searchContactActivity(Activity activity);
    
    public ContactData getContactByNumber(String number);
    public ContactData getCachedContactData(int id);
    /**
     * A null old contact makes this a create; returns whether the save succeeded.
     */
    public boolean saveContactChanges(ContactFullInfo aOldContactFullInfo, ContactFullInfo aContactFullInfo);
    public ContactFullInfo getFullContactData(int aContactId);
    public String getDisplayName(int cid);
    public boolean isNumberExistingInContacts(String number);
    public int getContactIDByNumber(String number);
    public boolean deleteContact(int cid);
    public int getNumberOfContactsByPhoneNumber(String number);    
    public Presence getPresence(int aContactId);
    
    public ContactData getContactByNumberAndName(String number, String name);
    
    public boolean isCursorLoaded();
    public void setCursorLoaded(boolean isLoaded);
    
    public void updateContactsInBackground();

    Collection<? extends ContactData> getContacts();
    
    public void requestContactsUpdate(Cursor aNativeContacts, Map<String, FacebookContactDataObject> fbFriends);
    
    public FacebookContactDataObject getFacebookDataByContactId(int contactId);
    public Cursor getExistingCursor();

	/**
	 * Names here say Contact while the controller calls use Contacts; callers must use these
	 * spellings.
	 */
	public boolean areAllContactSentToUI();

	public void setFilterText(String query);
	public void setAllContactSentToUI(boolean areSent);

	public String getFilterText();

	public void resortList();


	/**
	 * Loads contact photos starting at the given list position.
	 */
	public void loadPhotos(int startPosition);
	public void loadPhotos(int startPosition, boolean loadOnResume);
	
	public ContactFullInfo getFullDataForFbMergedContact(ContactData data);
	
	public ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int id);	    
	public ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int id);	    
	public String getFormattedPhoneNumberForDataId(long dataId);
	public ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String query, int limit);
	
    /**
     * Returns first looked phone number with star label. If none exists, returns first available phone No.
     * If no phone numbers exists, when returns null/
     */
    PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo mContact);

    /**
     *  Returns sorted array of contacts changes based on text search. 
     *  Case-insensitive. One change is removing and inserting new one.
     *  It has search groups: name, number, team. If there are several different matches in groups,
     *  they will appear as additional changes, grouped and sorted.
     */
    int[] searchContacts (String filterText);
    
    public boolean isUpdateInProgress();


}
