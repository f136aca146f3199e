/*
 * Holds a twelve-field address book entry that ksoap2 serializes by index. getPropertyCount
 * reports 12 and getPropertyInfo gives each index's name and type. getProperty and setProperty
 * read and write the field at that index. All three switches use the same mapping, 0 for name
 * through 11 for primaryContact. An index outside 0 to 11 returns null, leaves propInfo unchanged,
 * or changes nothing.
 */
package com.lanvino.common.util.genband.adrbook;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class AddressBookEntryDO implements KvmSerializable {

	private String name;
	private boolean buddy;
	private String businessPhoneNumber;
	private String emailAddress;
	private String fax;
	private String firstName;
	private String homePhoneNumber;
	private String lastName;
	private String mobile;
	private String pager;
	private String photoURL;
	private String primaryContact;

	/**
	 * Leaves every String null and buddy false until setProperty or the setters of the other
	 * constructor fill them.
	 */
	public AddressBookEntryDO() {
		
	}
	
	public AddressBookEntryDO(
			String name,
			boolean buddy,
			String businessPhoneNumber,
			String emailAddress,
			String fax,
			String firstName,
			String homePhoneNumber,
			String lastName,
			String mobile,
			String pager,
			String photoURL,
			String primaryContact) {
		super();
		this.name = name;
		this.buddy = buddy;
		this.businessPhoneNumber = businessPhoneNumber;
		this.emailAddress = emailAddress;
		this.fax = fax;
		this.firstName = firstName;
		this.homePhoneNumber = homePhoneNumber;
		this.lastName = lastName;
		this.mobile = mobile;
		this.pager = pager;
		this.photoURL = photoURL;
		this.primaryContact = primaryContact;
	}
	
	/**
	 * buddy is returned boxed as a Boolean. Any index outside 0 to 11 returns null.
	 */
	public Object getProperty(int arg0) {
		Object lValue = null;
		switch(arg0)
		{
		case 0:
			lValue = name;
			break;
		case 1:
			lValue = buddy;
			break;
		case 2:
			lValue = businessPhoneNumber;
			break;
		case 3:
			lValue = emailAddress;
			break;
		case 4:
			lValue = fax;
			break;
		case 5:
			lValue = firstName;
			break;
		case 6:
			lValue = homePhoneNumber;
			break;
		case 7:
			lValue = lastName;
			break;
		case 8:
			lValue = mobile;
			break;
		case 9:
			lValue = pager;
			break;
		case 10:
			lValue = photoURL;
			break;
		case 11:
			lValue = primaryContact;
			break;
		}

		return lValue;
	}

	public int getPropertyCount() {
		// Must equal the number of cases in the three switches. A larger count would make ksoap2
		// ask for indexes that have no case.
		return 12;
	}

	@SuppressWarnings("unchecked")
	public void getPropertyInfo(int index, Hashtable properties,
			PropertyInfo propInfo) {
		switch (index) {
		case 0:
			propInfo.type = PropertyInfo.STRING_CLASS;
			propInfo.name = "name";
			break;
		case 1:
			// buddy is the only non-String property, and getProperty returns it as a Boolean to
			// match.
			propInfo.type = PropertyInfo.BOOLEAN_CLASS;
			propInfo.name = "buddy";
			break;
		case 2:
			propInfo.type = PropertyInfo.STRING_CLASS;
			propInfo.name = "businessPhoneNumber";
			break;
		case 3:
			propInfo.type = PropertyInfo.STRING_CLASS;
			propInfo.name = "emailAddress";
			break;
		case 4:
			propInfo.type = PropertyInfo.STRING_CLASS;
			propInfo.name = "fax";
			break;
		case 5:
			propInfo.type = PropertyInfo.STRING_CLASS;
			propInfo.name = "firstName";
			break;
		case 6:
			propInfo.type = PropertyInfo.STRING_CLASS;
			propInfo.name = "homePhoneNumber";
			break;
		case 7:
			propInfo.type = PropertyInfo.STRING_CLASS;
			propInfo.name = "lastName";
			break;
		case 8:
			propInfo.type = PropertyInfo.STRING_CLASS;
			propInfo.name = "mobile";
			break;
		case 9:
			propInfo.type = PropertyInfo.STRING_CLASS;
			propInfo.name = "pager";
			break;
		case 10:
			propInfo.type = PropertyInfo.STRING_CLASS;
			propInfo.name = "photoURL";
			break;
		case 11:
			propInfo.type = PropertyInfo.STRING_CLASS;
			propInfo.name = "primaryContact";
			break;	
		}
	}

	@SuppressWarnings("unchecked")
	public void setProperty(int arg0, Object arg1) {
		switch (arg0) {
		case 0:
			name = arg1.toString();
			break;
		case 1:
			// new Boolean(String) is true only for "true" in any case. For example, "TRUE" gives
			// true, and "yes" or "" gives false. The result is unboxed into the field.
			buddy = new Boolean(arg1.toString());
			break;
		case 2:
			businessPhoneNumber = arg1.toString();
			break;
		case 3:
			emailAddress = arg1.toString();
			break;
		case 4:
			fax = arg1.toString();
			break;
		case 5:
			firstName = arg1.toString();
			break;
		case 6:
			homePhoneNumber = arg1.toString();
			break;
		case 7:
			lastName = arg1.toString();
			break;
		case 8:
			mobile = arg1.toString();
			break;
		case 9:
			pager = arg1.toString();
			break;
		case 10:
			photoURL = arg1.toString();
			break;
		case 11:
			primaryContact = arg1.toString();
			break;	
		}
	}
}
