/*
 * Declares the calls a UI makes on the LDAP contact UI controller. They cover indexed access to
 * directory search results, starting a search, lookup by key, reading and clearing the last error,
 * and whether a search is still running. It also declares the controller's screen states.
 */
package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.ldap.LdapException;

public interface ILdapContactUICtrlEvents extends IUICtrlEvents {
    public enum ELdapContactUIState implements IUIStateEnum {
        eDefault,
        eMainScreen,
        eDetailedScreen;
    }

    public LdapContactDataObject getDirectoryContactItem(int position) throws LdapException;
    public int getDirectoryListSize()throws LdapException;
    public String getAndEraseErrorMessage();
    public void setDirectorySearchString(String _searchString);
    public LdapContactDataObject getContact(String name) throws LdapException;
    public boolean isOngoingSearch();

}
