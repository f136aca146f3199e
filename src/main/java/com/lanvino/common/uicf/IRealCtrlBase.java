package com.lanvino.common.uicf;

import com.lanvino.common.util.IObservable;

/**
 * A real controller: O is the observer it notifies, E the events (actions) interface that callers
 * use to drive it.
 */
public interface IRealCtrlBase<O extends IRealCtrlObserver, E> {

	public E getEvents();

	public IObservable<O> getObservable();

	/**
	 * Declared to throw Throwable, so callers must catch or declare it.
	 */
	public void shutDown() throws Throwable;
}
