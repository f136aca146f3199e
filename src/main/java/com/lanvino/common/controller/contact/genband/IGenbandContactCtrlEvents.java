package com.lanvino.common.controller.contact.genband;

import com.lanvino.common.util.genband.GenbandException;

import java.util.List;

/**
 * Contact controller operations for the friends list and the corporate directory. The Genband
 * calls can block, so the listed actions are meant to run off the main thread.
 */
public interface IGenbandContactCtrlEvents {
	
	// For Friends List actions - should be started in background thread
	void reloadBuddyList();
	void reSortFriends();
	void subscribeFriendList();
	void unsubscribeFriendList(boolean noBuddies);
	
	/**
	 * The flags select a filtered view, and index in getContactItem refers to positions within
	 * that same filtered view.
	 */
	int getListSize(boolean subscribedOnly, boolean buddiesOnly) throws GenbandException;
	GenbandContactDataObject getContactItem(int index, boolean subscribedOnly, boolean buddiesOnly) throws GenbandException;
	GenbandContactDataObject getContact(String accountId, String email);
	List<GenbandContactDataObject> getContactByAddress(String address, String phoneNumber);
	List<GenbandContactDataObject> getContactByAddressAndPhone(String address, String phoneNumber);
	String getPhoneTypeForGenbandFriend(String pastedPhoneNumber, GenbandContactDataObject friend);
	
	// For Directory List actions - should be started in background thread
	int getDirectoryListSize() throws GenbandException;
	GenbandContactDataObject getDirectoryContactItem(int index) throws GenbandException;
	
	void addAddressBookEntry(GenbandContactDataObject newEntry) throws GenbandException;

	void deleteAddressBookEntryService(GenbandContactDataObject currenOject) throws GenbandException;

	void modifyAddressBookEntryService(String contextID, GenbandContactDataObject entryObjectToModify) throws GenbandException;
	
	// Filter setters
	void setFriendsSearchString(String filterValue);
	String getFriendsSearchString();
	void setDirectorySearchString(String filterValue);
	
	// Result flags
	boolean areFriendsLoaded();	
	boolean isFirstLoadingFriends();	
	
	// to check status of unsubscribe of contacts.
	boolean getAllFriendsUnsubscribedInBackground();	
	
	// Utils - following methods are not thread-safe.
	String getAndEraseErrorMessage();
	void cleanFriendList();
	
}
