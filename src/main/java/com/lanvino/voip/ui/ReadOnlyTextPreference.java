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
	private String mText;
	
	public ReadOnlyTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		// Each row gets its own view, as the list hands rows on between preferences of one class;
		// the text is kept here and bound to the row, so setText works before and after it is shown.
		return View.inflate(getContext(), R.layout.read_only_text_pref, null);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((TextView) view).setText(mText);
	}
	
	public void setText(String text) {
		mText = text;
		notifyChanged();
	}
	
	@Override
	protected boolean shouldPersist() {
		return false;
	}
}
