/*
 * Callbacks a contact controller fires when its directory search results or its friends list
 * change.
 */
package com.lanvino.common.controller.contact.ldap;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ILdapContactCtrlObserver extends IRealCtrlObserver {
    void onDirectoryContactListUpdated();
    void onFriendsContactListUpdated();
}
