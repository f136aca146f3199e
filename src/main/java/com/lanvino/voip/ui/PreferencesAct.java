/*
 * Runs the app's main settings screen: it loads the preference XML, decides which entries are
 * hidden from feature flags in the settings controller, and keeps dependent entries enabled or
 * disabled to match their parent checkbox or stored setting. The base activity reads values
 * through getStringValue/getBoolValue and saves through setStringValue/setBoolValue, and saves are
 * buffered in a settings transaction that onStop opens around super.onStop and then commits.
 * onCreate only binds the preference fields. onConnected, which runs once the UI controller is
 * available, applies the initial states and registers this activity as a phone-UI observer, and
 * onDestroy unregisters it. Phone state changes re-run the video rules so video can't be toggled
 * during a call.
 */
package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.video.recorder.CameraRecorder;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PreferencesAct extends SettingsActivityBase implements IPhoneUIObserver
{		
	private CheckBoxPreference			mAllowVoipCallsButton;
	private CheckBoxPreference			mUseWhenAvailableButton;
	private CheckBoxPreference			mGlobalImPresButton;
	private CheckBoxPreference			mGlobalSmsButton;
	private CheckBoxPreference			mPhoneticSortingButton;
	private CheckBoxPreference			mVideoEnabledButton;
	private Preference					mLogoutButton;
	private CheckBoxPreference          mForwardCalls;
	private CheckBoxPreference          mCustomPrefixCallingEnabled;
	private CheckBoxPreference          mNotificationsEnabled;
	private CheckBoxPreference          mNotificationsActiveCallEnabled;
	private CheckBoxPreference          mNotificationsMissedCallEnabled;
	private CheckBoxPreference          mNotificationsVoicemailEnabled;
	private CheckBoxPreference          mNotificationsIMEnabled;
	private CheckBoxPreference          mNotificationsSMSEnabled;
	private CheckBoxPreference          mMessagingAlertSoundEnabled;
	private CheckBoxPreference          mMessagingAlertVibrationEnabled;
	private CheckBoxPreference          mMessagingFocusTab;
	private CheckBoxPreference    		mAutomaticNabSync;
	private CheckBoxPreference          mWifiAwake;
	private CheckBoxPreference			mIMAPSyncEnabled;
	private EditTextPreference          mForwardToNumber;
	private EditTextPreference          mCustomPrefixCallingNumber;
	private EditTextPreference 			mIMAPSyncMailbox;	
	private EditTextPreference 			mIMAPSyncPassword;
	private EditTextPreference 			mIMAPSyncHost;
	private CustomListPreference        mContactSortOrder;
	private CustomListPreference        mContactDisplayOrder;
	private CustomListPreference        mBatterySaverMode;
	private CustRingtonePref2           mRingtone;
	private CustRingtonePref2           mMessagingAlertTextTone;
	/**
	 * The four video sub-entries that are enabled and disabled together by
	 * changeVideoSettingsState; an entry is null when its key is missing from the XML.
	 */
	private Preference[]				mVideoSubPreferences;	
	/**
	 * True once adjustWifiAwakeCheckbox has run while the screen is visible. onPause, onStop and
	 * onDestroy reset it to false, and it is set from the method's return value, so it stays false
	 * and the check repeats whenever the Wi‑Fi checkbox is unchecked.
	 */
	private boolean						mWifiAwakeAdjusted = false;
	/**
	 * Kept only for the automatic NAB sync prompt, so onStop can uncheck the box and dismiss the
	 * prompt if the user leaves without answering.
	 */
	private AlertDialog                 mNabSyncAlertDialog;
	/**
	 * Buffer for setting writes. onStop creates a new one each time, and
	 * setStringValue/setBoolValue need it to be non-null when they are called.
	 */
	SettingsCtrl.SettingsUpdateTransaction mTransaction;

	/**
	 * Gives the base class the XML resource that defines every entry this screen manages.
	 */
	protected void loadPreferencesFromResource() { addPreferencesFromResource( R.xml.preferences ); }

	/**
	 * Starts from the controller's key map and visibility map, overrides entries to Hidden or
	 * Enabled per feature flag, then hides emptied groups. It also has side effects: it enables or
	 * disables the video sub-entries and can disable the IMAP checkbox. Because
	 * updateVideoPreferencesState calls it on every phone status change, those side effects recur
	 * then too.
	 */
	@Override
	protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities()
	{
		IGuiKeyMap kmap = mSettingsUiCtrl.getGuiKeyMap();
		Map<IGuiKey, EGuiVisibility> visi = mSettingsUiCtrl.getGuiVisibilities();

		// video settings are not offered on this device model
		if ( mSettingsUiCtrl.checkAppFeature( ESetting.FeatureVideo ) && !Utils.getDeviceModel().equals("GT-S7560M") )
			changeVideoSettingsState(true);
		else
		{
			// Disabling the sub-entries as well as hiding the category keeps them inert even if
			// something later makes them visible.
			changeVideoSettingsState(false);
			visi.put( kmap.getGuiKey( R.string.VideoSettingsCateg_PrefKey ), EGuiVisibility.Hidden );
		}
		
		// Without the IM/presence feature, the messaging category is hidden together with each of
		// its entries, including the SMS toggle and the alert sound, vibration and tone entries.
		if (!mSettingsUiCtrl.checkAppFeature( ESetting.FeatureImps ))
		{
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.MessagingCateg_PrefKey  ) ), EGuiVisibility.Hidden );

			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.GlobalIMPres_PrefKey  ) ), EGuiVisibility.Hidden  );
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.GlobalSMS_PrefKey  ) ), EGuiVisibility.Hidden  );
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.ImAlertSound_PrefKey  ) ), EGuiVisibility.Hidden  );
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.ImAlertVibration_PrefKey  ) ), EGuiVisibility.Hidden  );
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.ImAlertTextTone_PrefKey ) ), EGuiVisibility.Hidden  );
		}
		
		if ( !mSettingsUiCtrl.getBool( ESetting.FeatureIMAPSync ) )
		{

			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.IMAPSyncCateg_PrefKey  ) ), EGuiVisibility.Hidden  );
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.IMAPSyncEnabled_PrefKey ) ), EGuiVisibility.Hidden  );
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.IMAPSyncMailbox_PrefKey ) ), EGuiVisibility.Hidden  );
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.IMAPSyncPassword_PrefKey ) ), EGuiVisibility.Hidden  );
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.IMAPSyncHost_PrefKey ) ), EGuiVisibility.Hidden  );
			// This dereferences a field bound in onCreate, so this path assumes onCreate has
			// already run.
			mIMAPSyncEnabled.setEnabled(false);
		}
		
		// Logged because LDAP is the only category here that is hidden with no per-entry
		// overrides.
		Log.d( "PreferencesAct", "FeatureLdap Value:" + mSettingsUiCtrl.getBool( ESetting.FeatureLdap ) );
		if ( ! mSettingsUiCtrl.getBool( ESetting.FeatureLdap ) )
		{
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.LdapSettingsCateg_PrefKey) ), EGuiVisibility.Hidden  );
		}

		if( !mSettingsUiCtrl.getBool( ESetting.FeatureRogersNabSync ) )
		{
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.NabSyncCateg_PrefKey) ), EGuiVisibility.Hidden  );
		}

		if( !mSettingsUiCtrl.callRecordingEnabled() )
		{
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.CallRecordingCateg_PrefKey ) ), EGuiVisibility.Hidden );
		}

		if( !mSettingsUiCtrl.getBool( ESetting.FeatureCustomPrefixCalling ) )
		{
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.CustomPrefixCallingCateg_PrefKey ) ), EGuiVisibility.Hidden );
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.CustomPrefixCallingEnabled_PrefKey ) ), EGuiVisibility.Hidden );
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.CustomPrefixCallingNumber_PrefKey ) ), EGuiVisibility.Hidden );
		}

		if( !mSettingsUiCtrl.getBool( ESetting.FeatureAudioMeters ) )
		{
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.ShowAudioMeters_PrefKey ) ), EGuiVisibility.Hidden );
		}

		// Provisioning with login options forces the auto-login entries to Enabled. Login options
		// without provisioning forces them to Hidden. Any other flag combination keeps whatever
		// the controller's map already held.
		if (mSettingsUiCtrl.getBool( ESetting.FeatureProvisioning ) && mSettingsUiCtrl.getBool( ESetting.FeatureProvisioningLoginOptions  ))
		{
			visi.put( kmap.getGuiKey( R.string.AutoLoginCateg_PrefKey ), EGuiVisibility.Enabled );
			visi.put( kmap.getGuiKey( R.string.AutoLogin_PrefKey ), EGuiVisibility.Enabled);
			visi.put( kmap.getGuiKey( R.string.ProvisionLogout_PrefKey ), EGuiVisibility.Enabled);
		}
		else if (!mSettingsUiCtrl.getBool( ESetting.FeatureProvisioning ) && mSettingsUiCtrl.getBool( ESetting.FeatureProvisioningLoginOptions  ))
		{
			visi.put( kmap.getGuiKey( R.string.AutoLoginCateg_PrefKey ), EGuiVisibility.Hidden);
			visi.put( kmap.getGuiKey( R.string.AutoLogin_PrefKey ), EGuiVisibility.Hidden);
			visi.put( kmap.getGuiKey( R.string.ProvisionLogout_PrefKey ), EGuiVisibility.Hidden);
		}

		if( !mSettingsUiCtrl.getBool( ESetting.FeatureChromecast  ) )
		{
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.ChromecastCateg_PrefKey ) ), EGuiVisibility.Hidden );
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.ChromecastEnabled_PrefKey ) ), EGuiVisibility.Hidden );
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.ChromecastLocalIp_PrefKey ) ), EGuiVisibility.Hidden );
			visi.put( kmap.getGuiKeyByPrefName( LocalString.getStr( R.string.ChromecastRemoteIp_PrefKey ) ), EGuiVisibility.Hidden );
		}

		// Runs after the provisioning branches, so the logout entry always ends up Hidden, even
		// when the branch above set it to Enabled.
		visi.put( kmap.getGuiKey( R.string.ProvisionLogout_PrefKey ), EGuiVisibility.Hidden );
		
		// Runs last so it sees every override made above.
		VisibilitiesHelper.hideEmptyGroups( kmap, kmap.getGlobalRoots(), visi );
		return visi;
	}

	/**
	 * The base class passes the setting object mapped to a preference key. A null here means the
	 * key has no mapped ESetting, and the thrown message names that key. An object of another type
	 * fails the cast instead.
	 */
	protected String getStringValue( Object settingObj, String key )
	{
		ESetting setting = (ESetting)settingObj;
		if ( setting == null )
			throw new RuntimeException( "Invalid setting object: " + key );

		return mSettingsUiCtrl.getStr( setting );
	}

	/**
	 * Same null rule as getStringValue; reads the current stored value, not the transaction
	 * buffer.
	 */
	protected boolean getBoolValue( Object settingObj, String key )
	{
		ESetting setting = (ESetting)settingObj;
		if ( setting == null )
			throw new RuntimeException( "Invalid setting object: " + key );

		return mSettingsUiCtrl.getBool( setting );
	}

	/**
	 * Only records the value in mTransaction, so nothing is stored until commitUpdates runs in
	 * onStop.
	 */
	protected void setStringValue( Object settingObj, String key, String value)
	{
		ESetting setting = (ESetting)settingObj;
		if ( setting == null )
			throw new RuntimeException( "Invalid setting object: " + key );

		mTransaction.set( setting, value );
	}

	/**
	 * Same buffering as setStringValue, for boolean settings.
	 */
	protected void setBoolValue( Object settingObj, String key, boolean value )
	{
		ESetting setting = (ESetting)settingObj;
		if ( setting == null )
			throw new RuntimeException( "Invalid setting object: " + key );

		mTransaction.set( setting, value );
	}
	
	
	
	/**
	 * Binds the preference fields after the base class has built the screen. The
	 * controller-dependent setup waits for onConnected.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		Log.d("PreferencesAct", "PreferencesAct::onCreate()");

		super.onCreate( savedInstanceState );
		// Later callbacks compare preference keys against LocalString.getStr results, so the
		// context is set first.
		LocalString.setContext( getApplicationContext() );

		// Keys registered with the base class as clickable; onPreferenceClick branches on these
		// keys. AllowVoipCalls is not registered; it only follows Allow3gCalls.
		setClickablePreferences( new int[] {	R.string.ProvisionLogout_PrefKey,
											R.string.Allow3gCalls_PrefKey,
											R.string.GlobalIMPres_PrefKey,
											R.string.GlobalSMS_PrefKey,
											R.string.VideoEnabled_PrefKey,
											R.string.ViewRecordings_PrefKey,
											R.string.DeleteRecordings_PrefKey,
											R.string.CustomColor_PrefKey,
											R.string.AudioGain_PrefKey,
											R.string.ForwardCalls_PrefKey,
											R.string.CustomPrefixCallingEnabled_PrefKey,
											R.string.NotificationsEnabled_PrefKey,
											R.string.BatterySaverMode_PrefKey,
											R.string.NabSyncEnabled_PrefKey,
											R.string.UsePhoneticSorting_PrefKey,
											R.string.WifiLock_PrefKey,
											R.string.IMAPSyncEnabled_PrefKey } );

		// Each cast assumes the XML declares that preference type, and a missing key yields null.
		// Apart from changeVideoSettingsState and enablePrefixCallingItems, the helpers below use
		// these fields without null checks.
		mUseWhenAvailableButton = (CheckBoxPreference) findPreference( getText( R.string.Allow3gCalls_PrefKey ) );
		mAllowVoipCallsButton   = (CheckBoxPreference) findPreference( getText( R.string.AllowVoipCalls_PrefKey ) );
		mGlobalImPresButton     = (CheckBoxPreference) findPreference( getText( R.string.GlobalIMPres_PrefKey ) );
		mGlobalSmsButton        = (CheckBoxPreference) findPreference( getText( R.string.GlobalSMS_PrefKey ) );
		mVideoEnabledButton     = (CheckBoxPreference) findPreference( getText( R.string.VideoEnabled_PrefKey ) );
		mPhoneticSortingButton  = (CheckBoxPreference) findPreference( getText( R.string.UsePhoneticSorting_PrefKey ) );
		mLogoutButton           = findPreference( getText( R.string.ProvisionLogout_PrefKey ) );
		mVideoSubPreferences    = new Preference[]{		findPreference( getText( R.string.VideoSendLandscape_PrefKey ) ),
														findPreference( getText( R.string.DefaultCameraFront_PrefKey ) ),
														findPreference( getText( R.string.VideoQualityLevel_PrefKey ) ),
														findPreference( getText( R.string.VideoRenderingMode_PrefKey ) )};
		mForwardCalls           = (CheckBoxPreference) findPreference( getText( R.string.ForwardCalls_PrefKey ) );
		mWifiAwake				= (CheckBoxPreference) findPreference( getText( R.string.WifiLock_PrefKey ) );
		mForwardToNumber        = (EditTextPreference) findPreference( getText( R.string.ForwardToNumber_PrefKey ) );
		mCustomPrefixCallingEnabled         = (CheckBoxPreference) findPreference( getText( R.string.CustomPrefixCallingEnabled_PrefKey ) );
		mCustomPrefixCallingNumber          = (EditTextPreference) findPreference( getText( R.string.CustomPrefixCallingNumber_PrefKey ) );
		mIMAPSyncEnabled		= (CheckBoxPreference) findPreference( getText( R.string.IMAPSyncEnabled_PrefKey ) );
		mIMAPSyncMailbox		= (EditTextPreference) findPreference( getText( R.string.IMAPSyncMailbox_PrefKey ) );
		mIMAPSyncPassword		= (EditTextPreference) findPreference( getText( R.string.IMAPSyncPassword_PrefKey ) );
		mIMAPSyncHost	= (EditTextPreference) findPreference( getText( R.string.IMAPSyncHost_PrefKey ) );
		mNotificationsEnabled   = (CheckBoxPreference) findPreference( getText( R.string.NotificationsEnabled_PrefKey ) );
		mNotificationsActiveCallEnabled     = (CheckBoxPreference) findPreference( getText( R.string.NotificationsActiveCallEnabled_PrefKey ) );
		mNotificationsMissedCallEnabled = (CheckBoxPreference) findPreference( getText( R.string.NotificationsMissedCallEnabled_PrefKey ) );
		mNotificationsVoicemailEnabled = (CheckBoxPreference) findPreference( getText( R.string.NotificationsVoicemailEnabled_PrefKey ) );
		mNotificationsIMEnabled = (CheckBoxPreference) findPreference( getText( R.string.NotificationsIMEnabled_PrefKey ) );
		mNotificationsSMSEnabled = (CheckBoxPreference) findPreference( getText( R.string.NotificationsSMSEnabled_PrefKey ) );
		mContactSortOrder = (CustomListPreference) findPreference( getText( R.string.ContactSortOrder_PrefKey ) );
		mContactDisplayOrder = (CustomListPreference) findPreference( getText( R.string.ContactDisplayOrder_PrefKey ) );
		mMessagingAlertSoundEnabled =(CheckBoxPreference) findPreference( getText( R.string.ImAlertSound_PrefKey ) );
		mMessagingAlertVibrationEnabled = (CheckBoxPreference) findPreference( getText( R.string.ImAlertVibration_PrefKey ) );
		mMessagingFocusTab = (CheckBoxPreference) findPreference( getText( R.string.ImFocusTab_PrefKey ) );
		mMessagingAlertTextTone = (CustRingtonePref2) findPreference( getText( R.string.ImAlertTextTone_PrefKey ) );
		mBatterySaverMode = (CustomListPreference) findPreference( getText( R.string.BatterySaverMode_PrefKey ) );
		mAutomaticNabSync = (CheckBoxPreference) findPreference( getText( R.string.NabSyncEnabled_PrefKey ) );
		mRingtone = (CustRingtonePref2) findPreference( getText( R.string.Ringtone_PrefKey ) );
	}
	
	/**
	 * Called once the UI controller is available, so mSettingsUiCtrl and mUiController can be used
	 * from here on. It syncs enabled states with the stored values and then starts observing phone
	 * state.
	 */
	@Override
	protected void onConnected( IUIController uiCtrl )
	{
		super.onConnected( uiCtrl );

		if ( mSettingsUiCtrl.genbandEnabled() )
			mUseWhenAvailableButton.setTitle( R.string.tUseWhenAvailable  );
		
		// "Allow VoIP calls" is enabled only while the "use when available" checkbox is checked,
		// and the Allow3gCalls click keeps this in step afterwards.
		mAllowVoipCallsButton.setEnabled( mUseWhenAvailableButton.isChecked() );
		changeVideoSettingsState( mSettingsUiCtrl.getBool( ESetting.VideoEnabled ) );
		enableCallForwardItems();
		enablePrefixCallingItems();
		enableNotificationItems();
		enableContactOrderItems();
		enableMessagingItems();
		enableIMAPSyncItems();

		if( mSettingsUiCtrl.getBool( ESetting.FeatureRogersNabSync ) )
		{
			CheckBoxPreference nabSyncAuto = (CheckBoxPreference) findPreference( getText( R.string.NabSyncEnabled_PrefKey ) );

				// A last sync time of 0 means no sync has ever run and shows the "never" text. Any
				// other value is used as epoch milliseconds and shown as the locale's short date,
				// a space, and the locale's time.
				long lastSync = mUiController.getNabSyncUICBase().getUICtrlEvents().getLastSyncTime();
				if( lastSync != 0 )
				{
					Date date = new Date(lastSync);
					java.text.DateFormat dateFormat = DateFormat.getDateFormat(Utils.getContext());
					String dateString = dateFormat.format(date);

					java.text.DateFormat timeFormat = DateFormat.getTimeFormat(Utils.getContext());
					String timeString = timeFormat.format(date);

					String dateTime = String.format("%s %s", dateString, timeString);
					nabSyncAuto.setSummary(LocalString.getStr(R.string.tNabSyncLastDate, dateTime));
				}
				else
				{
					nabSyncAuto.setSummary(LocalString.getStr(R.string.tNabSyncNever));
				}
		}
		// Checks the Wi‑Fi-awake checkbox against the system sleep policy on first connection;
		// onResume repeats this after a pause.
		if ( !mWifiAwakeAdjusted )
			mWifiAwakeAdjusted = adjustWifiAwakeCheckbox();

		try
		{
			// getView(null, null) builds a new row view for the logout entry so its button can be
			// tinted like the login button. Any failure is only logged because the coloring is
			// cosmetic.
			ViewGroup logoutBtnHolder = (ViewGroup)mLogoutButton.getView( null, null );
			List<ColoringData> mapping = new ArrayList<ColoringData>();
			mapping.add( new ColoringData( R.id.btnPreference , null, null, ColoringHelper.EColoringMode.LoginButton, true ) );
			ColoringHelper.colorViews( logoutBtnHolder, mapping );
		}
		catch( Exception e ) { Log.w( "PreferencesAct", "Logout button not colored!" ); }
		
		// Applied before attaching the observer so the video entries are already correct for a
		// call in progress when the screen opens.
		updateVideoPreferencesState();
		mUiController.getPhoneUICBase().getObservable().attachObserver( this );
	}
	
	@Override
	protected void onResume()
	{
        super.onResume();

		// mUiController is null until onConnected, so the foreground notice is skipped on a resume
		// before connection.
		if (mUiController != null)
			mUiController.apkGoesToForeground();

		if ( !mWifiAwakeAdjusted )
			mWifiAwakeAdjusted = adjustWifiAwakeCheckbox();
    }
	
	@Override
	protected void onStop()
	{
		// Unchecking before super.onStop means the base class saves automatic NAB sync as off when
		// the user never answered the prompt.
		if ( mNabSyncAlertDialog != null && mNabSyncAlertDialog.isShowing() )
		{
			mAutomaticNabSync.setChecked(false);
			mNabSyncAlertDialog.dismiss();
		}

		// The transaction must exist before super.onStop(), because the base class saves
		// preferences through setStringValue/setBoolValue, which write into mTransaction;
		// committing afterwards reports whether anything actually changed. Before the controller
		// connection there is no transaction and nothing to save.
		mTransaction = ( mSettingsUiCtrl != null ) ? mSettingsUiCtrl.startUpdateTransaction() : null;
		super.onStop();
		// commitUpdates reports whether any buffered value differed, so the toast appears only
		// after a real change; with no transaction nothing is committed.
		boolean settingsChanged = mTransaction != null && mTransaction.commitUpdates();
		if ( settingsChanged )
			CustomToast.makeCustText( this, getResources().getString( R.string.tSettingsUpdated ), Toast.LENGTH_SHORT).show();
		
		if ( mUiController != null )
			mUiController.apkGoesToBackground(false);

		mWifiAwakeAdjusted = false;

		// Both ringtone entries are told the activity stopped, after the settings save and the
		// background notice.
		mRingtone.activityStopped();
		mMessagingAlertTextTone.activityStopped();
	}	

	@Override
	protected void onDestroy()
	{
		// Undoes the attachObserver from onConnected; skipped when the controller never connected.
		if ( mUiController != null )
			mUiController.getPhoneUICBase().getObservable().detachObserver( this );
		super.onDestroy();
		mWifiAwakeAdjusted = false;
	}

    @Override
	protected void onPause()
	{
		super.onPause();
		mWifiAwakeAdjusted = false;
	}
	
	/**
	 * Dispatches on the clicked key, compared against the localized key strings, after letting the
	 * base class see the click first. It returns true when a branch handled the click, and false
	 * for unknown keys, for the no-camera video case, and for the Wi‑Fi key below Android 4.2.
	 */
	@Override
	public boolean onPreferenceClick( Preference preference )
	{
		boolean handled = false;
		super.onPreferenceClick( preference );
		
		String prefKey = preference.getKey();
		Log.d( "PreferencesAct", "OnPreferenceClick() preference = " + prefKey );

		if ( prefKey.equals( LocalString.getStr( R.string.ProvisionLogout_PrefKey ) ) )
		{
			// The logout entry only tells the user where logout has moved; it changes no setting.
			CustomToast.makeCustText( this, getString( R.string.tLogoutLocationChanged ), Toast.LENGTH_LONG ).show();
			handled = true;
		}
		else if ( prefKey.equals( LocalString.getStr( R.string.Allow3gCalls_PrefKey ) ) )
		{
			mAllowVoipCallsButton.setEnabled( mUseWhenAvailableButton.isChecked() );
			handled = true;
		}
		else if ( prefKey.equals( LocalString.getStr( R.string.GlobalIMPres_PrefKey ) ) )
		{			
			enableMessagingItems();
			handled = true;
		}
		else if ( prefKey.equals( LocalString.getStr( R.string.GlobalSMS_PrefKey) ) )
		{
			// The checkbox already shows the new state here. When it turns on, the info dialog
			// appears only if ShowPreferenceSMSDialog is set, and an enable or disable analytics
			// event is sent in both directions.
			if ( mGlobalSmsButton.isChecked() )
			{
				if( mSettingsUiCtrl.getBool( ESetting.ShowPreferenceSMSDialog ) )
					showAlertDialog( LocalString.getStr( R.string.tPreferenceSMSDialogTitle)
							, LocalString.getStr( R.string.tPreferenceSMSDialogMsessage), false, getString( R.string.tOk ), null, prefKey);

				sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_EnableSetting_SMS);
			}
			else
				sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_DisableSetting_SMS);
			// enableMessagingItems reads the stored ImPresence and Sms values, not the checkbox,
			// and writes are buffered until onStop, so this re-applies the previously stored
			// state.
			enableMessagingItems();
			handled = true;
		}
		
		else if ( prefKey.equals( LocalString.getStr( R.string.VideoEnabled_PrefKey ) ) )
		{
			// With no camera, the click is reverted: the box is unchecked, the sub-entries are
			// disabled, a toast explains why, and handled stays false.
			if ( CameraRecorder.getNumberOfCameras() < 1)
			{
				mVideoEnabledButton.setChecked( false );
				changeVideoSettingsState(false);

				CustomToast.makeCustText( this, getResources().getString( R.string.tCameraNotAvailable ), Toast.LENGTH_SHORT).show();			
			}
			else
			{
				if ( mVideoEnabledButton.isChecked() )
				{
					changeVideoSettingsState(true);
					sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_EnableSetting_Video);
				}
				else
				{
					changeVideoSettingsState(false);
					sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_DisableSetting_Video);
				}

				handled = true;
			}
		}
		else if ( prefKey.equals( LocalString.getStr( R.string.ViewRecordings_PrefKey ) ) )
		{
			RecordingUtils.viewAll( this );
			handled = true;
		}
		else if ( prefKey.equals( LocalString.getStr( R.string.DeleteRecordings_PrefKey ) ) )
		{
			RecordingUtils.deleteAll( this );
			handled = true;
		}
		else if ( prefKey.equals( LocalString.getStr( R.string.CustomColor_PrefKey ) ) )
		{
			// Saving on stop is turned off before the color picker starts, because starting it
			// will stop this activity.
			super.setSaveSettingsOnStop( false ); 
			Intent intent = new Intent(this, CustomColorPickerPreferenceActivity.class);
			startActivity( intent );
			handled = true;
		}
		else if ( prefKey.equals( LocalString.getStr( R.string.AudioGain_PrefKey ) ) )
		{
			AudioGainDialog agDialog = new AudioGainDialog(this);
			agDialog.show();
			handled = true;
		}
		else if ( prefKey.equals( LocalString.getStr( R.string.ForwardCalls_PrefKey ) ) )
		{		
			enableCallForwardItems();
			handled = true;
		}
		else if (prefKey.equals( LocalString.getStr( R.string.CustomPrefixCallingEnabled_PrefKey ) ) )
		{
			enablePrefixCallingItems();
			handled = true;
		}
		else if ( prefKey.equals( LocalString.getStr( R.string.WifiLock_PrefKey ) ) )
		{
			// Handled only on Android 4.2 and later, where wifiRadioAwakeChanged checks the system
			// sleep policy.
			if ( wifiRadioAwakeChanged( prefKey ) )
				handled = true;
		}
		else if ( prefKey.equals( LocalString.getStr( R.string.NotificationsEnabled_PrefKey ) ) )
		{				
			enableNotificationItems();
			handled = true;
		}
		else if ( prefKey.equals( LocalString.getStr( R.string.NabSyncEnabled_PrefKey ) ) )
		{
			// The confirmation appears only when the user turns automatic sync on and no sync has
			// happened yet (last sync time 0). Its No button unchecks the box again.
			if( mAutomaticNabSync.isChecked()
					&& (mUiController.getNabSyncUICBase().getUICtrlEvents().getLastSyncTime() == 0) )
				showAlertDialog( LocalString.getStr( R.string.tNabSyncAutoDlgTitle), LocalString.getStr( R.string.tNabSyncAutoDlgDescr), false
								, LocalString.getStr( R.string.tYes )
								, LocalString.getStr( R.string.tNo )
								, prefKey );
			handled = true;
		}
		else if ( prefKey.equals( LocalString.getStr( R.string.UsePhoneticSorting_PrefKey ) ) )
		{
			// Enabling phonetic sorting shows an OK-only notice; disabling it shows nothing.
			if( mPhoneticSortingButton.isChecked() )
			{
				showAlertDialog( LocalString.getStr( R.string.tEnablingPhoneticTitle )
						, LocalString.getStr( R.string.tEnablingPhoneticMessage), false, LocalString.getStr( R.string.tOk ), null, prefKey);
			}
			handled = true;
		}

		else if ( prefKey.equals( LocalString.getStr( R.string.IMAPSyncEnabled_PrefKey ) ) )
		{
			enableIMAPSyncItems();
			handled = true;
		}

		return handled;
	}

	@Override
	public void onBackPressed()
	{
		// Back returns to MainActivity with a settings action string and finishes this screen
		// instead of popping the back stack.
		Intent intent = new Intent( this, MainActivity.class );
		intent.setAction( "ACTION_WIDGET_SMP_SETTINGS" );
		startActivity( intent );
		finish();
	}
	
	/**
	 * Tolerates being called before onCreate builds the array, and skips entries whose keys were
	 * not found.
	 */
	private void changeVideoSettingsState( boolean state )
	{
		if ( mVideoSubPreferences != null )
			for (Preference p : mVideoSubPreferences )
				if ( p != null )
					p.setEnabled( state );
	}

	/**
	 * The forward-to number is editable only while call forwarding is checked.
	 */
	private void enableCallForwardItems()
	{
		boolean isCallForwardEnabled = mForwardCalls.isChecked();
		mForwardToNumber.setEnabled( isCallForwardEnabled );
	}

	private void enablePrefixCallingItems()
	{
		// Only the checkbox is null-checked; the number field is assumed present whenever the
		// checkbox is.
		if (mCustomPrefixCallingEnabled!=null)
		{
			boolean isPrefixCallingEnabled = mCustomPrefixCallingEnabled.isChecked();

			mCustomPrefixCallingNumber.setEnabled(isPrefixCallingEnabled);
		}
	}

	/**
	 * Mailbox, password and host are editable only while IMAP sync is checked.
	 */
	private void enableIMAPSyncItems()
	{
		boolean isIMAPSyncEnabled = mIMAPSyncEnabled.isChecked();
		mIMAPSyncMailbox.setEnabled(isIMAPSyncEnabled);
		mIMAPSyncPassword.setEnabled(isIMAPSyncEnabled);
		mIMAPSyncHost.setEnabled(isIMAPSyncEnabled);
	}
	
	/**
	 * On Android 4.2+, if the Wi‑Fi-awake box is checked but the system sleep policy is not NEVER,
	 * it unchecks the box and shows a cancelable notice with an OK button that only dismisses. The
	 * policy is then read again only for logging. It returns the checkbox state read at the start.
	 * For example, checked with the default policy: the box ends unchecked, but the method returns
	 * true, so the check does not repeat until the next pause.
	 */
	private boolean adjustWifiAwakeCheckbox()
	{
		boolean isWifiAwakeEnabled = mWifiAwake.isChecked();
		int curWifiPolicy;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
		{
			// -1 marks "not read"; it stays in the log when there is no ContentResolver or the
			// read throws.
			curWifiPolicy = -1;
			ContentResolver cr = Utils.getContext().getContentResolver();
	
			if ( isWifiAwakeEnabled && cr != null )
			{
				int systemPolicy = Settings.System.getInt( cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
				Log.d( "PreferencesAct", "Current System WiFi sleep policy - " + systemPolicy );

				if( systemPolicy != Settings.System.WIFI_SLEEP_POLICY_NEVER )
				{
					String message = LocalString.getStr( R.string.tInformWiFiChange, LocalString.getStr( R.string.tWifiLock ) );
					mWifiAwake.setChecked( false );
					showAlertDialog( LocalString.getStr( R.string.tNabSyncAutoDlgTitle), message, true
										, getString(R.string.tOk), null, null );
				}
			}
			
			if( cr != null )
			{
				try
				{
					curWifiPolicy = Settings.System.getInt( cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT );
				}
				catch( Exception e ) { Log.e( "PreferencesAct", "Wifi policy get error: " + e ); }
			}

			Log.d( "PreferencesAct", "Current WiFi sleep policy (after relase) is " + curWifiPolicy );
		}
		return isWifiAwakeEnabled;
	}

	/**
	 * Called on the Wi‑Fi-awake click. When the box is now checked and the system sleep policy is
	 * not NEVER, it asks the user, passing the key so the dialog's buttons know they belong to the
	 * Wi‑Fi prompt. It returns true only on Android 4.2+.
	 */
	private boolean wifiRadioAwakeChanged( String wifiRadioAwakeChanged )
	{
		boolean handled = false;
		int curWifiPolicy;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
		{
			curWifiPolicy = -1;

			ContentResolver cr = Utils.getContext().getContentResolver();
			boolean isWifiAwakeEnabled = mWifiAwake.isChecked();

			if ( isWifiAwakeEnabled && cr != null )
			{
				int systemPolicy = Settings.System.getInt( cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
				Log.d( "PreferencesAct", "Current System WiFi sleep policy - " + systemPolicy );

				if( systemPolicy != Settings.System.WIFI_SLEEP_POLICY_NEVER )
				{
					// Yes opens the system Wi‑Fi IP settings and leaves the box checked. No
					// unchecks the box and shows a toast that the Wi‑Fi setting stays as it was.
					// The button behaviour comes from showAlertDialog matching the key.
					showAlertDialog( null, LocalString.getStr( R.string.tRequestWiFiChange ), false, getString(R.string.tYes), getString(R.string.tNo), wifiRadioAwakeChanged );
				}
			}
			
			if( cr != null )
			{
				try
				{ curWifiPolicy = Settings.System.getInt( cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT ); }
				catch( Exception e ) { Log.e( "PreferencesAct", "Wifi policy get error: " + e ); }
			}

			Log.d( "PreferencesAct", "Current WiFi sleep policy (after relase) is " + curWifiPolicy );
			handled = true;
		}
		return handled;
	}

	/**
	 * Each per-type notification toggle is enabled only while the master notifications checkbox is
	 * checked.
	 */
	private void enableNotificationItems()
	{
		boolean isNotificationEnabled = mNotificationsEnabled.isChecked();
		mNotificationsActiveCallEnabled.setEnabled(isNotificationEnabled);
		mNotificationsMissedCallEnabled.setEnabled(isNotificationEnabled);
		mNotificationsVoicemailEnabled.setEnabled(isNotificationEnabled);
		mNotificationsIMEnabled.setEnabled( isNotificationEnabled );
		mNotificationsSMSEnabled.setEnabled( isNotificationEnabled );
	}

	private void enableContactOrderItems()
	{
		// Both contact order lists follow one stored flag, not any checkbox on this screen.
		boolean enableContactOrder = mSettingsUiCtrl.getBool( ESetting.EnableContactOrderButtons );
		mContactSortOrder.setEnabled( enableContactOrder );
		mContactDisplayOrder.setEnabled( enableContactOrder );
	}

    /**
     * The four messaging alert entries are enabled when either IM/presence or SMS is on in the
     * stored settings. For example, ImPresence false and Sms true enables all four.
     */
    private void enableMessagingItems()
    {
        boolean isImPresenceChecked = mSettingsUiCtrl.getBool( ESetting.ImPresence );
        boolean isSmsChecked = mSettingsUiCtrl.getBool( ESetting.Sms );
        mMessagingAlertSoundEnabled.setEnabled( isSmsChecked || isImPresenceChecked );
        mMessagingAlertVibrationEnabled.setEnabled( isSmsChecked || isImPresenceChecked );
        mMessagingFocusTab.setEnabled( isSmsChecked || isImPresenceChecked );
        mMessagingAlertTextTone.setEnabled( isSmsChecked || isImPresenceChecked );
    }

	/**
	 * Shared dialog builder. An empty title or button label omits that part. The key decides what
	 * the buttons do: the Wi‑Fi key opens settings on the positive button and reverts the checkbox
	 * on the negative one, the NAB key reverts its checkbox on the negative one, and any other
	 * key, or null, only dismisses.
	 */
	private void showAlertDialog( String title, String msg, boolean isCancelable
			, String positiveBtnLable, String nagetiveBtnLable, final String key)
	{
		AlertDialog.Builder smsDialogBuilder = new AlertDialog.Builder( this );
			if(!TextUtils.isEmpty( title ))
				smsDialogBuilder.setTitle( title );
					smsDialogBuilder.setMessage( msg )
									.setCancelable( isCancelable )
									.setIcon( R.drawable.icon );

					if(!TextUtils.isEmpty( positiveBtnLable ))
					{
						smsDialogBuilder.setPositiveButton( positiveBtnLable, new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int whichButton )
							{
								if(!TextUtils.isEmpty( key ) && key.equals( LocalString.getStr( R.string.WifiLock_PrefKey ) ))
									PreferencesAct.this.startActivity( new Intent( Settings.ACTION_WIFI_IP_SETTINGS ) );
								dialog.dismiss();
							}
						});
					}

				if(!TextUtils.isEmpty( nagetiveBtnLable ))
				{
					smsDialogBuilder.setNegativeButton( nagetiveBtnLable, new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int whichButton )
						{
							if(!TextUtils.isEmpty( key ) && key.equals( LocalString.getStr( R.string.WifiLock_PrefKey) ))
							{
								mWifiAwake.setChecked( false );
								String message = LocalString.getStr( R.string.tWifiRemainsSame, LocalString.getStr( R.string.tWifiLock ) );
								CustomToast.makeCustText( Utils.getContext(), message, Toast.LENGTH_LONG).show();
							}
							else if(!TextUtils.isEmpty( key ) && key.equals( LocalString.getStr( R.string.NabSyncEnabled_PrefKey ) ))
							{
								mAutomaticNabSync.setChecked(false);
							}

							dialog.dismiss();
						}
					});
				}

				// Only the NAB prompt is kept in mNabSyncAlertDialog, so onStop can tell whether
				// it is still showing; other dialogs are not tracked.
				if(!TextUtils.isEmpty( key ) && key.equals( LocalString.getStr( R.string.NabSyncEnabled_PrefKey ) ))
				{
					mNabSyncAlertDialog = smsDialogBuilder.create();
					mNabSyncAlertDialog.show();
				}
				else
				{
					AlertDialog smsDialog = smsDialogBuilder.create();
					smsDialog.show();
				}
	}
	
	/**
	 * The remaining IPhoneUIObserver callbacks are empty; only onPhoneStatusChanged acts.
	 */
	@Override
	public void onGoodQualityProven(){}

	@Override
	public void onPktLossInfo( int lossPercentage ){}

	@Override
	public void onNoAudioFix( CallData callData, INetworkCtrlObserver.EConnType newConnection ){}

	@Override
	public void onSetAddCallPhoneNumber( String sNumber ) {}

	@Override
	public void onSetPhoneNumber( String sNumber ){}

	@Override
	public void onPoorNetworkQuality( boolean flag ){}

	@Override
	public void onDataConnectionStatusChanged( INetworkCtrlObserver.EConnType connType ) {}

	@Override
	public void onWiredHeadsetStateChanged( boolean state ) {}

	@Override
	public void onMicrophoneMuteStateChanged() {}

	@Override
	public void onServiceStatusChanged( IConnectivityCtrlObserver.EServiceState status ){}

	/**
	 * Any phone state change re-runs the video rules so the toggle locks during a call and unlocks
	 * afterwards.
	 */
	@Override
	public void onPhoneStatusChanged( IPhoneUIEvents.EPhoneUIState uiState, Object[] params )
	{
		updateVideoPreferencesState();
	}

	/**
	 * With a call active (state not idle and a call count other than 0), the video toggle and its
	 * sub-entries are disabled. Otherwise the toggle is enabled only if the freshly computed
	 * visibility for its key is Enabled, and the sub-entries follow its checked state. For
	 * example, idle with video visible and checked enables all five entries. This needs
	 * mUiController, so it runs only after onConnected.
	 */
	private void updateVideoPreferencesState()
	{
		IPhoneUIEvents phoneCtrl = mUiController.getPhoneUICBase().getUICtrlEvents();
		boolean vrsIsVisible = (getPreferenceVisibilities().get( mSettingsUiCtrl.getGuiKeyMap().getGuiKey( R.string.VideoEnabled_PrefKey ) ) == EGuiVisibility.Enabled);
		if (phoneCtrl.getPhoneUIState() != IPhoneUIEvents.EPhoneUIState.eIdle && phoneCtrl.getCallCount() != 0)
		{
			mVideoEnabledButton.setEnabled( false );
			changeVideoSettingsState(false);
		}
		else
		{
			mVideoEnabledButton.setEnabled( vrsIsVisible );
			changeVideoSettingsState(mVideoEnabledButton.isChecked());
		}
	}
	
	@Override
	public void onNativeCallTerminated() {}
	
	@Override
	public void onPhoneUIShutdown() {}

	@Override
	public void onNewCommLog( ICommLog entry ) {}

	@Override
	public void OnCallDataUpdated( CallData callData ) {}

	@Override
	public void OnCallVideoStateChanged( CallData callData ) {}	
}
