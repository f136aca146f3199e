/*
 * Tests the controller base classes through minimal subclasses. One is a real controller that
 * counts attachments and notifies its observers on shutdown; the others are UI controllers
 * registered in a UIControllerBase. Notifications run an INotificationAction on each attached
 * observer. The static log records the order in which UI controllers shut down.
 */
package com.lanvino.common.uicf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.util.INotificationAction;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ControllerBaseTest
{
	interface IObs extends IRealCtrlObserver { }
	interface IUiObs extends IUICtrlObserver { void onChanged(); }
	interface IUiEvents extends IUICtrlEvents { }
	enum EState implements IUIStateEnum { eIdle }

	/**
	 * Static and shared by every test, so the test that reads it clears it first.
	 */
	static final List<String> log = new ArrayList<String>();

	/** A real controller that, like SettingsCtrl, keeps its own list of attached observers. */
	static class Ctrl extends RCtrlBase<IObs, Ctrl>
	{
		/**
		 * Counts calls that reach this override, which proves that getObservable routes
		 * attachments here.
		 */
		int attached;
		@Override public Ctrl getEvents() { return this; }
		@Override public void attachObserver(IObs o) { attached++; super.attachObserver(o); }
		/**
		 * Shutdown only notifies observers and passes the controller itself, which lets the test
		 * check identity with assertSame.
		 */
		@Override public void shutDown()
		{
			notifyObserver(new INotificationAction<IObs>() {
				public void execute(IObs o) { o.onRCShuttingDown(Ctrl.this); }
			});
		}
	}

	static class UiCtrl extends SpecUICtrl<IUiObs, IUiEvents, EState> implements ISpecUICtrlBase<IUiObs, IUiEvents, EState>, IUiEvents
	{
		final String name;
		/**
		 * The state is set in the constructor, so getState has a value to compare without any
		 * transition.
		 */
		UiCtrl(String name) { this.name = name; mState = EState.eIdle; }
		@Override public IUiEvents getUICtrlEvents() { return this; }
		@Override public void onUiCtrlShutDown() { log.add("down:" + name); }
		@Override public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> r) { }
		void fire() { notifyObserver(new INotificationAction<IUiObs>() { public void execute(IUiObs o) { o.onChanged(); } }); }
	}
	/**
	 * A subclass gives a second, distinct class to look up by.
	 */
	static class OtherUiCtrl extends UiCtrl { OtherUiCtrl() { super("other"); } }

	static class UiController extends UIControllerBase
	{
		/**
		 * Controllers are registered in argument order; shutdown later visits them in reverse.
		 */
		UiController(UiCtrl... ctrls) { for (UiCtrl c : ctrls) addSpecificController(c); }
		@Override public void shutdown() { shutDownAll(); }
	}

	/**
	 * Observers attached through getObservable() go through the controller's own attachObserver
	 * (SettingsCtrl relies on it), are notified with the controller, and are not once detached.
	 */
	@Test
	public void realControllerNotifiesObserversAttachedThroughItsObservable() throws Throwable
	{
		final Ctrl ctrl = new Ctrl();
		final List<Object> got = new ArrayList<Object>();
		IObs a = new IObs() { public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> c) { got.add(c); } };
		IObs b = new IObs() { public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> c) { got.add("b"); } };

		ctrl.getObservable().attachObserver(a);
		ctrl.getObservable().attachObserver(b);
		ctrl.getObservable().detachObserver(b);
		ctrl.shutDown();

		// Both attachments are counted, including the one detached afterwards.
		assertEquals(2, ctrl.attached);
		// Only a is still attached after b is detached, and a received the controller.
		assertEquals(1, got.size());
		assertSame(ctrl, got.get(0));
	}

	/**
	 * UI controllers are found by their class, notify their own observers, keep their state,
	 * and are all shut down (the last added first) when the UI controller shuts down.
	 */
	@Test
	public void uiControllersAreFoundByClassAndAllShutDown()
	{
		log.clear();
		UiCtrl first = new UiCtrl("first");
		OtherUiCtrl other = new OtherUiCtrl();
		UiController ui = new UiController(first, other);
		final int[] changes = { 0 };
		IUiObs obs = new IUiObs() { public void onChanged() { changes[0]++; } };

		assertSame(other, ui.getSpecUICtrl(OtherUiCtrl.class));
		((UiCtrl) ui.getSpecUICtrl(UiCtrl.class)).getObservable().attachObserver(obs);
		// Both controllers fire, but the observer sits only on the one found for UiCtrl.class, so
		// the count is 1, not 2.
		first.fire();
		other.fire();
		assertEquals(1, changes[0]);
		assertEquals(EState.eIdle, first.getState());

		ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(100, "x");
		ScreenStateStorage.ScreenState state = new ScreenStateStorage.ScreenState();
		ui.saveScreenState(key, state);
		// A new key built from the same values restores the saved state, so keys are matched by
		// value rather than identity.
		assertSame(state, ui.restoreScreenState(new ScreenStateStorage.ScreenKey(100, "x")));

		ui.shutdown();
		// other, registered last, is shut down first.
		assertEquals("[down:other, down:first]", log.toString());
		assertNull(ui.getSpecUICtrl(UiCtrl.class));
	}
}
