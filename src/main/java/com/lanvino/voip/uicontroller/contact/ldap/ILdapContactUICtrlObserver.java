/*
 * Callbacks the LDAP contact UI controller sends to views when its contact lists change.
 */
package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface ILdapContactUICtrlObserver extends IUICtrlObserver {

    public void onFriendsContactListUpdated();
    public void onDirectoryContactListUpdated();

}
