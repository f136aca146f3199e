/*
 * UI callback for showing a help-desk dialog with a given code.
 */
package com.lanvino.voip.uicontroller.remotedebug;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IRemoteDebugUICtrlObserver extends IUICtrlObserver 
{
	void showHelpDeskDialog(String code);
}
