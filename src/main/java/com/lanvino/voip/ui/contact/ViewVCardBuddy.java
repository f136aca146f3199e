/*
 * Contact screen for a single vCard, identified as eViewVCard in the Contact group, with no list
 * adapter and a search hook that ignores its input.
 */
package com.lanvino.voip.ui.contact;

import android.widget.BaseAdapter;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;

public class ViewVCardBuddy extends ViewVCardScreen {
    
    public ViewVCardBuddy(MainActivity aContext) {
        super(aContext);
    }

    @Override
    public EScreen getScreen() {
        return EScreen.eViewVCard;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Contact;
    }

    @Override
    protected BaseAdapter getCurrentAdapter() {
        return null;
    }

    @Override
    protected void searchContacts(CharSequence aText) {}
}
