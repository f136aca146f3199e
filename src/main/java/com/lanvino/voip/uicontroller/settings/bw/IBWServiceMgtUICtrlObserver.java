/*
 * Callbacks the UI controller relays: service data changed, and a bulk reload finished.
 */
package com.lanvino.voip.uicontroller.settings.bw;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IBWServiceMgtUICtrlObserver extends IUICtrlObserver
{
	public void onDataChanged();
	public void onReloadDataFinished();
}
