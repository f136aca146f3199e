/*
 * Runs the app's main window on top of an already running voice service. It fetches that service's
 * controllers, lays out the screen containers through a ScreenManager, and routes incoming
 * intents, phone-state events, status messages and settings changes to the right screen or dialog.
 * onCreate takes one of two paths. If the service singleton is absent, it forwards the launch
 * intent to the splash activity and finishes. Otherwise it wires the controllers and calls
 * initialize, which runs the trial check, attaches observers, shows the EULA or starts
 * provisioning login, and then sends the launch intent through the same _onIntent dispatcher that
 * onNewIntent uses. A pending call intent in mActionCall, guarded by mActionCallLock, is shared by
 * proceedToCall, onAccountStatusChanged and ClearCallIntentHandler, and mBaseScreenBeforeCall and
 * mBaseScreenInCall record which details screen to restore when the phone returns to idle.
 */
package com.lanvino.voip.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.BriaCallUriBundle;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.SoundManager;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.BriaUncaughtExceptionHandler;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.contact.BWContactListScreen;
import com.lanvino.voip.ui.contact.BuddyListScreen;
import com.lanvino.voip.ui.contact.ContactBaseScreen;
import com.lanvino.voip.ui.contact.ContactScreen;
import com.lanvino.voip.ui.contact.GBAllContactListScreen;
import com.lanvino.voip.ui.contact.GBDirectoryContactListScreen;
import com.lanvino.voip.ui.contact.GBFriendsContactListScreen;
import com.lanvino.voip.ui.contact.LdapContactListScreen;
import com.lanvino.voip.ui.navigation.ENavigation;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.ui.phone.CallEndHandler;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.billing.BillingUiNotificationObserver;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.lanvino.voip.util.BriaSendLog;
import com.facebook.Session;
import com.facebook.android.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

/**
 * Several of the observer callbacks below have empty bodies; only those with code react to their
 * events. The activity attaches itself to the phone, buddy, settings and status-bar observables in
 * initialize and to the accounts observable only while a call waits for registration.
 */
