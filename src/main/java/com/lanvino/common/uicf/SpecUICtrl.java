package com.lanvino.common.uicf;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Base of every UI controller. Each subclass also implements its IUIBaseType entry (the
 * ISpecUICtrlBase with its own type arguments) and its events interface.
 */
public abstract class SpecUICtrl<O extends IUICtrlObserver, E extends IUICtrlEvents, S extends IUIStateEnum>
	implements IObservable<O>, IRealCtrlObserver {

	/**
	 * The current state; null until a subclass assigns it, and getState hands it out as it is.
	 */
	protected S mState;

	/** The UI controllers that must be created before this one (set by subclasses that read them). */
	protected Class<?>[] mDependentUics;

	/**
	 * Holds this controller's observers; attach, detach and notify all go through it.
	 */
	protected SyncObservableDelegate<O> m_observableAdapter = new SyncObservableDelegate<O>();

	public abstract E getUICtrlEvents();

	public abstract void onUiCtrlShutDown();

	public S getState() {
		return mState;
	}

	/**
	 * The controller is its own observable, so callers see only attach and detach, never the
	 * delegate.
	 */
	public IObservable<O> getObservable() {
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

	public void notifyObserver(INotificationAction<O> a_action) {
		m_observableAdapter.notifyObserver(a_action);
	}
}
