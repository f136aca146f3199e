package com.lanvino.common.controller.contact.local;

// Used as return type for when only ID & phone number are needed
public class ContactIDPhoneNumberPair 
{
	/**
	 * Defaults to -1 and null, so the no-argument constructor yields an unset pair that callers
	 * must fill in.
	 */
	public int 		id 			 = -1;
	public String  	phoneNumber  = null;
	public ContactIDPhoneNumberPair()
	{
		
	}
	
	public ContactIDPhoneNumberPair(int id, String phoneNumber)
	{
		this.id = id;
		this.phoneNumber = phoneNumber;	
	}
}
