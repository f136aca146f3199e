/*
 * Lists the Genband contact calls a view may make: read the friends list and the directory by
 * position and size, set search strings, edit the service address book, look up contacts by key,
 * address or number, and check search progress, pending errors and the first friends load. It also
 * gives the screen states.
 */
package com.lanvino.voip.uicontroller.contact.genband;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.genband.GenbandException;

import java.util.List;

public interface IGenbandContactUICtrlEvents extends IUICtrlEvents {
	
	/**
	 * The flags are forwarded unchanged by the implementation. Use the same flags as in the
	 * getListSize call whose size bounds the position.
	 */
	public GenbandContactDataObject getContactItem(int position, boolean showAllFriendsContacts, boolean ignoreSearch) throws GenbandException;
	
	public int getListSize(boolean showAllFriendsContacts) throws GenbandException;
	
	public int getListSize(boolean showAllFriendsContacts, boolean ignoreSearch) throws GenbandException;
	
	public String getFriendsSearchString();
	
	public void setFriendsSearchString(String searchString);
	
	public GenbandContactDataObject getContactItem(int position, boolean showAllFriendsContacts) throws GenbandException;
	
	public GenbandContactDataObject getDirectoryContactItem(int position) throws GenbandException;
	
	public int getDirectoryListSize() throws GenbandException;
	
	/**
	 * In the implementation this also marks a directory search as running until the next directory
	 * list update.
	 */
	public void setDirectorySearchString(String searchString);
	
	/**
	 * Forces the buddy list to be reloaded
	 */
	public void reloadBuddyList();
	
	/**
	 * Adds a new address book entry
	 */
	public void addAddressBookEntry(GenbandContactDataObject dataObject) throws GenbandException; 

	/**
	 * Forces service's address book to be updated with contact's address book data
	 */
	public void modifyAddressBookEntryService(String addressBookEntryName, GenbandContactDataObject dataObject) throws GenbandException;
	
	/**
	 * Deletes address book entry from service's address book
	 */
	public void deleteAddressBookEntryService(GenbandContactDataObject dataObject) throws GenbandException;
	
	public GenbandContactDataObject	getContact(String aKey, String accountId) throws GenbandException;
	
	public List<GenbandContactDataObject> getContactByAddress(String aKey, String accountId);
	
	public void reSortFriends();
	
	/**
	 * True between setDirectorySearchString and the following directory list update callback.
	 */
	boolean isOngoingSearch();
	
	/**
	 * The implementation only forwards this call; any clearing of the message is done by the
	 * Genband contact controller.
	 */
	String getAndEraseErrorMessage();
	
	public boolean isFirstLoadingFriends();
	
	/**
	 * True when the lookup by address and phone returns at least one contact; false for a null or
	 * empty result.
	 */
	public boolean isFriendContact(String number, String accId);
	
	public List<GenbandContactDataObject> getContactByNumber(String number, String accountId);
	
	
	public enum EGenbandContactUIState implements IUIStateEnum {
		eDefault,
		eMainScreen,
		eDetailedScreen
	}
}
