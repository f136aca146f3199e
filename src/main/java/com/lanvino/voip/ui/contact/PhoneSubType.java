/*
 * Plain holder pairing a display name with the code reported when the type is picked.
 */
package com.lanvino.voip.ui.contact;

class PhoneSubType {
	public String Name;
	public int Code;

	public PhoneSubType() {
	}
}
