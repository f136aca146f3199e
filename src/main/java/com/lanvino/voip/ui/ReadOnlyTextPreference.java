package com.lanvino.voip.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.android.R;

/**
 * Preference that only shows text; its value is never stored.
 */
public class ReadOnlyTextPreference extends Preference {
	private TextView mTextView;
	
	public ReadOnlyTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A single view is inflated once and reused, so setText works before and after the
		// preference is shown.
		mTextView = (TextView) View.inflate(context, R.layout.read_only_text_pref, null);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		return mTextView;
	}
	
	public void setText(String text) {
		mTextView.setText(text);
	}
	
	@Override
	protected boolean shouldPersist() {
		return false;
	}
}
