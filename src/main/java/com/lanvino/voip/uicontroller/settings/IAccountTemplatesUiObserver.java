/*
 * Observer for account templates, called with the template that was added, changed or removed.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.branding.AccTemplate;

public interface IAccountTemplatesUiObserver extends ISettingsUiCtrlObserver
{
	void onAccTemplateAdded(AccTemplate accTmplt);
	void onAccTemplateChanged(AccTemplate accTmplt);
	void onAccTemplateRemoved(AccTemplate accTmplt);
}
