/*
 * Receives events from a softphone row: a chosen presence, a deletion, a changed number or a
 * changed sub-type. Each per-row event names the affected PhoneNumber.
 */
package com.lanvino.voip.ui.contact;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;

interface IIMPresenceExtensionChooseCallback {

    void onIMPresenceChoosen(String aPresence);

    void onSoftphoneDeleted(PhoneNumber aPhoneNumber);

    void onSoftphoneNumberChanged(String aNewNumber, PhoneNumber aPhoneNumber);

    void onSoftphoneSubTypeChanged(int aSelectedSubTypeId, PhoneNumber aPhoneNumber);
}
