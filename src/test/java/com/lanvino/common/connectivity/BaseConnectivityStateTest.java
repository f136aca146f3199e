/*
 * Checks BaseConnectivityState timers under Robolectric. Work posted to the main looper runs only
 * when the test idles that looper by hand, so the test sleeps in real time and then idles. It sets
 * up the utility and threading layers first, then uses an anonymous state that records the thread
 * each onTimeout runs on. It also reads the state's _alive and _timers fields directly.
 */
package com.lanvino.common.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseConnectivityStateTest
{
	/**
	 * A state's timer calls onTimeout once, on the main thread; leaving the state cancels its
	 * pending timers, so a stale timeout never reaches it.
	 */
	@Test
	public void timeoutRunsOnMainThreadUntilStateIsLeft() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// Set up before any state or timer is created.
		UtilsController.init(app, false);
		Threading.Initialize(app);
		final List<Thread> timeouts = new ArrayList<Thread>();
		BaseConnectivityState state = new BaseConnectivityState() {
			@Override public void onTimeout() { timeouts.add(Thread.currentThread()); }
		};

		// Entering must succeed; the timers below are created while the state is alive.
		assertTrue(state.onEnter());
		state.CreateTimer("first", 10);
		// Polls up to 100 times with 20 ms sleeps, about two seconds at most, and stops as soon as
		// the 10 ms timeout has arrived.
		for (int i = 0; i < 100 && timeouts.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, timeouts.size());
		// The timeout must run on the main looper's thread, not on a timer thread.
		assertEquals(Looper.getMainLooper().getThread(), timeouts.get(0));

		// onExit is called right after this 100 ms timer is created; the 300 ms sleep, three times
		// the delay, plus an idle give a stale timeout every chance to run, and the count must
		// still be 1.
		state.CreateTimer("second", 100);
		state.onExit();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, timeouts.size());
		assertFalse(state._alive);
		assertTrue(state._timers.isEmpty());
	}
}
