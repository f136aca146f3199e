/*
 * Observers receive each new status message as one StatusMessage object.
 */
package com.lanvino.voip.uicontroller.statusbar;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IStBarUICtrlObserver extends IUICtrlObserver
{
	public void onNewStatusMessage(StatusMessage statusMsg);
}
