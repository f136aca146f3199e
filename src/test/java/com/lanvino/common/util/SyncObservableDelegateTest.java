/*
 * Checks SyncObservableDelegate: a notification runs the given INotificationAction once on each
 * observer still attached, and attaching null throws NullPointerException.
 */
package com.lanvino.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SyncObservableDelegateTest
{
	interface IObserver { void onEvent(String s); }

	/** Each notification reaches every attached observer once, and no detached one. */
	@Test
	public void notifiesAttachedObserversOnly()
	{
		final List<String> got = new ArrayList<String>();
		IObserver a = new IObserver() { public void onEvent(String s) { got.add("a:" + s); } };
		IObserver b = new IObserver() { public void onEvent(String s) { got.add("b:" + s); } };
		SyncObservableDelegate<IObserver> delegate = new SyncObservableDelegate<IObserver>();
		delegate.attachObserver(a);
		delegate.attachObserver(b);
		// Detaching a before the notification leaves only b, so the log must read [b:x].
		delegate.detachObserver(a);

		delegate.notifyObserver(new INotificationAction<IObserver>() {
			@Override public void execute(IObserver observer) { observer.onEvent("x"); }
		});

		assertEquals("[b:x]", got.toString());
	}

	@Test(expected = NullPointerException.class)
	public void rejectsNullObserver()
	{
		// The exception must come from attachObserver itself; no notification is made.
		new SyncObservableDelegate<IObserver>().attachObserver(null);
	}
}
