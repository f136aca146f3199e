/*
 * Builds and owns every feature controller of the client, hands them out through typed getters,
 * and plays short keypad (DTMF) tones. The constructor creates the controllers in a fixed order,
 * because later ones take earlier ones' action interfaces as arguments. Feature flags read from
 * the settings controller decide which optional controllers exist at all. Shutdown runs through
 * the activeControllers list in the order it was filled, and stop() detaches this object from
 * accounts and network and shuts down the two controllers kept off that list. The tone generator,
 * the delayed stop task and shutdown share one lock.
 */
package com.lanvino.common.controller;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsController;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlObserver;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.bluetooth.BluetoothController;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.controller.callmanagement.CallManagementController;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.cast.CastCtrl;
import com.lanvino.common.controller.cast.ICastCtrlActions;
import com.lanvino.common.controller.cast.ICastCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.broadworks.BroadWorksCommLogController;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.contact.buddy.BuddyController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.bw.BWContactController;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlEvents;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contact.discovery.ContactDiscoveryController;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlObserver;
import com.lanvino.common.controller.contact.facebook.FacebookContactController;
import com.lanvino.common.controller.contact.facebook.IFacebookContactCtrlEvents;
import com.lanvino.common.controller.contact.facebook.IFacebookContactCtrlObserver;
import com.lanvino.common.controller.contact.genband.GenbandContactsCtrlNew;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.LdapContactController;
import com.lanvino.common.controller.contact.local.ContactsController;
import com.lanvino.common.controller.contact.local.ContactsController_new;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.dialog.DialogController;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.dialog.IDialogCtrlObserver;
import com.lanvino.common.controller.e911.E911AddressManagementController;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlEvents;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.facebook.IFacebookCtrlActions;
import com.lanvino.common.controller.facebook.IFacebookCtrlObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImController;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.controller.image.ImageController;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.controller.nabsync.INabSyncCtrlActions;
import com.lanvino.common.controller.nabsync.INabSyncCtrlObserver;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.network.NetworkController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.PresenceController;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.push.PushController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.bw.BWServiceMgtController;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.controller.sync.IIMAPSyncCtrlActions;
import com.lanvino.common.controller.sync.IIMAPSyncCtrlObserver;
import com.lanvino.common.controller.sync.IMAPSyncController;
import com.lanvino.common.controller.sync.callog.CallLogIMAPSyncController;
import com.lanvino.common.controller.sync.callog.ICallLogIMAPSyncCtrlActions;
import com.lanvino.common.controller.sync.callog.ICallLogIMAPSyncCtrlObserver;
import com.lanvino.common.controller.sync.contact.ContactIMAPSyncController;
import com.lanvino.common.controller.sync.contact.IContactIMAPSyncCtrlActions;
import com.lanvino.common.controller.sync.contact.IContactIMAPSyncCtrlObserver;
import com.lanvino.common.controller.sync.im.IImIMAPSyncCtrlActions;
import com.lanvino.common.controller.sync.im.IImIMAPSyncCtrlObserver;
import com.lanvino.common.controller.sync.im.ImIMAPSyncController;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.uicf.IRCLifeTimeObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LicenseTracking;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringFactory;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.device.Device;

import java.util.ArrayList;

/**
 * Root controller that acts as its own action interface and observes the accounts and network
 * controllers. Every other controller is built from this object and reads settings and sibling
 * controllers through it.
 */
