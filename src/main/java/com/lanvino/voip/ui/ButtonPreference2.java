/*
 * A preference row that shows a single button instead of the default preference view. The
 * constructor inflates the button layout once, and onCreateView returns that same layout on every
 * call. A tap notifies the standard preference-click listener first, then the optional key-based
 * listener.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanvino.common.util.Log;
import com.facebook.android.R;

public class ButtonPreference2 extends Preference implements View.OnClickListener 
{
	private ViewGroup mInflatedLayout;
	private Button mButton;
	IButtonPreferenceListener mListener = null;

	public ButtonPreference2(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mInflatedLayout = (ViewGroup)View.inflate(context, R.layout.button_pref, null);
		mButton = (Button)mInflatedLayout.findViewById(R.id.btnPreference);
		mButton.setOnClickListener(this);
		// The super constructor has already read the title from the XML attributes, so the button
		// caption matches the preference title.
		mButton.setText(this.getTitle());
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		return mInflatedLayout;
	}
	
	public void onClick(View v) {
		// Notify the handler.
		OnPreferenceClickListener onClickListener = this
				.getOnPreferenceClickListener();
		if (onClickListener != null) {
			onClickListener.onPreferenceClick(this);
		}
		if ( mListener != null ) {
			mListener.onButtonPreferenceClick(this.getKey());
		}

		Log.d("ButtonPreference2", "ButtonPreference2 clicked");


	}
	
	@Override
	protected boolean shouldPersist() {
		// Returning false means this preference never writes a value to shared preferences.
		return false;
	}
}
