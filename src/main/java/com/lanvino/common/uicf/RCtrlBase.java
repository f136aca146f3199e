package com.lanvino.common.uicf;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Base of every real controller. The controller is its own observable: observers attached through
 * getObservable() are kept (weakly) in m_observableAdapter and reached by notifyObserver.
 */
public abstract class RCtrlBase<O extends IRealCtrlObserver, E>
	implements IRealCtrlBase<O, E>, IObservable<O> {

	/**
	 * Protected so subclasses can reach the delegate directly. attach, detach and notify all share
	 * it.
	 */
	protected SyncObservableDelegate<O> m_observableAdapter = new SyncObservableDelegate<O>();

	@Override
	public abstract E getEvents();

	@Override
	public abstract void shutDown() throws Throwable;

	@Override
	public IObservable<O> getObservable() {
		// Returns itself, so that a subclass overriding attach/detach is reached through here too.
		return this;
	}

	@Override
	public void attachObserver(O a_observer) {
		m_observableAdapter.attachObserver(a_observer);
	}

	@Override
	public void detachObserver(O a_observer) {
		m_observableAdapter.detachObserver(a_observer);
	}

	/**
	 * Runs a_action for each observer attached through getObservable().
	 */
	public void notifyObserver(INotificationAction<O> a_action) {
		m_observableAdapter.notifyObserver(a_action);
	}
}
