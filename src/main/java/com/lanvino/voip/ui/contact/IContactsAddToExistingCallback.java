package com.lanvino.voip.ui.contact;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;

public interface IContactsAddToExistingCallback {

    /** indicate that a contact was selected.*/
    public void onExistingContactSelected(ContactFullInfo aContact, String aPhoneNumber);
}
