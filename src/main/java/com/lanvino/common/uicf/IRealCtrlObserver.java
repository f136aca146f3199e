package com.lanvino.common.uicf;

/**
 * Base of every observer of a real controller.
 */
public interface IRealCtrlObserver {

	/**
	 * Called by a real controller that is being shut down, with the controller itself.
	 */
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl);
}
