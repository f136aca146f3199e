package com.lanvino.common.uicf;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.util.IObservable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds the specific UI controllers, one per class, and the saved states of the screens.
 */
public abstract class UIControllerBase implements IUIControllerBase, IRCLifeTimeObserver {

	/**
	 * Linked map, so iteration follows registration order; shutDownAll depends on that order to
	 * shut the controllers down in reverse.
	 */
	private LinkedHashMap<Class<?>, ISpecUICtrlBase<? extends IUICtrlObserver, ? extends IUICtrlEvents, ? extends IUIStateEnum>> mSpecCtrls =
		new LinkedHashMap<Class<?>, ISpecUICtrlBase<? extends IUICtrlObserver, ? extends IUICtrlEvents, ? extends IUIStateEnum>>();

	private ScreenStateStorage mScreenStateStorage = new ScreenStateStorage();

	/**
	 * Registers a UI controller under its class; getSpecUICtrl finds it by that class.
	 */
	protected void addSpecificController(ISpecUICtrlBase<? extends IUICtrlObserver, ? extends IUICtrlEvents, ? extends IUIStateEnum> ctrl) {
		// Keyed by the runtime class. A second controller of the same class replaces the first and
		// keeps the first one's place in the order.
		mSpecCtrls.put(ctrl.getClass(), ctrl);
	}

	/**
	 * Returns the UI controller of the given class, or null when none was registered.
	 */
	protected ISpecUICtrlBase<? extends IUICtrlObserver, ? extends IUICtrlEvents, ? extends IUIStateEnum> getSpecUICtrl(Class<?> ctrlClass) {
		// Exact class only: passing a superclass or an interface finds nothing and returns null.
		return mSpecCtrls.get(ctrlClass);
	}

	/**
	 * Shuts the UI controllers down, the last registered first, and drops them.
	 */
	protected void shutDownAll() {
		// Copied before the loop, so a shutdown can't disturb the iteration. If one shutdown
		// throws, the rest are skipped and the map is not cleared.
		List<ISpecUICtrlBase<? extends IUICtrlObserver, ? extends IUICtrlEvents, ? extends IUIStateEnum>> ctrls =
			new ArrayList<ISpecUICtrlBase<? extends IUICtrlObserver, ? extends IUICtrlEvents, ? extends IUIStateEnum>>(mSpecCtrls.values());
		// Reverse order: the controllers registered before a controller are still up while it
		// shuts down.
		for (int i = ctrls.size() - 1; i >= 0; i--)
			ctrls.get(i).onUiCtrlShutDown();
		mSpecCtrls.clear();
	}

	/**
	 * Attaches this to the observable of the real controllers' lifetime.
	 */
	public void attachRToCobserver(IObservable<IRCLifeTimeObserver> observable) {
		// Nothing here ever detaches this observer again.
		observable.attachObserver(this);
	}

	public ScreenStateStorage.ScreenState restoreScreenState(ScreenStateStorage.ScreenKey screenKey) {
		return mScreenStateStorage.restoreScreenState(screenKey);
	}

	public void saveScreenState(ScreenStateStorage.ScreenKey screenKey, ScreenStateStorage.ScreenState screenState) {
		mScreenStateStorage.saveScreenState(screenKey, screenState);
	}
}
