package com.lanvino.common.controller.contact.bw;

/**
 * Immutable entry from the enterprise directory. Any field may be whatever the conversion
 * supplied, including null.
 */
public class BWContactDataObject implements Comparable<BWContactDataObject> {

	private String firstName;
	private String lastName;
	private String number;
	private String userID;
	
	
	public BWContactDataObject(String firstName, String lastName, String number, String userid) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.number = number;
		this.userID = userid;
	}
	
	public String getFirstName(){
		return firstName;
	}
	
	public String getLastName(){
		return lastName;
	}
	
	public String getNumber(){
		return number;
	}
	
	public String getUserID(){
		return userID;
	}
	
	@Override
	public int compareTo(BWContactDataObject contact) {
		// Compares by last name only, ignoring case. Ties keep their load order, because
		// Collections.sort is stable. A null last name sorts after all others.
		if (this.lastName == null || contact.lastName == null) {
			return (this.lastName == null ? 1 : 0) - (contact.lastName == null ? 1 : 0);
		}
		return ( this.lastName.compareToIgnoreCase(contact.lastName) );

	}
}
