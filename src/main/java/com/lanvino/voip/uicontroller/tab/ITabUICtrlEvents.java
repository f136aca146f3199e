package com.lanvino.voip.uicontroller.tab;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface ITabUICtrlEvents extends IUICtrlEvents {

	/** The tab controller only relays events; it has no states of its own. */
	public enum ETamUIState implements IUIStateEnum { eIdle }

	/**
	 * Starts or reorders MainActivity to the top of the task.
	 */
	public void bringMainActToForeground();

	/**
	 * Tells observers that the main activity has gone away.
	 */
	public void mainActDestroyed();
}
