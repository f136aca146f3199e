package com.lanvino.voip.ui.phone;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.lanvino.voip.ui.CustomToast;

/*
 * Shows a toast after a short delay, so that a scheduled toast can still be cancelled.
 */
class ShowDelayedToast {
	
	private Context mCtxt;
	private Handler mHandler;		//! The running handler for this execution.
	private Runnable mRunnable;

	ShowDelayedToast(Context aContext){
		
		mCtxt = aContext;
		mHandler = new Handler();
	}
	
	public void showDelayedToast(final String aMessageToShow){
		/* This method is called directly by the Handler */
	    mRunnable = new Runnable() {
			@Override
			public void run() {
				CustomToast.makeCustText(mCtxt, aMessageToShow, Toast.LENGTH_LONG).show();
			}
		};
		// The 750 ms delay is the window in which cancelDelayedToast can still stop the toast.
		mHandler.postDelayed(mRunnable, 750);  // and run
	}
	
	//!< Cancels a toast that was scheduled but not yet shown.
	public void cancelDelayedToast(){
	    mHandler.removeCallbacks(mRunnable);  // reset Handler
	    // After a cancel, mHandler is null, so showDelayedToast on this instance then throws a
	    // NullPointerException; create a new instance instead.
	    mHandler = null;
	    mRunnable = null;
	}
}
