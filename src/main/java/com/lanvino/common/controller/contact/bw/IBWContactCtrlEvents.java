package com.lanvino.common.controller.contact.bw;

/**
 * Actions the UI calls on the BroadWorks contact controller.
 */
public interface IBWContactCtrlEvents {		
	
	/**
	 * Passes search string(s) to the controller. 
	 * 
	 * @param searchString Search string
	 */
	void setSearchString(String searchString);
	
	
	/**
	 * Returns loaded contacts count
	 */
	int getListSize();
	
	
	/**Returns the contact at the given position
	 * @return Found contact
	 */
	BWContactDataObject getContactItem(int index);
	
	/**Reloads contact data from remote sources
	 */
	void reloadContactData();
}
