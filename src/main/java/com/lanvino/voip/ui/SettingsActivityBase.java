/*
 * Provides an abstract preference screen that, when not hosted inside a tab parent, starts and
 * binds the VoIP service. Once the connection delivers the UI controller, it attaches itself to
 * the settings, status bar and tab controllers. onConnected then removes or disables preferences
 * according to the subclass's visibility map, copies setting values into the widgets, and may
 * replay a click on one remembered preference. The reverse path runs in onStop, which writes every
 * checkbox, list, edit text and custom ringtone preference back through the subclass's typed
 * setters. A child-to-parent key map built in onCreate lets hidden preferences be removed from
 * their group. Urgent status messages appear as a single alert dialog or as the send-log success
 * view.
 */
package com.lanvino.voip.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.BriaTabActivity;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.analytics.IAnalyticsUICtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.tab.ITabUICtrlObserver;
import com.lanvino.voip.util.BriaSendLog;
import com.facebook.android.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base activity for all preferences menus. It loads the preference values from the
 * settings controller, applies the configured visibilities and saves the UI values back.
 */
public abstract class SettingsActivityBase extends //
        PreferenceActivity implements Preference.OnPreferenceClickListener, ISettingsUiObserver, IStBarUICtrlObserver, //
        ITabUICtrlObserver {
	
    /**
     * Settings controller taken from mUiController in onConnected; it stays null until the service
     * connects, which is why onStop checks it before saving.
     */
    protected ISettingsUiCtrlActions mSettingsUiCtrl;
	/**
	 * Controller handed over by the bound service; a child activity never binds, so for it this
	 * stays null and getUIController asks the parent instead.
	 */
	protected IUIController mUiController;
	
	/**
	 * Maps each preference key to the key of its parent group, built once in onCreate after the
	 * preference XML is loaded; hidePreference needs it to find the group to remove a preference
	 * from.
	 */
	private HashMap<String, String> mPrefGroupMap = null;
	
	/**
	 * True between onStart and onStop.
	 */
	private boolean mIsActive;
	/**
	 * The single notification dialog kept by this activity; showNotificationDialog dismisses an
	 * existing one before replacing it.
	 */
	private  AlertDialog  mDialog;
    /**
     * Set while mDialog is up and cleared only by its OK button, so onResume re-raises only a
     * dialog the user has not confirmed yet.
     */
    private boolean mDialogShowing;
		
	/**
	 * Send-log helper, created lazily by setBriaSendLog or by the first send-log status message;
	 * it gets pause and stop callbacks and is shown again on resume when no dialog is pending.
	 */
	private BriaSendLog mBSL;
	
	// key id of a preference whose click gets emulated once the controller is connected again
	protected static int smPrefKeyIdToEmulateClickAfterRestart = 0;   // if 0, then no click-triggering should occur
	
	/**
	 * Returns the tab parent's controller when this activity is embedded as a child, otherwise the
	 * one cached from the service connection; a null result is logged but still returned, so
	 * callers before the connection must cope with null.
	 */
	public final IUIController getUIController() {
	    IUIController controller = null;
		if (isChild()) 
		{
			// The parent must be a tab activity typed with this controller; the generic cast is
			// unchecked.
			BriaTabActivity<BriaVoipService, IUIController> parentBriaTabActivity = (BriaTabActivity< BriaVoipService, IUIController>)getParent();
			controller = parentBriaTabActivity.getUIController();
		}
		else
			controller = mUiController;
		
		if (controller == null){
			Log.e("getController()", "controller is not initialized !");
		}
		
		return controller;
	}
		
	/**
	 * Initializes the utility singletons before anything reads localized strings, and requests the
	 * no-title feature and the old-platform theme before super.onCreate, since window features
	 * must be set before content exists. Only a top-level instance starts and binds the service; a
	 * child relies on its parent.
	 */
	@SuppressLint("InlinedApi")
    @Override
	public void onCreate(Bundle savedInstanceState) {

		UtilsController.init(getApplicationContext(), false);
		LocalString.setContext(getApplicationContext());
		
        Log.d("SettingsActivityBase", "SettingsActivityBase::onCreate() called");
		// Static flag read through isSettingsActAlive and shared by all instances, so the most
		// recent onCreate or onDestroy decides its value.
		mSettingsActAlive = true;

		// Request feature must be called before adding content  
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// API level 10 and below get the preferences theme set explicitly.
		if(Utils.getApiLevel() <= 10) // gingerbread 2.3.3
			setTheme(R.style.PreferencesTheme);
		
		super.onCreate(savedInstanceState);
		
		if (!isChild())		
		{
			// Start the VoIP service first, then bind to it
			Intent intent = new Intent(this, BriaVoipService.class);
			// The extra records the source of the start request, including this instance's string
			// form.
			intent.putExtra("EXTRA_INTENT_SOURCE", "SettingsActivityBase intSrcThis="+this);
			// Starting the service before binding keeps it running after unbindService in
			// onDestroy, since a started service lives on until it is stopped rather than until
			// its last client unbinds.
			startService(intent);
		
			// BIND_AUTO_CREATE creates the service if needed; a successful bind later calls
			// mServiceConn.onServiceConnected, which leads to onConnected.
			if(! bindService(new Intent(this, BriaVoipService.class), mServiceConn, Context.BIND_AUTO_CREATE)) {
				Log.e("LOG_APP", "Failed to bind to service");
			}	
		}

        // Portrait unless the hardware keyboard is open, then landscape (always portrait on Motorola Droid Pro)
        Configuration conf = getResources().getConfiguration();
        // Any hardKeyboardHidden value other than NO, hidden or undefined, selects portrait; only
        // an open hardware keyboard selects landscape.
        int orientation = (conf.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setRequestedOrientation(Utils.isMotorolaDroidPro() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : orientation);
		
		// Must run before createPreferenceGroupMap and recolorScreen, which both walk
		// getPreferenceScreen().
		loadPreferencesFromResource();
		mPrefGroupMap = createPreferenceGroupMap();
		
		recolorScreen();		
		
		// resetting the state to null, will create it when it's needed,
		// see setBriaSendLog()
		mBSL = null;
	} // end of onCreate()
	
    /**
     * Order matters here: mSettingsUiCtrl must be assigned first because the visibility pass looks
     * up gui keys through it, and visibilities are applied before updateValues so that preferences
     * removed as Hidden are never filled.
     */
    protected void onConnected(IUIController uiCtrl)
    {
    	// get Settings controller set-up
		mSettingsUiCtrl = mUiController.getSettingsUICBase().getUICtrlEvents();
		
		// Supplied by the subclass; a null map makes updateChildPreferenceVisibilities log a
		// warning and skip all pruning.
		Map<IGuiKey,EGuiVisibility> visibilities = getPreferenceVisibilities();
		updateVisibilities(visibilities);
		
		// get Status bar controller set-up
		mUiController.getStatusBarUICBase().getObservable().attachObserver( this );
		
		// get Settings controller set-up
        mSettingsUiCtrl.attachObserver(this, new ESettingGroup[]{
        		ESettingGroup.MediaSettings,
        		ESettingGroup.TravStrategySettings,
        		ESettingGroup.OtherSettings,
        		ESettingGroup.SipSettings,
        });
        
        mUiController.getTabUICBase().getObservable().attachObserver(this);

        // Fills every remaining leaf preference from the controller; on this path each leaf's key
        // must map to a gui key, whereas the save path only logs a missing mapping.
        updateValues();
        
        // emulate a click on the menu if requested
	    if (smPrefKeyIdToEmulateClickAfterRestart != 0) {
			  // The static id is turned into a preference key through LocalString and cleared
			  // before the click, so a later reconnection does not replay it;
			  // emulateClickOnPreference then opens that preference as if tapped.
			  Preference prefScreen = findPreference(LocalString.getStr(smPrefKeyIdToEmulateClickAfterRestart));
			  smPrefKeyIdToEmulateClickAfterRestart = 0; // reset now since it will never be emulated again
			  emulateClickOnPreference(prefScreen);				  
	    }
    }
    
    protected void onDisconnected()
    {
    	// nothing needed here for now - though derived classes may like to override it
    }
    
    /**
     * Subclass inflates its preference XML here; onCreate calls it after super.onCreate.
     */
    protected abstract void loadPreferencesFromResource();
    
    /**
     * Returns the visibility per gui key, consulted once per connection in onConnected.
     */
    protected abstract Map<IGuiKey,EGuiVisibility> getPreferenceVisibilities();
    /**
     * The four typed accessors link a preference to the controller: setting is the tag of the gui
     * key mapped from prefKey, and the subclass decides how to read or store it. The string pair
     * serves list, edit text and ringtone preferences, and the bool pair serves checkboxes.
     */
    protected abstract boolean getBoolValue(Object setting, String prefKey);
    protected abstract String getStringValue(Object setting, String prefKey);
    protected abstract void setBoolValue(Object setting, String prefKey, boolean val);
    protected abstract void setStringValue(Object setting, String prefKey, String val);
    
	/**
	 * Receives the service binder; the cast assumes the bound service returns a
	 * BriaService.ServiceBinder.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName name, IBinder service) {
			BriaService<IUIController> briaService = ((BriaService.ServiceBinder) service).getService();
			// Cache controller object.
			mUiController = briaService.GetUIController();
			
			// connection with controller is established
			onConnected(mUiController);
		}

		// The framework calls this when the service connection is lost, not on unbindService;
		// mUiController keeps its last value.
		public void onServiceDisconnected(ComponentName className) {
			// connection with controller is finished
			onDisconnected();
		}
	};

	/**
	 * When false, the next onStop skips writing values back; onStop resets it to true, so one call
	 * suppresses exactly one save.
	 */
	protected boolean mSaveSettingsOnStop = true;
	
	public void setSaveSettingsOnStop( boolean val ) {
	    mSaveSettingsOnStop = val;
	}
	
    @Override
    protected void onPause() {
        if(mBSL != null)
            mBSL.activityPaused();
        super.onPause();
    }
    
    @Override
    protected void onStop() {
   
        // Values are written back on every stop once the settings controller is set, unless a
        // caller suppressed it just before.
        if ( mSaveSettingsOnStop && mSettingsUiCtrl != null ) {
        	
        	saveValues();
        }

        if(mBSL != null)
            mBSL.activityStopped();

        super.onStop();
        mIsActive = false;
        // Reset after the save decision so that a caller's setSaveSettingsOnStop(false) covers
        // only this stop.
        mSaveSettingsOnStop = true;
        
        Log.d("SettingsActivityBase", "onStop() called");
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	mIsActive = true;
    }
    
    @Override
    protected void onResume() {

    	super.onResume();
    	// Recoloring on every resume picks up colors from settings that changed while the screen
    	// was hidden; afterwards a pending dialog or the send-log view is shown again.
    	recolorScreen();
    	
    	AlertDialogBringToFront();   	
    }
    
	/**
	 * Cleared only by onMainActDestroyed, so a normal close of this screen relaunches
	 * MainActivity, while a close caused by the main activity's destruction does not.
	 */
	private boolean mbStartMainActOnDestroy = true;

	
	/**
	 * Detaches from all three observables only when a controller was delivered, and unbinds only a
	 * top-level instance, matching the bind done in onCreate.
	 */
	@Override
	protected void onDestroy() 
	{
		mSettingsActAlive = false;
		
        Log.d("SettingsActivityBase", "#3# SettingsActivityBase::onDestroy(): mbStartMainActOnDestroy="+mbStartMainActOnDestroy);
		
		if (mUiController != null) {
			mUiController.getStatusBarUICBase().getObservable().detachObserver(this);
		    mSettingsUiCtrl.detachObserver(this);
			mUiController.getTabUICBase().getObservable().detachObserver(this);
		}

		Log.i("SettingsActivityBase", "Activity Destroyed");
		
		if (!isChild())
		{
			unbindService(mServiceConn);
		}
		
		if (mbStartMainActOnDestroy) {
			Intent intent = new Intent(this, MainActivity.class);
			// NEW_TASK together with REORDER_TO_FRONT brings an existing MainActivity in the task
			// forward instead of stacking another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);		
		}
		
		recolorScreen();
		
		super.onDestroy();
	}
	
	private static boolean mSettingsActAlive = false;
	
	public static boolean isSettingsActAlive() {
		return mSettingsActAlive;
	}

    /**
     * Makes this activity the click listener for each listed preference; each id must resolve to a
     * preference in the tree, since the result of findPreference is used without a null check.
     */
    protected void setClickablePreferences (int[] prefKeyIds) 
    {
        for(int prefKeyId : prefKeyIds)
           findPreference(LocalString.getStr(prefKeyId)).setOnPreferenceClickListener(this);
    }
    
	/**
	 * Walks the tree from the root screen; the root itself gets no entry because nothing is its
	 * parent.
	 */
	private HashMap<String, String> createPreferenceGroupMap() 
	{
		HashMap<String, String> hashMap = new HashMap<String, String>();
		
		PreferenceScreen rootPreferenceScreen = getPreferenceScreen();
		
		addChildrenToMap( rootPreferenceScreen, hashMap);
		return hashMap;
	}
	
	/**
	 * @param prefGroup
	 * @param hashMapToFill the key is the name of a child preference, the value is the name of the parent {@link PreferenceGroup}.
	 * In a tree e.g. root->a->b this hashMap will have these entries: key:"a" -> value:"root", key:"b" -> value:"a"
	 */
	private void addChildrenToMap(PreferenceGroup prefGroup, HashMap<String, String> hashMapToFill)
	{
		int cnt = prefGroup.getPreferenceCount();
		
		String prefGroupKey = prefGroup.getKey();
		// A group without a key is logged, but its children are still mapped, with null as their
		// parent key; for those children hidePreference later logs instead of removing anything.
		if (prefGroupKey == null )
		    Log.e( "SettingsActivityBase", "unexpected case: found PreferenceGroup without key!; prefGroup's title=="+prefGroup.getTitle() );
		
		for (int i=0; i < cnt; i++)
		{
			Preference prefI = prefGroup.getPreference(i);

			// A duplicate child key overwrites the earlier entry, so the parent last visited wins.
			hashMapToFill.put(prefI.getKey(), prefGroupKey);
			
			if (prefI instanceof PreferenceGroup)
			{
				addChildrenToMap((PreferenceGroup) prefI, hashMapToFill);
			}
		}
	}
	
	
	/**
	 * Entry point for pruning, started at the root screen, whose own visibility is never looked
	 * up.
	 */
	protected void updateVisibilities(Map<IGuiKey, EGuiVisibility> visibilities)
    {
    	PreferenceScreen rootPrefScreen = getPreferenceScreen();
    	updateChildPreferenceVisibilities(rootPrefScreen, visibilities);
    }
	
	/**
	 * Processes the preferences in the whole tree structure recursively.
	 * @param prefGroup 
	 * @param visibilities
	 */
	private void updateChildPreferenceVisibilities(PreferenceGroup prefGroup,Map<IGuiKey, EGuiVisibility> visibilities)
	{
		if (visibilities == null) // caught here to avoid a crash in the next step
		{
			Log.w("SettingsActivityBase", "Parameter visibilities is null!");
			return;
			
		}
		String prefGroupKey = prefGroup.getKey();
		if (prefGroupKey == null )
		    Log.e( "SettingsActivityBase", "unexpected case: found PreferenceGroup without key!; prefGroup's title=="+prefGroup.getTitle() );
        
        // IMPORTANT: DON'T USE NORMAL ASCENDING ORDER in loop !
        //            -> removing preferences changes the indices of the remaining preferences !
        for (int i=prefGroup.getPreferenceCount()-1; i>=0; i--)
        {
	        Preference prefI = prefGroup.getPreference(i);
	        String prefKeyI = prefI.getKey();
	        
	        if (prefKeyI == null)
	        	Log.e( "SettingsActivityBase", "unexpected case: found Preference without key!; pref's title=="+prefI.getTitle() );
	        else
        	{
	     
	        // if GUI key could not be found, the preference will remain enabled
	        EGuiVisibility eVis  = visibilities.get( mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( prefKeyI ) );
	        // When the map has no entry for the looked-up gui key, the preference falls back to
	        // Enabled and stays as it is.
	        if (eVis == null)
	        {
	        	Log.e( "SettingsActivityBase", "unexpected case: (eVis==null) "+prefKeyI );
	        	eVis = EGuiVisibility.Enabled;
	        }

            updateVisibilityOfPref( prefI, eVis );
            
            // Children of hidden or read-only groups are not examined, so their own visibility
            // entries have no effect.
            if ( (prefI instanceof PreferenceGroup) && eVis==EGuiVisibility.Enabled )
            {
                updateChildPreferenceVisibilities( (PreferenceGroup) prefI, visibilities );
            }
	        }
        } // end of for loop
        
        // if preference group has no children anymore then remove it (only if it is a PreferenceCategory)
        int cnt = prefGroup.getPreferenceCount();
        // Runs after the loop, so a category emptied by this pass is removed as well; for example,
        // a category whose two children are both Hidden ends with a count of 0 and disappears.
        // Empty screens are kept.
        if ( cnt==0 && prefGroup instanceof PreferenceCategory)
        {
        	hidePreference(prefGroup);
        }
	}
	
	/**
	 * Readonly disables the preference and Hidden removes it from its parent; Enabled and any
	 * other value leave it untouched, so this never re-enables a preference.
	 */
	private void updateVisibilityOfPref(Preference pref, EGuiVisibility eVis)
	{
		if (pref == null)
		{
			Log.e("SettingsActivityBase", "unexpected case: pref==null)");
			return;
		}
		
		switch (eVis)
		{
    		case Readonly: pref.setEnabled(false); break;
    		case Hidden: 
    			hidePreference(pref);
    			break;
    		default: // do nothing 
    			break;
    	}
	}
		
	/**
	 * Removal goes through the parent key recorded in mPrefGroupMap, which is then looked up
	 * again; if the preference has no key, its parent has no key, or its parent is no longer in
	 * the tree, the case is only logged.
	 */
	private void hidePreference(Preference pref)
	{
		String prefKey = pref.getKey();
		if (TextUtils.isEmpty(prefKey))
		{
			Log.e("SettingsActivityBase", "unexpected case: preference without key");
		}
		else 
		{
			String parentPrefGroupKey = mPrefGroupMap.get(prefKey);
			if (parentPrefGroupKey == null)
			{
				Log.e("SettingsActivityBase", "could not find parent PreferenceGroup of preference with key=="+prefKey);
			}
			else
			{
				// findPreference searches from the root screen, so group keys must be unique
				// across the whole tree for the right parent to be found.
				PreferenceGroup parentPrefGroup = (PreferenceGroup) findPreference(parentPrefGroupKey);
				if (parentPrefGroup == null)
				{
					Log.e("SettingsActivityBase", "could not find PreferenceGroup with key=="+parentPrefGroupKey);
				}
				else
				{
					boolean bRetVal = parentPrefGroup.removePreference(pref);
					if (!bRetVal)
					{
						Log.e("SettingsActivityBase", "could not remove preference "+prefKey+" from parent "+parentPrefGroupKey);
					}
				}
			}
		}
	}
	
	/**
	 * Copies controller values into every leaf preference, depth first through nested groups;
	 * leaves of types other than the four handled ones are skipped.
	 */
	protected void updateValues()
	{
		PreferenceScreen rootPrefScreen = getPreferenceScreen();
		updateValuesForChildPrefs(rootPrefScreen);
	}
	
	private void updateValuesForChildPrefs(PreferenceGroup prefGroup)
	{
		int cnt = prefGroup.getPreferenceCount();
		
		for (int i=0; i < cnt; i++)
		{
			Preference prefI = prefGroup.getPreference(i);
			
			if (prefI instanceof PreferenceGroup)
			{
				updateValuesForChildPrefs((PreferenceGroup) prefI);
			}
			else
			{
				updatePreferenceValue(prefI);
			}
		}
	}
	
	private void updatePreferenceValue(Preference pref)
	{
		if (pref instanceof CheckBoxPreference)
		{
			updateValueOfCheckBoxPreference( (CheckBoxPreference) pref);
		}
		else if (pref instanceof ListPreference)
		{
			updateValueOfListPreference( (ListPreference) pref);
		}
		else if (pref instanceof EditTextPreference)
		{
			updateValueOfEditTextPreference( (EditTextPreference) pref);
		}
        else if (pref instanceof CustomRingtonePreference)
        {
            updateValueOfRingtonePreference( (CustomRingtonePreference) pref);
        } 
	}
	
	private void updateValueOfEditTextPreference(EditTextPreference editTextPref)
	{
		
		String prefKey = editTextPref.getKey();
		Object setting = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( prefKey ).getTag();
		String val = getStringValue(setting, prefKey);
		editTextPref.setText(val);
	}
    
    /**
     * The custom ringtone preference holds its ringtone as a URI string, moved through the same
     * string accessors as list values.
     */
    private void updateValueOfRingtonePreference(CustomRingtonePreference ringtonePref)
    {
        String prefKey = ringtonePref.getKey();
        Object setting = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( prefKey ).getTag();
        String val = getStringValue(setting, prefKey);
        ringtonePref.setRingtoneUriStr(val);
    }

	
	private void updateValueOfListPreference(ListPreference listPref)
	{
		String prefKey = listPref.getKey();
		Object setting = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( prefKey ).getTag();
		String val = getStringValue(setting, prefKey);
		listPref.setValue(val);
	}
	
	private void updateValueOfCheckBoxPreference(CheckBoxPreference checkBoxPref)
	{
		String prefKey = checkBoxPref.getKey();
		Object setting = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( prefKey ).getTag();
		boolean val = getBoolValue(setting,prefKey);
		checkBoxPref.setChecked( val );
	}
	
	/**
	 * Reverse of updateValues over the tree as it stands now: preferences removed as Hidden are
	 * not saved, while disabled read-only ones still are.
	 */
	protected void saveValues()
	{
		PreferenceScreen rootPrefScreen = getPreferenceScreen();
		saveValuesFromChildPrefs(rootPrefScreen);
	}
	
	private void saveValuesFromChildPrefs(PreferenceGroup prefGroup)
	{
		int cnt = prefGroup.getPreferenceCount();
		
		for (int i=0; i < cnt; i++)
		{
			Preference prefI = prefGroup.getPreference(i);
			
			if (prefI instanceof PreferenceGroup)
			{
				saveValuesFromChildPrefs((PreferenceGroup) prefI);
			}
			else
			{
				saveValueFromPref(prefI);
			}
		}
	}
	
	private void saveValueFromPref(Preference pref)
	{
		if (pref instanceof CheckBoxPreference)
		{
			saveValueFromCheckBoxPreference( (CheckBoxPreference) pref);
		}
		else if (pref instanceof ListPreference)
		{
			saveValueFromListPreference( (ListPreference) pref);
		}
		else if (pref instanceof EditTextPreference)
		{
			saveValueFromEditTextPreference( (EditTextPreference) pref);
		}
        else if (pref instanceof CustomRingtonePreference)
        {
           saveValueFromRingtonePreference( (CustomRingtonePreference) pref); 
        }
	}
	
	private void saveValueFromEditTextPreference(EditTextPreference editTextPref)
	{
		
		String prefKey = editTextPref.getKey();
        // A preference without a gui key is logged and skipped rather than saved; the same holds
        // for the other three save helpers.
        IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( prefKey );
        
        if (guiKey == null)
            Log.e("SettingsActivityBase", "Gui key not defined for preference: "+prefKey);
        else {
    		Object setting = guiKey.getTag();
    		String val = editTextPref.getText();
    		setStringValue(setting,prefKey,val);
        }
	}
	
	private void saveValueFromListPreference(ListPreference listPref)
	{
		String prefKey = listPref.getKey();
        IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( prefKey );
        if (guiKey == null)
            Log.e("SettingsActivityBase", "Gui key not defined for preference: "+prefKey);
        else {
    		Object setting = guiKey.getTag();
    		// getValue returns the selected entry value, not the label shown to the user.
    		String val = listPref.getValue();
    		setStringValue(setting,prefKey,val);
        }
	}
	
	private void saveValueFromCheckBoxPreference(CheckBoxPreference checkBoxPref)
	{
		String prefKey = checkBoxPref.getKey();
        IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( prefKey );
        if (guiKey == null)
            Log.e("SettingsActivityBase", "Gui key not defined for preference: "+prefKey);
        else {
    		Object setting = guiKey.getTag();
    		boolean val = checkBoxPref.isChecked();
    		setBoolValue(setting,prefKey,val);
        }
	}
    
    private void saveValueFromRingtonePreference(CustomRingtonePreference ringtonePref)
    {
        String prefKey = ringtonePref.getKey();
        IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName( prefKey );
        if (guiKey == null)
            Log.e("SettingsActivityBase", "Gui key not defined for preference: "+prefKey);
        else {
            Object setting = guiKey.getTag();
            String val = ringtonePref.getRingtoneUriStr();
            setStringValue(setting, prefKey, val);
        }
    }

	/**
	 * Keeps the helper for lifecycle callbacks and registers it with the status bar controller;
	 * because it goes through getUIController, a child activity registers with its parent's
	 * controller.
	 */
	protected void setBriaSendLog(BriaSendLog bsl){
		mBSL = bsl;
		getUIController().getStatusBarUICBase().getUICtrlEvents().setBriaSendLog(bsl);
	}
		
    /**
     * Only one dialog is kept, so any existing one is dismissed first. Because the dialog cannot
     * be cancelled with back, its OK button is the only path that clears mDialog and
     * mDialogShowing.
     */
    public void showNotificationDialog(String title, String message)
    {
    	Log.d("SettingsActivityBase", "SettingsActivityBase::showNotificationDialog called");
    	
        if( mDialog != null )
            mDialog.dismiss();
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(title)
    	       .setMessage(message)
    	       .setCancelable(false)
    	       .setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	  mDialog.dismiss();
    	        	  mDialog = null;
    	        	  
    	        	  mDialogShowing = false;
    	           }
    	       });
    	
    	mDialog = builder.create();
    	mDialog.show();
    	
    	mDialogShowing = true;
    }
    
    /**
     * Hiding and then showing the dialog puts it back above the resumed activity; with no pending
     * dialog, the send-log success view is shown again instead, if a helper exists.
     */
    private void AlertDialogBringToFront(){
    	Log.d("SettingsActivityBase", "AlertDialogBringToFront called");
    	
        if(mDialog != null && mDialogShowing){
        	mDialog.hide();
        	mDialog.show();
        }else if(mBSL != null)
            mBSL.showLogSuccess();
    }

	/**
	 * Acts only on urgent messages that carry text. A send-log message creates the helper from
	 * mUiController on first use and shows its success view; any other urgent message replaces the
	 * notification dialog.
	 */
	@Override
	public void onNewStatusMessage( StatusMessage msg ) 
	{
        Log.d("SettingsActivityBase", "SettingsActivityBase::onNewStatusMessage called");
        if (msg.Message != null && msg.Type == StatusMessage.EStatusMsgType.MSG_TYPE_URGENT) 
		{
        	if(msg.Category == StatusMessage.EStatusMsgCategory.SEND_LOG_CATEGORY){
        		if(mBSL == null) {
	        		IStBarUICtrlEvents stb = mUiController.getStatusBarUICBase().getUICtrlEvents();
	        		mBSL = new BriaSendLog(this, mUiController, stb);
        		}
        		
        		mBSL.showLogSuccess();
        	}
        	else
        		showNotificationDialog(msg.Title, msg.Message);
		}
	}

	/**
	 * Any change in the four observed setting groups only recolors; preference values are not
	 * reloaded here.
	 */
	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {	
		recolorScreen();
	}

    /**
     * A nested screen opens in its own dialog, whose list is not the activity's list view, so its
     * selector is colored here. The exact class comparison excludes subclasses of
     * PreferenceScreen, and returning false leaves the click unconsumed.
     */
    @Override
    public boolean onPreferenceClick(Preference pref) {

        if (pref.getClass() == PreferenceScreen.class)
        {
        	ListView lv = _getListViewFromPreferenceScreen((PreferenceScreen) pref);

        	if (lv != null)
            	ColoringHelper.colorListSelector(lv);
        	else
        	{
            	Log.e("SettingsActivityBase", "ListView could not be found, so preference items on child preference screen could not be recolored");
        	}
        }
        return false;
    }
    
	/**
	 * Colors the activity's own list, then walks the tree to set the custom row layout and to
	 * attach the click listener to nested screens, so that their dialog lists are colored when
	 * they open.
	 */
	private void recolorScreen(){
		ColoringHelper.colorListSelector(getListView());
		
		PreferenceScreen rootPreferenceScreen = getPreferenceScreen();
		recolorSubScreens( rootPreferenceScreen);
	}
	
	private void recolorSubScreens(PreferenceGroup prefGroup)
	{
		int cnt = prefGroup.getPreferenceCount();
		
		for (int i=0; i < cnt; i++)
		{
			Preference prefI = prefGroup.getPreference(i);

			// Subclasses of the listed widget types also match through instanceof, but of the base
			// class only exact Preference instances get the custom layout.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
				if (prefI instanceof CheckBoxPreference
				||  prefI instanceof ListPreference
				||  prefI instanceof EditTextPreference
				||  prefI instanceof RingtonePreference
				||  prefI instanceof PreferenceScreen
				||  prefI.getClass() == Preference.class
				)
					prefI.setLayoutResource(R.layout.custom_preference_4_x);
			}
			
			if (prefI.getClass() == PreferenceScreen.class)
		    {
		    	prefI.setOnPreferenceClickListener(this);
		    }

			if (prefI instanceof PreferenceGroup)
			{
				recolorSubScreens((PreferenceGroup) prefI);
			}
		}
	}
    
	/**
	 * Tries to get the first ListView shown in the dialog of the passed PreferenceScreen,
	 * so that it can be passed to ColoringHelper.colorListSelector(listView).
	 * 
	 * @param prefScreen
	 * @return the listview or null if not found
	 */
	private ListView _getListViewFromPreferenceScreen(PreferenceScreen prefScreen) {
	    Dialog dlg = prefScreen.getDialog();
	    if (dlg == null)
	        return null;
        ViewGroup decorView = (ViewGroup) dlg.getWindow().getDecorView();
        return _getFirstListViewFromViewGroup(decorView);
	}
	
	/**
	 * At each level the direct children are scanned for a ListView before any child group is
	 * entered; child groups are then searched in order, so the first list found that way is
	 * returned, or null if the tree holds none.
	 */
	private ListView _getFirstListViewFromViewGroup(ViewGroup vg)
	{
	    for (int i=0; i<vg.getChildCount(); i++)
	    {
	        View vI = vg.getChildAt(i);
	        if (vI instanceof ListView)
	            return (ListView) vI;
	    }
        for (int i=0; i<vg.getChildCount(); i++)
        {
            View vI = vg.getChildAt(i);
            if (vI instanceof ViewGroup)
            {
                ListView lv = _getFirstListViewFromViewGroup( (ViewGroup) vI);
                if (lv != null)
                    return lv;
            }
        }
        return null;
	}
	
   /**
    * Invokes the framework's non-public no-argument Preference.onClick by reflection, which for a
    * PreferenceScreen opens its nested screen; the listed reflection exceptions are only printed
    * and the preference is left unchanged.
    */
   public void emulateClickOnPreference(Preference pref ) {
        try {
            Method method;
            method = Preference.class.getDeclaredMethod("onClick", new Class[0]);
            method.setAccessible(true);
            method.invoke(pref, new Object[0]);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
   
   /**
    * Reports the event only when the FeatureAnalytics setting is true; the settings controller is
    * fetched fresh from mUiController instead of using mSettingsUiCtrl.
    */
   protected void sendAnalyticsReport(
		AnalyticsControllerConstants.EAnalyticsEvents event) {

		ISettingsUiCtrlActions settingsController = mUiController.getSettingsUICBase().getUICtrlEvents();
		if (settingsController.getBool(ESetting.FeatureAnalytics)) {
			IAnalyticsUICtrlActions ananlyticsController = mUiController
					.getAnalyticsUICBase().getUICtrlEvents();
			ananlyticsController.collectAnalyticsData(event);
		}
   }

	@Override
	public void onMainActDestroyed() {
        Log.d("SettingsActivityBase", "#3# -> SettingsActivityBase::onMainActDestroyed(): destroying this activity !");
		// Cleared before finish so that onDestroy does not relaunch the main activity that is
		// itself being torn down.
		mbStartMainActOnDestroy = false;
		finish();
	}
	
}
