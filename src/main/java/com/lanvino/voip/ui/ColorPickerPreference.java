package com.lanvino.voip.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.android.R;

/**
 * Colour preference of the custom colours screen: it keeps the colour as an int under its key in
 * the default shared preferences, shows it in a panel and changes it through a ColorPickerDialog.
 * A change enables the screen's apply and reset buttons.
 */
public class ColorPickerPreference extends Preference implements Preference.OnPreferenceClickListener, ColorPickerDialog.IOnColorChangedListener
{
	private int mValue = Color.BLACK;
	private ColorPickerDialog mDialog;

	public ColorPickerPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setWidgetLayoutResource(R.layout.color_picker_pref_widget);
		setOnPreferenceClickListener(this);
	}

	/**
	 * Reads "#AARRGGBB", "AARRGGBB", "#RRGGBB" or "RRGGBB"; without alpha digits the colour is
	 * opaque.
	 * @throws NumberFormatException if the text is no colour
	 */
	public static int convertToColorInt(String argb) throws NumberFormatException
	{
		// A null argb throws NullPointerException, not NumberFormatException.
		String hex = argb.startsWith("#") ? argb.substring(1) : argb;
		if (hex.length() <= 6)
		{
			// Six digits or fewer are RGB forced opaque: "ff0000" gives 0xffff0000.
			return 0xff000000 | Integer.parseInt(hex, 16);
		}
		// Parsed as long so eight digits with the top bit set, like "80ffffff", do not overflow
		// before the cast.
		return (int)Long.parseLong(hex, 16);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// Without a restore, a default that is not an Integer keeps the current value, black at
		// first.
		mValue = restoreValue ? getPersistedInt(mValue) : (defaultValue instanceof Integer ? (Integer)defaultValue : mValue);
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		// Re-reads the stored value so the panel shows the colour persisted last.
		mValue = getPersistedInt(mValue);
		ColorPickerPanelView panel = (ColorPickerPanelView)view.findViewById(R.id.color_pref_panel);
		if (panel != null)
		{
			panel.setColor(mValue);
		}
	}

	public boolean onPreferenceClick(Preference preference)
	{
		// The dialog opens on the stored colour; mValue is only the fallback.
		mDialog = new ColorPickerDialog(getContext(), getPersistedInt(mValue), false);
		mDialog.setOnColorChangedListener(this);
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog)
			{
				// Cleared on dismiss so activityStopped does not dismiss a dialog that is already
				// gone.
				mDialog = null;
			}
		});
		mDialog.show();
		return true;
	}

	public void onColorChanged(int color)
	{
		// A listener that rejects the colour leaves the value, the storage and the buttons
		// unchanged.
		if (!callChangeListener(color))
		{
			return;
		}
		mValue = color;
		persistInt(color);
		notifyChanged();
		// Only the custom colours screen has apply and reset buttons to enable.
		if (getContext() instanceof CustomColorPickerPreferenceActivity)
		{
			CustomColorPickerPreferenceActivity activity = (CustomColorPickerPreferenceActivity)getContext();
			activity.getApplyColorButton().setEnabled(true);
			activity.getResetColorButton().setEnabled(true);
			View divider = activity.findViewById(R.id.divider);
			if (divider != null)
			{
				divider.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * For the hosting activity to call on stop, so no picker stays open over a finished screen.
	 */
	public void activityStopped()
	{
		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
