/*
 * Same as QuickStartPhoneScreen except getScreen, which reports eQuickStartInCall; everything else
 * is inherited unchanged.
 */
package com.lanvino.voip.ui.phone;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;

public class QuickStartInCallPhoneScreen extends QuickStartPhoneScreen 
{
    
	public QuickStartInCallPhoneScreen(MainActivity aMainActivity) 
	{
		super(aMainActivity);
	}

    @Override
    public EScreen getScreen() 
    {
        return EScreen.eQuickStartInCall;
    }
}
