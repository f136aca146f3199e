/*
 * Lets the user edit a fixed list of color settings through color picker preferences, then apply
 * or reset them. On creation it fills two parallel lists: color settings, and the string resource
 * ids of their preference keys. When the controller connects, each setting's current value is
 * copied into the default shared preferences so the pickers show it. Apply copies picker values
 * back into the settings, and Reset writes each setting's default value. Both actions go through a
 * confirmation dialog keyed by button id. If the service is not running, the activity redirects to
 * the splash screen, and `mbInitialized` stays false so that every later callback does nothing.
 */
package com.lanvino.voip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.BriaPreferenceActivity;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.coloring.ColoringHelper.EColoringMode;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Collection;

public class CustomColorPickerPreferenceActivity extends BriaPreferenceActivity<BriaVoipService, IUIController> implements View.OnClickListener {
	private IUIController mUiController;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private SharedPreferences mSharedPreferences;
		
	private Button mResetColorBtn;
	private Button mApplyColorBtn;
	
	private View mDivider;	
	
	/**
	 * `mSettings` and `mGuiKeys` are parallel lists: entry i of one belongs with entry i of the
	 * other, so both must always be added to together and in the same order.
	 */
	private ArrayList<ESetting> mSettings = new ArrayList<ESetting>();
	private ArrayList<Integer> mGuiKeys = new ArrayList<Integer>();
	
	/**
	 * Guards `onStart`, `onStop` and `onConnected`, because the views and lists are only set up
	 * when the service was running in `onCreate`.
	 */
	private boolean mbInitialized = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this runs ahead of
		// `super.onCreate` and `setContentView`.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		super.onCreate(savedInstanceState);

		if (BriaVoipService.Instance() == null)
	    {
	    	Log.e("ColorPickerPrefActiv", "ColorPickerPrefAct::onCreate() called when BriaVoipService is not initialized !");
	    	
	    	// Without the service there is nothing to edit, so the user is sent to the splash
	    	// screen and this activity ends.
	    	Intent splashScreenIntent = new Intent(this, SplashScreenActivity.class);		
			startActivity(splashScreenIntent);
			finish();
			mbInitialized = false;
	    }
		else
		{
			mbInitialized = true;
			
			// The lists are filled first because `onConnected`, saving and resetting all index
			// into them.
			_fillSettingsAndGuiKeysArrays();
		
			addPreferencesFromResource(R.xml.custom_colors);
			setContentView(R.layout.color_list);
			
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			mDivider = findViewById(R.id.divider);
			mResetColorBtn = (Button)findViewById(R.id.color_reset_btn);
			mResetColorBtn.setOnClickListener(this);
			
			mApplyColorBtn = (Button)findViewById(R.id.color_apply_btn);
			mApplyColorBtn.setOnClickListener(this);
			// Apply starts disabled, and this class exposes the button through
			// `getApplyColorButton`.
			mApplyColorBtn.setEnabled(false);
			
			// The divider shows only when both buttons are enabled; Apply was just disabled, so
			// here it always evaluates to `GONE`.
			int visibility =  mApplyColorBtn.isEnabled() && mResetColorBtn.isEnabled() ? View.VISIBLE : View.GONE;
			mDivider.setVisibility(visibility);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		if(mbInitialized)
		{
			// Colors are reapplied on every start, so the screen follows the current color
			// settings.
			recolorScreen();
		}
	}
	
	@Override
	protected void onStop()
	{	
		super.onStop();
		if(mbInitialized)
		{	
			// Loop through all color picker preferences
			// and call activityStopped() on each of them
			PreferenceScreen rootPrefScreen = this.getPreferenceScreen();
			// Pickers can sit inside nested preference groups, so the whole tree is walked rather
			// than only the top level.
			_callActivityStoppedOnEachColorPickerPref(rootPrefScreen);
			
			// The activity is finished whenever it leaves the foreground
			if(!this.isFinishing())
			{
				// Because of this, a stopped screen is never resumed; returning always creates it
				// anew and reloads colors in `onConnected`.
				Log.d("ColorPickerPrefActiv", "ColorPickerPrefAct::onStop() this=0x" + Integer.toHexString(this.hashCode()) + " calling this.finish()");
				this.finish();	
			}
		}
	}
	
	@Override
    protected void onConnected( IUIController controller )
    {
		if(mbInitialized)
		{
			mUiController = controller;
			// `editAllColors` and `_areColorsSameAsDefaultOnes` both depend on `mSettingsUiCtrl`,
			// so it is assigned before either runs.
			mSettingsUiCtrl = mUiController.getSettingsUICBase().getUICtrlEvents();
			
			editAllColors(); 
			// Reset is offered only when at least one color differs from its default.
			boolean enabled = !_areColorsSameAsDefaultOnes();
			mResetColorBtn.setEnabled(enabled);
		}
    }	
		
	@Override
	public void onBackPressed( )
	{
		// `super.onBackPressed` is not called, so this activity does not finish here; it finishes
		// in `onStop` once the preferences screen covers it.
		Intent intent = new Intent(this, PreferencesAct.class);
		startActivity(intent);
	}
	
