/*
 * Plain holder that ties one contact object to one of its phone numbers, so a list of numbers can
 * still reach the contact that owns each one.
 */
package com.lanvino.common.controller.contact.local;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;

public class ContactDataPhoneNumberPair 
{
    public ContactData  	contactData     = null;
    public PhoneNumber   	phoneNumber     = null;
    
    public ContactDataPhoneNumberPair(ContactData contactData, PhoneNumber phoneNumber)
    {
        this.contactData = contactData;
        this.phoneNumber = phoneNumber;
    }
}
