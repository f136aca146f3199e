package com.lanvino.common.suainterface;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.phone.MediaButtonReceiver;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

/**
 * Creates and holds the managers of the SIP stack (sound, calls, voicemail, SIP IM/presence, video) that
 * the controllers and the phone screens reach through getInstance(). RegistrationManager, created
 * by AccountsCtrl right after init, starts the stack itself on its stack thread.
 */
public class SipStackManager implements ISipStackManager {

	private static final String LOG_TAG = "SipStackManager";

	private static SipStackManager mInstance = null;

	private SoundManager mSoundMgr;
	private boolean mInitialized = false;

	private SipStackManager() {
	}

	public static synchronized SipStackManager getInstance() {
		if (mInstance == null) {
			mInstance = new SipStackManager();
		}
		return mInstance;
	}

	/**
	 * Drops the managers with the instance; the next getInstance() starts empty and must be
	 * initialized again.
	 */
	public static synchronized void destroyInstance() {
		Log.d(LOG_TAG, "destroyInstance()");
		// Audio focus is released first, then registration, then the call, voicemail and video
		// managers.
		if (mInstance != null) {
			if (mInstance.mSoundMgr != null) {
				mInstance.mSoundMgr.releaseAudioFocus();
			}
			RegistrationManager regManager = RegistrationManager.getInstance();
			if (regManager != null) {
				regManager.destroy();
			}
			CallManager.destroy();
			MwiManager.destroy();
			VideoManager.destroy();
			// Cleared last, so a later getInstance() gets a new, uninitialized manager.
			mInstance = null;
		}
	}

	@Override
	public void init(IController controller, ISettingsCtrlActions settingsCtrl, IAccountsCtrlActions accountsCtrl) throws StackInitException {
		Log.d(LOG_TAG, "init()");
		// Repeated calls do nothing, even with other or null arguments.
		if (mInitialized) {
			return;
		}
		if (controller == null || settingsCtrl == null || accountsCtrl == null) {
			throw new StackInitException("SIP stack needs the controller, settings and accounts");
		}
		try {
			mSoundMgr = new SoundManager(settingsCtrl, controller);
			// The media button receiver reaches the sound manager through this static field.
			MediaButtonReceiver.mSoundManager = mSoundMgr;
			// The managers register themselves with the engine when they are created, so that
			// its callbacks find them from the first registration on.
			CallManager.getInstance();
			MwiManager.getInstance();
			SIPImManager.getInstance().init(settingsCtrl, controller);
			// Where the build offers video, the engine's video is on; the licence and the user's
			// settings decide per account and call (AccountsCtrl.isVideoEnabled).
			if (settingsCtrl.isFeatureAvailable(ESetting.FeatureVideo)) {
				VideoManager.getInstance().setVideoEnable(true);
			}
		} catch (RuntimeException e) {
			throw new StackInitException("SIP stack init failed", e);
		}
		mInitialized = true;
	}

	@Override
	public SoundManager getSoundMgr() {
		return mSoundMgr;
	}

	@Override
	public ICallManager getCallManger() {
		// Not held here. This goes through CallManager's own singleton, so it follows
		// CallManager.destroy.
		return CallManager.getInstance();
	}
}
