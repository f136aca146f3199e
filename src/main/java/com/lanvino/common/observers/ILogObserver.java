package com.lanvino.common.observers;

/**
 * Observer of the call log: told when a call has gone into the log.
 */
public interface ILogObserver 
{
	/**
	 * Called with the engine's call id and the call's direction.
	 */
	public void OnLogChange(int callId, int direction);
}
