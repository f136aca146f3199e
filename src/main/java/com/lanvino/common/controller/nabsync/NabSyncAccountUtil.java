/*
 * Picks the device contacts account, if any, to use. A single static call reads candidate accounts
 * from the app's account XML resource and keeps those whose manufacturer matches the device. It
 * returns the first candidate that the system account manager actually holds, and keeps no state
 * between calls.
 */
package com.lanvino.common.controller.nabsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.lanvino.common.util.Utils;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class NabSyncAccountUtil {
	
	/**
	 * Candidate read from one account element; each field is null when its attribute is absent.
	 */
	public static class ContactAccount {
		public String name;
		public String type;
		public String manufacturer;
	}

	/**
	 * Parse /res/xml/account.xml to determine which contacts accounts to use on a device, if any
	 */
	
	public static ContactAccount getContactAccountForDevice(Context ctx) {
		
		List<ContactAccount> contactAccounts = null;
		
        XmlResourceParser parser;
		try {
			// The resource is found by name at runtime; if getXml throws, the catch below leaves
			// the list null and the method returns null.
			parser = ctx.getResources().getXml(ctx.getResources().getIdentifier("account", "xml", ctx.getPackageName()));
	        int eventType = parser.getEventType();
	        String name;
	        ContactAccount currentAccount = null;
	        while (eventType != XmlPullParser.END_DOCUMENT){
	        	switch(eventType){
	        	case XmlPullParser.START_DOCUMENT:
	        		contactAccounts = new ArrayList<ContactAccount>();	        		
	        		break;
	        	case XmlPullParser.START_TAG:
	        		name = parser.getName();
	        		if (name.equalsIgnoreCase("account")){
	        			currentAccount = new ContactAccount();
	        			currentAccount.manufacturer = parser.getAttributeValue(null, "manufacturer");
	        			currentAccount.name = parser.getAttributeValue(null, "name");
	        			currentAccount.type = parser.getAttributeValue(null, "type");
	        		}
	        		break;
	        	case XmlPullParser.END_TAG:
	        		name = parser.getName();
	        		// A candidate is added only at its closing tag, so an element that never
	        		// closes is not kept.
	        		if (name.equalsIgnoreCase("account")){
	        			if (currentAccount != null) {
		        			contactAccounts.add(currentAccount);
	        			}
	        		}
	        	}
	        	eventType = parser.next();
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ContactAccount bestAccount = null;

		if (contactAccounts != null) {
			final String manufacturer = Utils.getDeviceManufacturer();
			
			for (ContactAccount acct : contactAccounts) {
				// The manufacturer test is a case-insensitive substring match, so an entry of
				// "abc,xyz" matches a device reporting "XYZ".
				if (acct.manufacturer != null && acct.manufacturer.toLowerCase().contains(manufacturer.toLowerCase()) 
					&& acct.type != null 
					&& acct.name != null) {
					Account[] accounts = AccountManager.get(ctx).getAccountsByType(acct.type);
					for (Account a : accounts) {
						// Both loops stop at the first hit, so XML order decides the winner when
						// several candidates match.
						if (a.name.equalsIgnoreCase(acct.name)) {
							bestAccount = acct;
							break;
						} 
					}
					if (bestAccount != null) {
						break;
					}
				} 
			}
		}
		
		return bestAccount;
	}
}
