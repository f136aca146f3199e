/*
 * Schedules per-object timeouts through the timer wrapper and calls the ITimeout callback with the
 * related object when one fires. Each timer is keyed by a fixed category and message id plus the
 * object's toString, or "0" for null. For that reason restartTimer cancels the pending timer for
 * the same key before scheduling a new one. The Handler binds to the constructing thread's looper,
 * where handleMessage runs.
 */
package com.lanvino.common.util;

import android.os.Handler;
import android.os.Message;

import com.lanvino.common.suainterface.BriaTimerWrapper;

public class TimeoutHandler implements Handler.Callback {
	
	private static final int TIMEOUT_MESSAGE_ID = 555;
	
	private ITimeout mTimeoutHandler;
	private Handler mHandler; 
	
	private final String TIMER_CATEGORY = "timeouthdlr";
	public TimeoutHandler(ITimeout aTimeoutHandler) {
		mTimeoutHandler = aTimeoutHandler;
		mHandler = new Handler(this);
	}
	
	private void cancelTimer(Object aRelatedObject) {
		BriaTimerWrapper.cancelADelayedMessage(TIMER_CATEGORY, TIMEOUT_MESSAGE_ID,
				(aRelatedObject==null?"0" :  aRelatedObject.toString()), mHandler, TIMEOUT_MESSAGE_ID, aRelatedObject);
		
	}

	public void restartTimer(Object aRelatedObject, long aDelayInMilliSeconds) {
	
		cancelTimer(aRelatedObject);
		startTimer(aDelayInMilliSeconds, aRelatedObject);
	}

	public void cancelAllTimers() {
		BriaTimerWrapper.cancelADelayedMessage(TIMER_CATEGORY, TIMEOUT_MESSAGE_ID,
				null, mHandler,TIMEOUT_MESSAGE_ID, null );
		
	}

	@Override
	public boolean handleMessage(Message aMessage) {
		mTimeoutHandler.onTimeout(aMessage.obj);
		return true;
	}

	private void startTimer(long aDelayInMilliSeconds, Object aRelatedObject) {
			Message lMessage = mHandler.obtainMessage(TIMEOUT_MESSAGE_ID, aRelatedObject);
		    	BriaTimerWrapper.scheduleADelayedMessage(TIMER_CATEGORY, TIMEOUT_MESSAGE_ID,
		    				(aRelatedObject==null?"0" :  aRelatedObject.toString()), mHandler, lMessage, aDelayInMilliSeconds);
	}
}