	private String correctTransparencyIfNecessary(ESetting setting)
	{
		String color = mSettingsUiCtrl.getStr(setting);
		// Reads the setting's current string and lets `Utils` adjust its transparency for that
		// particular setting.
		return Utils.correctTransparencyIfNecessary(color, setting);
	}
	
	private void editAllColors() 
	{
		for(int i = 0; i < mSettings.size(); ++i)
		{
			// Each entry gets its own editor and synchronous `commit`, so every color is stored
			// before the next is read. The key is the resolved string of the matching `mGuiKeys`
			// entry.
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			String colorString = correctTransparencyIfNecessary(mSettings.get(i));
			int color = ColorPickerPreference.convertToColorInt(colorString);
			
			editor.putInt(this.getString(mGuiKeys.get(i)), color);
			editor.commit();
		}
	}	
	
	public void onClick(View v) 
	{
		// The clicked button's view id doubles as the dialog id, and `onCreateDialog` chooses the
		// texts from it.
		showDialog(v.getId());
	}	
	
	@Override
	protected Dialog onCreateDialog(final int BtnId)
	{
		// For any other id, title and message stay null and the dialog shows neither.
		String title = null;
		String msg = null;	
		
		if(BtnId == R.id.color_apply_btn)
		{
			title = getString(R.string.tApplyColorTitle);
			msg = getString(R.string.tApplyColorMessage);
		}
		else if(BtnId == R.id.color_reset_btn)
		{
			title = getString(R.string.tResetColorTitle);
			msg = getString(R.string.tResetColorMessage);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Activity activity = this;
		
		builder	.setTitle(title)
				.setMessage(msg)
				.setCancelable(false)
				.setNegativeButton(getString(R.string.tNo),
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.cancel();
							dialog.dismiss();
						}
					}
				)
				.setPositiveButton(getString(R.string.tOk),
					new DialogInterface.OnClickListener() 
					{			
						public void onClick(DialogInterface dialog, int id) 
						{	
							// Confirming applies the chosen action and then ends the screen.
							applyColor(BtnId);							
							dialog.cancel();
							activity.finish();
						}
					}		
				);
		
		AlertDialog confirmDialog = builder.create();
		
