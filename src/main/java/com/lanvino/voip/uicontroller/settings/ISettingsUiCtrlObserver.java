/*
 * Common base of the settings observers; it declares no callbacks of its own.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface ISettingsUiCtrlObserver extends IUICtrlObserver
{
}
