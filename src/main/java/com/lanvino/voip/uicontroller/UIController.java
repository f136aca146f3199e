/*
 * Builds and owns every feature-level UI sub-controller, registering each with the base class so
 * the typed getters below can fetch it by its concrete class. Several sub-controllers are created
 * only when a setting is on at construction time, and the background and foreground handlers check
 * the same settings before using those getters. Beyond that wiring, the class tracks the main
 * activity (its lifecycle state, its instance and a notification waiting for it), reacts to the
 * app moving between background and foreground by toggling battery saver, contact and SMS sync and
 * push state, and delegates context, DTMF and Bluetooth requests to the core controller. The
 * constructor registers an outgoing-call receiver that close() must later unregister, and close()
 * also shuts down all registered sub-controllers.
 */
package com.lanvino.voip.uicontroller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.amazon.AmazonBillingImpl;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.ISpecUICtrlBase;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.UIControllerBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CallInterceptBroadcastReceiver;
import com.lanvino.voip.ui.CustomAlertDialogBuilder;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.accounts.AccountsUiCtrl;
import com.lanvino.voip.uicontroller.analytics.AnalyticsUICtrl;
import com.lanvino.voip.uicontroller.billing.BillingUiCtrl;
import com.lanvino.voip.uicontroller.callmanagement.CallManagementUICtrl;
import com.lanvino.voip.uicontroller.cast.CastUiCtrl;
import com.lanvino.voip.uicontroller.commlog.CommLogUICtrl;
import com.lanvino.voip.uicontroller.contact.buddy.BuddyUICtrl;
import com.lanvino.voip.uicontroller.contact.bw.BWContactUICtrl;
import com.lanvino.voip.uicontroller.contact.facebook.FacebookContactUICtrl;
import com.lanvino.voip.uicontroller.contact.genband.GenbandContactUICtrl;
import com.lanvino.voip.uicontroller.contact.ldap.LdapContactUICtrl;
import com.lanvino.voip.uicontroller.contact.local.ContactsUICtrl;
import com.lanvino.voip.uicontroller.dialog.DialogUiCtrl;
import com.lanvino.voip.uicontroller.e911.E911AddressManagementUICtrl;
import com.lanvino.voip.uicontroller.facebook.FacebookUiCtrl;
import com.lanvino.voip.uicontroller.im.ImUICtrl;
import com.lanvino.voip.uicontroller.im.rogers.SmsSyncUICtrl;
import com.lanvino.voip.uicontroller.image.ImageUICtrl;
import com.lanvino.voip.uicontroller.license.LicenseUiCtrl;
import com.lanvino.voip.uicontroller.more_tab.MoreTabUiController;
import com.lanvino.voip.uicontroller.nabsync.NabSyncUICtrl;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;
import com.lanvino.voip.uicontroller.presence.PresenceUICtrl;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiCtrl;
import com.lanvino.voip.uicontroller.push.PushUICtrl;
import com.lanvino.voip.uicontroller.remotedebug.RemoteDebugUICtrl;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.SettingsUiCtrl;
import com.lanvino.voip.uicontroller.settings.bw.BWServiceMgtUICtrl;
import com.lanvino.voip.uicontroller.statusbar.StBarUICtrl;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.lanvino.voip.uicontroller.tab.TabUICtrl;
import com.lanvino.voip.uicontroller.video.VideoUICtrl;
import com.lanvino.voip.uicontroller.webview.WebViewUICtrl;
import com.lanvino.voip.uicontroller.widget.WidgetUICtrl;

public class UIController extends UIControllerBase implements IUIController {

	/**
	 * Core controller wrapper handed in by the caller; the constructor also casts this same object
	 * to IController for several sub-controllers, so it must implement that interface or those
	 * casts throw ClassCastException.
	 */
	private IRealCtrlBase<IControllerObserver, IController>	mCtrl;
	private IController	mController;
	/**
	 * Starts as Destroyed, so bringMainActivityToForeground launches the activity until
	 * setMainActivityState reports otherwise.
	 */
	private EActivityState mMainActivityState = EActivityState.Destroyed;
	/**
	 * Starts true, so the first apkGoesToForeground call runs the full resume path (sync, E911,
	 * push) even if no background transition was seen.
	 */
	private boolean mAppIsInBackground = true;
	private MainActivity mMainActivity = null;
	private CallInterceptBroadcastReceiver mBrodcastRecCallIntercept;
	/**
	 * Dialog from the last showNotification call, kept so it can be dismissed before a new one
	 * replaces it.
	 */
	private CustomAlertDialogBuilder mAlertDialog = null;
	/**
	 * Holds at most one pending notification; a later call made while no activity is set
	 * overwrites an earlier one.
	 */
	private SimpleNotification mNotificationsToShow = null;
	private int mScreenClassId;

