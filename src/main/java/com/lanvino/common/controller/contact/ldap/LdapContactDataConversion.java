/*
 * Maps a directory contact record onto the app's ContactFullInfo model.
 * getDirectoryContactFullInfo asks the record to load its photo, copies the fields through
 * getContactFullInfo, and tags the result as an LDAP contact. Phone-like fields become typed phone
 * entries. The primary contact, softphone and Jabber values are appended, in that order, to the
 * softphones list.
 */
package com.lanvino.common.controller.contact.ldap;

import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.IImCtrlEvents;

public class LdapContactDataConversion {


    public static ContactFullInfo getDirectoryContactFullInfo(LdapContactDataObject ldapContactDataObject) {
        // The photo bitmap is read at the end of getContactFullInfo, so loading is started before
        // the copy.
        ldapContactDataObject.loadPhotoBitmapOnDifferentThread();
        ContactFullInfo contactFullInfo = getContactFullInfo(ldapContactDataObject);
        contactFullInfo.setType(ContactFullInfo.ContactFullInfoType.eLdap);
        return contactFullInfo;
    }

    private static ContactFullInfo getContactFullInfo(LdapContactDataObject ldapContactDataObject) {
        ContactFullInfo contactFullInfo = new ContactFullInfo();

        contactFullInfo.setId(ldapContactDataObject.getId());
        contactFullInfo.setRawKey(ldapContactDataObject.getName());
        if (!TextUtils.isEmpty(ldapContactDataObject.getPrimaryContact())) {
            PhoneNumber lPhoneNumber = new PhoneNumber();
            lPhoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
            // Every softphones entry built here uses the same sub type, -999, rather than an
            // Android phone type.
            lPhoneNumber.setSubType(-999);
            lPhoneNumber.setNumber(ldapContactDataObject.getPrimaryContact());
            contactFullInfo.getSoftphones().add(lPhoneNumber);
        }

        // The extension and domain come from the primary contact, or from the softphone when the
        // primary contact is empty; when both are empty, they stay unset.
        String sipContact = ldapContactDataObject.getPrimaryContact();
        if (TextUtils.isEmpty(sipContact)) sipContact = ldapContactDataObject.getSoftphone();
        if (!TextUtils.isEmpty(sipContact)) {
            // Only the Address and Domain parts of the split address are used.
            IImCtrlEvents.SplittedAddress loSplittedAddress = new IImCtrlEvents.SplittedAddress(sipContact);
            contactFullInfo.setExtension(loSplittedAddress.Address);
            contactFullInfo.setDomain(loSplittedAddress.Domain);
        }


        contactFullInfo.setNickname(ldapContactDataObject.getName());
        // Null name parts count as empty here; the name is used when both parts are empty.
        String displayName = ((ldapContactDataObject.getFirstName() == null ? "" : ldapContactDataObject.getFirstName()) + " " + (ldapContactDataObject.getLastName() == null ? "" : ldapContactDataObject.getLastName())).trim();
        // Example: first name "Ann" with a null last name gives "Ann" after trimming.
        if (displayName == null || displayName.equals("")) displayName = ldapContactDataObject.getName();
        contactFullInfo.setDisplayName(displayName);
        if (!TextUtils.isEmpty(ldapContactDataObject.getFirstName())) contactFullInfo.setFirstName(ldapContactDataObject.getFirstName());
        if (!TextUtils.isEmpty(ldapContactDataObject.getLastName())) contactFullInfo.setLastName(ldapContactDataObject.getLastName());
        // Each non-empty number becomes a phone entry tagged with the matching ContactsContract
        // type: mobile, home, work, home fax or pager.
        if (!TextUtils.isEmpty(ldapContactDataObject.getMobile())) contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, ldapContactDataObject.getMobile(), false, null);
        if (!TextUtils.isEmpty(ldapContactDataObject.getHomePhoneNumber())) contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME, null, ldapContactDataObject.getHomePhoneNumber(), false, null);
        if (!TextUtils.isEmpty(ldapContactDataObject.getBusinessPhoneNumber())) contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK, null, ldapContactDataObject.getBusinessPhoneNumber(), false, null);
        if (!TextUtils.isEmpty(ldapContactDataObject.getFax())) contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME, null, ldapContactDataObject.getFax(), false, null);
        if (!TextUtils.isEmpty(ldapContactDataObject.getPager()))
            contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_PAGER, null, ldapContactDataObject.getPager(), false, null);
        // The softphone is added even when it equals the primary contact, so the softphones list
        // can hold the same number twice.
        if (!TextUtils.isEmpty(ldapContactDataObject.getSoftphone())) {
            PhoneNumber lPhoneNumber = new PhoneNumber();
            lPhoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
            lPhoneNumber.setSubType(-999);
            lPhoneNumber.setNumber(ldapContactDataObject.getSoftphone());
            contactFullInfo.getSoftphones().add(lPhoneNumber);
        }
        if (!TextUtils.isEmpty(ldapContactDataObject.getJabber())) {
            PhoneNumber lPhoneNumber = new PhoneNumber();
            // A Jabber entry differs from the softphone entries only by its eImCustom main type.
            lPhoneNumber.setMainType(PhoneNumber.EPhoneNumberType.eImCustom);
            lPhoneNumber.setSubType(-999);
            lPhoneNumber.setNumber(ldapContactDataObject.getJabber());
            contactFullInfo.getSoftphones().add(lPhoneNumber);
        }
        // Email, photo and department are copied even when null; the department fills the company
        // field.
        contactFullInfo.setEmail(ldapContactDataObject.getEmailAddress());
        contactFullInfo.setPhoto(ldapContactDataObject.getPhotoBitmap());
        contactFullInfo.setCompany(ldapContactDataObject.getDepartment());

        return contactFullInfo;
    }
}
