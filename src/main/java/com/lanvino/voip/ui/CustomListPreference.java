/*
 * A ListPreference that keeps its choice only in memory and shows "Mixed" as "Custom". For the
 * traversal strategy key it also drives the sibling preferences of the hosting PreferenceActivity.
 * setValue stores the value and then hands the raw incoming value to _setTravStrategyValue. That
 * method saves or reads on/off maps through the settings UI controller and enables or disables the
 * related fields. It then sets their check marks and summaries. The context is cast to
 * PreferenceActivity and SettingsActivityBase, so the preference must live in such an activity.
 */
package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.EnumMap;
import java.util.Map;

/*
 * Modifies the functionality of the default ListPreference class
 * 
 */
public class CustomListPreference extends ListPreference {
	/**
	 * Snapshot of the value taken in onPrepareDialogBuilder, just before the choice dialog is
	 * built.
	 */
	private String mOldValue;
	
	public CustomListPreference(Context context) {
		super(context);
	}

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}
	
	/**
	 * Returning false stops ListPreference from writing the selected value to shared preferences,
	 * so a new value only changes this object and its summary.
	 */
	@Override
	protected boolean shouldPersist() {
		return false;
	}
	
	
	/**
	 * Stores the value, substituting "Custom" for "Mixed", then updates the UI for the key.
	 * Example: setValue("Mixed") stores "Custom" but passes "Mixed" on, so _setTravStrategyValue
	 * still knows to apply the mixed defaults.
	 */
	@Override
	public void setValue(String value) {
		// Read before super.setValue, because afterwards getValue already returns the new value
		// and the switch away from "Custom" could no longer be detected.
		String oldValue = getValue();
		
		// Null is passed through unchanged; only the exact string "Mixed" is replaced.
		if( (value == null) || ( ! value.equals("Mixed") )) {
			super.setValue(value); 
		} else {
			super.setValue("Custom");
		}
		
		String prefKey = getKey();
		
		// The traversal strategy key gets the full dependent-preference update, which sets its own
		// summary. Every other key just shows the label of the selected entry.
		if( TextUtils.equals( prefKey, LocalString.getStr(R.string.NetworkTravStrategy_PrefKey)) ) {
			// ClassCastException if the preference is hosted outside a PreferenceActivity.
			PreferenceActivity prefAct = (PreferenceActivity) getContext();
			_setTravStrategyValue(value, oldValue, prefAct);
		}
		else if( TextUtils.equals( prefKey, LocalString.getStr(R.string.BatterySaverMode_PrefKey)) ) {
			setSummary(getEntry());
		}
		else  {
			setSummary(getEntry());
		}
	}
	
	/**
	 * Logs an error plus eight caller stack frames, then sets the value by index and shows that
	 * entry as summary. The traversal strategy side effects of setValue(String) are not run on
	 * this path.
	 */
	@Override
	public void setValueIndex(int index) {
		Log.e("CustomListPref", "unexpected call to set value of ListPrerence, this f-on should be implemented in the same way as CustomListPreference::setValue(String value)");
		for(int i=0;i<8;i++) {
			Log.w("CustomListPref", Utils.getCallerStackStr(i));
		}
		super.setValueIndex(index);
		setSummary(getEntry());
	}

	
	// remember the value before the dialog is shown
	@Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Remembers the value shown when the dialog opens, after the base class has prepared the
        // builder.
        super.onPrepareDialogBuilder(builder);
        mOldValue = getValue();
    }   
	
	/**
	 * After the base class has handled the choice, a confirmed change of contact display or sort
	 * order asks the contacts UI controller to resort its list. The context must be a
	 * SettingsActivityBase.
	 */
	@Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if( TextUtils.equals( getKey(), LocalString.getStr(R.string.NetworkTravStrategy_PrefKey) ))
        {
			SettingsActivityBase context = (SettingsActivityBase) getContext();
			if (positiveResult) {
				getValue();
			}
        }
        else if ((TextUtils.equals(getKey(), LocalString.getStr(R.string.ContactDisplayOrder_PrefKey)) || TextUtils.equals(getKey(), LocalString.getStr(R.string.ContactSortOrder_PrefKey)))
                 && positiveResult)
        {
            ((SettingsActivityBase)getContext()).getUIController().getContactsUICBase().getUICtrlEvents().resortList();
        }
	}
	
    /**
     * Applies a traversal strategy choice to the dependent preferences in prefAct, using oldValue
     * to decide whether to save the user's custom choices first. Null maps to "Server", and
     * "Mixed" or "Default" become "Custom" with fixed defaults. Any lookup that returns null is
     * skipped by _sEnablePref and _sSetChecked.
     */
    private void _setTravStrategyValue(String value, String oldValue, PreferenceActivity prefAct) {

        boolean bMixed = false;
        
        Map<ETravStrategyElem, Boolean> mixedTravStrategyUserMap = null;
        
       Log.d("CustomListPref","value: "+value);
       
       // A missing value is treated as the "Server" preset.
       if (value == null) {
            value = "Server";
       }
       else if( (value.equals("Mixed")) ||  (value.equals("Default")) ) {
           bMixed = true;
           value = "Custom";
       }
       
       // Returns early without touching any preference when no settings activity or settings
       // controller is available.
       SettingsActivityBase settingsAct = (SettingsActivityBase) getContext();
       if (settingsAct == null) {
            Log.e("CustomListPref", "_setTravStrategyValue - settings activity is null.");
            return;
        }

        ISettingsUiCtrlActions settings = settingsAct.getUIController().getSettingsUICBase().getUICtrlEvents();
        if (settings == null) {
            Log.e("CustomListPref", "_setTravStrategyValue - can not get settings ui controller.");
            return;
        }

        // Each dependent preference is looked up by its localized key; a preference that is absent
        // from the screen yields null.
        CheckBoxPreference stunCheckBox = (CheckBoxPreference) prefAct.findPreference(LocalString.getStr(R.string.Stun_PrefKey));
        CheckBoxPreference stun3gCheckBox = (CheckBoxPreference) prefAct.findPreference(LocalString.getStr(R.string.Stun3G_PrefKey));
        CheckBoxPreference dnsSrvCheckBox = (CheckBoxPreference) prefAct.findPreference(LocalString.getStr(R.string.DnsSrv_PrefKey));
        PreferenceScreen dnsServersPreference = (PreferenceScreen) prefAct.findPreference(LocalString.getStr(R.string.DnsServers_PrefKey));
        EditTextPreference tsmServerText = (EditTextPreference) prefAct.findPreference(LocalString.getStr(R.string.TsmSrv_PrefKey));
        ListPreference tsmTransportList = (ListPreference) prefAct.findPreference(LocalString.getStr(R.string.TsmTransport_PrefKey));
        ListPreference tscfMediaTransportList = (ListPreference) prefAct.findPreference(LocalString.getStr(R.string.TscfMedTran_PrefKey));
        ListPreference tscfMediaRedunFactList = (ListPreference) prefAct.findPreference(LocalString.getStr(R.string.TscfMedRedunFact_PrefKey));
        CheckBoxPreference tscfMedUseLdBalCheckBox = (CheckBoxPreference) prefAct.findPreference(LocalString.getStr(R.string.TscfMedUseLdBalan_PrefKey));
        CheckBoxPreference tscfUseNagleCheckBox = (CheckBoxPreference) prefAct.findPreference(LocalString.getStr(R.string.TscfUseNagle_PrefKey));
        EditTextPreference stunServerText = (EditTextPreference) prefAct.findPreference(LocalString.getStr(R.string.StunSrv_PrefKey));

        // With shouldDisableView true, these items render greyed out whenever they are disabled
        // below.
        if(tsmServerText!=null)
            tsmServerText.setShouldDisableView(true);
        if(tsmTransportList!=null)
            tsmTransportList.setShouldDisableView(true);

        EditTextPreference dnsServer1 = (EditTextPreference) prefAct.findPreference(LocalString.getStr(R.string.DnsServer1_PrefKey));
        EditTextPreference dnsServer2 = (EditTextPreference) prefAct.findPreference(LocalString.getStr(R.string.DnsServer2_PrefKey));

        // The two DNS server fields are disabled on every call, whichever strategy is chosen.
        _sEnablePref(dnsServer1, false);
        _sEnablePref(dnsServer2, false);

        // When leaving "Custom", the three current checkbox states are saved as the user strategy,
        // so re-selecting "Custom" later restores them.
        if ( oldValue!= null && oldValue.equals("Custom") ) {
            Log.d("CustomListPref", "Update ESetting.TravStrategyUser");
            Map<ETravStrategyElem, Boolean> travStrategyUserMap = new EnumMap<ETravStrategyElem, Boolean>(
                    ETravStrategyElem.class);
            travStrategyUserMap.put(ETravStrategyElem.Stun, stunCheckBox.isChecked());
            travStrategyUserMap.put(ETravStrategyElem.Stun3G, stun3gCheckBox.isChecked());
            travStrategyUserMap.put(ETravStrategyElem.Dns, dnsSrvCheckBox.isChecked());
            settings.set(ESetting.TravStrategyUser, travStrategyUserMap);
        }
        
        // Runs after the snapshot above, so for "Mixed" or "Default" these fixed values overwrite
        // it: STUN on, STUN over 3G off, DNS on.
        if (bMixed) {  
            mixedTravStrategyUserMap = new EnumMap<ETravStrategyElem, Boolean>( ETravStrategyElem.class);
            mixedTravStrategyUserMap.put(ETravStrategyElem.Stun, true);
            mixedTravStrategyUserMap.put(ETravStrategyElem.Stun3G, false);
            mixedTravStrategyUserMap.put(ETravStrategyElem.Dns, true);
            settings.set(ESetting.TravStrategyUser, mixedTravStrategyUserMap); // sets default values         
        }
       
        // only when traversal strategy preference is enabled then update the state of other associated elements
        if (this.isEnabled()) {
            Map<ETravStrategyElem, Boolean> travStratValues = null;
            // A user-defined strategy lets the user edit the STUN, STUN-3G and DNS checkboxes and
            // the STUN server, and disables every TSM/TSCF field.
            if (value.equals("Custom") || value.equals("User")) {
                _sEnablePref(stunCheckBox, true);
                _sEnablePref(stun3gCheckBox, true);
                _sEnablePref(dnsSrvCheckBox, true);
                // enable stun server list item
                _sEnablePref(stunServerText, true);
                _sEnablePref(tsmServerText, false);
                _sEnablePref(tsmTransportList, false);
                _sEnablePref(tscfMediaTransportList, false);
                _sEnablePref(tscfMediaRedunFactList, false);
                _sEnablePref(tscfMedUseLdBalCheckBox, false);
                _sEnablePref(tscfUseNagleCheckBox, false);
                setSummary(R.string.tTraversalEntriesUserSpecified);
                prefAct.findPreference(LocalString.getStr(R.string.TravStrategyScreen_PrefKey)).setSummary(R.string.tTraversalEntriesUserSpecified);
                // In the mixed case the freshly built defaults are used directly rather than read
                // back from settings.
                if(bMixed) {
                    travStratValues = mixedTravStrategyUserMap;
                }
                else {
                    travStratValues = settings.getMap(ESetting.TravStrategyUser, //
                            ETravStrategyElem.class, Boolean.class);
                }
                // The DNS servers screen is enabled only when the strategy's Dns entry is true;
                // the Boolean is unboxed here.
                if (travStratValues.get(ETravStrategyElem.Dns)) {
                    _sEnablePref(dnsServersPreference, true);
                } else {
                    _sEnablePref(dnsServersPreference, false);
                }
            } else if (value.equals("Tsm")) {
                travStratValues = settings.getMap(ESetting.TravStrategyTsm, //
                        ETravStrategyElem.class, Boolean.class);
                _sEnablePref(stunCheckBox, false);
                _sEnablePref(stun3gCheckBox, false);
                _sEnablePref(dnsSrvCheckBox, false);
                _sEnablePref(dnsServersPreference, false);
                // disable stun server list item
                _sEnablePref(stunServerText, false);
                _sEnablePref(tsmServerText, true);
                _sEnablePref(tsmTransportList, true);
                _sEnablePref(tscfMediaTransportList, true);
                _sEnablePref(tscfMediaRedunFactList, true);
                _sEnablePref(tscfMedUseLdBalCheckBox, true);
                _sEnablePref(tscfUseNagleCheckBox, true);
                setSummary(R.string.tTraversalEntriesTsmTunnel);
                prefAct.findPreference(LocalString.getStr(R.string.TravStrategyScreen_PrefKey))
                        .setSummary(R.string.tTraversalEntriesTsmTunnel);
            } else { // for any other preset

                _sEnablePref(stunCheckBox, false);
                _sEnablePref(stun3gCheckBox, false);
                _sEnablePref(dnsSrvCheckBox, false);
                // enable stun server list item
                _sEnablePref(stunServerText, true);
                _sEnablePref(tsmServerText, false);
                _sEnablePref(tsmTransportList, false);
                _sEnablePref(tscfMediaTransportList, false);
                _sEnablePref(tscfMediaRedunFactList, false);
                _sEnablePref(tscfMedUseLdBalCheckBox, false);
                _sEnablePref(tscfUseNagleCheckBox, false);

                // Chooses which stored map, and which summary text, describes the preset; the same
                // summary is also set on the traversal strategy screen entry.
                if (value.equals("Application")) {
                    travStratValues = settings.getMap(ESetting.TravStrategyApp, ETravStrategyElem.class,
                            Boolean.class);
                    setSummary(R.string.tTraversalEntriesApplicationManaged);
                    prefAct.findPreference(LocalString.getStr(R.string.TravStrategyScreen_PrefKey))
                            .setSummary(R.string.tTraversalEntriesApplicationManaged);
                } else if (value.equals("Server")) {
                    travStratValues = settings.getMap(ESetting.TravStrategyServer, ETravStrategyElem.class, Boolean.class);
                    setSummary(R.string.tTraversalEntriesServerManaged);
                    prefAct.findPreference(LocalString.getStr(R.string.TravStrategyScreen_PrefKey))
                            .setSummary(R.string.tTraversalEntriesServerManaged);
                }

                // Same DNS rule as in the user branch, applied to the preset's map.
                if (travStratValues.get(ETravStrategyElem.Dns)) {
                    _sEnablePref(dnsServersPreference, true);
                } else {
                    _sEnablePref(dnsServersPreference, false);
                }

            }
            // lastly check the checkboxes
            _sSetChecked(stunCheckBox, travStratValues.get(ETravStrategyElem.Stun));
            _sSetChecked(stun3gCheckBox, travStratValues.get(ETravStrategyElem.Stun3G));
            _sSetChecked(dnsSrvCheckBox, travStratValues.get(ETravStrategyElem.Dns));
        }

        // Forces the preference list to redraw, so the enabled and checked changes made above
        // become visible.
        prefAct.getListView().invalidateViews(); // refresh view
	}
	

	/**
	 * Null-tolerant setEnabled, so preferences missing from the current screen are ignored.
	 */
	private static void _sEnablePref(Preference pref, boolean bEnabled) {
		if ( pref != null ) {
			pref.setEnabled( bEnabled );
		}
	}
	
	/**
	 * Null-tolerant setChecked. The Boolean argument from a map is unboxed at the call site.
	 */
	private static void _sSetChecked(CheckBoxPreference checkBoxPref, boolean bChecked) {
		if ( checkBoxPref != null ) {
			checkBoxPref.setChecked( bChecked );
		}
	}

}
