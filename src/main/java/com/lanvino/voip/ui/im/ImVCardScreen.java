/*
 * Reuses the vCard viewing screen under the IM screen id and group, with contact search turned off
 * and no adapter reported.
 */
package com.lanvino.voip.ui.im;

import android.widget.BaseAdapter;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contact.ViewVCardScreen;

public class ImVCardScreen extends ViewVCardScreen {

	public ImVCardScreen(MainActivity aMainActivity) {
		super(aMainActivity);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImVCardScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {		
		return EScreenGroup.Im;
	}

	/**
	 * Left empty, so any search text typed here filters nothing.
	 */
	@Override
	protected void searchContacts(CharSequence aChars) {
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		return null;
	}
	
	

}
