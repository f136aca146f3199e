/*
 * Checkbox preference whose state is never written to shared preferences. After each click it
 * pushes the effect into the app itself. Clicking one of the STUN, STUN-3G or DNS SRV checkboxes
 * reads all three boxes from the hosting PreferenceActivity and sends them as a single
 * traversal-strategy map to the settings UI controller. Clicking the "show miscellaneous" box
 * enables or disables the rport and PRACK preferences to match. When a row is bound, its text
 * views are switched to multi-line so long titles and summaries wrap.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.EnumMap;
import java.util.Map;

public class CustomCheckBoxPreference extends CheckBoxPreference {

	public CustomCheckBoxPreference (Context context) {
		super(context);
	}
	
	/**
	 * Only the XML-inflated form swaps in the custom checkbox widget layout; the code-created form
	 * keeps the default widget.
	 */
	public CustomCheckBoxPreference (Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setWidgetLayoutResource(R.layout.custom_checkbox_preference_widget);		
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		makeMultiline(view);
	}
	
	/**
	 * Checked state is not saved; the settings controller holds the real values.
	 */
	@Override
	protected boolean shouldPersist() {
		return false;
	}
	
	/**
	 * super.onClick() toggles the checkbox first, so the handlers below read the new checked
	 * state. The context must be a PreferenceActivity, and for traversal keys a
	 * SettingsActivityBase.
	 */
	public void onClick() {		
		super.onClick();
		
		String prefKey = getKey();
		PreferenceActivity prefAct = (PreferenceActivity)getContext();
		
		if (TextUtils.equals(prefKey, LocalString.getStr(R.string.Stun_PrefKey))
			|| TextUtils.equals(prefKey, LocalString.getStr(R.string.Stun3G_PrefKey))			
			|| TextUtils.equals(prefKey, LocalString.getStr(R.string.DnsSrv_PrefKey))
			)
		{
			
			updateCustomStrategy(prefAct);
		}
		else if (TextUtils.equals(prefKey, LocalString.getStr(R.string.ShowMiscellaneous_PrefKey)))
		{
			UpdateMisc(prefAct);
		}
	}
	
	/**
	 * Always sends all three flags together, so a click on any one box rewrites the whole user
	 * strategy. It stops with an error log if the activity or the settings UI controller cannot be
	 * obtained.
	 */
	private void updateCustomStrategy(PreferenceActivity prefAct) {
	    Log.d("CustomCheckBoxPref", "Update ESetting.TravStrategyUser");
	    SettingsActivityBase settingsAct = (SettingsActivityBase)getContext();
	    if (settingsAct == null) {
	        Log.e("CustomCheckBoxPref", "_setTravStrategyValue - settings activity is null.");
	        return;
	    } 	        
	    ISettingsUiCtrlActions settings = settingsAct.getUIController().getSettingsUICBase().getUICtrlEvents();
	    if (settings == null) {
	        Log.e("CustomCheckBoxPref", "_setTravStrategyValue - can not get settings ui controller.");
	        return;
	    }

		CheckBoxPreference stunCheckBox = (CheckBoxPreference)prefAct.findPreference(LocalString.getStr(R.string.Stun_PrefKey));						
		CheckBoxPreference stun3gCheckBox = (CheckBoxPreference)prefAct.findPreference(LocalString.getStr(R.string.Stun3G_PrefKey));
		CheckBoxPreference dnsSrvCheckBox = (CheckBoxPreference)prefAct.findPreference(LocalString.getStr(R.string.DnsSrv_PrefKey));

		Map<ETravStrategyElem, Boolean> travStrategyUserMap = new EnumMap<ETravStrategyElem, Boolean>(ETravStrategyElem.class);
		travStrategyUserMap.put(ETravStrategyElem.Stun, stunCheckBox.isChecked());
		travStrategyUserMap.put(ETravStrategyElem.Stun3G, stun3gCheckBox.isChecked());
		travStrategyUserMap.put(ETravStrategyElem.Dns, dnsSrvCheckBox.isChecked());	

		settings.set(ESetting.TravStrategyUser, travStrategyUserMap);

	}
	
	/**
	 * The rport and PRACK rows are enabled exactly when "show miscellaneous" is checked; both
	 * preferences must exist in the activity's hierarchy.
	 */
	private void UpdateMisc(PreferenceActivity prefAct)
	{
		CheckBoxPreference prefValue = (CheckBoxPreference)prefAct.findPreference(LocalString.getStr(R.string.ShowMiscellaneous_PrefKey));
		boolean val = prefValue.isChecked();
		
		Preference supportRportPref = prefAct.findPreference(LocalString.getStr(R.string.SupportRport_PrefKey));
		supportRportPref.setEnabled(val);
		Preference supportPrackPref = prefAct.findPreference(LocalString.getStr(R.string.SupportPrack_PrefKey));
		supportPrackPref.setEnabled(val);
	}
	
    /**
     * Walks the view tree recursively. Each TextView leaf is allowed to wrap and loses its
     * ellipsis, and leaves that are not text views are left as they are.
     */
    protected void makeMultiline(View view)
    {
        if (view instanceof ViewGroup) 
        {

        	ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
            {
                makeMultiline(group.getChildAt(index));
            }
        } 
        else  
        {
        	if (view instanceof TextView) 
        	{
        		TextView textView = (TextView) view;                  
                textView.setSingleLine(false);
                textView.setEllipsize(null);
        	}
		}
	}
}