public class Controller
	extends RCtrlBase<IControllerObserver, IController>
	implements IController, IAccountsCtrlObserver, INetworkCtrlObserver {
	/**
	 * Lifetime observable handed out by getLifeTimeObservable(); it is created in the instance
	 * initializer below, which Java runs before the constructor body, so it already exists when
	 * the child controllers are built.
	 */
	private IRCFireBase<IRealCtrlCtorEvents, IRCLifeTimeObserver> mRcctor;
	/**
	 * Picks ContactsController_new over ContactsController in the constructor; as it is
	 * initialised to true, the newer class is the one built.
	 */
	private boolean useNewContactController = true;
	{
		mRcctor = new RealCtrlCtor();
	}
	public IRCFireBase<IRealCtrlCtorEvents, IRCLifeTimeObserver> getLifeTimeObservable() {
		return mRcctor;
	}

	/**
	 * Controllers that shutDown() closes in insertion order. Settings and network are never added
	 * and are shut down only in stop(); the push controller is never added either, so the loop
	 * never reaches it.
	 */
	ArrayList<RCtrlBase> activeControllers = new ArrayList<RCtrlBase>();

	/**
	 * Turns an intercepted dial request into a phone-controller call, with an empty string as the
	 * second argument.
	 */
	public void callIntercepted(String numberToDial) {
		getPhoneCtrl().getEvents().call(numberToDial, "");
	}

	// ICtrlContext
	@SuppressWarnings("unused")
	public class ControllerContext
		implements ICtrlContext {

		/**
		 * Connection type last reported by onDataConnected or onDataDisconnected.
		 */
		private EConnType mConnType;

		/**
		 * Both arguments are ignored; the object starts with no connection type until the first
		 * data event.
		 */
		public ControllerContext(Controller controller, boolean init) {

		}

		public void setConnectionType(EConnType type) {
			mConnType = type;
		};

	}

	private Context mContext;
	/**
	 * Context object whose connection type the network callbacks below keep up to date.
	 */
	private ControllerContext mSMContext;
	/**
	 * Null until createToneGenerator succeeds, and null again after shutDown releases it; every
	 * access goes through mToneGeneratorLock.
	 */
	private ToneGenerator mToneGenerator;

	/**
	 * The Controller itself implements IController, so callers that ask for its actions get this
	 * same object back.
	 */
	@Override
	public IController getEvents() {
		return this;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	// Controllers
	private RCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> mSettingsCtrl;
	private RCtrlBase<IBluetoothCtrlObserver, IBluetoothCtrlActions> mBluetoothCtrl;
	private RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> mAccountsCtrl;
	private RCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> mNetworkCtrl;
	private RCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> mPresenceController;
	private RCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> mBillingCtrl;
	private RCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> mContactsCtrl;
	private RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> mPhoneController;
	private RCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> mLicenseCtrl;
	private RCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> mProvisioningCtrl;
	private RCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> mSmsSyncCtrl;
	private RCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> mBuddyCtrl;
	private RCtrlBase<IImCtrlObserver, IImCtrlEvents> mImCtrl;
	private RCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> mVideoCtrl;
	private RCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> mBWContactCtrl;
	private RCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> mBWServiceMgtCtrl;
	private RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> mBroadWorksCommLogCtrl;
	private RCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents> mGenbandContactCtrl;
	private RCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents> mLdapContactCtrl;
	private RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> mLocalCommLogCtrl;
	private RCtrlBase<IDialogCtrlObserver, IDialogCtrlActions> mDialogCtrl;
	private RCtrlBase<IImageCtrlObserver, IImageCtrlActions> mImageCtrl;
	private RCtrlBase<ICallManagementCtrlObserver, ICallManagementCtrlEvents> mCallManagementCtrl;
	private RCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents> mE911AddressCtrl;
	private RCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> mAnalyticsCtrl;
	private RCtrlBase<INabSyncCtrlObserver, INabSyncCtrlActions> mNabSyncCtrl;
	private RCtrlBase<IFacebookCtrlObserver, IFacebookCtrlActions> mFacebookCtrl;
	private RCtrlBase<IFacebookContactCtrlObserver, IFacebookContactCtrlEvents> mFacebookContactCtrl;
	private RCtrlBase<ICastCtrlObserver, ICastCtrlActions> mCastCtrl;
	private RCtrlBase<IPushCtrlObserver, IPushCtrlActions> mPushCtrl;
	private RCtrlBase<IContactDiscoveryCtrlObserver, IContactDiscoveryCtrlActions> mContactDiscoveryCtrl;
	private RCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions> mRemoteDebugCtrl;
	private RCtrlBase<IIMAPSyncCtrlObserver, IIMAPSyncCtrlActions> mIMAPSyncCtrl;
	private RCtrlBase<ICallLogIMAPSyncCtrlObserver, ICallLogIMAPSyncCtrlActions> mCallLogIMAPSyncCtrl;
	private RCtrlBase<IImIMAPSyncCtrlObserver, IImIMAPSyncCtrlActions> mImIMAPSyncCtrl;
	private RCtrlBase<IContactIMAPSyncCtrlObserver, IContactIMAPSyncCtrlActions> mContactIMAPSyncCtrl;

	/**
	 * Order matters: settings comes first because nearly every later step reads it, and a
	 * controller whose feature flag is off at this point is never created, so its getter returns
	 * null for the life of this object.
	 */
	public Controller(Context context) {
		Log.d("Controller", "Controller Constructor");
		mContext = context;
		// The true flag is ignored by the ControllerContext constructor.
		mSMContext = new ControllerContext(this, true);

		// Settings is not added to activeControllers; only stop() shuts it down.
		mSettingsCtrl = new SettingsCtrl(this, context);

		mBluetoothCtrl = new BluetoothController(this);
		activeControllers.add(mBluetoothCtrl);

		// Billing is created before accounts: AccountsCtrl asks SettingsCtrl.broadWorksEnabled(),
		// which reads the billing controller's purchases.
		mBillingCtrl = new BillingCtrl(context, mSettingsCtrl.getEvents());

		// Accounts gets the settings actions, and the network, license and provisioning
		// controllers below take the accounts actions, so this must stay ahead of them.
		mAccountsCtrl = new AccountsCtrl(this, mSettingsCtrl.getEvents());
		// Registers this object for account events; stop() detaches it again.
		mAccountsCtrl.attachObserver(this);
		activeControllers.add(mAccountsCtrl);

		// Network receives both settings and accounts actions; it stays out of activeControllers
		// and is shut down in stop().
		mNetworkCtrl = new NetworkController(this, context, mSettingsCtrl.getEvents(),
				mAccountsCtrl.getEvents());
		// Connection changes come back to onDataConnected and onDataDisconnected, which update
		// mSMContext.
		mNetworkCtrl.getObservable().attachObserver(this);

		mPresenceController = new PresenceController(this);
		activeControllers.add(mPresenceController);

		// Billing was created before accounts but is queued for shutdown only here, so in
		// shutDown() it closes after presence.
		activeControllers.add(mBillingCtrl);

		// With useNewContactController set to true, only the else branch runs.
		if (!useNewContactController) {
			mContactsCtrl = new ContactsController(this);
		} else {
			mContactsCtrl = new ContactsController_new(this);
		}
		activeControllers.add(mContactsCtrl);

		mPhoneController = new PhoneController(this, context);
		activeControllers.add(mPhoneController);

		// License needs network, billing and accounts, all of which exist by now; unlike most, it
		// is given the network and billing controllers themselves rather than their action
		// interfaces.
		mLicenseCtrl =
			new LicenseController(context, mSettingsCtrl.getEvents(), mNetworkCtrl, mBillingCtrl,
					mAccountsCtrl.getEvents());
		activeControllers.add(mLicenseCtrl);

		// Provisioning takes license actions, so it must follow the license controller.
		mProvisioningCtrl =
			new ProvisioningCtrl(this, mSettingsCtrl.getEvents(), mAccountsCtrl.getEvents(),
					mLicenseCtrl.getEvents());
		activeControllers.add(mProvisioningCtrl);

		// Each feature-gated block below reads its flag once, here; changing the setting later
		// does not create or drop the controller until a new Controller is built.
		if (mSettingsCtrl.getEvents().getBool(ESetting.FeatureRogersSmsSync)) {
			mSmsSyncCtrl = new SmsSyncController(this);
			activeControllers.add(mSmsSyncCtrl);
		}

		mBuddyCtrl = new BuddyController(this);
		activeControllers.add(mBuddyCtrl);

		mImCtrl = new ImController(this);
		activeControllers.add(mImCtrl);

		// Uses isFeatureAvailable rather than getBool, so the video check may depend on more than
		// the raw flag value.
		if (mSettingsCtrl.getEvents().isFeatureAvailable(ESetting.FeatureVideo)) {
			mVideoCtrl = new VideoController(this);
			activeControllers.add(mVideoCtrl);
		}

		// The three BroadWorks controllers are created and listed together, so their getters are
		// either all null or all set.
		if (mSettingsCtrl.getEvents().broadWorksEnabled()) {
			mBWContactCtrl = new BWContactController(this, context);
			mBWServiceMgtCtrl = new BWServiceMgtController(this, context);
			mBroadWorksCommLogCtrl = new BroadWorksCommLogController(this, context);
			activeControllers.add(mBWContactCtrl);
			activeControllers.add(mBWServiceMgtCtrl);
			activeControllers.add(mBroadWorksCommLogCtrl);
		}

		if (mSettingsCtrl.getEvents().genbandEnabled()) {
			mGenbandContactCtrl = new GenbandContactsCtrlNew(this, context);
			activeControllers.add(mGenbandContactCtrl);
		}

		mLdapContactCtrl = new LdapContactController(this);
		activeControllers.add(mLdapContactCtrl);

		mLocalCommLogCtrl = new LocalCommLogController(this);
		activeControllers.add(mLocalCommLogCtrl);

		mDialogCtrl = new DialogController(this);
		activeControllers.add(mDialogCtrl);

		mImageCtrl = new ImageController(this);
		activeControllers.add(mImageCtrl);

		// Built when either of the two flags is set, so enabling only the remote debug feature
		// also brings this controller in.
		if (mSettingsCtrl.getEvents().getBool(ESetting.FeatureRogersCallManagement)
				|| mSettingsCtrl.getEvents().getBool(ESetting.FeatureRemoteDebug)) {
			mCallManagementCtrl = new CallManagementController(this);
			activeControllers.add(mCallManagementCtrl);
		}

		if (mSettingsCtrl.getEvents().getBool(ESetting.FeatureRogersE911Address)) {
			mE911AddressCtrl = new E911AddressManagementController(this);
			activeControllers.add(mE911AddressCtrl);
		}

		mAnalyticsCtrl = new AnalyticsController(this);
		activeControllers.add(mAnalyticsCtrl);

		if (mSettingsCtrl.getEvents().getBool(ESetting.FeatureRogersNabSync)) {
			mNabSyncCtrl = new NabSyncController(this);
			activeControllers.add(mNabSyncCtrl);
		}

		// The Facebook contact controller is in activeControllers and is also shut down once more
		// at the end of shutDown().
		mFacebookCtrl = new FacebookController(this);
		mFacebookContactCtrl = new FacebookContactController(this);
		activeControllers.add(mFacebookCtrl);
		activeControllers.add(mFacebookContactCtrl);

		mCastCtrl = new CastCtrl(this);
		activeControllers.add(mCastCtrl);

		/// PUSH
		if (mSettingsCtrl.getEvents().getBool(ESetting.FeaturePush)) {
			// Kept off activeControllers, so shutDown() does not shut it down; getPushCtrl()
			// returns null when the push flag is off.
			mPushCtrl = new PushController(this);
			// not added to activeControllers
		}

		mContactDiscoveryCtrl = new ContactDiscoveryController(this);
		activeControllers.add(mContactDiscoveryCtrl);

		// The same flag also triggered the call management controller above.
		if (mSettingsCtrl.getEvents().getBool(ESetting.FeatureRemoteDebug)) {
			mRemoteDebugCtrl = new RemoteDebugController(this, context);
			activeControllers.add(mRemoteDebugCtrl);
		}

		mIMAPSyncCtrl = new IMAPSyncController(this);
		activeControllers.add(mIMAPSyncCtrl);

		mCallLogIMAPSyncCtrl = new CallLogIMAPSyncController(this);
		activeControllers.add(mCallLogIMAPSyncCtrl);

		mImIMAPSyncCtrl = new ImIMAPSyncController(this);
		activeControllers.add(mImIMAPSyncCtrl);

		mContactIMAPSyncCtrl = new ContactIMAPSyncController(this);
		activeControllers.add(mContactIMAPSyncCtrl);

		// Logging runs after all controllers exist, since the network details come from the
		// network controller's connectivity controller.
		LogUtils.logGeneralInfo();

		LogUtils.logNetworkInfo(mNetworkCtrl.getEvents().getConnectivityCtrl());

		// Cleared only here; shutDown() sets it and uses it to detect a second call.
		mShuttingDown = false;

		// One-time migration: AudioSourceFixApplied is stored as true at the end of the block, so
		// later constructions skip it and keep whatever AudioSource is stored.
		if (!mSettingsCtrl.getEvents().getBool(ESetting.AudioSourceFixApplied)) {
			int newAudioSource;
			// On API level 10 and above, the microphone source is chosen for the matching model
			// prefix or manufacturer and VOICE_COMMUNICATION for all other devices; below API
			// level 10 it is always the microphone.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				// The model string is upper-cased before the prefix test, so the match ignores
				// case.
				if(Utils.getDeviceModel().toUpperCase().startsWith ("GT-I9100")) {
					newAudioSource = MediaRecorder.AudioSource.MIC;
				} else {
					if(Utils.getDevice().getManufacturer() == Device.EManufacturer.Amazon) {
						newAudioSource = MediaRecorder.AudioSource.MIC;
					} else if(Utils.getDeviceModel().toUpperCase().startsWith ("MEDIAPAD")) {
						newAudioSource = MediaRecorder.AudioSource.MIC;
					} else {
						newAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
					}
				}
			} else {
				newAudioSource = MediaRecorder.AudioSource.MIC;
			}
			// Writes the chosen source first and the applied flag second, so if the first write
			// fails the fix is tried again on the next start.
			mSettingsCtrl.getEvents().set(ESetting.AudioSource, newAudioSource);
			mSettingsCtrl.getEvents().set(ESetting.AudioSourceFixApplied, true);
			Log.d("Controller", "Audio input source fix, new value = " + mSettingsCtrl.getEvents().getInt(ESetting.AudioSource));
		}

		// Adds log destination 4 only when the simplified client log feature is on.
		if (mSettingsCtrl.getEvents().getBool(ESetting.FeatureSimplifiedClientLog)) {
			Log.addDestination (4);
		}

		// With call recording on, temporary recording files are always removed at startup, and
		// when the local communication log is empty, every recording is deleted too.
		if (mSettingsCtrl.getEvents().callRecordingEnabled()) {
			RecordingUtils.deleteTempFiles();
			if (mLocalCommLogCtrl.getEvents().getListSize() == 0) {
				RecordingUtils.deleteAllRecordings(false);
			}
		}
		
		// init Tone Player
		createToneGenerator();

		// track license calls
		if (mSettingsCtrl.getEvents().getBool(ESetting.FeatureLicenseTracking)
				&& !mSettingsCtrl.getEvents().getBool(ESetting.FeatureProvisioning)) {
			LicenseTracking.trackLicense(mSettingsCtrl.getEvents(), mAccountsCtrl.getEvents());
		}

		// Coloring setup comes last; ColoringFactory is handed this fully built Controller.
		ColoringHelper.init(mContext.getResources(), getSettingsCtrl()
				.getEvents());
		ColoringFactory.create(mContext, this);
	}

	/**
	 * Unregisters all accounts before any controller closes, then shuts the listed controllers
	 * down in insertion order and releases the tone generator. A second call is logged and runs
	 * stop() first; the first call does not run stop(), so detaching observers and closing network
	 * and settings depend on it being called separately.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void shutDown() throws Throwable {
		Log.d("Controller", "shutdown()");
		if (mShuttingDown) {
			Log.e("Controller", "second controller shutdown - bad");
			stop();
		}
		mShuttingDown = true;
		// Accounts are unregistered while the network and the other controllers are still running.
		mAccountsCtrl.getEvents().unregisterAllAccounts();

		// An exception from any controller's shutDown stops the loop, so controllers later in the
		// list, the tone generator release and the last Facebook step are then skipped.
		for (RCtrlBase ctrl : activeControllers)
			ctrl.shutDown();

		// Runs under the same lock as playDTMF and mStopToneTask, so a pending stop task sees
		// either a live generator or null.
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator != null) {
				mToneGenerator.release();
				mToneGenerator = null;
			}
		}
		mFacebookContactCtrl.shutDown();
	}

	/**
	 * Detaches this object from accounts and network before shutting network and settings down,
	 * then tells this controller's own observers it is shutting down.
	 */
	public void stop() throws Throwable {
		mAccountsCtrl.getObservable().detachObserver(this);

		mNetworkCtrl.getObservable().detachObserver(this);
		
		mNetworkCtrl.shutDown();
		mSettingsCtrl.shutDown();
		// Observers get onRCShuttingDown with this Controller as the argument.
		fireControllerShutdown();
	}

	/**
	 * Only records the type in mSMContext; nothing else reacts here.
	 */
	public void onDataConnected(EConnType conType) {
		mSMContext.setConnectionType(conType);
	}

	/**
	 * A lost data connection is stored as EConnType.None.
	 */
	public void onDataDisconnected() {
		mSMContext.setConnectionType(EConnType.None);
	}

	/**
	 * The per-controller shutdown notice is received but ignored.
	 */
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
	}

	/* Routed Features */
	private boolean mShuttingDown;
	/**
	 * Returns the same settings controller the constructor built; it is never null after
	 * construction.
	 */
	public IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl() {
		return mSettingsCtrl;
	}

	@Override
	public IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> getNetworkCtrl() {
		return mNetworkCtrl;
	}

	@Override
	public IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> getLicenseCtrl() {
		return mLicenseCtrl;
	}

	@Override
	public IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl() {
		return mAccountsCtrl;
	}

	@Override
	public IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> getProvisioningCtrl() {
		return mProvisioningCtrl;
	}

	@Override
	public IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> getBillingCtrl() {
		return mBillingCtrl;
	}

	@Override
	public IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl() {
		return mImCtrl;
	}

	@Override
	public IRealCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> getContactsCtrl() {
		return mContactsCtrl;
	}

	// Keypad tones

	private Object mToneGeneratorLock = new Object();
	/**
	 * Created during construction with no looper argument, so it posts to the looper of the thread
	 * that constructs the Controller, and mStopToneTask runs on that thread.
	 */
	private Handler mToneHandle = new Handler();

	/**
	 * Stops whatever tone is playing; it checks for null because shutDown may have released the
	 * generator before the delayed run.
	 */
	private Runnable mStopToneTask = new Runnable() {
		@Override
		public void run() {
			synchronized (mToneGeneratorLock) {
				if (mToneGenerator != null) mToneGenerator.stopTone();
			}
		}
	};

	// Create the ToneGenerator instance
	private void createToneGenerator() {
		// Builds the generator once, on the DTMF stream at maximum volume; if the platform throws
		// while creating it, the field stays null and playDTMF only logs a warning.
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				try {
					mToneGenerator =
				new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
				} catch (RuntimeException e) {
					Log.w("Controller", "Exception caught while creating local tone generator: " + e);
					mToneGenerator = null;
				}
			}
		}
	}

	/**
	 * Only ring-stream changes are acted on: the ring volume is scaled to the DTMF range, set on
	 * the DTMF stream and returned; any other stream type returns -1 and changes nothing.
	 */
	public int handleVolumeChange(int streamType, int volume) {
		int volumeResult = -1;

		if (streamType == AudioManager.STREAM_RING) {
			AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			int maxMaxDtfmVol = am.getStreamMaxVolume(AudioManager.STREAM_DTMF);
			int maxMaxRingVol = am.getStreamMaxVolume(AudioManager.STREAM_RING);
			// The ratio is integer division done before the multiply. For example, with a DTMF max
			// of 15, a ring max of 7 and a volume of 3, the ratio is 15/7 = 2 and the result is 6.
			volumeResult = volume * (maxMaxDtfmVol / maxMaxRingVol);
			am.setStreamVolume(AudioManager.STREAM_DTMF, volumeResult, 0);
		}

		return volumeResult;
	}

	/**
	 * Plays the tone for the default length, since a duration of -1 becomes 30 ms in the overload
	 * below.
	 */
	public void playDTMF(int tone) {
		playDTMF(tone, -1);
	}

	/**
	 * Plays nothing unless keypad tones are on in settings and the ringer mode is normal, so
	 * silent or vibrate mode mutes the keypad.
	 */
	public void playDTMF(int tone, int duration) {
		// play tone only when the ringer mode is normal
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// Start the new tone (will stop any playing tone)
		if (getSettingsCtrl().getEvents().getBool(ESetting.PlayKeypadTone)
				&& am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			
			// Durations below 1 fall back to 30 ms; 0 or -1 gives 30 and 200 stays 200.
			int toneLength = duration < 1 ? 30 : duration;
			// Cancels the stop queued by the previous key press, so a new tone is not cut short by
			// an older timer and only the latest length applies.
			mToneHandle.removeCallbacks(mStopToneTask);
			mToneHandle.postDelayed(mStopToneTask, toneLength);
			
			// The stop is scheduled before the tone starts; with a null generator, the scheduled
			// stop finds null and does nothing.
			synchronized (mToneGeneratorLock) {
				if (mToneGenerator == null) {
					Log.w("Controller", "playTone: mToneGenerator == null, tone: " + tone);
				} else {
					mToneGenerator.startTone(tone);
				}
			}
		}
	}

	/**
	 * Tells each attached IControllerObserver that this controller is shutting down; it is called
	 * from stop().
	 */
	void fireControllerShutdown() {
		final Controller controller = this;
		notifyObserver(new INotificationAction<IControllerObserver>() {
			public void execute(IControllerObserver observer) {
				observer.onRCShuttingDown((IRealCtrlBase) controller);
			}
		});
	}


	/**
	 * Account and network callbacks from here on are received but do nothing; only the data
	 * connect and disconnect callbacks above have an effect.
	 */
	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus newAccountStatus,
			int errorCode,
			String errorMessage) {
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}

	@Override
	public void onVpnConnectionFailed(int errCode, String msg) {
	}
	
	@Override
	public void onPrimaryAccountChanged(Account primaryAccount) {
	}
	
	@Override
	public void onConnectionLost(String connType) {
	}
	
	//
	// Real ctrl getters
	//
	
	@Override
	public IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> getPhoneCtrl() {
		return mPhoneController;
	}
	
	@Override
	public IRealCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> getPresenceCtrl() {
		return mPresenceController;
	}
	
	@Override
	public IRealCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> getBuddyCtrl() {
		return mBuddyCtrl;
	}
	
	@Override
	public IRealCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> getVideoCtrl() {
		// Null when the video feature was unavailable at construction.
		return mVideoCtrl;
	}
	
	@Override
	public IRealCtrlBase<IBluetoothCtrlObserver, IBluetoothCtrlActions> getBluetoothCtrl() {
		return mBluetoothCtrl;
	}
	
	@Override
	public IRealCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> getBWContactCtrl() {
		// Null unless BroadWorks was enabled at construction; the same holds for the service
		// management and BroadWorks communication log getters below.
		return mBWContactCtrl;
	}

	@Override
	public IRealCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> getBWServiceMgtCtrl() {
		return mBWServiceMgtCtrl;
	}

	@Override
	public IRealCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents> getGenbandContactCtrl() {
		// Null unless Genband was enabled at construction.
		return mGenbandContactCtrl;
	}

	@Override
	public IRealCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents> getLdapContactCtrl() {
		return mLdapContactCtrl;
	}

	@Override
	public IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getBroadWorksCommLogCtrl() {
		return mBroadWorksCommLogCtrl;
	}

	@Override
	public IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getLocalCommLogCtrl() {
		return mLocalCommLogCtrl;
	}

	@Override
	public IRealCtrlBase<ICallManagementCtrlObserver, ICallManagementCtrlEvents> getCallManagementCtrl() {
		// Null unless the call management or remote debug flag was set at construction.
		return mCallManagementCtrl;
	}

	@Override
	public IRealCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents> getE911AddressCtrl() {
		// Null unless the E911 address flag was set at construction.
		return mE911AddressCtrl;
	}

	@Override
	public IRealCtrlBase<IDialogCtrlObserver, IDialogCtrlActions> getDialogCtrl() {
		return mDialogCtrl;
	}

	@Override
	public IRealCtrlBase<IImageCtrlObserver, IImageCtrlActions> getImageCtrl() {
		return mImageCtrl;
	}

	@Override
	public IRealCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> getSmsSyncCtrl() {
		// Null unless the SMS sync flag was set at construction.
		return mSmsSyncCtrl;
	}

	@Override
	public IRealCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> getAnalyticsCtrl() {
		return mAnalyticsCtrl;
	}

	@Override
	public IRealCtrlBase<IFacebookCtrlObserver, IFacebookCtrlActions> getFacebookCtrl() {
		return mFacebookCtrl;
	}

	@Override
	public IRealCtrlBase<IFacebookContactCtrlObserver, IFacebookContactCtrlEvents> getFacebookContactCtrl() {
		return mFacebookContactCtrl;
	}

	@Override
	public IRealCtrlBase<INabSyncCtrlObserver, INabSyncCtrlActions> getNabSyncCtrl() {
		// Null unless the NAB sync flag was set at construction.
		return mNabSyncCtrl;
	}

	@Override
	public IRealCtrlBase<IPushCtrlObserver, IPushCtrlActions> getPushCtrl() {
		// Null unless the push flag was set at construction; this instance is not closed by
		// shutDown().
		return mPushCtrl;
	}

	@Override
	public IRealCtrlBase<ICastCtrlObserver, ICastCtrlActions> getCastCtrl() {
		return mCastCtrl;
	}

	@Override
	public IRealCtrlBase<IContactDiscoveryCtrlObserver, IContactDiscoveryCtrlActions> getContactDiscoveryCtrl() {
		return mContactDiscoveryCtrl;
	}

	@Override
	public IRealCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions> getRemoteDebugCtrl() {
		// Null unless the remote debug flag was set at construction.
		return mRemoteDebugCtrl;
	}

	/**
	 * Always set by the constructor; unlike most getters here it carries no override annotation,
	 * as does getImIMAPSyncCtrl below.
	 */
	public IRealCtrlBase<IIMAPSyncCtrlObserver, IIMAPSyncCtrlActions> getIMAPSyncCtrl() {
		return mIMAPSyncCtrl;
	}

	public IRealCtrlBase<IImIMAPSyncCtrlObserver, IImIMAPSyncCtrlActions> getImIMAPSyncCtrl() {
		return mImIMAPSyncCtrl;
	}
}
