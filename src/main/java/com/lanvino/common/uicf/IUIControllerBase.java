package com.lanvino.common.uicf;

/**
 * Base of the application's UI controller, the one that a BriaService hands to its activities.
 */
public interface IUIControllerBase {

	/**
	 * Shuts the real controller down.
	 */
	public void shutdown();
}
