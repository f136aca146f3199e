/*
 * Forwards a received broadcast to the status bar UI controller's onLocaleChanged, and does
 * nothing when the service instance, its UI controller or the status bar events object is null.
 */
package com.lanvino.voip.controller.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;

public class LocaleChangedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		BriaVoipService instance = BriaVoipService.Instance();
		if (instance != null)
		{
			IUIController uiController = instance.GetUIController();
			if (uiController != null)
			{
				IStBarUICtrlEvents statusBarUICtrl = uiController.getStatusBarUICBase().getUICtrlEvents();
				if (statusBarUICtrl != null)
				{
					statusBarUICtrl.onLocaleChanged();
				}
			}
		}
	}
}
