/*
 * Callback told by the tab controller when the main activity is destroyed.
 */
package com.lanvino.voip.uicontroller.tab;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface ITabUICtrlObserver extends IUICtrlObserver
{
	public void onMainActDestroyed();
}
