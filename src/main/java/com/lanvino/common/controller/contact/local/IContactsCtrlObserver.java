/*
 * Callbacks a contacts controller sends when contacts load, change, numbers update or a contact is
 * deleted.
 */
package com.lanvino.common.controller.contact.local;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IContactsCtrlObserver extends IRealCtrlObserver
{
	void onContactsLoaded();
	void onContactListChanged();
	void onPhoneNumberListUpdated();
	void onContactDeleted();
}
