/*
 * Plain holder for the vCard data of a contact: names, organization, account, JID, email, avatar
 * and a typed phone list. Fields are set one by one through setters; phone entries can only be
 * appended, and readers get a copy of the list.
 */
package com.lanvino.common.controller.contact.buddy;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class VCard {
    private String _familyName;
    private String _givenName;
    private String _formattedName;
    private String _organization;
    private String _account;
    private String _jid;
    /**
     * Starts empty and only grows through insertPhoneNumber; there is no duplicate check, so the
     * same number can appear twice.
     */
    private ArrayList<PhoneNumberType> _phoneNumber = new ArrayList<PhoneNumberType>();
    private Bitmap _avatar = null;
    private String _email = null;

    public void setAccount(String val) {
        _account = val;
    }

    public String getAccount() {
        return _account;
    }
    public void setJid(String jid) {
        _jid = jid;
    }

    public String getJid() {
        return _jid;
    }
    
    public void setOrganization(String val) {
        _organization = val;
    }

    public String getOrganization() {
        return _organization;
    }

    public void setFormattedName(String val) {
        _formattedName = val;
    }

    public String getFormattedName() {
        return _formattedName;
    }

    public void setGivenName(String val) {
        _givenName = val;
    }

    public String getGivenName() {
        return _givenName;
    }

    public void setFamilyName(String val) {
        _familyName = val;
    }

    public String getFamilyName() {
        return _familyName;
    }

    public void insertPhoneNumber(EPhoneType phoneType, String number) {
        PhoneNumberType phone = new PhoneNumberType();
        phone.phoneType = phoneType;
        phone.number = number;

        _phoneNumber.add(phone);
    }

    /**
     * ArrayList.clone is shallow: callers can add or remove entries without touching this vCard,
     * but the PhoneNumberType objects are shared, so changing their fields changes the vCard's
     * entries.
     */
    public ArrayList<PhoneNumberType> getPhoneList() {
        ArrayList<PhoneNumberType> clone = (ArrayList<PhoneNumberType>)_phoneNumber.clone();
        return clone;
    }

    public void setAvatar(Bitmap avatar) {
        _avatar = avatar;
    }

    public Bitmap getAvatar() {
        return _avatar;
    }

    public String getEmail() {
        return _email;
    }
    
    public void setEmail(String email) {
        this._email = email;
    }
    
    /**
     * Non-static inner class, so each entry keeps a reference to the VCard that created it and can
     * only be built from a VCard instance.
     */
    public class PhoneNumberType {
        public EPhoneType phoneType;
        public String number;
    }

    public enum EPhoneType {
        Home,
        Work,
        Voice,
        Fax,
        Pager,
        Cell,
        Video,
        Bbs,
        Modem,
        Isdn,
        Pcs,
        Preferred
    }
}
