/*
 * Interface for a callback that takes an account id and its watcher subscription list as a JSON
 * string.
 */
package com.lanvino.common.suainterface;

public interface IPresenceWatcherSubsObserver {

	public void onPresenceWatcherListChanged(int accountID, String jsonWatcherSubsListString);
	
}
