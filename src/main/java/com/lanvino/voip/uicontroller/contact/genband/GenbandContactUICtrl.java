/*
 * Puts a UI layer in front of the Genband contact controller. The constructor attaches this object
 * as an observer of that controller and keeps its events object. Friends-list queries, directory
 * search, address book edits and contact lookups are forwarded through that object. Updates to the
 * friends and directory lists are passed on to this class's UI observers. A flag records whether a
 * directory search is running: it is set when a search string is given and cleared when the
 * directory list update arrives. Messages to display go to the status bar as errors.
 * onUiCtrlShutDown detaches the observer.
 */
package com.lanvino.voip.uicontroller.contact.genband;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.List;
import java.util.Map;

public class GenbandContactUICtrl extends SpecUICtrl<IGenbandContactUICtrlObserver, IGenbandContactUICtrlEvents, IGenbandContactUICtrlEvents.EGenbandContactUIState>
	implements IGenbandContactCtrlObserver, IContactsCtrlObserver, IUIBaseType.GenbandContact, IGenbandContactUICtrlEvents {
	
	/**
	 * True from setDirectorySearchString until the next onDirectoryContactListUpdated. For
	 * example, setDirectorySearchString("smi") makes isOngoingSearch() return true until the
	 * controller reports the directory update. If no update arrives, it stays true.
	 */
	private boolean mSearchingStatus = false;
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	private IController mController;
	private IUIController mUIController;
	private IGenbandContactUICtrlObserver.ECommunityFindStatus mCommFindStaus;
	Map<Integer, Map<String, Boolean>> mUsExt = null;
	private IGenbandContactCtrlEvents mGenbandContactCtrlEvents; 
	

	public GenbandContactUICtrl(UIController uiController, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mCtrl = ctrl;
		// The real controller must also implement IController, or construction throws a
		// ClassCastException.
		mController = (IController)mCtrl;
		mUIController = uiController;
		
		this.mState = EGenbandContactUIState.eDefault;
		mCommFindStaus = IGenbandContactUICtrlObserver.ECommunityFindStatus.eNotStarted;
		// Registers for friends and directory updates; the matching detach is in onUiCtrlShutDown.
		mController.getGenbandContactCtrl().getObservable().attachObserver(this);
		mGenbandContactCtrlEvents = mController.getGenbandContactCtrl().getEvents();
		
	}
	
	@Override
	public IGenbandContactUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getGenbandContactCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver,?> r) {
	}

	@Override
	public void reSortFriends() {
		mGenbandContactCtrlEvents.reSortFriends();
	}
	
	@Override
	public GenbandContactDataObject getContactItem(int position, boolean showAllFriendsContacts, boolean ignoreSearch) throws GenbandException {
		return mGenbandContactCtrlEvents.getContactItem(position, showAllFriendsContacts, ignoreSearch);
	}
		
	@Override
	public GenbandContactDataObject getContactItem(int position, boolean showAllFriendsContacts) throws GenbandException {
		// Passes false for ignoreSearch, so this call is the same as the three-argument version
		// with that flag cleared.
		return mGenbandContactCtrlEvents.getContactItem(position, showAllFriendsContacts, false);
	}
	@Override
	public int getListSize(boolean showAllFriendsContacts) throws GenbandException {
		// Forwards false for ignoreSearch, the same as the two-argument getContactItem. A caller
		// that pairs a size with item lookups should pass the same flags to both calls, so the
		// positions refer to the same list.
		return mGenbandContactCtrlEvents.getListSize(showAllFriendsContacts, false);
	}

	@Override
	public int getListSize(boolean showAllFriendsContacts, boolean ignoreSearch) throws GenbandException {
		return mGenbandContactCtrlEvents.getListSize(showAllFriendsContacts, ignoreSearch);
	}

	@Override
	public String getFriendsSearchString() {
		return mGenbandContactCtrlEvents.getFriendsSearchString();
	}
	
	@Override
	public void setFriendsSearchString(String searchString) {
		mGenbandContactCtrlEvents.setFriendsSearchString(searchString);
	}
	
	@Override
	public GenbandContactDataObject getDirectoryContactItem(int position) throws GenbandException {
		return mGenbandContactCtrlEvents.getDirectoryContactItem(position);
	}

	@Override
	public int getDirectoryListSize() throws GenbandException {		
		return mGenbandContactCtrlEvents.getDirectoryListSize();
	}
	
	@Override
	public void reloadBuddyList() {
		mGenbandContactCtrlEvents.reloadBuddyList();
	}
	
	@Override
	public void setDirectorySearchString(String searchString) {
		// The flag is set before forwarding. If the controller reports the directory update during
		// this call, the clear in onDirectoryContactListUpdated then runs last and leaves the flag
		// false. In the reverse order it would stay true.
		mSearchingStatus = true;
		mGenbandContactCtrlEvents.setDirectorySearchString(searchString);
	}
	
	@Override
	public void addAddressBookEntry(GenbandContactDataObject dataObject) throws GenbandException {
		mGenbandContactCtrlEvents.addAddressBookEntry(dataObject);
	}
	
	@Override
	public void modifyAddressBookEntryService(String addressBookEntryName, GenbandContactDataObject dataObject) throws GenbandException {		
		mGenbandContactCtrlEvents.modifyAddressBookEntryService(addressBookEntryName, dataObject);
	}
	
	@Override
	public void deleteAddressBookEntryService(GenbandContactDataObject dataObject) throws GenbandException {		
		mGenbandContactCtrlEvents.deleteAddressBookEntryService(dataObject);
	}
	
	@Override
	public GenbandContactDataObject getContact(String key, String accountId) {
		return mGenbandContactCtrlEvents.getContact(key, accountId);
	}

	@Override
	public List<GenbandContactDataObject> getContactByAddress(
			String address, String accountId) {
		return mGenbandContactCtrlEvents.getContactByAddress(address, accountId);
	}

    /**
     * Both fire helpers wrap one observer callback in an INotificationAction handed to
     * notifyObserver.
     */
    private void fireOnFriendsContactListUpdated() {
        notifyObserver(new INotificationAction<IGenbandContactUICtrlObserver>() {

            @Override
            public void execute(IGenbandContactUICtrlObserver a_observer) {
            	a_observer.onFriendsContactListUpdated();
            }
        });
    }
    private void fireOnDirectoryContactListUpdated() {
        notifyObserver(new INotificationAction<IGenbandContactUICtrlObserver>() {

            @Override
            public void execute(IGenbandContactUICtrlObserver a_observer) {
            	a_observer.onDirectoryContactListUpdated();
            }
        });
    }
    
	@Override
	public void onFriendsContactListUpdated() {
		// Friends updates are only passed on; they leave the directory search flag untouched.
		fireOnFriendsContactListUpdated();	
	}
	
	@Override
	public void onDirectoryContactListUpdated() {
		// The flag is cleared before observers are notified, so an observer that calls
		// isOngoingSearch() in its callback already sees false.
		mSearchingStatus = false;
		fireOnDirectoryContactListUpdated();
	}
	
	@Override
	public boolean isOngoingSearch() {
		return mSearchingStatus;
	}
	
	@Override
	public String getAndEraseErrorMessage() {
		return mGenbandContactCtrlEvents.getAndEraseErrorMessage();
	}

	@Override
	public boolean isFirstLoadingFriends() {
		return mGenbandContactCtrlEvents.isFirstLoadingFriends();
	}

	/**
	 * These local-contacts observer callbacks do nothing in this class.
	 */
	@Override
	public void onContactListChanged() {
		
	}

	@Override
	public void onContactsLoaded() {

	}
	
	@Override
	public void onPhoneNumberListUpdated() {

	}
	
	@Override
	public void onContactDeleted() {

	}
	
	@Override
	public boolean isFriendContact(String number, String accId) {
		// The match is made on both address and phone; a null or empty result gives false, and one
		// or more contacts gives true.
		List<GenbandContactDataObject> l = mGenbandContactCtrlEvents.getContactByAddressAndPhone(number, accId);
		return l != null && !l.isEmpty() ? true : false;
	}

	@Override
	public List<GenbandContactDataObject> getContactByNumber(String number, String accountId) {
		// Returns the controller's list as it is, which can be null or empty.
		return mGenbandContactCtrlEvents.getContactByAddressAndPhone(number, accountId);
	}
	
	@Override
	public void onDisplayMessage(String title, String message) {
		// Every message, whatever its title, goes to the status bar as an error in OTHER_CATEGORY.
		// mUIController must therefore be set, which the constructor does.
		mUIController.getStatusBarUICBase().getUICtrlEvents().
			sendNewErrorMsg(title,
							message,
						    StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
	}
}
