/*
 * Small wizard dialog with two pages, before and after gain setup, chosen by the state given to
 * the constructor and switched by visibility. "Set" opens the gain dialog in wizard mode and
 * cancels this one. When that dialog stops, it opens a new wizard on the after-setting page.
 * "Skip" and "OK" just cancel.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.android.R;

public class AudioGainWizardDialog extends Dialog implements
		android.view.View.OnClickListener {

	private Context mContext;
	private LinearLayout mLLBeforeSetting;
	private LinearLayout mLLAfterSEtting;

	/**
	 * Shared by all instances: each instance's onStart sets it and its onStop clears it.
	 */
	private static boolean initialized = false;

	public AudioGainWizardDialog(Context context, EAudioGainWizard state) {

		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audio_gain_dialog);

		mContext = context;
		mLLBeforeSetting = (LinearLayout) findViewById(R.id.audio_gain_dialog_before_setting);
		mLLAfterSEtting = (LinearLayout) findViewById(R.id.audio_gain_dialog_after_setting);

		// All three buttons use this dialog as their listener, and each must exist in the layout,
		// since findViewById results are used without a null check.
		int[] btns = { R.id.audio_gain_dialog_set, R.id.audio_gain_dialog_skip,
				R.id.audio_gain_dialog_ok };

		for (int i = 0; i < btns.length; i++) {
			Button btn = (Button) findViewById(btns[i]);
			btn.setOnClickListener(this);
		}

		setState(state);
	}

	@Override
	protected void onStart() {
		super.onStart();
		initialized = true;
	}

	@Override
	protected void onStop() {
		initialized = false;
		super.onStop();
	}

	/**
	 * A state other than these two leaves both pages as the layout defines them.
	 */
	private void setState(EAudioGainWizard state) {
		
		if(state == EAudioGainWizard.BEFORE_SETTING)
	    {
			mLLBeforeSetting.setVisibility(View.VISIBLE);
			mLLAfterSEtting.setVisibility(View.GONE);
	    }
		else if(state == EAudioGainWizard.AFTER_SETTING)
	    {
			mLLBeforeSetting.setVisibility(View.GONE);
			mLLAfterSEtting.setVisibility(View.VISIBLE);
	    }
		
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.audio_gain_dialog_set) {

			AudioGainDialog agDialog = new AudioGainDialog(mContext, true);			
			agDialog.show();
			// The gain dialog is shown before this one is cancelled, so the wizard never reopens
			// itself here. Only the gain dialog's onStop creates the next page.
			AudioGainWizardDialog.this.cancel();
		} else if (v.getId() == R.id.audio_gain_dialog_skip) {
			this.cancel();
		} else if (v.getId() == R.id.audio_gain_dialog_ok) {
			this.cancel();
		}
	}
}
