package com.lanvino.voip.uicontroller.tab;

import com.lanvino.common.uicf.IUICtrlEvents;

public interface ITabUICtrlEvents extends IUICtrlEvents {

	/**
	 * Starts or reorders MainActivity to the top of the task.
	 */
	public void bringMainActToForeground();

	/**
	 * Tells observers that the main activity has gone away.
	 */
	public void mainActDestroyed();
}
