package com.lanvino.common.util;

import android.text.TextUtils;

public class Stopwatch {
	
	/**
	 * nanoTime is monotonic, so intervals are not affected by wall-clock changes.
	 */
	private static double getTimer() {
		//Return current time in seconds
		return System.nanoTime() / 1E09;
	}
	
	// Start automatically on creation.
	public Stopwatch() { // Constructor
		start();
	}
	
	public void start() {
		mElapsedTime = 0.0;	//reset any previously accumulated time
		mPaused = false;
		mStartTime = getTimer(); // start new interval
	}
	
	/** Stops timing and accumulates the elapsed time */
	public void stop() {
		// A start time of 0.0 means stopped, so a second stop() adds nothing.
		if (started()) {
			if (!paused()) { // find the delta interval
				mElapsedTime += getTimer() - mStartTime; // accumulate that:
			}
			mPaused = false;
			mStartTime = 0.0;
		}
	}
	
	/** Stops timing and logs the elapsed time */
	public void stop(String textCaption) {
		stop();
		logElapsed(textCaption);
	}
	
	public boolean started() {
		return mStartTime != 0.0;
	}
	
	public boolean paused() {
		return mPaused;
	}
	
	public String elapsedHuman() {
		return humanTimeStr(mElapsedTime);
	}
		
	/**
	 * Values under 1 s show the seconds plus the best sub-unit and a rate. For example, 0.0025
	 * gives "2.500000000 sec"? No: it gives "0.002500000 sec (3 millisec) (400 times/sec)". An
	 * input of 0 reaches the nanosec branch, and 1.0/0 cast to long becomes Long.MAX_VALUE.
	 */
	public static String humanTimeStr(double elapsedTime) {
		String eTime;
		if (elapsedTime < 1) {
			double nano = 0;
			String timeDim = "";
			if (elapsedTime < 0.000001) {
				nano = elapsedTime * 1000000000;
				timeDim = "nanosec";
			}
			else if (elapsedTime < 0.001) {
				nano = elapsedTime * 1000000;
				timeDim = "microsec";
			}
			else {
				nano = elapsedTime * 1000;
				timeDim = "millisec";
			}
			long iNano = Math.round(nano);
			long timesPerSecond = (long) (1.0 / elapsedTime);
			String strTimesPerSec = Utils.getFormattedNum(timesPerSecond);
			eTime = String.format("%.9f sec (%d %s) (%s times/sec)", elapsedTime, iNano, timeDim, strTimesPerSec);
		}
		else {
			eTime = String.format("%.4G sec", elapsedTime);
		}
		return eTime;
	}
	
	public void logElapsed(String textCaption) {
		final String TAG = "Stopwatch";
		String elapsedStr = elapsedHuman();
		if (TextUtils.isEmpty(textCaption)) {
			Log.d(TAG, "Elapsed time: " + elapsedStr);
		} else {
			Log.d(TAG, "Elapsed time [" + textCaption + "]: " + elapsedStr);
		}
	}
	
	
	private double mStartTime; // time when the current interval started, 0 when stopped
	private double mElapsedTime; // accumulates mElapsedTime intervals
	private boolean mPaused;
}
