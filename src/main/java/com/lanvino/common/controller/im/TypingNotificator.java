package com.lanvino.common.controller.im;

import android.os.Handler;
import android.os.Looper;

/**
 * Times the typing notifications of a conversation on the main thread.
 * The user's side: the first keystroke gives SendTyping; while keystrokes go on, StillTyping
 * every REFRESH_TYPING ms; no keystroke for STOP_TYPING ms gives StopTyping.
 * The remote side: ClearTyping when the remote party sent no typing notification for
 * CLEAR_TYPING ms.
 */
public class TypingNotificator {

	/**
	 * With these values, steady typing for 40 s gives SendTyping at 0 s and StillTyping at 15 s
	 * and 30 s, then StopTyping 5 s after the last keystroke.
	 */
	static final long STOP_TYPING = 5000;
	static final long REFRESH_TYPING = 15000;
	static final long CLEAR_TYPING = 30000;

	private ITypingNotificator mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mTyping;
	private long mLastSent;

	private Runnable mStopTyping = new Runnable() {
		public void run() {
			// Cleared before the listener is told, so the next keystroke gives a fresh SendTyping.
			mTyping = false;
			mListener.onNotifyEvent(ITypingNotificator.ETypingNotification.StopTyping);
		}
	};

	private Runnable mClearTyping = new Runnable() {
		public void run() {
			mListener.onNotifyEvent(ITypingNotificator.ETypingNotification.ClearTyping);
		}
	};

	public TypingNotificator(ITypingNotificator aListener) {
		mListener = aListener;
	}

	/**
	 * Called on each keystroke.
	 */
	public void sendTypingNotification() {
		long llNow = System.currentTimeMillis();
		if (!mTyping) {
			mTyping = true;
			mLastSent = llNow;
			mListener.onNotifyEvent(ITypingNotificator.ETypingNotification.SendTyping);
		} else if (llNow - mLastSent >= REFRESH_TYPING) {
			mLastSent = llNow;
			mListener.onNotifyEvent(ITypingNotificator.ETypingNotification.StillTyping);
		}
		// Removing first keeps a single pending stop: each keystroke moves it STOP_TYPING ms past
		// itself.
		mHandler.removeCallbacks(mStopTyping);
		mHandler.postDelayed(mStopTyping, STOP_TYPING);
	}

	/**
	 * The user's typing ended (text sent or cleared); the caller has sent the stop itself.
	 */
	public void stopLastTyping() {
		mTyping = false;
		// No StopTyping is sent from here; the next keystroke starts over with SendTyping.
		mHandler.removeCallbacks(mStopTyping);
	}

	/**
	 * The remote party is typing: the indicator is cleared CLEAR_TYPING ms from now.
	 */
	public void resetClientStopedTyping() {
		// Each remote notice moves the one pending clear CLEAR_TYPING ms past itself.
		mHandler.removeCallbacks(mClearTyping);
		mHandler.postDelayed(mClearTyping, CLEAR_TYPING);
	}

	/**
	 * The remote party stopped typing.
	 */
	public void stopClientStopedTyping() {
		mHandler.removeCallbacks(mClearTyping);
	}
}
