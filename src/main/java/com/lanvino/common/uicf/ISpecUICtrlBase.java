package com.lanvino.common.uicf;

import com.lanvino.common.util.IObservable;

/**
 * A UI controller: O is the observer it notifies, E its events (actions) interface, S its state
 * enum.
 */
public interface ISpecUICtrlBase<O extends IUICtrlObserver, E extends IUICtrlEvents, S extends IUIStateEnum> {

	public E getUICtrlEvents();

	public IObservable<O> getObservable();

	/**
	 * The current state, one of the enum S nested in the events interface.
	 */
	public S getState();

	/**
	 * Called once when the UI controller that holds this one shuts down.
	 */
	public void onUiCtrlShutDown();
}
