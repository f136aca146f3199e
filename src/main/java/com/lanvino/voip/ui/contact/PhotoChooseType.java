/*
 * Pairs a photo option's code with its displayed name.
 */
package com.lanvino.voip.ui.contact;

class PhotoChooseType {
	public int Code;
	public String Name;
	
	public PhotoChooseType(int aCode, String aName) {
		Code = aCode;
		Name = aName;
	}
}
