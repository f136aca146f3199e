/*
 * Callback through which a single listener receives each refresh outcome.
 */
package com.lanvino.common.controller.settings.itsp;

public interface IItspObserver {
	public void onItspResult(EItspResult itspResult);
}
