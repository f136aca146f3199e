/*
 * Maps a directory contact into the app's ContactFullInfo: its first and last names, a display
 * name joined from them, the phone number, and the user ID. The user ID is used both as the SIP
 * address and as a softphone entry. Empty fields are skipped, so the result holds only what the
 * contact provides.
 */
package com.lanvino.common.controller.contact.bw;

import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;

public class BWContactDataConversion {
	
	public static ContactFullInfo getContactFullInfo ( BWContactDataObject contactDataObject ){
		ContactFullInfo contactFullInfo = new ContactFullInfo();
		// A trailing space is appended after the first name and later trimmed. For example, first
		// "Ann" with no last name gives "Ann", and two empty names leave the display name unset.
		StringBuilder displayName = new StringBuilder("");
		
		if( !TextUtils.isEmpty( contactDataObject.getFirstName() ) ){
			 contactFullInfo.setFirstName( contactDataObject.getFirstName() );
			 displayName.append( contactDataObject.getFirstName() );
			 displayName.append( " " );
		}
		
		if( !TextUtils.isEmpty( contactDataObject.getLastName() ) ) {
			contactFullInfo.setLastName( contactDataObject.getLastName() );
			displayName.append( contactDataObject.getLastName() );
		}
		
		if( displayName.length() > 0 ) {
			contactFullInfo.setDisplayName( displayName.toString().trim() );
		}
		
		String number = contactDataObject.getNumber();
		
		if( !TextUtils.isEmpty( number ) )
			contactFullInfo.addPhone( PhoneNumber.EPhoneNumberType.ePhoneNumber, 2, null, number, false, null );
		
		String userid = contactDataObject.getUserID();
		
		// The softphone entry is built by hand with the user ID as its number, separate from the
		// phone added above.
		if( !TextUtils.isEmpty( userid ) ) {
			contactFullInfo.setSipAddress( userid );
			
			PhoneNumber lPhoneNumber = new PhoneNumber();
			lPhoneNumber.setMainType( PhoneNumber.EPhoneNumberType.ePhoneNumber );
			lPhoneNumber.setSubType( -999 );
			lPhoneNumber.setNumber( userid );
			
			contactFullInfo.getSoftphones().add( lPhoneNumber );
		}
		return contactFullInfo;
		
	}
}
