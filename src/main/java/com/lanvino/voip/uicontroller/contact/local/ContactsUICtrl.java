/*
 * Serves the contact screens as a facade over the contacts controller and the buddy controller.
 * The constructor attaches it as an observer of the contacts controller, and onUiCtrlShutDown
 * detaches it. Load, list-change and delete callbacks are re-sent to UI observers through
 * notifyObserver. Most queries forward unchanged to the contacts controller. It also holds the
 * contact shown or edited on the contact screens. On save it pushes display name and photo changes
 * to the matching buddy, then requests a background refresh of the contact list.
 */
package com.lanvino.voip.uicontroller.contact.local;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Provides UI-independent logic for contacts views; most methods forward to the contacts controller.
 */

public class ContactsUICtrl extends 
        SpecUICtrl<IContactsUICtrlObserver, IContactsUICtrlEvents, IContactsUICtrlEvents.EContactsUIState> implements IContactsCtrlObserver, IUIBaseType.Contacts, IContactsUICtrlEvents {

    private IController mController;
    
    private IContactsCtrlEvents mContactsCtrl;    
    private IBuddyCtrlEvents mBuddyCtrl;   
    
    /**
     * Static, so every instance reads the label given to the most recently constructed one.
     */
    static private String mExtensionLabel = null;
    /**
     * The contact shared between setContactForScreens and getContactForScreens. It stays null
     * until set or first read.
     */
    private ContactFullInfo mContact;
    private Context mContext;
    private int mNewPersonID = -1;

    private boolean mDirectAdding = false;
    
    private String mPhoneNumberFromCallLog = null;
    
    private boolean mForceIntercept = false;
    
    /**
     * The contacts and buddy event interfaces are cached once here. Later calls go through these
     * fields, except getPresence, which fetches the buddy events again.
     */
    public ContactsUICtrl(IController aController, String extensionLabel) {
        mController = aController;
        mContactsCtrl = aController.getContactsCtrl().getEvents();
        mBuddyCtrl = mController.getBuddyCtrl().getEvents();
        
        // Registration happens here, so onUiCtrlShutDown must run to stop callbacks reaching an
        // instance that is no longer used.
        mController.getContactsCtrl().getObservable().attachObserver(this);

        mContext = mController.getContext();
        // Assigning the static field means the last constructed instance's label applies to all
        // instances.
        mExtensionLabel = extensionLabel;
        mNewPersonID=-1;
        mDirectAdding = false;
    }
    
    @Override
    public IContactsUICtrlEvents getUICtrlEvents() 
    {
        return this;
    }
    
    @Override
    public void onUiCtrlShutDown() 
    {
        mController.getContactsCtrl().getObservable().detachObserver(this);
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> a_realCtrl) {}

    /**
     * Sets the ContactFullInfo used to fill the contact screens.
     */
    @Override
    public void setContactForScreens(ContactFullInfo aContactFullInfo){
        mContact = aContactFullInfo;
    }
    
    /**
     * This one is working together with setContactForScreens(ContactFullInfo aContactFullInfo)
     * @return newly created or modified ContactFullInfo
     */
    @Override
    public ContactFullInfo getContactForScreens(){
        // Lazy creation makes the result non-null. A screen opened without a selected contact gets
        // a blank ContactFullInfo to fill, and the same object is returned on later calls until
        // setContactForScreens replaces it.
        if(mContact == null)
            mContact = new ContactFullInfo();
        return mContact;
    }
    
    @Override
    public void onContactListChanged()
    {
        fireOnContactListChanged();
    }
  
    
    @Override
    public final boolean getForceIntercept()
    {
        Log.d("ContactsUICtrl", "getForceIntercept - " + mForceIntercept);
        return mForceIntercept;
    }

    @Override
    public boolean searchContactActivity(Activity activity)
    {
        Log.d("ContactsUICtrl", "searchContactActivity()");
        // The activity's own search request is triggered. Its result is ignored, and this method
        // returns true in every case.
        activity.onSearchRequested();
        return true;
    }

    
    @Override
    public ContactData getContactByNumber(String number) {
        return mContactsCtrl.getContactByNumber(number);
    }
    
    @Override
    public ContactData getCachedContactData(int id)
    {
        return mContactsCtrl.getCachedContactById(id);
    }


    /**
     * Saves changes made by user in edit or create contact mode 
     * or creates a new contact if none was selected.
     * @return true if success
     */
    @Override
    public boolean saveContactChanges(ContactFullInfo aOldContactFullInfo, ContactFullInfo aContactFullInfo) {
        ContactFullInfo loOldData = aOldContactFullInfo;
        // A null old contact becomes an empty ContactFullInfo, so saveContactData always has a
        // receiver. This is the path taken when creating a contact.
        if(aOldContactFullInfo == null){
            loOldData = new ContactFullInfo();
        }
        
        boolean lbSaveResult = loOldData.saveContactData(aContactFullInfo);
        if (lbSaveResult)
        {
            // Buddy sync runs only after a successful save, and only when the new data has an
            // extension. The buddy is looked up by extension with domain plus the contact's
            // account id.
            if (aContactFullInfo.containsExtension())
            {
                IBuddy lBuddy = mBuddyCtrl.getBuddy(aContactFullInfo.getExtensionWithDomain(), aContactFullInfo.getAccountId());
                if (lBuddy != null)
                {
                    // The new display name must be non-null here, because equals is called on it.
                    // Comparing first skips the update when the buddy already has that name.
                    if (!aContactFullInfo.getDisplayName().equals(lBuddy.getDisplayName())) 
                    {
                        // Both the buddy's display name and its presence nickname are set, so the
                        // two carry the same name.
                        lBuddy.setDisplayName(aContactFullInfo.getDisplayName());
                        lBuddy.getPresence().setNickname(aContactFullInfo.getDisplayName());
                    }
                    
                    // The photo is pushed to presence only when the new data marks it as changed.
                    // An unchanged photo leaves the buddy image as it was.
                    if (aContactFullInfo.isPhotoChanged())
                    {
                        lBuddy.getPresence().setImage(aContactFullInfo.getPhoto());
                    }
                }
            }
            // A refresh is requested only after a successful save. A failed save returns false
            // without starting one.
            mContactsCtrl.updateContactsInBackground();
        }
        return lbSaveResult;
    }
    
    /** 
     * Returns full contact data for the given id, or null if there is no such contact.
     */
    @Override
    public ContactFullInfo getFullContactData(int aContactId) {
        // An unknown id gives null rather than an empty ContactFullInfo. A found contact is
        // wrapped in a new ContactFullInfo.
        ContactData loContactData = mContactsCtrl.getContactById(aContactId);
        ContactFullInfo loFullContact = null;
        if(loContactData != null)
            loFullContact = new ContactFullInfo(loContactData); 
        return loFullContact;
    }
    
    /** 
     * Returns full contact data combined with the Facebook data of the given contact.
     */
    @Override
    public ContactFullInfo getFullDataForFbMergedContact(ContactData data) {
        // data must be non-null. The stored contact is fetched by data's id, and the setters below
        // are called on the object the controller returned. The result therefore combines stored
        // fields with the caller's Facebook flag, link and uid.
        ContactData loContactData = mContactsCtrl.getContactById(data.getId());
        ContactFullInfo loFullContact = null;
        if(loContactData != null) {
            loContactData.setIsFacebookMerged(data.isFacebookMerged());
            loContactData.setFacebookLink(data.getFacebookLink());
            loContactData.setFacebookUid(data.getFacebookUid());
            loFullContact = new ContactFullInfo(loContactData); 
        }
        return loFullContact;
    }
    
    @Override
    public String getDisplayName(int cid){
        return mContactsCtrl.getContactNameById(cid);
    }

    @Override
    public boolean isNumberExistingInContacts(String number){
        // A match is any id of 0 or more. For example, getContactID returning -1 gives false, and
        // returning 0 gives true.
        return this.mContactsCtrl.getContactID(number)>-1;   
    }
    
    @Override
    public int getContactIDByNumber(String number){
        return this.mContactsCtrl.getContactID(number);
    }
    
    @Override
    public boolean deleteContact(int cid){
        return this.mContactsCtrl.deleteContactById(cid);
    }
    
    /**
     * Returns the number of contacts with the given phone number.
     */
    @Override
    public int getNumberOfContactsByPhoneNumber(String number){
        return mContactsCtrl.getNumberOfContactsByPhoneNumber(number);
    }

  
    /** 
     * Returns the presence of the SIP buddy matching the contact's extension, or null.
     */
    @Override
    public Presence getPresence(int aContactId) {
        // A null extension means the contact has none, and the method returns null without asking
        // the buddy controller.
        String lsExtension = mContactsCtrl.getExtensionAndDomainForUser(aContactId);
        
        if (lsExtension != null)
        {
            // The buddy is looked up with a null account id. Only a SipBuddy yields a presence;
            // any other buddy type, or no buddy, gives null.
            IBuddy lBuddy = mController.getBuddyCtrl().getEvents().getBuddy(lsExtension, null);
            if (lBuddy != null && lBuddy instanceof SipBuddy)
            {
                return lBuddy.getPresence();
            }
        }
        return null;
    }

    
    private void fireOnContactListChanged() 
    {
        notifyObserver(new INotificationAction<IContactsUICtrlObserver>() {

            @Override
            public void execute(IContactsUICtrlObserver aObserver) {
                aObserver.onContactListChanged();
            }
        });
    }

    private void fireOnContactsLoaded() 
    {
        notifyObserver(new INotificationAction<IContactsUICtrlObserver>() {

            @Override
            public void execute(IContactsUICtrlObserver aObserver) {
                aObserver.onContactsLoaded();
            }
        });
    } 
    
    private void fireOnContactDeleted() 
    {
        notifyObserver(new INotificationAction<IContactsUICtrlObserver>() {

            @Override
            public void execute(IContactsUICtrlObserver aObserver) {
                aObserver.onContactDeleted();
            }
        });
    } 
    
    @Override
    public ContactData getContactByNumberAndName(String number, String name)
    {
        return mContactsCtrl.getContactByNumberAndName(number, name);
    }

    @Override
    public boolean isCursorLoaded()
    {
        return mContactsCtrl.isCursorLoaded();
    }

    @Override
    public void setCursorLoaded(boolean isLoaded)
    {
        mContactsCtrl.setCursorLoaded(isLoaded);
    }

    @Override
    public void updateContactsInBackground()
    {
        mContactsCtrl.updateContactsInBackground();
    }

    /**
     * Contacts controller callbacks are relayed to the UI observers. onPhoneNumberListUpdated is
     * the one callback in this class that is not passed on.
     */
    @Override
    public void onContactsLoaded()
    {
        fireOnContactsLoaded();
    }

    @Override
    public void onPhoneNumberListUpdated()
    {
        // Not used interface method
    }

    @Override
    public Collection<? extends ContactData> getContacts()
    {
        return mContactsCtrl.getContacts();
    }

    @Override
    public void requestContactsUpdate(Cursor aNativeContacts, Map<String, FacebookContactDataObject> fbFriends)
    {
        mContactsCtrl.requestContactsUpdate(aNativeContacts, fbFriends);
    }

    @Override
    public FacebookContactDataObject getFacebookDataByContactId(int contactId)
    {
        return mContactsCtrl.getFacebookDataByContactId(contactId);
    }
    
    @Override
    public Cursor getExistingCursor()
    {   
        return mContactsCtrl.getExistingCursor();
    }

	@Override
	public boolean areAllContactSentToUI() {
        return mContactsCtrl.areAllContactsSentToUI();
	}

	@Override
	public void setFilterText(String query) {
		mContactsCtrl.setFilterText(query);
	}

	@Override
	public void setAllContactSentToUI(boolean areSent) {
		mContactsCtrl.setAllContactsSentToUI(areSent);	
	}

	@Override
	public String getFilterText() {
		return mContactsCtrl.getFilterText();
	}

	@Override
	public void resortList() {
		mContactsCtrl.resortList();
	}

	/**
	 * Both loadPhotos overloads forward their start position to the contacts controller. The
	 * second also passes whether the load happens on resume.
	 */
	@Override
	public void loadPhotos(int position) {
		mContactsCtrl.loadPhotos(position);
		
	}
	@Override
	public void loadPhotos(int startPosition, boolean loadOnResume) {
		mContactsCtrl.loadPhotos(startPosition, loadOnResume);
		
	}

	@Override
	public ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(
			int id) {
		return mContactsCtrl.getPhoneNumbersForContact(id);
	}
	
	@Override
	public ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(
			int id) {
		return mContactsCtrl.getFormattedPhoneNumbersForContact(id);
	}


	@Override
	public String getFormattedPhoneNumberForDataId(long dataId) {
		return mContactsCtrl.getFormattedPhoneNumberForDataId(dataId);
	}


	@Override
	public ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(
			String query, int limit) {
		return mContactsCtrl.searchPhoneNumbers(query, limit);
	}

	/**
	 * The parameter named mContact is the caller's argument, not the mContact field. The field is
	 * not used here.
	 */
	@Override
	public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo mContact)
	{
		return mContactsCtrl.getDefaultPhoneNumberForContact(mContact);
	}
	
	@Override
	public int[] searchContacts(String filterText)
	{
	    return mContactsCtrl.searchContacts(filterText);
	}
	
	@Override
	public boolean isUpdateInProgress()
	{
        return mContactsCtrl.isUpdateInProgress();
	}
	
    /**
     * Deletions reported by the contacts controller reach UI observers only through this relay.
     */
    @Override
    public void onContactDeleted() 
    {
        fireOnContactDeleted();
    }
}
