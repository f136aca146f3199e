package com.lanvino.common.suainterface;

import android.os.PowerManager;

import com.lanvino.common.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * One partial wake lock shared by several holders (the timer jobs): it is held while at least one
 * holder has acquired it and not released it yet. Releasing twice, or for an unknown holder, does
 * nothing.
 */
public class BriaWakeLock {

	private static final String LOG_TAG = "BriaWakeLock";

	private PowerManager.WakeLock mWakeLock;
	private Set<Object> mHolders = new HashSet<Object>();

	public BriaWakeLock(PowerManager powerManager) {
		if (powerManager != null) {
			mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.lanvino.voip:BriaWakeLock");
			// Not reference counted. The holder set does the counting, so one release frees the
			// lock however often it was acquired.
			mWakeLock.setReferenceCounted(false);
		}
	}

	public synchronized void acquire(Object holder) {
		// Only the first holder acquires. A repeated acquire by the same holder adds nothing.
		if (mHolders.add(holder) && mHolders.size() == 1 && mWakeLock != null) {
			Log.d(LOG_TAG, "acquire");
			mWakeLock.acquire();
		}
	}

	public synchronized void release(Object holder) {
		// Released only by the last holder, and only while the lock is held.
		if (mHolders.remove(holder) && mHolders.isEmpty() && mWakeLock != null && mWakeLock.isHeld()) {
			Log.d(LOG_TAG, "release");
			mWakeLock.release();
		}
	}

	/**
	 * Forgets every holder and releases the lock.
	 */
	public synchronized void reset() {
		mHolders.clear();
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
}
