/*
 * Observer told which settings changed, as one set per notification.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Set;

public interface ISettingsUiObserver extends ISettingsUiCtrlObserver
{
	public abstract void onSettingsChanged(Set<ESetting> settings);
}
