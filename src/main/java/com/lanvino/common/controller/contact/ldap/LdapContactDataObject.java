package com.lanvino.common.controller.contact.ldap;

import android.graphics.Bitmap;

import com.lanvino.common.util.Utils;

/**
 * One entry of an LDAP directory search, with the attributes that LdapManager reads. Sorted like
 * the other directory entries: by first then last name, or by last then first name when the
 * contact sort order setting is 2, then by name.
 */
public class LdapContactDataObject implements Comparable<LdapContactDataObject>
{
	/**
	 * Overwritten by the constructor, which always sets the id.
	 */
	private int id = -1;
	private String name;
	private String firstName;
	private String lastName;
	private String mobile;
	private String businessPhoneNumber;
	private String homePhoneNumber;
	private String emailAddress;
	private String fax;
	private String pager;
	private String softphone;
	private String jabber;
	private String department;
	private String primaryContact;
	private Bitmap photoBitmap;

	public LdapContactDataObject(String name, int id, String firstName, String lastName, String mobile)
	{
		this.name = name;
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.mobile = mobile;
	}

	public int getId() { return id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getFirstName() { return firstName; }

	public String getLastName() { return lastName; }

	public String getMobile() { return mobile; }

	public String getBusinessPhoneNumber() { return businessPhoneNumber; }
	public void setBusinessPhoneNumber(String businessPhoneNumber) { this.businessPhoneNumber = businessPhoneNumber; }

	public String getHomePhoneNumber() { return homePhoneNumber; }
	public void setHomePhoneNumber(String homePhoneNumber) { this.homePhoneNumber = homePhoneNumber; }

	public String getEmailAddress() { return emailAddress; }
	public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }

	public String getFax() { return fax; }

	public String getPager() { return pager; }

	public String getSoftphone() { return softphone; }
	public void setSoftphone(String softphone) { this.softphone = softphone; }

	public String getJabber() { return jabber; }
	public void setJabber(String jabber) { this.jabber = jabber; }

	public String getDepartment() { return department; }
	public void setDepartment(String department) { this.department = department; }

	public String getPrimaryContact() { return primaryContact; }
	public void setPrimaryContact(String primaryContact) { this.primaryContact = primaryContact; }

	public Bitmap getPhotoBitmap() { return photoBitmap; }

	/**
	 * LdapManager reads no photo attribute from the directory, so an entry has no photo to fetch:
	 * the bitmap already held, if any, is returned.
	 */
	public Bitmap loadPhotoBitmapOnDifferentThread()
	{
		return photoBitmap;
	}

	@Override
	public int compareTo(LdapContactDataObject aItem)
	{
		int returnValue;
		// The setting is read on every comparison, so the order follows its current value.
		if (Utils.getContactSortOrder() == 2) {
			returnValue = compareIgnoreCase(lastName, aItem.getLastName());
			if (returnValue == 0)
				returnValue = compareIgnoreCase(firstName, aItem.getFirstName());
		} else {
			returnValue = compareIgnoreCase(firstName, aItem.getFirstName());
			if (returnValue == 0)
				returnValue = compareIgnoreCase(lastName, aItem.getLastName());
		}
		// The full name breaks ties between entries with equal first and last names.
		if (returnValue == 0)
			returnValue = compareIgnoreCase(name, aItem.getName());
		return returnValue;
	}

	private static int compareIgnoreCase(String a, String b)
	{
		if (a == null || b == null)
			return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		return a.compareToIgnoreCase(b);
	}
}