public class MainActivity extends FragmentActivity 
	implements View.OnTouchListener
	, IAccountsUiCtrlObserver
	, IBuddyUICtrlObserver
	, ILicenseUiCtrlObserver
	, IPhoneUIObserver
	, ISettingsUiObserver
	, IStBarUICtrlObserver {

	private static final String TAG = "MainActivity";
	/**
	 * Request code handed to the Play services error dialog, so that dialog's outcome is delivered
	 * back through onActivityResult.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Call intent held while the primary account is still registering. proceedToCall sets it;
	 * onAccountStatusChanged clears it when it places the call, and ClearCallIntentHandler clears
	 * it after the timeout. Every read and write is done while holding mActionCallLock.
	 */
	private Intent mActionCall = null;
	private final Object mActionCallLock = new Object();
	/**
	 * Log-upload helper. It is created in initialize after a crash marker from an earlier run, or
	 * in onNewStatusMessage for a send-log message, and is told about pause and stop when present.
	 */
	private BriaSendLog mBSL;
	/**
	 * Created at the start of initialize, so it stays null only when onCreate took the
	 * splash-forwarding branch; onResume, onPause and onDestroy test it for that reason.
	 */
	private ProvisioningDialogMgr mProvisioningDialogMgr;
	private ViewGroup mMainLayout;
	/**
	 * The one status or URL-handler dialog at a time; onNewStatusMessage and
	 * showUrlHandlerOptionsDialog dismiss the previous one before replacing it, and onResume
	 * re-raises it if it is showing.
	 */
	private Dialog mAlertDialog;
	private Dialog mPushDialog;
	private ScreenManager mScreenManager;
	/**
	 * Details screen active during a call, supplied from outside through setBaseScreenInCall;
	 * setScreenInIdleState prefers it over mBaseScreenBeforeCall when the phone goes idle and then
	 * clears both.
	 */
	private BaseScreen mBaseScreenInCall;
	/**
	 * Non-phone details screen captured when an incoming or ringing state starts; restored on idle
	 * only when no in-call screen was recorded.
	 */
	private BaseScreen mBaseScreenBeforeCall;
	/**
	 * Full-window overlay shown while the proximity sensor darkens the screen; onKeyDown checks
	 * its visibility to decide whether keys are filtered.
	 */
	private View mDarkeningView;
	private GoogleCloudMessaging gcm;
	/**
	 * Shared random source for the jitter in the GCM retry backoff.
	 */
	private static final Random random = new Random();
	/**
	 * GCM registration ID read from the push controller in onCreate and overwritten by the
	 * background registration task before it is saved.
	 */
	private String regId;
	/**
	 * Application context, used for package lookups and for the GCM instance inside the background
	 * task.
	 */
	private Context context;
	
	/**
	 * Menu captured in onPrepareOptionsMenu so onKeyDown can close it on pre-Honeycomb devices.
	 */
	private Menu lastOptionsMenu = null;
	
	/**
	 * Prompt offering to move a native call to VoIP; while it is non-null, displayGrabCallPrompt
	 * builds no second prompt, and both buttons reset it to null.
	 */
	private Dialog mGrabCallPromptDialog;
	/**
	 * Created in the field initializer, so it posts to the thread that constructs the activity,
	 * the main thread; used for the call-intent timeout and the onboarding delay.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Timeout runnable currently posted for a pending call intent; kept so a newer intent can
	 * remove the older timeout before scheduling its own.
	 */
	private ClearCallIntentHandler mClearCallIntentHandler = null;

	/** the main Uicontroller instance if object not null */
	private IUIController mUiController;

	/** If it is set then onDestroy() reports the MainActivity destruction to the tab controller */
	private boolean mbCallMainActDestroyed = true;
	
	/**
	 * Set only by killActivityAndService; onDestroy then stops the service once the activity is
	 * torn down.
	 */
	private boolean mKillServiceOnDestroy = false;

	// UiController objects to interact with the UI
	private IController mController;
	/**
	 * Controller handles resolved once in onCreate from the service's UI controller; they stay
	 * null when onCreate forwarded the intent to the splash activity.
	 */
	private ISettingsUiCtrlActions mSettingsUICtrl;
	private IAccountsUiCtrlActions mAccountsUICtrl;
	private IProvisioningUiCtrlActions mProvisioningUICtrl;
	private IImageUICtrlActions mImageUiCtrl;
	private IFacebookUiCtrlEvents mFacebookUiCtrl;
	/**
	 * Created and attached only when billing is available; onDestroy detaches it under the same
	 * check.
	 */
	private BillingUiNotificationObserver mBillingUiNotificationObserver;
	/**
	 * Assigned in initialize only when the trial has not expired, so onDestroy tests it for null
	 * before detaching.
	 */
	private IUIBaseType.StatusBar mStatusBarUICBase;

	/**
	 * Two paths. Without a service instance, the launch intent is rewritten for
	 * SplashScreenActivity, that activity is started, and this one finishes without inflating a
	 * layout. Otherwise the cookie managers, controllers, push registration, contact order, layout
	 * and screen manager are set up before initialize runs, and a remembered social login is
	 * resumed.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		UtilsController.init(getApplicationContext(), false);

		// We use this to fetch the translation
		LocalString.setContext(getApplicationContext());

		// The source extra is only logged; propagateIntentToSplashActivity sets it on forwarded
		// call intents so they can be traced when they come back here.
		Intent intent = getIntent();
		String intentSource = intent.getStringExtra("EXTRA_INTENT_SOURCE");

		Log.d(TAG, "MainActivity::onCreate(), intent=" + intent
				+ " intentSource=" + intentSource
				+ " intentFlags="+ Integer.toHexString(getIntent().getFlags())
				+ " ; intentAction==" + intent.getAction());

		final BriaVoipService briaVoipService = BriaVoipService.Instance();
		// Without the service none of the controllers exist, so the splash activity is asked to
		// start it. Calling finish() inside onCreate makes Android skip onStart and onResume and
		// go straight to onDestroy, where the null mUiController guard skips all teardown.
		if (briaVoipService==null)
		{
			Log.e(TAG, "MainActivity::onCreate() called when BriaVoipService is not initialized !");
			
			Intent in = propagateIntentToSplashActivity(intent);
			
			Log.d(TAG,"intent to be propagated="+in);
			
			startActivity(in);
			finish();
		}
		else
		{
			CookieSyncManager.createInstance(getApplicationContext());
			CookieUtils.createCookieManager(getApplicationContext());
	
			mUiController = briaVoipService.GetUIController();
	
			mController = briaVoipService.GetController();
			mSettingsUICtrl = mUiController.getSettingsUICBase().getUICtrlEvents();
			mAccountsUICtrl = mUiController.getAccountsUICBase().getUICtrlEvents();
			mProvisioningUICtrl = mUiController.getProvisioningUICBase().getUICtrlEvents();
			mImageUiCtrl = mUiController.getImageUICBase().getUICtrlEvents();
			mFacebookUiCtrl = mUiController.getFacebookUICBase().getUICtrlEvents();
	
			// Created is reported with no activity attached; the controller first receives this
			// activity in onStart.
			mUiController.setMainActivityState(EActivityState.Created);
			mUiController.setMainActivity(null);
	
			// Check device for Play Services APK.
			context = getApplicationContext();
			// Push setup runs only if Play services report success: a stored registration ID is
			// reused, and an empty one triggers background registration.
			if(mSettingsUICtrl.getBool(ESetting.FeaturePush)) {
				if (checkPlayServices()) {
					gcm = GoogleCloudMessaging.getInstance(this);
	
					regId = getGcmRegistrationId();
	
					if (regId.isEmpty()) {
						registerGcmInBackground();
					} else {
						Log.d(TAG, "GCM registration ID already available");
					}
				}
			}
	
			// Forced pass: contacts are reloaded in the background even when the device order
			// matches the stored order; onResume repeats this without forcing.
			initDeviceContactOrder( true );
	
			// The two layouts differ only in where the tabs are drawn; both must contain
			// vDarkeningOverlayView, which is looked up right after.
			boolean bDrawTabsOnTheBottom = mSettingsUICtrl.getBool(ESetting.FeatureTabsOnBottom);
			int layoutID;
			if(bDrawTabsOnTheBottom) {
				layoutID = R.layout.main_activity_new;
			} else {
				layoutID = R.layout.main_activity_new_tabs_top;
			}
	
			mMainLayout = (ViewGroup)View.inflate(this, layoutID, null);
			setContentView(mMainLayout);
	
			// onActivityCreated is the first of the ScreenManager lifecycle calls that mirror this
			// activity's callbacks; started, stopped and destroyed follow from onStart, onStop and
			// onDestroy.
			mScreenManager = new ScreenManager(this);
			mScreenManager.onActivityCreated();
			mDarkeningView = findViewById(R.id.vDarkeningOverlayView);
			// Clickable, so touches on the visible overlay are taken by it rather than by the
			// views underneath.
			mDarkeningView.setClickable( true );
	
	
			initialize(mUiController);
	
			// A social login is resumed only when the feature is on, it was used before, its app
			// is installed and no session is logged in.
			if(mSettingsUICtrl.getBool(ESetting.FeatureFacebook)) {
				if(getUIController().getFacebookContactUICBase().getUICtrlEvents().wasFacebookUsed() &&
						mFacebookUiCtrl.isFacebookAppInstalled(this)) {
					if(!mFacebookUiCtrl.isLoggedIn()) {
						mFacebookUiCtrl.doLogin(this);
					}
				}
			}
		}
	}

	/**
	 * Registers this activity with the controller and forwards the start to the screen manager and
	 * the provisioning dialog manager.
	 */
	@Override protected void onStart() {
		super.onStart();

		Log.d(TAG, "onStart()");

		mUiController.setMainActivityState(EActivityState.Started);
		mUiController.setMainActivity(this);

		mScreenManager.onActivityStarted();
		mProvisioningDialogMgr.onMainActStart();
	}

	/**
	 * Each resume re-reads the device contact order and reloads contacts only on change, offers
	 * the grab-call prompt, raises a showing status dialog, and may reopen the provisioning login
	 * options.
	 */
	@Override protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");

		mUiController.setMainActivityState(EActivityState.Running);
		mUiController.setMainActivity(this);

		initDeviceContactOrder( false );
		displayGrabCallPrompt();
		AlertDialogBringToFront();
		mUiController.apkGoesToForeground();

		Log.i(TAG, "regeventlogout called from MainActivity.onResume()");
		mUiController.getPhoneUICBase().getUICtrlEvents().regeventLogout();

		// Show provisioning login options
		if(mSettingsUICtrl.getBool(ESetting.FeatureProvisioningLoginOptions) &&
		   mSettingsUICtrl.getBool(ESetting.ShowProvisioningLoginOptionsDialog)) {
			// Options are offered once the EULA is accepted, or on a trial license where the EULA
			// is skipped. Without provisioning enabled, a provisioning login is started first. An
			// existing dialog is shown again rather than rebuilt, because onPause only dismissed
			// it.
			if((mSettingsUICtrl.getBool(ESetting.EulaAccepted) || (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial)) &&
					(mProvisioningDialogMgr != null)) {
				if(!mSettingsUICtrl.getBool(ESetting.FeatureProvisioning))
				{
					mProvisioningDialogMgr.doProvisioningLogin();
				}
				if (mProvisioningDialogMgr.getProvisioningLoginOptionsDialog() == null)
				{
					mProvisioningDialogMgr.showProvisioningLoginOptionsDialog();
				}
				else
				{
					mProvisioningDialogMgr.getProvisioningLoginOptionsDialog().show();
				}

			}
		}

		// A notification queued while the activity was away is shown now, with id 0.
		SimpleNotification notif = mUiController.getNotificationsToShow();
		if(notif != null) {
			mUiController.showNotification(0, notif);
		}
		// Play services are checked again, so a recoverable-error dialog can reappear on every
		// resume while push is enabled.
		if(mSettingsUICtrl.getBool(ESetting.FeaturePush)) {
			checkPlayServices();
		}
		// After 300 ms, if the details screen is an IM conversation, the last IM session is marked
		// read; any exception, such as a null details screen, is only logged.
		Threading.executeOnMainThreadDelayed( new Runnable() {
			@Override public void run() {
				try {
					BaseScreen screen = mScreenManager.getScreen(EScreenContainer.DetailsScreen);
					EScreen s = screen.getScreen();
					if( s == EScreen.ImConversationScreen ) {
						ImSession session = mUiController.getImUICBase().getUICtrlEvents().getLastIMSession();
						mUiController.getImUICBase().getUICtrlEvents().markImSessionAsRead( session );
					}
				}  catch (Exception e) {
					Log.e(TAG, "onResume error - mark im session as read error");
				}
			}

		}, 300 );


	}
	/**
	 * Reports the restart and registers this activity again; onStart follows and does the same.
	 */
	@Override protected void onRestart() {
		super.onRestart();

		Log.d(TAG, "onRestart()");
		mUiController.setMainActivityState(EActivityState.Restarted);
		mUiController.setMainActivity(this);

	}

	/**
	 * Background is reported before Paused, and the activity is unregistered. The provisioning
	 * options dialog is dismissed but kept by the manager, so onResume can show it again.
	 */
	@Override protected void onPause() {
		Log.d(TAG, "onPause()");
		mUiController.apkGoesToBackground(false);
		mUiController.setMainActivityState(EActivityState.Paused);
		mUiController.setMainActivity(null);

		if (mBSL != null)
			mBSL.activityPaused();

		super.onPause();

		// Hide provisioning login options
		if (mProvisioningDialogMgr != null && mProvisioningDialogMgr.getProvisioningLoginOptionsDialog() != null)
		{
			// Dismissed, not discarded, so the same dialog object returns on the next resume.
			mProvisioningDialogMgr.getProvisioningLoginOptionsDialog().dismiss();
		}

	}

	/**
	 * Unregisters the activity and lets the screen manager, SMS sync and log helper react to the
	 * stop.
	 */
	@Override protected void onStop() {
		Log.d(TAG, "onStop()");

		mUiController.setMainActivityState(EActivityState.Stopped);
		mUiController.setMainActivity(null);

		mScreenManager.onActivityStopped();
		
		if ((getUIController() != null) && (getUIController().getSmsSyncUICBase() != null))
			getUIController().getSmsSyncUICBase().getUICtrlEvents().onMainActStopped();
		
		// When the account-template screen was flagged to be skipped, the details screen is
		// removed and the flag reset, so the next start does not carry that state.
		if( getUIController().getMoreTabUICBase().getUICtrlEvents().getSkipAccTemplateScreen() ) {
			getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
			getUIController().getMoreTabUICBase().getUICtrlEvents().setSkipAccTemplateScreen(false);
		}

		if (mBSL != null)
			mBSL.activityStopped();
		super.onStop();
	}

	/**
	 * Mirrors initialize: detaches the phone, buddy, settings, billing and status-bar observers,
	 * then tells the screen and provisioning managers. The tab controller is told about the
	 * destruction unless doNotCallMainActDestroyed ran, and the service is killed only after
	 * killActivityAndService set the flag.
	 */
	@Override protected void onDestroy() {

		Log.d(TAG, "onDestroy()");
		
		if( mUiController != null ) {
			// true here, unlike onPause's false, marks the destroying case to the controller.
			mUiController.apkGoesToBackground(true);
			mUiController.setMainActivityState( EActivityState.Destroyed );
			mUiController.setMainActivity( null );

			mUiController.getPhoneUICBase().getObservable().detachObserver(this);
			mUiController.getBuddyUICBase().getObservable().detachObserver(this);
			mSettingsUICtrl.detachObserver(this);

			if(BillingUtils.isBillingAvailable())
			{
				mUiController.getBillingUICBase().getObservable().detachObserver(mBillingUiNotificationObserver);
			}

			if (mStatusBarUICBase != null)
			{
				mStatusBarUICBase.getObservable().detachObserver(this);
			}

			mScreenManager.onActivityDestroyed();

			if (mProvisioningDialogMgr != null)
			{
				mProvisioningDialogMgr.destroy();
			}

			if(mbCallMainActDestroyed) {
	    		mUiController.getTabUICBase().getUICtrlEvents().mainActDestroyed();
	    	}
	    	if (mKillServiceOnDestroy) {
	    		Log.d(TAG, "onDestroy() - killing service!");
	    		if ( BriaVoipService.Instance()!=null) {
					BriaVoipService.Instance().killService();
				}
	    	}
	    }
		super.onDestroy();
	}


	/**
	 * Returns true only for SUCCESS. A user-recoverable code shows the Play services dialog, and
	 * any other code is logged as unsupported; both return false, so push setup is skipped.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getGcmRegistrationId() {
		// Pairs the lookup with the installed versionCode; saveGcmRegistrationId stores an ID with
		// that same code, so both methods must read it the same way.
		int registeredVersion = -1;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			registeredVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is expected to exist; failing to find it is treated as fatal.
			throw new RuntimeException("Could not get package name: " + e);
		}
		return mUiController.getPushUICBase().getUICtrlEvents().getGcmRegistrationId(registeredVersion);
	}
	
	/**
	 * Stores the registration ID and the app versionCode.
	 */
	private void saveGcmRegistrationId() {
		int appVersion = -1;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
		// Saves regId as last assigned by the background task, together with the current
		// versionCode.
		mUiController.getPushUICBase().getUICtrlEvents().saveGcmRegistrationId(regId, appVersion);
	}
	
	/**
	 * Registers the application with GCM servers asynchronously, retrying with
	 * exponential backoff, and stores the registration ID on success.
	 */
	private void registerGcmInBackground() {
		// The blocking GCM call runs off the main thread; onPostExecute only logs the message
		// string the task returns.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				// The first wait is 2000 to 2999 ms and doubles after each failed attempt.
				// Starting at 2400, the waits before attempts two to five are 2400, 4800, 9600 and
				// 19200 ms.
				long backoff = random.nextInt(1000) + 2000 /* initial timeout ~ 2 seconds */;
				// Five attempts at most. An IOException on attempts one to four sleeps and
				// retries, and on the fifth it returns without sleeping. A non-empty ID is saved
				// and returned at once; an empty ID goes to the next attempt without sleeping.
				for (int i = 1; i <= 5; i++) {
					Log.d(TAG, "Attempt #" + i + " to register to GCM");
					try {
						if (gcm == null) {
							gcm = GoogleCloudMessaging.getInstance(context);
						}
						final String senderID = mSettingsUICtrl.getStr(ESetting.PushGcmProjectId);
						// With no configured sender ID there is nothing to register against, so it
						// stops immediately with an empty message.
						if (TextUtils.isEmpty(senderID)) {
							Log.e(TAG, "PushGcmProjectId is empty!");
							return msg;
						}
						regId = gcm.register(senderID);

						msg = "Device registered to GCM";

						if (!regId.isEmpty()) {
							// Persist the regID - no need to register again.
							saveGcmRegistrationId();
							return msg;
						}
					} catch (IOException e) {
						Log.e(TAG, "Failed to register to GCM on attempt " + i, e);
						msg = "Error :" + e.getMessage();
						if (i == 5) {
							return msg;
						}
						try {
							Thread.sleep(backoff);
						} catch (InterruptedException e1) {
							// Restores the interrupt flag; the loop still moves on to the next
							// attempt.
							Thread.currentThread().interrupt();
						}
						// increase backoff exponentially
						backoff *= 2;
					}
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d(TAG, msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * Called when bellow Low Memory threshold
	 */
	@Override public void onLowMemory () {
		// Only the social controller's cached data is released here.
		super.onLowMemory();
		Log.d(TAG, "Low memory - clearing overhead");
		mFacebookUiCtrl.clearMemory();
	}


	/**
	 * Rebuilt from scratch on each call: an optional sign-out item, Exit in the system category,
	 * then items added by the active screens through the ScreenManager.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {

		lastOptionsMenu = menu;
		menu.clear();
		ISettingsUiCtrlActions settingsUiController = mUiController.getSettingsUICBase().getUICtrlEvents();
		if (settingsUiController.getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu)) {
			menu.add(0, R.id.miSignOut, 0, LocalString.getStr(R.string.tLogoutButton)).setIcon(R.drawable.ic_menu_signout);
		}

		menu.add(0, R.id.miExit, Menu.CATEGORY_SYSTEM, LocalString.getStr(R.string.tExitMenuItem)).setIcon(R.drawable.menu_close_clear_cancel);
		mScreenManager.onPrepareOptionsMenu(menu);

		// -!- Returning false here prevents menu from showing 
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Re-initialise, exit and sign-out are handled here and return false; any other item goes to
	 * the screen manager, and its answer is returned.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean returnValue = false;

		if (item.getItemId() == R.id.miReInitialize) {
			Log.i(TAG, "ReInitializing");
			mAccountsUICtrl.reInit();
		} else if (item.getItemId() == R.id.miExit) {
			Log.i(TAG, "Exiting");
			// With push enabled and at least one SIP account using push, exiting asks first
			// through showPushDialog instead of killing the service at once.
			if((mSettingsUICtrl.getBool(ESetting.FeaturePush)) &&
					mAccountsUICtrl.getEnabledPushAccounts(EAccountType.Sip).size() > 0) 
			{
				showPushDialog();
			}
			else 
			{
				killActivityAndService();
			}
		} else if (item.getItemId() == R.id.miSignOut) {
			Log.i(TAG, "Signing out");
			ISettingsUiCtrlActions settingsUiController = getUIController().getSettingsUICBase().getUICtrlEvents();
			
			// Provisioning-once turns full provisioning back on, so the check below routes
			// sign-out through the provisioning logout.
			if(settingsUiController.getBool(ESetting.FeatureProvisioningOnce))
			{
				settingsUiController.set(ESetting.FeatureProvisioning, true);
			}
			
			if (settingsUiController.getBool(ESetting.FeatureProvisioning)) {
				if(settingsUiController.getBool(ESetting.FeatureClearPasswordOnProvLogout))
				{
					// The stored provisioning password is cleared in its own committed transaction
					// before logout, when configured to do so.
					SettingsCtrl.SettingsUpdateTransaction transaction = settingsUiController.startUpdateTransaction();
					transaction.set(ESetting.ProvisioningPassword, "");
					transaction.commitUpdates();
				}
				getUIController().getProvisioningUICBase().getUICtrlEvents().logOut();
			}
		} else {
			// Preserve original event
			returnValue = mScreenManager.onOptionsItemSelected(item);
		}

		return returnValue;
	}
	
	@Override public void  onOptionsMenuClosed(Menu menu) {

		super.onOptionsMenuClosed(menu);
	}

	/**
	* Get the UI Controller associated with this apk
	* 
	* @return UI Controller instance
	*/
	
	public IUIController getUIController () {
		return mUiController;
	}

    public ViewGroup getMainLayout() {
    	return mMainLayout;
    }

	public ScreenManager getScreenManager() {
		return mScreenManager;
	}

	// called initially when the app is installed/started up
	private void initialize(IUIController aUIController) {
		// Runs once from onCreate. An expired trial shows a non-cancelable exit dialog and skips
		// everything else. Otherwise it attaches observers, opens license or account screens,
		// handles a crash marker, starts the EULA or login flow, sets up billing, dispatches the
		// launch intent and registers update and crash reporting.
		Log.i(TAG, "entering MainAct::initialize(), this = " + this);

		// Created before the trial check, so the lifecycle callbacks find it even when the license
		// has expired.
		mProvisioningDialogMgr = new ProvisioningDialogMgr(this);
		
		boolean licenseExpired = false;

		// Trial Expiration Check (based on build date)
		if (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial) {
			// Two brand names are exempt from build-date expiry.
			if(!Utils.getBrandName().equalsIgnoreCase("USArmy") && !Utils.getBrandName().equalsIgnoreCase("Cricket") )
			{
				try {
					// The build date string is read at fixed offsets: year at 0 to 4, month at 5
					// to 7 and day at 8 to 10. Any parse failure lands in the catch, and the trial
					// is then treated as not expired.
					String buildDateStr = Utils.getBuildDate();
	
					int buildYear = Integer.parseInt(buildDateStr.substring(0, 4));
					int buildMonth = Integer.parseInt(buildDateStr.substring(5, 7));
					int buildDay = Integer.parseInt(buildDateStr.substring(8, 10));
	
					Calendar calendar = new GregorianCalendar();
					Date curDate = calendar.getTime(); 
	
					// Calendar months are zero-based, hence the minus one. The build day is set to
					// midnight and TrialDays, a numeric string setting, is added in days. With 30
					// trial days, the expiry is 30 days after the build day's midnight, and the
					// check trips once the current time is past that moment.
					calendar.set(buildYear, buildMonth - 1, buildDay, 0, 0, 0);
	
					int trialDays = Integer.parseInt(mSettingsUICtrl.getStr(ESetting.TrialDays));
					calendar.add(Calendar.DATE, trialDays);
					Date expDate = calendar.getTime();
	
					if (curDate.after(expDate)) {
	
						licenseExpired = true;
	
						String title, msg = "";
						
						title = LocalString.getStr(R.string.tMainActivityLicenceExpired);
						msg = String.format(LocalString.getStr(R.string.tMainActivityTrialExpired), Utils.getVendorName());
	
						// Exit is the only way out of this dialog; pressing OK finishes the
						// activity and kills the service.
						new AlertDialog.Builder(this)
						.setTitle(title)
						.setMessage(msg)
						.setCancelable(false)
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Log.i(TAG, "Exiting");								
								killActivityAndService();								
							}
						})
						.setIcon(R.drawable.icon)
				    	.show();
					}
				} 
				catch (Exception e) {
					Log.e(TAG, "Exception", e);
				}
			}

		}

		if (licenseExpired) {
			Log.d(TAG, "MainAct::initialize() f-on is left because license is expired");
		}
		else
		{
			// Settings changes are observed only for these three groups; onDestroy detaches this
			// observer.
			mSettingsUICtrl.attachObserver(this, new ESettingGroup[] {
					ESettingGroup.MessagingSettings,
					ESettingGroup.ColorSettings,
					ESettingGroup.OtherSettings });
			
			mStatusBarUICBase = getUIController().getStatusBarUICBase();
			mStatusBarUICBase.getObservable().attachObserver( this );
			getUIController().getPhoneUICBase().getObservable().attachObserver(this);
			getUIController().getBuddyUICBase().getObservable().attachObserver(this);

			// With provisioning on, the base license is not queried; provisioning alone lets the
			// app proceed into the licensed branch.
			boolean bIsBaseLicensed = false;
			boolean isFeatureProvisioning = mSettingsUICtrl.getBool(ESetting.FeatureProvisioning);
			if(!isFeatureProvisioning)
				bIsBaseLicensed = getUIController().getLicenseUICBase().getUICtrlEvents().isLicensed(ELicenseType.eBaseLicense);

			if ((bIsBaseLicensed || isFeatureProvisioning)) {
				// Without provisioning and with no stored account, the accounts screen opens so
				// one can be created.
				if(!isFeatureProvisioning && mAccountsUICtrl.getAccountsSize() == 0) { // no account is in the database
					getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountsMoreScreen2);
				}

				IUIController uic = getUIController();
				IStBarUICtrlEvents stb = mStatusBarUICBase.getUICtrlEvents();
				// The crash handler becomes the process-wide default. Reading the crash marker
				// resets it, and a "yes" left by an earlier run triggers an analytics crash event
				// and a log upload.
				BriaUncaughtExceptionHandler bueh = new BriaUncaughtExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler(bueh);
	            if (BriaUncaughtExceptionHandler.readSettingAndResetIfSet().contentEquals("yes")) {
	            	mUiController.getAnalyticsUICBase().getUICtrlEvents()
	            	.collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_Application_Crash);
	            	mBSL = new BriaSendLog(this, uic, stb, true);
	            	mBSL.uploadFile();
	            }
			}
			else {
				// Unlicensed path: the main More screen opens, and for one base license type the
				// license screen is pushed on top of it.
				getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen);
				if (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eCounterpath) {
					getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.LicenseMoreScreen);
				}
			}

			// only if under EULA - not trial!
			boolean bCfg = mSettingsUICtrl.getBool(ESetting.EulaShowAfterLogin);
			// When the EULA is not deferred until after login, showEulaDialog handles it and then
			// starts provisioning login. Otherwise login starts right away.
			if (!bCfg) {
				showEulaDialog(true);
			} else {
				_doProvisLogin();
			}
			
			// The billing observer is attached here and detached in onDestroy, and any pending
			// billing notification is shown now.
			if ( BillingUtils.isBillingAvailable() )
			{
				IBillingUiCtrlActions billingCtrl = getUIController().getBillingUICBase().getUICtrlEvents();
				mBillingUiNotificationObserver = new BillingUiNotificationObserver(billingCtrl,this);
				getUIController().getBillingUICBase().getObservable().attachObserver(mBillingUiNotificationObserver);
				mBillingUiNotificationObserver.showNotification();
			}
			
			Intent intent = getIntent();
			// The launch intent goes through the same dispatcher as later intents from
			// onNewIntent.
			_onIntent(intent);

			boolean isHockeyAppFeature = mSettingsUICtrl.getBool(ESetting.FeatureHockeyApp);
			// Update checks need the feature, a trial license and a non-Eclipse build; crash
			// reporting needs only the first two. Both use the same public identifier setting.
			int trialValue = (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial) ? 1 : 0;
			boolean isEclipse = Utils.isEclipse();
			
			if (isHockeyAppFeature && (trialValue>0) && (!isEclipse))
			{
				UpdateManager.register(this, mSettingsUICtrl.getStr(ESetting.HockeyAppPublicId));	// PUBLIC - IDENTIFIER
			}
			
			if (isHockeyAppFeature && (trialValue>0))
			{
				CrashManager.register(this, mSettingsUICtrl.getStr(ESetting.HockeyAppPublicId));	// PUBLIC - IDENTIFIER
			}

			Log.i(TAG, "exiting MainAct::initialize(), this = " + this);
		}
	}
	
	/**
	 * Builds an intent for the splash activity that carries only what it can act on. Call, dial,
	 * privileged-call and view actions keep their data, with privileged calls downgraded to plain
	 * ACTION_CALL. Widget actions keep only the action, and any other action becomes a bare launch
	 * of the splash screen.
	 */
	private Intent propagateIntentToSplashActivity(Intent intent) {
		// Propagate this intent to the SplashActivity to startup the BriaCoreService and return
		
		String action = intent.getAction();
		Log.i(TAG, "propagateIntentToSplashActivity called; intent=" + intent);
		
		Intent newIn = new Intent(this, SplashScreenActivity.class);
		
		if ("android.intent.action.CALL".equals(action)
				|| "android.intent.action.CALL_PRIVILEGED".equals(action)
				|| "android.intent.action.DIAL".equals(action)
				|| "android.intent.action.VIEW".equals(action) )
		{
			// propagate only call, dial, call_privileged, and view intents*action* & data
			newIn.setAction(action);
			newIn.setData(intent.getData());
			// The action set just above is overwritten, so the splash activity sees a plain call.
			if ("android.intent.action.CALL_PRIVILEGED".equals(action) )
				newIn.setAction(Intent.ACTION_CALL);
			newIn.putExtra("EXTRA_INTENT_SOURCE", "MainActivity#1 intSrcThis="+this);
		}
		else if ("ACTION_WIDGET_SMP_PHONE".equals(action)
				|| "ACTION_WIDGET_SMP_CONTACTS".equals(action)
				|| "ACTION_WIDGET_SMP_CALL_LOG".equals(action)
				|| "ACTION_WIDGET_SMP_IM".equals(action)
				|| "ACTION_WIDGET_SMP_SETTINGS".equals(action)
				)
		{
			// -!- set action for un-initialized Bria Android either
			newIn.setAction(action);
		}
		
		
		Log.i(TAG, "leaving propagateIntentToSplashActivity method intent="+newIn);
		
		return newIn;
	}

    /**
     * Expected on the main thread; a call from another thread is only logged, and the visibility
     * change still happens.
     */
    public void darkenWholeScreen(boolean bVal) {
    	if( Threading.isOnMainThread() == false ) {
    		Log.e(TAG, "f-on called from wrong thread, it could cause BRIAN-4253" );
    	}

    	Log.i(TAG, ( bVal ? "Proximity - screen disabling" : "Proximity - screen enabling" ) );
    	mDarkeningView.setVisibility( bVal ? View.VISIBLE : View.GONE );
    }

    public boolean isWholeScreenDarkened() {

		return(mDarkeningView.getVisibility() == View.VISIBLE);
	}

	/**
	 * Does nothing before the screen manager exists or when no navigation screen is present.
	 */
	public void setSelectedTab(ENavigation aNav) {
		if( mScreenManager != null ) {
			BaseScreen tabScreen = mScreenManager.getScreen(EScreenContainer.NavigationScreen);
			if( tabScreen != null ) {
				((NavigationScreen)tabScreen).setSelectedTab(aNav);
			}
		}
	}

	/**
	 * Intents delivered to the existing instance take the same path as the launch intent handled
	 * in initialize.
	 */
	@Override protected void onNewIntent(Intent intent) {
		Log.i(TAG, "MainActivity::onNewIntent() called; intent=" + intent);
		super.onNewIntent(intent);
		_onIntent(intent);
	}
	
	/**
	 * Emergency numbers and user-selected calls (the No choice of the URL-handler dialog) both
	 * reach the native dialer, and this activity finishes. Otherwise, a dial intent with a
	 * registered primary account calls at once, and one with an unregistered primary waits for
	 * registration. Anything else, including a missing primary account, shows the number on the
	 * idle phone screen.
	 */
	private void proceedToCall(Intent aActionCallNative, boolean isUserSelected) {
		Log.i(TAG, "MainAct::proceedToCall(): Got a native directed call");

		setSelectedTab(ENavigation.Phone);

		BriaCallUriBundle data;
		try {
			data = new BriaCallUriBundle(aActionCallNative);
			// An intent without a usable number is dropped with a warning.
			if (TextUtils.isEmpty(data.getCleanNumber())) {
				throw new Exception("Number missing!");
			}			
		} catch(Exception e) {
			Log.w(TAG, "Error creating BriaCallUriBundle | ", e);
			return;
		}

		String action = aActionCallNative.getAction();
		String cleanNumber = data.getCleanNumber();
		String account = data.getAccount();
		String displayName = data.getDisplayName();
		boolean dial = data.getDial();

		Log.i(TAG, "proceedToCall() : Number is " + cleanNumber);
		
		List<String> emergencyNumberList = null;
		// With a settings controller, filtering must be enabled and the number must match the
		// configured list. Without one, only the list check applies.
		if(mSettingsUICtrl != null) {
			emergencyNumberList = mSettingsUICtrl.getList(ESetting.EmergencyNumbers,String.class);
		}
		boolean isEmergencyNumber = false;
		
		// Trigger the native dialer for emergency numbers
		if( mSettingsUICtrl != null ) {
			if( mSettingsUICtrl.getBool(ESetting.EmergencyNumbersFiltering) &&
					Validator.isEmergencyNumber(emergencyNumberList, cleanNumber) )
			{
				isEmergencyNumber = true;
			}
		}
		else {
			if( Validator.isEmergencyNumber(emergencyNumberList, cleanNumber) ) {
				isEmergencyNumber = true;
			}
		}

		if(!isEmergencyNumber && !isUserSelected) {
			Account primAccount = mAccountsUICtrl.getPrimaryAccount();
			if (dial == true && primAccount != null && primAccount.getAccountStatus().isRegistered()) {

				boolean callOk;
				// With no account in the intent, an empty account name is passed to the phone
				// controller.
				if (account == null) {
					callOk = getUIController().getPhoneUICBase().getUICtrlEvents().call(cleanNumber, "", displayName);
				} else {
					callOk = getUIController().getPhoneUICBase().getUICtrlEvents().call(cleanNumber, account, displayName);
				}
				// A refused call shows the controller's last error as a phone status message.
				if (!callOk) {
					BriaError error =  getUIController().getPhoneUICBase().getUICtrlEvents().getLastError();
					StatusMessage statMsg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
				}
				return;
			} else if (dial == true && primAccount != null && !primAccount.getAccountStatus().isRegistered()) {
				Log.w(TAG, "proceedToCall,  " + action + ", primAccount is not registered. It is in state " + primAccount.getAccountStatus());

				// Keep the intent and place the call once the account gets registered
				synchronized (mActionCallLock) {
					if( mClearCallIntentHandler != null ) {
						mHandler.removeCallbacks( mClearCallIntentHandler );
					}
					mClearCallIntentHandler = new ClearCallIntentHandler();
					mHandler.postDelayed( mClearCallIntentHandler, 5000 );

					mActionCall = aActionCallNative;
					Log.d(TAG, "Subscribing to listen the account status change");
					getUIController().getAccountsUICBase().getObservable().attachObserver(this);
					return;
				}
			} else {
				// Not dialling: the number is prefilled on the idle phone screen through a screen
				// key that carries it.
				getScreenManager().showScreen(EScreenContainer.DetailsScreen,
						new ScreenStateStorage.ScreenKey(EScreen.IdlePhoneScreen.getScreenID(), cleanNumber), false);
				setSelectedTab(ENavigation.Phone);
				return;
			}
		}

		Log.i(TAG, "It is an emergency number: " + cleanNumber);
		// Disabling the alias component keeps it out of intent resolution, without killing the
		// app. The phone controller is told through its timer call before the number goes to the
		// native dialer.
		PackageManager pm = getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(Utils.getPackageName(), "com.lanvino.voip.ui.MainActAlias"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		//inform phone controller about action for sanity check
		getUIController().getPhoneUICBase().getUICtrlEvents().startTimerForPriDialer();
		PhoneController.directCallToNativeDialer(this, cleanNumber);
		finish();
	}
	
	/**
	 * Any earlier dialog is dismissed first. Yes continues in this app with isUserSelected false;
	 * No passes true, which sends the number to the native dialer in proceedToCall.
	 */
	private void showUrlHandlerOptionsDialog(final Intent aIntent) {
		
		if( mAlertDialog != null ) {
			getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
			mAlertDialog = null;
		}
		String title = LocalString.getBrandedString(getString(R.string.tShowUrlHandlerOptionsTitle));
		String msg =  LocalString.getBrandedString(getString(R.string.tShowUrlHandlerOptionsBody));
		final Intent i = aIntent;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
		   .setMessage(msg)
		   .setCancelable(false)
		   .setNegativeButton(getString(R.string.tNo), new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int id) {
		            dialog.cancel();
		            proceedToCall(i, true);
		            mAlertDialog = null;
		       }
		   })
		   .setPositiveButton(getString(R.string.tYes), new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int id) {
		            dialog.cancel();
		            proceedToCall(i, false);
		            mAlertDialog = null;
		       }
		   });
		mAlertDialog = builder.create();
		getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
	}
	
	/**
	 * Dispatches on the intent action in a fixed order. The call branch comes before the
	 * ACTION_VIEW branch, so a VIEW intent accepted by the scheme validator is treated as a call
	 * and never reaches the provisioning-scheme check.
	 */
	private void _onIntent(Intent intent) {
		Log.i(TAG, "MainActivity::_onIntent(): intent==" + intent
				+ " ; intentAction==" + intent.getAction()
				+ "; intentFlags="+ Integer.toHexString(intent.getFlags())
				);

		if(mScreenManager == null) {
			Log.e(TAG, "mScreenManager is null");
			finish();
		}
		
		final String action = intent.getAction();
		final String brandableIntentActionCall = getApplicationContext().getPackageName() + ".action.CALL";

		if (Intent.ACTION_SEARCH.equals(action)) {
			// Obtain the intent, verify that it is a search request, and ensure that you have text for searching
			String query = intent.getStringExtra(SearchManager.QUERY).trim();
			searchContacts(query);
		} else if ("com.lanvino.voip.action.PHONE_TAB".equals(action)) {
			setSelectedTab(ENavigation.Phone);
		} else if ("NOTIFICATION_VOIP_MISSED_CALL".equals(action)) {
			setSelectedTab(ENavigation.CallLog);
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.CommLogMainScreen);
			// Opens the call log filtered to missed calls.
			mUiController.getLogUICBase().getUICtrlEvents().setCallLogFilterType(LocalCommLogController.ECallLogFilterType.eMissed);

		} else if ("NOTIFICATION_UNREAD_IM".equals(action)) {
			// The IM tab is focused only when the ImFocusTab setting allows it; otherwise the
			// intent has no effect.
			if( mSettingsUICtrl.getBool(ESetting.ImFocusTab) ) {
				getUIController().getImUICBase().getUICtrlEvents().setSessionType(ImSession.ESessionType.eIM);
				setSelectedTab(ENavigation.Im);
			}

		} else if ("NOTIFICATION_UNREAD_SMS".equals(action)) {
			getUIController().getImUICBase().getUICtrlEvents().setSessionType(ImSession.ESessionType.eSMS);
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen);
			setSelectedTab(ENavigation.Im);

		} else if ("NOTIFICATION_VOIP_VOICE_MAIL".equals(action)) {
			// Voicemail is dialled for the primary account by nickname; nothing happens without a
			// primary account.
			Account primAccount = mAccountsUICtrl.getPrimaryAccount();
			if (primAccount != null) {
				getUIController().getPhoneUICBase().getUICtrlEvents().callVoiceMail(primAccount.getNickname());
			}
			
		} else if (Intent.ACTION_CALL_BUTTON.equals(action)) {			//	android.intent.action.CALL_BUTTON
			setSelectedTab(ENavigation.Phone);
			
		} else if ( ((!TextUtils.isEmpty(intent.getScheme()) && Intent.ACTION_CALL.equals(action))) 
				||
				brandableIntentActionCall.equals(action)
				
				|| "android.intent.action.CALL_PRIVILEGED".equals(action)
				|| "com.lanvino.voip.action.CALL_NATIVE_PROMPT".equals(action)
				|| Intent.ACTION_DIAL.equals(action)
				   ||
                 Validator.isValidCounterPathScheme(action, intent)
) 
{
			// Call-like intents: a plain CALL with a scheme, the package-specific call action,
			// privileged call, native prompt, dial, or an intent the scheme validator accepts. The
			// handler-choice dialog appears only when it is enabled, the device has telephony, and
			// provisioning is off or already logged in.
			setSelectedTab(ENavigation.Phone);
			if( mSettingsUICtrl.getBool(ESetting.ShowUrlHandlerOptions) && Utils.hasTelephony() &&
					(!mSettingsUICtrl.getBool(ESetting.FeatureProvisioning) ||
						(EProvisioningLoginState.LoggedIn == mProvisioningUICtrl.getLoginState())) ) {
				showUrlHandlerOptionsDialog(intent);
			} else {
				proceedToCall(intent, false);
			}

		} else if ("NOTIFICATION_NEW_BUDDY_REQUEST".equals(action)) {
			setSelectedTab(ENavigation.Contacts);

		} else if ("NOTIFICATION_UNREGISTERED_ACCOUNT".equals(action)) {
			Map<IGuiKey, EGuiVisibility> aVisibilities = mSettingsUICtrl.getGuiVisibilities();
			// The More tab is selected only when branding does not hide the Accounts GUI key.
			if(aVisibilities.get(mSettingsUICtrl.getGuiKeyMap().getGuiKey(R.string.Accounts_GuiKey)) != EGuiVisibility.Hidden) {
				setSelectedTab(ENavigation.More);
			}
		} else if (action != null && action.equals(Intent.ACTION_VIEW)) {
			String scheme = intent.getScheme();
			// A VIEW intent with the configured onboarding scheme carries provisioning credentials
			// in the username and password query parameters.
			if (LocalString.getStr(R.string.UrlSchemeToIntercept).equals(scheme)) {
				Log.i(TAG, "intercepted scheme ["+LocalString.getStr(R.string.UrlSchemeToIntercept)+"]");
				if (mUiController !=null) {
					if(mProvisioningDialogMgr != null){
						String provisioningServerUrl = mSettingsUICtrl.getStr(ESetting.ProvisioningServerUrl);
						Uri uri = intent.getData();
						
						final String usrName=uri.getQueryParameter("username");
						final String pswd=uri.getQueryParameter("password");
						// With a username, login runs after OnboardingDelaySeconds behind a
						// progress dialog (3 becomes 3000 ms), or immediately if the delay is zero
						// or less. Without a username, the normal provisioning login is started.
						if( usrName != null ) {
							int OnboardingDelaySeconds = mSettingsUICtrl.getInt(ESetting.OnboardingDelaySeconds);
							if (OnboardingDelaySeconds>0)
							{
								mProvisioningDialogMgr.showProgressDialogForOnboarding();
								mHandler.postDelayed(new Runnable() {
								    public void run() {
								    	mProvisioningDialogMgr.dismissProgressDialogForOnboarding();
										mProvisioningUICtrl.logIn(usrName, pswd, provisioningServerUrl, true);
										mProvisioningDialogMgr.doProvisioningLogin();
							    }
								}, OnboardingDelaySeconds * 1000);
							}
							else
							{
								mProvisioningUICtrl.logIn(usrName, pswd, provisioningServerUrl, true);
								mProvisioningDialogMgr.doProvisioningLogin();
							}
						}
						else {
							mProvisioningDialogMgr.doProvisioningLogin();
						}
						// Onboarding can count as EULA acceptance when this setting says so.
						if (mSettingsUICtrl.getBool(ESetting.EulaAcceptedDuringOnboarding)) {
							mSettingsUICtrl.set(ESetting.EulaAccepted, true);
						}
					}
					else {
						Log.e(TAG, "unexpected case: mProvisioningDialogMgr==null");
					}
				} else {
					Log.e(TAG, "unexpected case: mUiController is not initialized when '" + LocalString.getStr(R.string.UrlSchemeToIntercept)
							+ "' scheme detected");
				}
			}
		} else if ("ACTION_WIDGET_SMP_PHONE".equals(action)) {
			setSelectedTab(ENavigation.Phone);
		} else if ("ACTION_WIDGET_SMP_CONTACTS".equals(action)) {
			setSelectedTab(ENavigation.Contacts);
		} else if ("ACTION_WIDGET_SMP_CALL_LOG".equals(action)) {
			setSelectedTab(ENavigation.CallLog);
		} else if ("ACTION_WIDGET_SMP_IM".equals(action)) {
			setSelectedTab(ENavigation.Im);
		} else if ("ACTION_WIDGET_SMP_SETTINGS".equals(action)) {
			setSelectedTab(ENavigation.More);
		} else if ( ("INTENT_ACTION_INCOMING_CALL".equals(action)) ) {
			// ignored when the activity was launched from history
			if((intent.getFlags()&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
			{
				// Skipped when the activity was relaunched from recents, where the
				// launched-from-history flag bit is set. Otherwise the controller is told to
				// destroy this activity if the call is missed, and the incoming-call screen is
				// brought forward only if it is already in the details container.
				getUIController().getPhoneUICBase().getUICtrlEvents().setDestroyMainActIfUserMissesCall(true);
				boolean bIncomingCallScreenIsShown = getScreenManager().isScreenShowing(EScreenContainer.DetailsScreen, EScreen.IncomingCallPhoneScreen);
				Log.i(TAG,"handling INTENT_ACTION_INCOMING_CALL. bIncomingCallScreenIsShown="+bIncomingCallScreenIsShown);
				if( bIncomingCallScreenIsShown ) {
					// in case this method being called when incall controls are displayed somewhere in stack
					getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IncomingCallPhoneScreen, false);
				}
			}
		} else if (  ("INTENT_ACTION_SHOW_ACCOUNTS".equals(action)) ) {
			setSelectedTab(ENavigation.More);
		}
	}

    /**
     * Sends the query to the current details screen's own search when it is one of the known
     * contact lists. With no details screen, or another kind of screen, the query becomes the
     * contacts filter and the all-contacts screen opens.
     */
    public void searchContacts(String query) {
    	// Look for the current screen
    	BaseScreen screen = getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		if (screen == null) {
			// Behavior from SearchActivity
			getUIController().getContactsUICBase().getUICtrlEvents().setFilterText(query);
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AllContacts);
			return;
		}
		if (screen.getScreen() == EScreen.eBWContactListScreen)
			((BWContactListScreen)screen).initSearch(query);
		else if (screen.getScreen() == EScreen.eGBDirectoryContactListScreen)
			((GBDirectoryContactListScreen)screen).initSearch(query);
		else if (screen.getScreen() == EScreen.eGBFriendsContactListScreen)
			((GBFriendsContactListScreen)screen).initSearch(query);
		else if (screen.getScreen() == EScreen.eLdapContactListScreen)
			((LdapContactListScreen)screen).initSearch(query);
		else if( screen.getScreen() == EScreen.GBAllContacts ) {
			((GBAllContactListScreen)screen).searchContacts(query);
		} else if( screen.getScreen() == EScreen.BuddyListScreen ) {
			((BuddyListScreen)screen).searchContactsGlobal(query);
		} else if( screen.getScreen() == EScreen.AllContacts ) {
			((ContactScreen)screen).searchContactsGlobal(query);
		} else {
			// Behavior from SearchActivity
			getUIController().getContactsUICBase().getUICtrlEvents().setFilterText(query);
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AllContacts);
		}
    }

    /**
     * Starts provisioning login when provisioning is on, or when provisioning-once applies and no
     * account exists yet. If already logged in, the post-login emergency pop-up is turned off
     * first.
     */
    private void _doProvisLogin() {
    	if(mSettingsUICtrl.getBool(ESetting.FeatureProvisioning) ||
    			(mSettingsUICtrl.getBool(ESetting.FeatureProvisioningOnce) && mAccountsUICtrl.getAccounts().size() == 0)) {
    		if(getUIController().getProvisioningUICBase().getUICtrlEvents().getLoginState() == EProvisioningLoginState.LoggedIn) {
				// We are already logged in, disable the immediate popup that we trigger after a successful provisioning login
    			mProvisioningDialogMgr.setIsShowEmergencyPopUp(false);
			}
    		mProvisioningDialogMgr.doProvisioningLogin();
    	}
    }

    /**
     * Hiding then showing re-raises a dialog that is already showing above other windows after
     * resume.
     */
    private void AlertDialogBringToFront() {
    	if ((mAlertDialog != null) && mAlertDialog.isShowing()) {
    		mUiController.getDialogUICBase().getUICtrlEvents().hide(mAlertDialog);
    		mUiController.getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
    	}
    }

	/**
	 * Accounts with an empty nickname are ignored. When any account reaches Registered, a pending
	 * call intent is placed through that account using its sanitized number and "display" extra.
	 * This activity then stops observing accounts whether or not a call was pending.
	 */
	@Override public void onAccountStatusChanged(Account aAccount,
			EAccountStatus aAccountStatus, int aDetailedResult,
			String aDetailedResultDescription) {
		if(!TextUtils.isEmpty(aAccount.getNickname())) {
			if(aAccountStatus == EAccountStatus.Registered) {
				synchronized (mActionCallLock) {
					//initiate the call if necessary
					if (mActionCall != null) {
						Log.i(TAG, "onAccountStatusChanged, initiating call from old intent!");
						
						setSelectedTab(ENavigation.Phone);
						
						Uri data = mActionCall.getData();
						String displayName = mActionCall.getStringExtra("display");
						String contact = data.getSchemeSpecificPart();
						contact = Validator.getSanitizedPhoneNumber(contact);
						// Cleared before dialling, so the still-scheduled ClearCallIntentHandler
						// finds nothing to do even if the call is refused.
						mActionCall = null;
						
						if (!getUIController().getPhoneUICBase().getUICtrlEvents().call(
								contact, aAccount.getNickname(), displayName)) {
							BriaError error =  getUIController().getPhoneUICBase().getUICtrlEvents().getLastError();
							StatusMessage statMsg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
							getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
						}
					}
					getUIController().getAccountsUICBase().getObservable().detachObserver(this);
				}
			}
		}
	}

	@Override public void onPrimaryAccountChanged(Account aAccount) {
	}

	@Override public void onAccountChangedDeletedOrAdded(Account ChangedAccount) {
	}

	@Override public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
	}

	@Override public void onRequestedLicenseVerified2(ELicenseType eLicenseType, boolean bApproved,
			String reasonIfNotApproved, ELicenseVerificationError eError) {
	}

	/**
	 * Always returns false, so the touch keeps propagating. On ACTION_UP, if the details screen is
	 * the all-contacts list, its search field is cleared.
	 */
	@Override public boolean onTouch(View v, MotionEvent event) {
		Log.d(TAG, "onTouch - " + event.getAction() );
		if( event.getAction() != MotionEvent.ACTION_UP ) {
			Log.d(TAG, "onTouch - UP" );			
		} else {
			BaseScreen screen = getScreenManager().getScreen(EScreenContainer.DetailsScreen);
			if( screen.getScreen() == EScreen.AllContacts ) {
				if( ((ContactBaseScreen) screen).getSearchEdit() != null ) {
					((ContactBaseScreen) screen).getSearchEdit().setText("");					
				}
			}
		}
		return false;
	}

	/**
	 * Plain status messages become a centered long toast. Any other message first dismisses the
	 * current alert. A null message stops there, and the send-log-cancelled text is ignored. Login
	 * messages are dropped, send-log messages go to a BriaSendLog, and everything else gets a new
	 * notification dialog shown 300 ms later if the activity is not finishing.
	 */
	@Override public void onNewStatusMessage(StatusMessage msg) {
		Log.d("onNewStatusMessage() ActState " + getUIController().getMainActivityState());
		if( msg.Type == StatusMessage.EStatusMsgType.MSG_TYPE_STATUS ) {
			CustomToast toast = CustomToast.makeCustText( this, msg.Message, Toast.LENGTH_LONG );
			toast.setGravity( Gravity.CENTER, 0, 0 );
			toast.show();
		} else{
			if (mAlertDialog != null){
				Log.d(TAG, "mAlertDialog dismiss!");
			    try {
			    	getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
			    	mAlertDialog = null;
			    } catch(Exception e) {
			    	
			    }
	    	}
			
			Log.d(TAG, "onNewStatusMessage() - called - " + msg.Message);
			if (msg.Message == null) {
				Log.d(TAG, "onNewStatusMessage() - clear alert");
				if (mAlertDialog != null) {
					try {
						getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
						mAlertDialog = null;
					} catch(Exception e) {
						
					}
			    	
			    }
			} else {
				// Exact comparison with the localized cancelled text.
				if (msg.Message.compareTo(LocalString.getStr(R.string.msgSendingLogCancelled)) == 0) {
					return;
				}
				
				if (mAlertDialog == null){
					if (msg.Category == StatusMessage.EStatusMsgCategory.LOGIN_CATEGORY ){
						return;
					} else if( msg.Category == StatusMessage.EStatusMsgCategory.SEND_LOG_CATEGORY ) {
						// A log sender handed over by another activity is taken over here. Its
						// slot in the status-bar controller is cleared, and a new sender bound to
						// this activity shows the result dialog.
						BriaSendLog bslFromOtherActivity = getUIController().getStatusBarUICBase().getUICtrlEvents().getBriaSendLog();
						if (bslFromOtherActivity != null && !isFinishing() ) {
							getUIController().getStatusBarUICBase().getUICtrlEvents().setBriaSendLog(null);
							BriaSendLog bsl = new BriaSendLog(this, getUIController(), getUIController().getStatusBarUICBase().getUICtrlEvents(), true);
							bsl.setActivityContext( MainActivity.this );
							bsl.createNotificationDialog( msg.Title, msg.Message);
							mBSL = bsl;
							return;
						}

						if (mBSL != null)
							mBSL.showLogSuccess();
						return;
					}
						
					// Dialog window does not currently exist
					
					mAlertDialog = createNotificationDialog(msg.Title, msg.Message);
				} else {
					//Update current dialog window with new status message
					getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
					mAlertDialog = null;
					
					mAlertDialog = createNotificationDialog(msg.Title, msg.Message);	
				}
				Log.d(TAG, "onNewStatusMessage - before show()");
				// The runnable reads mAlertDialog when it fires, not when it is posted.
				new Handler().postDelayed(new Runnable() {
					// show the dialog with a short delay
					@Override
					public void run() {
						try {
							if( !MainActivity.this.isFinishing() ) {
								getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
							}
						} catch( Exception e ) {
							Log.e(TAG, "Failed to show AlertDialog!", e );
						}
					}
				}, 300);
				
				Log.d(TAG, "onNewStatusMessage - after show()");
			}
		}
	}

	/**
	 * A change to either contact order re-seeds the static order in Utils and reloads contacts; a
	 * phonetic-sorting change only reloads.
	 */
	@Override public void onSettingsChanged(Set<ESetting> changedSettings) {
		Log.d(TAG, "Settings Changed ");
		
		if(changedSettings.contains(ESetting.ContactSortOrder) || changedSettings.contains(ESetting.ContactDisplayOrder)) {
			Utils.initContactOrder(mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder), mSettingsUICtrl.getInt(ESetting.ContactSortOrder));
			mUiController.getContactsUICBase().getUICtrlEvents().updateContactsInBackground();
		}
		
		if(changedSettings.contains(ESetting.UsePhoneticSorting)) {
			mUiController.getContactsUICBase().getUICtrlEvents().updateContactsInBackground();
		}
	}

	/**
	 * Returning false keeps the platform search dialog from opening for this activity.
	 */
	@Override public boolean onSearchRequested() {
		return false;
	}
	
	
	@SuppressLint("NewApi") 
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the proximity overlay is up, every key is consumed. Only a first press of volume
		// up or down acts: it adjusts the voice-call stream, or the sound manager's playback
		// stream when one exists. Repeats and other keys are swallowed.
		if( isWholeScreenDarkened() ) {
			Log.d(TAG, "Screen disabled because of Proximity Sensor");
			// handle Volume
			if(event.getRepeatCount() == 0) {
				int direction = AudioManager.ADJUST_LOWER;
				switch (keyCode){
				case KeyEvent.KEYCODE_VOLUME_UP:
					direction = AudioManager.ADJUST_RAISE;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					direction = AudioManager.ADJUST_LOWER;
					break;
				default:
					return true;
				}
				
				Log.d(TAG, "Handling the volume key event when the screen is disabled");
				AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
				int streamType = AudioManager.STREAM_VOICE_CALL;
				
				// Check if call in progress and restore appropriate stream type
				SoundManager sound = SipStackManager.getInstance().getSoundMgr();
				if(null != sound) {
					streamType = sound.getPlaybackStream();
				}
				am.adjustStreamVolume(streamType, direction, 0);
				
				return true;
			}
			return true;
		}
		
		// do menu handling for older APIs
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Before Honeycomb, a held menu key closes the last prepared menu; on later versions a
			// menu press invalidates it, so onPrepareOptionsMenu rebuilds it.
			if (android.view.KeyEvent.KEYCODE_MENU == keyCode && event.getRepeatCount() > 0 && lastOptionsMenu != null && lastOptionsMenu != null) {
				lastOptionsMenu.close();
			}
		} else {
			if (android.view.KeyEvent.KEYCODE_MENU == keyCode)
				invalidateOptionsMenu();
		}
		
		// The search key and a held menu key are consumed without action.
		final boolean isSearch = ((KeyEvent.KEYCODE_SEARCH == keyCode)
				|| (KeyEvent.KEYCODE_MENU == keyCode && event.getRepeatCount() >= 1));

		if (isSearch) {
			return true;
		} 
		
		// Screens get the key first; only a Back they leave unhandled reaches the fallbacks below.
		boolean result = getScreenManager().onKeyDown(keyCode, event);

		// An unhandled Back on the LDAP list clears its search text before the screen is popped.
		if( keyCode == KeyEvent.KEYCODE_BACK && ! result ) {
			BaseScreen screen = getScreenManager().getScreen( EScreenContainer.DetailsScreen );
			if( screen != null ) {
				if( screen.getScreen() == EScreen.eLdapContactListScreen ) {
					if( ((ContactBaseScreen) screen).getSearchEdit() != null ) {
						((ContactBaseScreen) screen).getSearchEdit().setText("");					
					}
				}
			}
		}

		if( keyCode == KeyEvent.KEYCODE_BACK && ! result ) {
			// Pops the details screen. If a screen was removed the key is consumed; otherwise the
			// platform's default Back handling runs.
			BaseScreen screenToHide = getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);

			if( screenToHide != null ) {
				return true;
			}
		}

		return( result ? true : super.onKeyDown(keyCode, event) );
	}

	/**
	 * Codes 210 to 212 are image requests, handed to the image controller together with this
	 * activity. The session code is forwarded to the active social session if there is one, and
	 * any other code is logged.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // requests handled by the image controller
            case 210:
            case 211:
            case 212:
				mImageUiCtrl.respondToIntent(this, requestCode, resultCode, data);
                break;
            // Facebook session request
            case 64206:
            	if (Session.getActiveSession() != null) {
	            	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	            	Log.d(TAG, "Facebook session result: " + requestCode + " received!");
            	}
            	break;
            default:
            	Log.e(TAG, "Incorrect request code: " +requestCode + " received!");
            break;
       }
    }
	
	/**
	 * Display the End user license dialog, if the EULA is not to be skipped based
	 * on skip EULA and license settings/values
	 * @param doProvisioningLoginAfter whether provisioning process should be triggered after EULA acceptance or not
	 */
	public void showEulaDialog(boolean doProvisioningLoginAfter) {
		// A trial license, EulaDontShow or an already accepted EULA skips the dialog and goes
		// straight to the optional login.
		Log.d(TAG, "called MainAct::showEulaDialog()");
		
		// EULA not required for trial, skipped or already accepted
		if (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial
				|| mSettingsUICtrl.getBool(ESetting.EulaDontShow)
				|| mSettingsUICtrl.getBool(ESetting.EulaAccepted)) {
			if(doProvisioningLoginAfter) {
				_doProvisLogin();
			}
			return;
		}
		
		try {
			String title = "";
			String msg = "";

			title = LocalString.getStr(R.string.tEulaHeader);
			
			StringBuilder eulaText = new StringBuilder();

			// The EULA text comes from a raw resource named "eula", found by name at run time. An
			// empty text counts as accepted, and provisioning login then starts.
			int eulaId = getResources().getIdentifier("eula", "raw", getPackageName());
			InputStreamReader inputReader = new InputStreamReader(getResources().openRawResource(eulaId));
			BufferedReader reader = new BufferedReader(inputReader, 16384);
			String line = null;

			// Reads line by line and adds a newline after each line, since readLine strips it.
			while ((line = reader.readLine()) != null) {
				eulaText.append(line);
				eulaText.append("\n");
			}

			reader.close();
			inputReader.close();

			msg = eulaText.toString();

			if (msg.length() > 0) {
			    // No dialog is built while finishing, so the EULA is then neither accepted nor
			    // declined.
			    if(isFinishing() == false) {
				View inflatedView = LayoutInflater.from(this).inflate(R.layout.eula,null);
				AlertDialog eulaDialog = null;

				WebView wv = ((WebView)inflatedView.findViewById(R.id.webViewEulaText));

				// Web-view mode loads the text as HTML, swallows long presses and hides the scroll
				// view. Otherwise the WebView is hidden and the text view shows the text as plain
				// text or HTML.
				if ( mSettingsUICtrl.getBool(ESetting.EulaInWebView) ) {
					wv.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							return true; // consume the long press
						}
					});
					wv.loadData(msg, "text/html;charset=utf-8", "UTF-8");
					
					// turn off new scroll view
					View sv = inflatedView.findViewById(R.id.svEulaScroll);
					sv.setVisibility(View.GONE);
				} else {
					wv.setVisibility(View.GONE);
					
					FrameLayout fl = new FrameLayout(this);
					fl.addView(inflatedView);
					TextView tv = (TextView) inflatedView.findViewById(R.id.tvEulaText);
					
					tv.setTextColor(tv.getTextColors().getDefaultColor());
					tv.setAutoLinkMask(Linkify.WEB_URLS);
					fl.removeView(inflatedView);
					
					tv.setText(msg);
					// HtmlEula replaces the plain text just set with parsed HTML.
					if ( mSettingsUICtrl.getBool(ESetting.HtmlEula)) {
						tv.setText(Html.fromHtml(msg));
					}
				}
			
				eulaDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(inflatedView)
				.setCancelable(false)
				.setPositiveButton(LocalString.getStr(R.string.tAccept),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Stores acceptance and runs the optional login. It then opens the
						// provisioning login options the way onResume does, but always builds a
						// fresh dialog.
						mSettingsUICtrl.set(ESetting.EulaAccepted, true);
						if(doProvisioningLoginAfter) {
							_doProvisLogin();
						}
						if(mSettingsUICtrl.getBool(ESetting.FeatureProvisioningLoginOptions) &&
								   mSettingsUICtrl.getBool(ESetting.ShowProvisioningLoginOptionsDialog)) {
							if(mProvisioningDialogMgr != null) {
								if(!mSettingsUICtrl.getBool(ESetting.FeatureProvisioning))
								{
									mProvisioningDialogMgr.doProvisioningLogin();
								}
								mProvisioningDialogMgr.showProvisioningLoginOptionsDialog();
							}
						}
						
					}
				}).setNegativeButton(LocalString.getStr(R.string.tDecline),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.i(TAG, "Exiting");
						// Declining finishes the activity and kills the service.
						killActivityAndService();
						
					}
				}).setIcon(R.drawable.icon_alert_dialog).setInverseBackgroundForced(true).show();
				// The full-screen size for the web-view variant is applied after show().
				if (mSettingsUICtrl.getBool(ESetting.EulaInWebView)) {
					eulaDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				}
			    }
			} else {
				mSettingsUICtrl.set(ESetting.EulaAccepted, true);
				_doProvisLogin();
			}
		} 
		catch (Exception e) {
			// Any failure, such as a missing resource, is logged, and no dialog appears.
			Log.e(TAG, "Exception", e);
		}
	}

	/**
	 * Ensure we have the latest contact display/sort order values stored away in our
	 * settings and contact sort static values
	 * @param aForce	true forces a update of the contact list even if the order values have not changed
	 */
	private void initDeviceContactOrder( boolean aForce ) {
		// The system contact order replaces the stored one, and any difference triggers a reload
		// even when aForce is false. For example, stored 1/1 against device 2/1 makes
		// bOrderChanged true. The defaults of 1 are only logged if the system lookup fails.
		boolean bOrderChanged = false;
		// The values of ContactsContract.Preferences, which the SDK no longer exposes.
		int dOrder = 1; // DISPLAY_ORDER_PRIMARY
		int sOrder = 1; // SORT_ORDER_PRIMARY
		try {
			dOrder = Settings.System.getInt(getContentResolver(), "android.contacts.DISPLAY_ORDER" );
			sOrder = Settings.System.getInt(getContentResolver(), "android.contacts.SORT_ORDER" );
			int prevDisplayOrder = mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder);
			int prevSortOrder = mSettingsUICtrl.getInt(ESetting.ContactSortOrder);
			bOrderChanged = (dOrder != prevDisplayOrder || sOrder != prevSortOrder);
			mSettingsUICtrl.set(ESetting.ContactDisplayOrder, dOrder);
			mSettingsUICtrl.set(ESetting.ContactSortOrder, sOrder);
		} catch (Exception e) {
			Log.d(TAG, "Failed to get contact order setting - " + e );
			// Without readable system values, the stored order is kept and the in-app order
			// buttons are enabled instead.
			mSettingsUICtrl.set(ESetting.EnableContactOrderButtons, true);
		}

		Log.d(TAG, "Contact display order is " + dOrder);
		Log.d(TAG, "Contact sort order is " + sOrder);
		// Seeded from the stored settings, which hold the device values on success and the
		// previous ones on failure.
		Utils.initContactOrder(mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder), mSettingsUICtrl.getInt(ESetting.ContactSortOrder));
		if( aForce || bOrderChanged ) {
			mUiController.getContactsUICBase().getUICtrlEvents().updateContactsInBackground();
		}
	}
	
	// Show emergency pop-up
	public void showEmergencyPopUp() {
		// Shown only while not finishing and while ShowDlgPopUp is on. Tablets get a different
		// message when device-type checking is enabled.
		if (isFinishing() == false) {
			if ( mSettingsUICtrl.getBool(ESetting.ShowDlgPopUp) ) {
				String dialogMsg = getResources().getString(R.string.tDialogMsgAfterLoggedIn);
				if (mSettingsUICtrl.getBool(ESetting.CheckDeviceType) && !Utils.isSmartPhoneDevice()) {
					// Changing dialog msg for tablet in case of emergency.
					dialogMsg = getResources().getString(R.string.tDialogMsgAfterLoggedInTablet);
				}
				
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    String dialogTitle = getResources().getString(R.string.tDialogTitleAfterLoggedIn);
			    if (!TextUtils.isEmpty(dialogTitle)) {
			    	builder.setTitle(dialogTitle);
			    }
			    builder.setMessage(dialogMsg)
			           .setCancelable(false)
			           .setPositiveButton(getResources().getString(R.string.tOk), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// With ShowDlgOnceAfterProvLoggedin, OK turns the pop-up setting off
							// for good; the manager's pending flag is cleared either way.
							if(mSettingsUICtrl.getBool(ESetting.ShowDlgOnceAfterProvLoggedin))
							{
								mSettingsUICtrl.set(ESetting.ShowDlgPopUp, false);
							}
							mProvisioningDialogMgr.setIsShowEmergencyPopUp(false);
							dialog.cancel();
				        }
				    });
			    builder.show();
			}
		}
	}

	/**
	 * Maps each phone UI state to a details screen. eCallEnded never arrives here, because
	 * onPhoneStatusChanged sends it to CallEndHandler.
	 */
	public void showPhoneScreens(IPhoneUIEvents.EPhoneUIState state)	{
		Log.i(TAG, "showPhoneScreens state: " + state.name());
		switch(state) {
		case eInCall :
			showInCallScreen();
			break;
		case eInCallVideo :
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InCallVideoPhoneScreen, false);
			break;
		case eIdle :
			// restore the screen that was shown before or during the call
			setScreenInIdleState();
			break;
		// Opens the add-call screen unless it is already the current details screen.
		case eInCallAdd:
			if (getScreenManager().getScreen(EScreenContainer.DetailsScreen) == null) {
				getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AddCallPhoneScreen);
			} else if(getScreenManager().getScreen(EScreenContainer.DetailsScreen) != null
						&& getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen() != EScreen.AddCallPhoneScreen) {
					getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AddCallPhoneScreen);
			}
			break;

		case eIncomingVoipCall:
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IncomingCallPhoneScreen, false);
			break;
			
		case eQuickStart:
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eQuickStart);
			break;
			
		case eQuickStartInCall:
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eQuickStartInCall);
			break;

		case eRinging:
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.OutgoingCallPhoneScreen, false);
			break;
		}
	}

    /**
     * Restores, in priority order, the in-call screen (shown only if not already showing), the
     * pre-call screen, or the idle phone screen. It then empties the phone group's back stack.
     */
    private void setScreenInIdleState() {
 		if(mBaseScreenInCall != null) {
 			if (!getScreenManager().isScreenShowing(EScreenContainer.DetailsScreen, mBaseScreenInCall.getScreen())) {
        		getScreenManager().showScreen(EScreenContainer.DetailsScreen, mBaseScreenInCall.getScreen(), false);
 			}

			mBaseScreenInCall = null;
			mBaseScreenBeforeCall = null;
		} else if (mBaseScreenBeforeCall != null) {
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, mBaseScreenBeforeCall.getScreen(), false);
			mBaseScreenBeforeCall = null;
		} else {
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen, false);
 		}
 		
        getScreenManager().getScreenBackStack(EScreenGroup.Phone).clear();
   }

    private void showInCallScreen() {
        ArrayList<CallData> calls = getUIController().getPhoneUICBase().getUICtrlEvents().getCallListCopy();
        
        // The call list is a copy. No calls falls back to the idle screen, one call shows InCall,
        // and two or more choose by the first two: InConference if either is in a conference, else
        // InCallAndHold.
        if(calls.size() < 1) {
        	Log.e(TAG, "IncallPhoneScreen::showScreen() - number of calls is: " +  calls.size());
        	getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen, false);
        } else {
        	CallData call1 = calls.get(0);
	        if(calls.size() < 2) {
	        	getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InCall, false);
	        } else {
		        CallData call2 = calls.get(1);
		        if(call1.getInConference() || call2.getInConference()) {
					getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InConference, false);
	    		} else {
	    			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InCallAndHold, false);
	    		}
	        }
        }
    }

	/**
	 * For an incoming or ringing state, the context menu, search and keyboard are closed. The
	 * current non-phone details screen is saved for restoring on idle, and mBaseScreenInCall is
	 * reset so that saved screen is used.
	 */
	@Override public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState state, Object[] data) {

		if ((state == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall) || (state == IPhoneUIEvents.EPhoneUIState.eRinging)) {
			closeContextMenu();
			closeSearchBox();
			forceHideKeyboard();
			mBaseScreenInCall = null;
			if(getScreenManager() != null && getScreenManager().getScreen(EScreenContainer.DetailsScreen) != null && 
					getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenGroup() != EScreenGroup.Phone) {
				mBaseScreenBeforeCall = getScreenManager().getScreen(EScreenContainer.DetailsScreen);
			}
		}

		// Call end goes to CallEndHandler instead of the state-to-screen mapping.
		if (state == IPhoneUIEvents.EPhoneUIState.eCallEnded) {
			CallEndHandler.sHandleCallEnd(this);
		} else {
			showPhoneScreens(state);
		}

	}

    // data for this dialog:
	public CustomAlertDialogBuilder createNotificationDialog(String aTitle, String aMsg) {
		// Builds a non-cancelable titled dialog with the app icon; callers show it.
		CustomAlertDialogBuilder cb = new CustomAlertDialogBuilder(this);
		cb.setMessage(aMsg);
		cb.setTitle(aTitle);
		cb.setCancelable(false);
		cb.setIcon(R.drawable.icon);
		return cb;
	}

	@Override public void OnCallVideoStateChanged(CallData aCallData) {
	}

	@Override public void onPhoneUIShutdown() {
	}

	@Override public void onNewCommLog(ICommLog aLog) {
	}

	@Override public void onGoodQualityProven() {
	}

	@Override public void onPktLossInfo(int aPercent) {
	}

	/**
	 * Offers three choices. Yes attempts a fix only when no call is active, explains otherwise,
	 * and toasts when every fix has already been tried. Never tells the controller to stop trying
	 * for this connection type, and Not now does nothing.
	 */
	@Override public void onNoAudioFix(final CallData aCallData, final INetworkCtrlObserver.EConnType netType) {
		Context context = getApplicationContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(LocalString.getStr(R.string.tCallNoAudioTitle)).setMessage(LocalString.getStr(R.string.tCallNoAudioMsg))
		.setCancelable(false).setPositiveButton(LocalString.getStr(R.string.tCallNoAudioYes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				if (getUIController().getPhoneUICBase().getUICtrlEvents().getCallCount() != 0) {
					Log.d(TAG, "Phone Call in Progress, Audio fix will not be attempted");
					AlertDialog.Builder callInProgress = new AlertDialog.Builder(MainActivity.this);
					callInProgress.setTitle(LocalString.getStr(R.string.tInCall)).setMessage(LocalString.getStr(R.string.tCallNoAudioInCall))
					.setCancelable(false).setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
						}
					});
					AlertDialog alert = callInProgress.create();
					alert.show();
				} else if (!getUIController().getPhoneUICBase().getUICtrlEvents().tryToFixAudio(aCallData, netType)) {
					String message = LocalString.getStr(R.string.tCallNoAudioTriedAllMsg);
					Log.d(TAG, message);
					CustomToast.makeCustText(context, message, Toast.LENGTH_LONG).show();
				}
			}
		})
		.setNegativeButton(LocalString.getStr(R.string.tCallNoAudioNever), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				getUIController().getPhoneUICBase().getUICtrlEvents().doNotFixAudio(netType);
			}
		})
		.setNeutralButton(LocalString.getStr(R.string.tCallNoAudioNotNow), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override public void onSetPhoneNumber(String aNewPhoneNumber) {
		// From another tab (contacts, call log) the number is shown on the idle phone screen, whose tab then shows.
		if (!getScreenManager().isScreenShowing(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen)) {
			// If the idle phone screen is already showing, this callback changes nothing.
			getScreenManager().showScreen(EScreenContainer.DetailsScreen,
					new ScreenStateStorage.ScreenKey(EScreen.IdlePhoneScreen.getScreenID(), aNewPhoneNumber), false);
		}
	}

	@Override public void onSetAddCallPhoneNumber(String aNewPhoneNumber) {
	}

	@Override public void onPoorNetworkQuality(boolean aPoorNetwork) {
	}

	@Override public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType aDataConnectionType) {
	}

	@Override public void onWiredHeadsetStateChanged(boolean aConnected) {

	}

	@Override public void onMicrophoneMuteStateChanged() {
	}

	@Override public void OnCallDataUpdated(CallData aCallData) {
	}

	@Override
	public void onServiceStatusChanged( IConnectivityCtrlObserver.EServiceState status ) {
	}

	@Override public void onNativeCallTerminated() {
		
	}

	@Override
	public void onBuddyListUpdated() {
	}

	@Override
	public void onBuddyRequestNumberChanged(int newRequestsCounter, int allRequestsCounter) {
	}

	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {
	}

	@Override
	public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aContactFilterType) {
	}

	public void displayGrabCallPrompt() {
		// Requires a primary account, grab-call enabled (per account or globally depending on the
		// settings-controller mode), prompting enabled, no prompt already created, and an account
		// that can make calls.
		Account account = mAccountsUICtrl.getPrimaryAccount();
		if(null == account) {
			Log.e(TAG, "No valid primary account!");
		}
		else if( (mSettingsUICtrl.genbandEnabled() ?
				account.getBool(EAccSetting.GenbandAccGrabCallEnabled) :
				mSettingsUICtrl.getBool(ESetting.GrabCallEnabled)) &&
				mSettingsUICtrl.getBool(ESetting.GrabCallPrompt) &&
				mGrabCallPromptDialog == null &&
				mAccountsUICtrl.accountCanMakeCall(account)) {
			// The VoIP phone must be idle while a native call is in progress.
			if( getUIController().getPhoneUICBase().getState() == IPhoneUIEvents.EPhoneUIState.eIdle &&
					getUIController().getPhoneUICBase().getUICtrlEvents().isNativeCallInProgress() ) {
				TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String operator = telManager.getNetworkOperator();
				String operatorFromSettings = mSettingsUICtrl.getStr(ESetting.NetworkOperatorNumericName);

				// Prompts only when the current network operator code equals the configured one;
				// an empty value on either side skips the prompt.
				if( !TextUtils.isEmpty(operator) &&
					!TextUtils.isEmpty(operatorFromSettings) &&
					operator.equals(operatorFromSettings) ) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					mGrabCallPromptDialog = builder.setMessage( LocalString.getBrandedString(LocalString.getStr(R.string.tGrabNativeCallPrompt)))
						.setCancelable(false)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if(mGrabCallPromptDialog != null) {
									mGrabCallPromptDialog.dismiss();
								}
								mGrabCallPromptDialog = null;
								// Yes moves the native call to VoIP on the primary account after
								// the prompt is cleared.
								getUIController().getPhoneUICBase().getUICtrlEvents().pushToVoIP(account.getNickname());
							}})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mGrabCallPromptDialog = null;
							}})
						.create();
					mGrabCallPromptDialog.show();
				}
			}
		}
	}
	
	/**
	 * Acts only when the prompt is both created and showing.
	 */
	public void dismissGrabCallPrompt() {
		if(isGrabCallPromptDisplayed()) {
			mGrabCallPromptDialog.dismiss();
			mGrabCallPromptDialog = null;
		}
	}

	public boolean isGrabCallPromptDisplayed() {
		boolean aRet = false;
		if(mGrabCallPromptDialog != null && mGrabCallPromptDialog.isShowing()) {
			aRet = true;
		}
		return aRet;
	}
	
	/**
	 * Timeout for a pending call: five seconds after proceedToCall stored the intent, the
	 * sanitized number is prefilled on the idle phone screen unless onAccountStatusChanged already
	 * consumed the intent. It holds the same lock as that callback, so only one of them takes the
	 * intent.
	 */
	class ClearCallIntentHandler implements Runnable {
		@Override public void run() {
			synchronized (mActionCallLock) {
				// The account did not register in time: show the number on the idle phone screen instead of calling
				if ( mActionCall != null && mActionCall.getData() != null ) {
					String contact = mActionCall.getData().getSchemeSpecificPart();
					contact = Validator.getSanitizedPhoneNumber(contact);
					mActionCall = null;
					getScreenManager().showScreen(EScreenContainer.DetailsScreen, 
							new ScreenStateStorage.ScreenKey(EScreen.IdlePhoneScreen.getScreenID(), contact), 
							false);
					setSelectedTab(ENavigation.Phone);
				}
			}
		}
	}


	/**
	 * Stops any platform search UI and sets the window's soft input mode so the keyboard stays
	 * hidden.
	 */
	public void closeSearchBox() {
		SearchManager sm = (SearchManager) getSystemService(SEARCH_SERVICE);
		sm.stopSearch();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Uses the main layout's window token, so it works whichever view has focus.
	 */
	public void forceHideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mMainLayout.getApplicationWindowToken(), 0);
	}

	/**
	 * Returns true only when the settings-controller mode is on, the primary account is
	 * Registered, its grabber option is enabled, and aPhoneNumber exactly equals its configured
	 * grabber SIP URI. Every other case returns false.
	 */
	public boolean isCallGrabber(String aPhoneNumber) {
		boolean isGrabber = false;
		// Get current primary account
		if(null != mSettingsUICtrl && mSettingsUICtrl.genbandEnabled()) {
			Account gnbAcc = mAccountsUICtrl.getPrimaryAccount();
			if(null != gnbAcc) {
				// if gnb account is registered then only we will try to validate the number
				if(gnbAcc.getAccountStatus().equals(EAccountStatus.Registered)) {

					if(gnbAcc.getBool(EAccSetting.GenbandAccEnableCallGrabber)) {
						String grabberSipUri = gnbAcc.getStr(EAccSetting.GenbandAccGrabCallSipUri);
						if(!TextUtils.isEmpty(aPhoneNumber) && !TextUtils.isEmpty(grabberSipUri)) {
							isGrabber = grabberSipUri.equals(aPhoneNumber);
						}
					}
					else {
						Log.d(TAG, "CallGrabber is not enabled for the account: " + gnbAcc.getAccountName());
					}
				}
				else {
					Log.d(TAG, "Genband account is not registered!");
				}
			}
			else {
				Log.d(TAG, "Genband account is not registered!");
			}
		}
		
		return isGrabber;
	}
	
	/**
	 * Set by the phone screens; setScreenInIdleState consumes and clears it when the phone returns
	 * to idle.
	 */
	public void setBaseScreenInCall(BaseScreen aBaseScreen) {
		mBaseScreenInCall = aBaseScreen;
	}

	public BaseScreen getBaseScreenBeforeCall() {
		return mBaseScreenBeforeCall;
	}

	public void setBaseScreenBeforeCall(BaseScreen aBase) {
		mBaseScreenBeforeCall = aBase;
	}
	
	// Keeps onDestroy() from reporting the MainActivity destruction to the tab controller
	public void doNotCallMainActDestroyed() {
		Log.d(TAG, "#3# -> MainActivity::doNotCallMainActDestroyed()");
		mbCallMainActDestroyed = false;
	}
	
	/**
	 * Exit asks the push controller to prepare shutdown instead of killing the service here;
	 * Cancel does nothing. The dialog is shown through the dialog controller.
	 */
	private void showPushDialog() {
		AlertDialog.Builder loBuilder = new AlertDialog.Builder( this );
		loBuilder.setTitle(R.string.tUsePushNotifications)
		.setMessage(R.string.tUsePushOnExit).setCancelable(false)
		.setPositiveButton(LocalString.getStr(R.string.tExitMenuItem),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface aDialog, int aId) {
						mUiController.getPushUICBase().getUICtrlEvents().prepareAppShutdown();
					}
				})
				.setNegativeButton(LocalString.getStr(R.string.tCancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface aDialog, int aId) {
					}
				});
		mPushDialog = loBuilder.create();

			IDialogUiCtrlActions dialogUiCtrl = getUIController().getDialogUICBase().getUICtrlEvents();	
			dialogUiCtrl.show(mPushDialog);
				
	}
	
	/**
	 * The flag must be set before finish(), because onDestroy reads it to decide whether to kill
	 * the service.
	 */
	public void killActivityAndService() {
		mKillServiceOnDestroy = true;
		finish();
	}
}
