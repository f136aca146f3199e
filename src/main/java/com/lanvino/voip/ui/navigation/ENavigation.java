package com.lanvino.voip.ui.navigation;

/**
 * The tabs of the navigation bar, in the order they are shown.
 */
public enum ENavigation {
	/**
	 * getTabLabel maps each constant, and any constant it does not list gets the More label.
	 */
	Phone,
	Contacts,
	CallLog,
	Im,
	More
}
