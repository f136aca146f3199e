/*
 * Callbacks that ContactsUICtrl relays to contact views after contacts load, the list changes, or
 * a contact is deleted.
 */
package com.lanvino.voip.uicontroller.contact.local;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IContactsUICtrlObserver extends IUICtrlObserver{

    void onContactsLoaded();

    void onContactListChanged();

    void onContactDeleted();
}
