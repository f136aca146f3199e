/*
 * Places a screen can be shown: each names its layout container by resource id, while
 * OverlayScreen uses -1 instead.
 */
package com.lanvino.voip.ui.base;

import com.facebook.android.R;

public enum EScreenContainer {

	NavigationScreen (R.id.mainactivity_tab_screen),
	DetailsScreen(R.id.mainactivity_display_screen),
	OverlayScreen (-1);
	
	private int mContainerResourceId;
	
	private EScreenContainer(int containerResourceId){
		mContainerResourceId = containerResourceId;
	}

	public int getContainerResourceId() {
		return mContainerResourceId;
	}
}
