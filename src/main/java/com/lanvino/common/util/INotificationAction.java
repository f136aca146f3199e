package com.lanvino.common.util;

/**
 * One notification handed to every observer of an observable (see SyncObservableDelegate):
 * execute is called once for each live observer.
 */
public interface INotificationAction<T> {
	/**
	 * The same action object is used for every observer, so it shouldn't carry state from one call
	 * to the next.
	 */
	public void execute(T observer);
}