	/**
	 * Settings and Accounts are registered first; later steps read feature flags through the
	 * settings controller, and those flags are read only here, so turning a feature on afterwards
	 * does not create its sub-controller.
	 */
	public UIController( IRealCtrlBase<IControllerObserver, IController> aCtrl ) {
		mCtrl = aCtrl;
		mController = mCtrl.getEvents();

		ISpecUICtrlBase<? extends IUICtrlObserver, ? extends IUICtrlEvents, ? extends IUIStateEnum> ui;

		// Settings
		ui = new SettingsUiCtrl( this, mCtrl );
		addSpecificController( ui );

		// Accounts
		ui = new AccountsUiCtrl( this, mCtrl );
		addSpecificController( ui );

		ui = new PresenceUICtrl( (IController) mCtrl );
		addSpecificController( ui );
		
		ui = new BuddyUICtrl(this, mCtrl);
		addSpecificController(ui);
		
		// Video support is optional: if the feature is on but VideoUICtrl cannot be built, the
		// exception is logged and construction continues without a video sub-controller.
		if(((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).isFeatureAvailable(ESetting.FeatureVideo)){
			try{
				ui = new VideoUICtrl( this, mCtrl );
				addSpecificController( ui );
			} catch ( Exception e ){
				Log.e("Could not create VideoUICtrl msg: " + e.getMessage());
			}
		}

		ui = new ImUICtrl( this, (IController) mCtrl );
		addSpecificController( ui );

		// Using just the SIP directory
		ui = new ContactsUICtrl( (IController) mCtrl, "Sip" );
		addSpecificController( ui );

		// BroadWorks contacts and service management are created together under one flag; Genband
		// contacts depend on a separate flag.
		if( mCtrl.getEvents().getSettingsCtrl().getEvents().broadWorksEnabled() ) {
			ui = new BWContactUICtrl( this, mCtrl );
			addSpecificController( ui );

			ui = new BWServiceMgtUICtrl( this, mCtrl );
			addSpecificController( ui );
		}
		
		if( mCtrl.getEvents().getSettingsCtrl().getEvents().genbandEnabled() ) {
			
			ui = new GenbandContactUICtrl( this, mCtrl );
			addSpecificController( ui );
		}

		ui = new LdapContactUICtrl( this, mCtrl );
		addSpecificController( ui );

		ui = new PhoneUICtrl( this, (IController) mCtrl );
		addSpecificController( ui );

		ui = new TabUICtrl( this );
		addSpecificController( ui );

		ui = new CommLogUICtrl( this, mCtrl );
		addSpecificController( ui );
		
		if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRogersNabSync)) {
			ui = new NabSyncUICtrl( (IController) mCtrl, this );
			addSpecificController( ui );
		}
	
