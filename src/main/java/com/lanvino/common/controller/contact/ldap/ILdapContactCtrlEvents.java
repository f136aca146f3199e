/*
 * Read-side contract for the directory UI: look up a contact by key, read search results by count
 * and position, start a search, and fetch the last error once.
 */
package com.lanvino.common.controller.contact.ldap;

import com.lanvino.common.util.ldap.LdapException;

public interface ILdapContactCtrlEvents {
    public LdapContactDataObject getContact(String string) throws LdapException;

    //////////////////////////////////////////////
    //  Directory Contact Controller  ///////////
    ////////////////////////////////////////////

    public int getDirectoryListSize() throws LdapException;

    public LdapContactDataObject getDirectoryContactItem(int position) throws LdapException;

    public void setDirectorySearchString(String searchString);

    /////// Shared ///////////

    public String getAndEraseErrorMessage();
}
