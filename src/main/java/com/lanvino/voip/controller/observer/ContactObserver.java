/*
 * Watches for content changes with a null handler, so onChange may arrive on any thread. Each
 * change is posted to the main thread, where it refreshes the contact and IM state that the UI
 * controller's settings have enabled.
 */
package com.lanvino.voip.controller.observer;

import android.database.ContentObserver;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

public class ContactObserver extends ContentObserver {
	/**
	 * Entry point to the settings, contact and IM sub-controllers that each change notification
	 * consults.
	 */
	private UIController uiController;

	public ContactObserver(UIController uiController) {
		super(null);
		this.uiController=uiController;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		// The sub-controllers are reached on the main thread rather than on the notifying thread.
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				Log.d("ContactObserver", "ContactObserver is triggered.");
				// The buddy list is reloaded only when the settings controller reports
				// genbandEnabled.
				if(uiController.getSettingsUICBase().getUICtrlEvents().genbandEnabled()) {
                    uiController.getGenbandContactUICBase().getUICtrlEvents().reloadBuddyList();
				}
				boolean impsEnabled = uiController.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureImps);
				if (impsEnabled) {
					uiController.getImUICBase().getUICtrlEvents().resetSessionsRemoteNames();
				}
			}
		});

	}
}
