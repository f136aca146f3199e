/*
 * Wraps one canned-message row and finds its text view on first request, caching it; the list
 * adapter uses it to set text, tag and click listener.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.TextView;

import com.facebook.android.R;

class CannedIMWrapper {
	
	private TextView mCannedIMtv;
	private View mBaseView;
	
	public CannedIMWrapper(View aBaseView){
		
		mBaseView = aBaseView;
	}
	
	public TextView getCannedIMtv(){
		
		if( mCannedIMtv == null ){
			
			mCannedIMtv = (TextView)mBaseView.findViewById(R.id.canned_im_item_tvCannedIM);
		}
		return mCannedIMtv;
	}
}