		return confirmDialog;
	}	
	
	private void applyColor(int id)
	{
		if(id == R.id.color_apply_btn)
		{
			// Without a connected controller, confirming only closes the screen and changes
			// nothing.
			if(mSettingsUiCtrl != null)
			{
				saveColorPreferences();
			}
		}
		else if(id == R.id.color_reset_btn)
		{
			if(mSettingsUiCtrl != null)
			{
				restoreColorPreferences();
			}
		}
	}
	
	private void recolorScreen() 
	{	
		// Each entry links a view id to a color setting and a coloring mode. Each button gets two
		// entries, one from the navigation bar color and one from the brand default color.
		Collection<ColoringData> mapping = new ArrayList<ColoringData>();
		
		mapping.add( new ColoringData(R.id.color_picker_topActionBar, null, ESetting.ColorNavBar, EColoringMode.Simple));
		mapping.add( new ColoringData(R.id.color_picker_title, null, ESetting.ColorNavBar, EColoringMode.Inverse));
		mapping.add( new ColoringData(android.R.id.list, null, ESetting.ColorSelection, EColoringMode.Simple, true));
		mapping.add( new ColoringData(R.id.color_picker_bottomActionBar, null, ESetting.ColorNavBar, EColoringMode.Simple));

		mapping.add( new ColoringData(R.id.color_reset_btn, null, ESetting.ColorNavBar, EColoringMode.Inverse));
		mapping.add( new ColoringData(R.id.color_reset_btn, null, ESetting.ColorBrandDefault, EColoringMode.Simple, true));
		mapping.add( new ColoringData(R.id.color_apply_btn, null, ESetting.ColorNavBar, EColoringMode.Inverse));
		mapping.add( new ColoringData(R.id.color_apply_btn, null, ESetting.ColorBrandDefault, EColoringMode.Simple, true));
		
		mapping.add( new ColoringData(R.id.divider, null, ESetting.ColorSegControl, EColoringMode.Simple));
		
		ViewGroup layout = (ViewGroup)findViewById(android.R.id.content);
		
		ColoringHelper.colorViews(layout, mapping);
	}	
	
	private void restoreColorPreferences()
	{
		String defaultHex;
		
		// Writes the default for every managed setting, including ones already at their default.
		for(ESetting setting : mSettings)
		{
			defaultHex = mSettingsUiCtrl.getDefaultValues().getStr(setting);
			mSettingsUiCtrl.set(setting, defaultHex);
		}
	}
	
	private void saveColorPreferences() 
	{	
		for(int i = 0; i < mSettings.size(); ++i)
		{
			// A missing key yields -100. `Integer.toHexString` gives unprefixed ARGB hex:
			// 0xFF336699 becomes "ff336699", and -100 becomes "ffffff9c".
			String hex = Integer.toHexString( mSharedPreferences.getInt(this.getString(mGuiKeys.get(i)), -100) );
			com.lanvino.common.util.Log.d("ColorPickerScreen", "Saving hex: " + hex);		
			
			// The same transparency correction used when loading is applied before the value is
			// stored.
			mSettingsUiCtrl.set(mSettings.get(i), Utils.correctTransparencyIfNecessary(hex, mSettings.get(i)));
		}
	}
	
	private boolean _areColorsSameAsDefaultOnes() 
	{
		// Returns false while the controller is missing. Otherwise it returns at the first setting
		// whose non-null value differs from its default, ignoring case.
		boolean result = false;
		
		if(mSettingsUiCtrl != null)
		{
			for(ESetting setting : mSettings)
			{
				String value = mSettingsUiCtrl.getStr(setting);
				String defValue = mSettingsUiCtrl.getDefaultValues().getStr(setting);	
				// A null current value counts as matching the default.
				if(value != null && !value.equalsIgnoreCase(defValue))
				{
					return result;
				}
			}
			// Reached only after every setting has passed, for example when all 19 values equal
			// their defaults.
			result = true;
		}
		else
		{
			com.lanvino.common.util.Log.w("ColorPickerPrefActiv", "this f-on is called too early, mSettingsUiCtrl is not yet initialized");
		}
		
		return result;
	}
	
	public Button getResetColorButton()
	{
		return mResetColorBtn;
	}
	
	public Button getApplyColorButton()
	{
		return mApplyColorBtn;
	}	
	
	private void _callActivityStoppedOnEachColorPickerPref(PreferenceGroup prefGroup)
	{
		int prefCnt = prefGroup.getPreferenceCount();
		for(int i = 0; i < prefCnt; ++i)
		{
			Preference pref = prefGroup.getPreference(i);
			// Only pickers get notified. Other groups are searched recursively, and plain
			// preferences are skipped.
			if(pref instanceof ColorPickerPreference)
			{
				((ColorPickerPreference)pref).activityStopped();
			}
			else if(pref instanceof PreferenceGroup)
			{
				_callActivityStoppedOnEachColorPickerPref((PreferenceGroup)pref);
			}
		}
	}
	
	private void _fillSettingsAndGuiKeysArrays()
	{
		// Order defines the pairing: `ESetting.ColorBrandDefault` is index 0 in `mSettings`, and
		// `ColorBrandDefault_PrefKey` is index 0 in `mGuiKeys`.
		mSettings.add(ESetting.ColorBrandDefault);					 mGuiKeys.add(R.string.ColorBrandDefault_PrefKey);
		mSettings.add(ESetting.ColorBrandTint);					 	 mGuiKeys.add(R.string.ColorBrandTint_PrefKey);
		mSettings.add(ESetting.ColorSelection);						 mGuiKeys.add(R.string.ColorSelection_PrefKey);
		mSettings.add(ESetting.ColorTabBar);					 	 mGuiKeys.add(R.string.ColorTabBar_PrefKey);
		mSettings.add(ESetting.ColorNavBar);					 	 mGuiKeys.add(R.string.ColorNavBar_PrefKey);
		mSettings.add(ESetting.ColorAuxNavBar);					 	 mGuiKeys.add(R.string.ColorAuxNavBar_PrefKey);
		mSettings.add(ESetting.ColorSearchBar);					 	 mGuiKeys.add(R.string.ColorSearchBar_PrefKey);
		mSettings.add(ESetting.ColorSegControl);					 mGuiKeys.add(R.string.ColorSegControl_PrefKey);
		mSettings.add(ESetting.ColorPhoneCall);						 mGuiKeys.add(R.string.ColorPhoneCall_PrefKey);
		mSettings.add(ESetting.ColorPhoneNumberBackground);			 mGuiKeys.add(R.string.ColorPhoneNumberBackground_PrefKey);
		mSettings.add(ESetting.ColorPhoneNumberText);				 mGuiKeys.add(R.string.ColorPhoneNumberText_PrefKey);
		mSettings.add(ESetting.ColorPhoneBackground);				 mGuiKeys.add(R.string.ColorPhoneBackground_PrefKey);
		mSettings.add(ESetting.ColorPhoneBackgroundExt);			 mGuiKeys.add(R.string.ColorPhoneBackgroundExt_PrefKey);
		mSettings.add(ESetting.ColorPhoneBackgroundDividers);		 mGuiKeys.add(R.string.ColorPhoneBackgroundDividers_PrefKey);
		mSettings.add(ESetting.ColorPhoneText);						 mGuiKeys.add(R.string.ColorPhoneText_PrefKey);
		mSettings.add(ESetting.ColorPhoneSelection);				 mGuiKeys.add(R.string.ColorPhoneSelection_PrefKey);
		mSettings.add(ESetting.ColorCallKeypadBackground);			 mGuiKeys.add(R.string.ColorCallKeypadBackground_PrefKey);
		mSettings.add(ESetting.ColorCallText);						 mGuiKeys.add(R.string.ColorCallText_PrefKey);
		mSettings.add(ESetting.ColorCallBackground);				 mGuiKeys.add(R.string.ColorCallBackground_PrefKey);
	}
}