		if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeaturePush)) {
			ui = new PushUICtrl( (IController) mCtrl, this );
			addSpecificController( ui );
		}
		ui = new LicenseUiCtrl( this, mCtrl );
		addSpecificController( ui );
		
		ui = new MoreTabUiController();
		addSpecificController( ui );
		
		ui = new BillingUiCtrl( this, mCtrl );
		addSpecificController( ui );

		ui = new ProvisioningUiCtrl( this, mCtrl );
		addSpecificController( ui );
		
		ui = new StBarUICtrl( this, mCtrl );
		addSpecificController( ui );

		ui = new ImageUICtrl( this, mCtrl );
		addSpecificController( ui );
		
		ui = new DialogUiCtrl( this, mCtrl );
		addSpecificController( ui );
		
		ui = new WidgetUICtrl( this, mCtrl );
		addSpecificController( ui );

		ui = new FacebookUiCtrl( this, mCtrl );
		addSpecificController( ui );
		
		ui = new FacebookContactUICtrl( this, mCtrl );
		addSpecificController( ui );
		
		ui = new WebViewUICtrl( this, mCtrl );
		addSpecificController( ui );
		
		if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRogersE911Address)){
			ui = new E911AddressManagementUICtrl(mController, this);
			addSpecificController(ui);
		}

		if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRogersSmsSync)) {
			ui = new SmsSyncUICtrl( this, (IController) mCtrl );
			addSpecificController( ui );
		}
		
		// One CallManagementUICtrl serves both features, so it is created if either call
		// management or remote debug is enabled.
		if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRogersCallManagement) ||
				mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRemoteDebug))
		{
			ui = new CallManagementUICtrl((IController) mCtrl, this);
			addSpecificController( ui );
		}
		ui = new AnalyticsUICtrl((IController) mCtrl, this);
		addSpecificController( ui );

		ui = new CastUiCtrl( this, mCtrl );
		addSpecificController( ui );
		
		// RemoteDebugUICtrl is the only sub-controller given the Android context directly, taken
		// from the core controller via getContext().
		if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRemoteDebug))	{
			ui = new RemoteDebugUICtrl(this, (IController) mCtrl, getContext());
			addSpecificController( ui );
		}
		// Watches ACTION_NEW_OUTGOING_CALL for the lifetime of this object; the registration is
		// undone only in close().
		mBrodcastRecCallIntercept = new CallInterceptBroadcastReceiver(this);
		IntentFilter loIntentFilter = new IntentFilter();
        loIntentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        getContext().registerReceiver(mBrodcastRecCallIntercept, loIntentFilter);
        // -1 marks that no screen class has been set through setScreenClassId yet.
        mScreenClassId = -1;
	}

	@Override
	public Context getContext() {
		return mController.getContext();
	}

	@Override
	public void playDTMF( int aTone ) {
		mController.playDTMF( aTone );
	}

	//////////////////
	// UI CONTROLLERS
	//////////////////

	@Override
	public IUIBaseType.Settings getSettingsUICBase() {
		// Each getter looks up the sub-controller registered for that class and casts it to the
		// matching IUIBaseType view; for feature-gated classes only call these when the feature
		// flag was on at construction.
		return (IUIBaseType.Settings)getSpecUICtrl( SettingsUiCtrl.class );
	}

	@Override
	public IUIBaseType.Accounts getAccountsUICBase() {
		return (IUIBaseType.Accounts)getSpecUICtrl( AccountsUiCtrl.class );
	}

	@Override
	public IUIBaseType.Phone getPhoneUICBase() {
		return (IUIBaseType.Phone)getSpecUICtrl( PhoneUICtrl.class );
	}

	@Override
	public IUIBaseType.Tab getTabUICBase() {
		return (IUIBaseType.Tab) getSpecUICtrl( TabUICtrl.class );
	}

	@Override
	public IUIBaseType.StatusBar getStatusBarUICBase() {
		return (IUIBaseType.StatusBar) getSpecUICtrl( StBarUICtrl.class );
	}

	@Override
	public IUIBaseType.CommLog getLogUICBase() {
		return (IUIBaseType.CommLog) getSpecUICtrl( CommLogUICtrl.class );
	}

	@Override
	public IUIBaseType.License getLicenseUICBase() {
		// License and Billing go through a local variable, but the lookup and cast work the same
		// as the other getters.
		IUIBaseType.License licenseUiCtrl = (IUIBaseType.License)getSpecUICtrl( LicenseUiCtrl.class );
		return licenseUiCtrl;
	}

	@Override
	public IUIBaseType.MoreTab getMoreTabUICBase() {
		return (IUIBaseType.MoreTab)getSpecUICtrl( MoreTabUiController.class );
	}
	
	@Override
	public IUIBaseType.Billing getBillingUICBase() {
		IUIBaseType.Billing lBilling = (IUIBaseType.Billing)getSpecUICtrl( BillingUiCtrl.class );
		return lBilling;
	}

	@Override
	public IUIBaseType.Im getImUICBase() {
		return (IUIBaseType.Im)getSpecUICtrl( ImUICtrl.class );
	}

	@Override
	public IUIBaseType.E911AddressManagement getE911AddressManagementUICBase() {
		return (IUIBaseType.E911AddressManagement)getSpecUICtrl( E911AddressManagementUICtrl.class );
	}
	
	@Override
	public IUIBaseType.Contacts getContactsUICBase() {
		return (IUIBaseType.Contacts)getSpecUICtrl( ContactsUICtrl.class );
	}

	@Override
	public IUIBaseType.BWContact getBWContactUICBase() {
		return (IUIBaseType.BWContact)getSpecUICtrl( BWContactUICtrl.class );
	}

	@Override
	public IUIBaseType.BWServiceMgt getBWServiceMgtUICBase() {
		return (IUIBaseType.BWServiceMgt)getSpecUICtrl( BWServiceMgtUICtrl.class );
	}
	
	@Override
	public IUIBaseType.GenbandContact getGenbandContactUICBase() {
		return (IUIBaseType.GenbandContact)getSpecUICtrl( GenbandContactUICtrl.class );
	}

	@Override
	public IUIBaseType.LdapContact getLdapContactUICBase() {
		return (IUIBaseType.LdapContact)getSpecUICtrl( LdapContactUICtrl.class );
	}

	@Override
	public IUIBaseType.BuddyInterface getBuddyUICBase() {
		return (IUIBaseType.BuddyInterface)getSpecUICtrl( BuddyUICtrl.class );
	}
	
	@Override
	public IUIBaseType.Provisioning getProvisioningUICBase() {
		return (IUIBaseType.Provisioning)getSpecUICtrl( ProvisioningUiCtrl.class );
	}
	
	@Override
	public IUIBaseType.PresenceInterface getPresenceUICBase() {
		return (IUIBaseType.PresenceInterface)getSpecUICtrl(PresenceUICtrl.class);
	}

	@Override
	public IUIBaseType.VideoInterface getVideoUICBase() {
		return (IUIBaseType.VideoInterface)getSpecUICtrl( VideoUICtrl.class );
	}

	@Override
	public IUIBaseType.ImageInterface getImageUICBase() {
		return (IUIBaseType.ImageInterface)getSpecUICtrl( ImageUICtrl.class );
	}
	
	@Override
	public IUIBaseType.DialogInterface getDialogUICBase() {
		return (IUIBaseType.DialogInterface)getSpecUICtrl( DialogUiCtrl.class );
	}
	
	@Override
	public IUIBaseType.SmsSyncInterface getSmsSyncUICBase() {
		return (IUIBaseType.SmsSyncInterface)getSpecUICtrl( SmsSyncUICtrl.class );
	}

	@Override
	public IUIBaseType.CallManagementinterface getCallManagementUICBase() {
		return (IUIBaseType.CallManagementinterface)getSpecUICtrl( CallManagementUICtrl.class );
	}

	@Override
	public IUIBaseType.NabSyncInterface getNabSyncUICBase() {
		return (IUIBaseType.NabSyncInterface)getSpecUICtrl( NabSyncUICtrl.class );
	}
	
	@Override
	public IUIBaseType.AnalyticsInterface getAnalyticsUICBase() {
		return (IUIBaseType.AnalyticsInterface)getSpecUICtrl( AnalyticsUICtrl.class );
	}

	@Override
	public IUIBaseType.Facebook getFacebookUICBase() {
		return (IUIBaseType.Facebook)getSpecUICtrl( FacebookUiCtrl.class );
	}
	
	@Override
	public IUIBaseType.FacebookContact getFacebookContactUICBase() {
		return (IUIBaseType.FacebookContact)getSpecUICtrl( FacebookContactUICtrl.class );
	}

	@Override
	public IUIBaseType.WebViewUI getWebViewUICBase() {
		return (IUIBaseType.WebViewUI)getSpecUICtrl( WebViewUICtrl.class );
	}

	@Override
	public IUIBaseType.PushInterface getPushUICBase() {
		return (IUIBaseType.PushInterface)getSpecUICtrl( PushUICtrl.class );
	}
	
	@Override
	public IUIBaseType.Cast getCastUICBase() {
		return (IUIBaseType.Cast)getSpecUICtrl( CastUiCtrl.class );
	}
	
	@Override
	public IUIBaseType.RemoteDebug getRemoteDebugUICBase() {
		return (IUIBaseType.RemoteDebug)getSpecUICtrl( RemoteDebugUICtrl.class );
	}
	
	/**
	 * Stops only the core controller; any Throwable is logged rather than rethrown, so a failing
	 * shutdown never propagates to the caller.
	 */
	@Override
	public void shutdown() {
		try{
			mCtrl.shutDown();
		}catch(Throwable e){
			Log.e("UiController", "Problems with shutdown msg: " + e.getMessage());
		}
	}

	/**
	 * Unregisters the receiver first, then shuts down all sub-controllers; Android's
	 * unregisterReceiver throws IllegalArgumentException for a receiver no longer registered, so
	 * this should run once per instance.
	 */
	public void close(){
        getContext().unregisterReceiver(mBrodcastRecCallIntercept);
		shutDownAll();
	}
	
	
	/**
	 * Public entry always allows one delayed recheck when the app does not yet look backgrounded.
	 */
	@Override
	public void apkGoesToBackground(boolean force){
		apkGoesToBackground(force, true);
	}
	private void apkGoesToBackground(final boolean force, boolean retry){
		Log.d("UiController", "apkGoesToBackground: force:" + force);
		// Proceeds if the app is in the background, the caller forces it, or the screen is off;
		// for example a screen-off with the app still on top still enters battery saver.
		if(Utils.isApplicationInBackground() || force || !Utils.isScreenOn() ){
			mAppIsInBackground = true;
			mController.getAccountsCtrl().getEvents().enterBatterySaver(force);
	
			// Settings are read through the settings UI sub-controller, and each feature's getter
			// is used only after its flag is confirmed, matching the constructor's creation rules.
			ISettingsUiCtrlActions settingsUICtrl = getSettingsUICBase().getUICtrlEvents();
			
			if(settingsUICtrl.getBool(ESetting.FeatureRogersNabSync)) {
				getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.BACKGROUND);
			}
			
			if(settingsUICtrl.getBool(ESetting.FeatureRogersSmsSync)) {
				getSmsSyncUICBase().getUICtrlEvents().pauseSmsSync();
			}
			
			if(settingsUICtrl.getBool(ESetting.FeaturePush)) {
				// The push timer receives 30*100, which is 3000, before push is told it is in the
				// background.
				mController.getPushCtrl().getEvents().startPushTimer(30*100);
				mController.getPushCtrl().getEvents().setIsBackground(true);
			}

		}else{
			Log.v("UiController", "App not currently in background. retry: " + retry);
			// Check once more a second later
			if(retry){
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
                        apkGoesToBackground(force, false);
                    }
                }, 1000);
			}
		}
	}

	@Override
	public void apkGoesToForeground(){
		Log.d("UiController", "apkGoesToForeground");
		// Battery saver is exited even when this object thinks it is already foreground, if the
		// accounts controller still reports it, so a forced entry that was not matched by a state
		// change is still undone.
		if(mAppIsInBackground || mController.getAccountsCtrl().getEvents().getInBatterySaver())
			mController.getAccountsCtrl().getEvents().exitBatterySaver();
		
		// Everything below runs only on a real background-to-foreground transition and resets the
		// flag, so repeated foreground calls do not retrigger syncs.
		if(!mAppIsInBackground){
			Log.v("UiController", "App not in background");
		}else{
			mAppIsInBackground = false;
			ISettingsUiCtrlActions settingsUICtrl = getSettingsUICBase().getUICtrlEvents();
			
			if(settingsUICtrl.getBool(ESetting.FeatureRogersNabSync)) {
				getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.FOREGROUND);
			}
			
			// SMS sync restarts only when the feature is on, provisioning reports LoggedIn, and no
			// incoming call is in progress; otherwise it stays paused from apkGoesToBackground.
			if(getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersSmsSync)
				&& EProvisioningLoginState.LoggedIn == getProvisioningUICBase().getUICtrlEvents().getLoginState()
				&& !mController.getPhoneCtrl().getEvents().isIncomingCallInProgress()) {
				getSmsSyncUICBase().getUICtrlEvents().startSmsSync();
			}

			// The E911 address is requested on each return to foreground, but only when logged in.
			if(settingsUICtrl.getBool(ESetting.FeatureRogersE911Address)
					&& EProvisioningLoginState.LoggedIn == getProvisioningUICBase().getUICtrlEvents().getLoginState()) {
					getE911AddressManagementUICBase().getUICtrlEvents().requestE911Address();
				}
			
			// Push is marked foreground first; a registered client re-enables accounts with a null
			// argument, otherwise the timer started on entering the background is cancelled.
			if(settingsUICtrl.getBool(ESetting.FeaturePush)) {
				mController.getPushCtrl().getEvents().setIsBackground(false);
				if(settingsUICtrl.getBool(ESetting.PushRegistered))
					mController.getPushCtrl().getEvents().enableAccounts(null);
				else
					mController.getPushCtrl().getEvents().cancelPushTimer();
			}
			
			
		}
	}

    @Override
    public void bringMainActivityToForeground(String intentAction) {
        Log.d("UiController", "#3# -> UiController::bringMainActivityToForeground() intentAction=" + intentAction);
        // Launches only when the activity is Stopped or Destroyed; Paused or Running leave the
        // current task as is.
        if (mMainActivityState == EActivityState.Stopped ||
                mMainActivityState == EActivityState.Destroyed) {
            ComponentName comp = new ComponentName(getContext(), MainActivity.class.getName());
            Intent myInt = new Intent().setComponent(comp);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
            // context, and CLEAR_TASK makes MainActivity the fresh root of that task.
            myInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            myInt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // A null action leaves the intent without one, so MainActivity starts with no action
            // to handle.
            if(intentAction != null) myInt.setAction(intentAction);
            getContext().startActivity(myInt);
         }
    }
	

	@Override
	public EActivityState getMainActivityState() {
		return mMainActivityState;
	}

	@Override
	public void setMainActivityState(EActivityState aMainActivityState) {
		this.mMainActivityState = aMainActivityState;
		// Entering Running notifies the billing implementation only when it is the Amazon one; the
		// cast assumes getBillingCtrl returns a BillingCtrl.
		if(mMainActivityState == EActivityState.Running) {
			IBillingImpl billCtrl = ((BillingCtrl)mController.getBillingCtrl()).getBillingImpl();
			//Amazon specific
			if( billCtrl instanceof AmazonBillingImpl) {
				((AmazonBillingImpl)billCtrl).onActivityResumed();
			}
		}
	}
	

	@Override
	public int getScreenClassId(){
		return mScreenClassId;
	}
	
	@Override
	public void setScreenClassId(int aScreenClassId){
		// No range check is made; any int, including -1, is stored and returned as is.
		mScreenClassId = aScreenClassId;
	}

	@Override
	public MainActivity getMainActivity() {
		return mMainActivity;
	}

	@Override
	public void setMainActivity(MainActivity mainActivity) {
		// The activity registered here decides whether showNotification displays a dialog now or
		// stores the notification.
		this.mMainActivity = mainActivity;
	}

	@Override
	public void showNotification(int notificationType, SimpleNotification notif) {
		// Without a main activity, keep the notification until one is available
		if(mMainActivity == null) {
			mNotificationsToShow = notif;
		} else {
			// Showing now clears any pending notification, so one stored earlier is dropped once a
			// dialog is shown.
			mNotificationsToShow = null;
			try{
				// A prior dialog still on screen is dismissed first so only one notification
				// dialog is visible; any failure while dismissing is logged and ignored.
				if(mAlertDialog != null && mAlertDialog.isShowing()){
					mAlertDialog.dismiss();
				}
			}
			catch (Exception r)
			{
				Log.d("UiController", "showNotification exception - " + r);
			}
			// The dialog is built by the activity from the notification's title and message, then
			// shown through the dialog sub-controller, which is always registered by the
			// constructor.
			mAlertDialog = mMainActivity.createNotificationDialog(notif.mNotificationTitle, notif.mNotificationMessage);
			getDialogUICBase().getUICtrlEvents().show(this.mAlertDialog);
		}
	}
	
	@Override
	public SimpleNotification getNotificationsToShow() {
		return mNotificationsToShow;
	}

	@Override
	public IRealCtrlBase<IBluetoothCtrlObserver, IBluetoothCtrlActions> getBluetoothCtrl() {
		// Bluetooth access is passed straight through to the core controller; no Bluetooth UI
		// sub-controller is registered here.
		return mController.getBluetoothCtrl();
	}
	
}
