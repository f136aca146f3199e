/*
 * The five app areas a screen can report belonging to.
 */
package com.lanvino.voip.ui.base;

public enum EScreenGroup {
	Phone,
	Contact,
	CallLog,
	Im,
	Settings
}
