/*
 * Turns the screens' commands into CallManager requests, and turns CallManager's call state
 * callbacks back into a call list and a phone state that observers follow. An outgoing call picks
 * an account, builds a sip: URI through the dial plan and parks the display name and dialled user
 * in pending fields until the stack's first state for the new call id creates its record; an
 * incoming call's record comes from the stack and starts the ringtone. On disconnect the call's
 * statistics handler is finished, a call log entry and an analytics event are sent, and the list
 * is pruned, so observers see eCallEnded before eIdle. Native cellular calls, the wired headset
 * and the speaker or Bluetooth choice are kept in fields that hold, resume and route the VoIP
 * calls; mCalls is read and changed only under its own lock.
 */
package com.lanvino.common.controller.phone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.DialPlanHelper;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.SoundManager;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.click2call.Click2CallSopiClient;
import com.lanvino.common.util.genband.ssd.ImrnResponseDO;
import com.lanvino.common.util.genband.ssd.SingleStageDialingWamClient;
import com.lanvino.common.util.phone.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone controller: places, answers, holds, transfers and ends calls through the stack's
 * CallManager, keeps the list of current calls (updated from CallManager's call state events),
 * drives the phone state that the GUI follows, routes the call audio and writes a call log entry
 * when a call ends.
 */
public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents>
	implements IPhoneCtrlEvents, IPhoneCtrlCallStat, ICallStateObserver
{
	private static final String LOG_TAG = "PhoneController";

	/** Time after which the launcher alias that MainActivity switched off for the native dialer is switched on again. */
	private static final long PRI_DIALER_TIMEOUT = 5000;

	private IController mController;
	private Context mContext;
	private ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Runs the dialer alias timer and carries results of the calling mode worker thread and the
	 * statistics thread onto the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/** The current calls; getCall() hands out the records themselves, getCallListCopy() a copy of the list. */
	private final ArrayList<CallData> mCalls = new ArrayList<CallData>();
	/**
	 * One statistics handler per answered call, keyed by call id: created in onCallAnswered,
	 * removed and finished on disconnect, on a stack reset and on shutdown.
	 */
	private final Map<Integer, CallStatHandler> mCallStats = new HashMap<Integer, CallStatHandler>();

	/**
	 * The state last announced through setPhoneState; idle and onCallAnswered read it to avoid
	 * announcing again.
	 */
	private EPhoneState mPhoneState = EPhoneState.eIdle;
	private EPhoneAudioOutput mAudioOutput = EPhoneAudioOutput.eHandsetEarpiece;
	/**
	 * What toggleSpeakerphone returns to, and what tells setPhoneAudioOutput that Bluetooth is
	 * being left and must be released.
	 */
	private EPhoneAudioOutput mPrevAudioOutput = EPhoneAudioOutput.eHandsetEarpiece;
	/**
	 * Kept from ACTION_HEADSET_PLUG broadcasts; it decides whether resetPhoneAudioOutput picks the
	 * headset or the earpiece.
	 */
	private boolean mWiredHeadsetPlugged = false;

	/**
	 * The last TelephonyManager call state, compared with each new one so that only transitions
	 * act.
	 */
	private int mNativeCallState = TelephonyManager.CALL_STATE_IDLE;
	/**
	 * Set when an incoming call was disposed to this device's cellular number; cleared when the
	 * native call goes idle.
	 */
	private boolean mPushedToCell = false;
	private String mLastNativeDialedNumber;

	/**
	 * Null after a successful place; when placeCall returns false it holds the reason for the
	 * screens.
	 */
	private BriaError mLastError;
	/** Nothing dialled yet: an empty last number, which the dial pad's redial reads. */
	private String mLastCalled = "";
	private CallData mLastCall;
	/** Display name handed to call() for the call being placed; given to its record when the stack reports it. */
	private String mPendingDisplayName;
	/**
	 * The dialled number as typed, before the dial plan, used as the remote user of the record
	 * made for the call.
	 */
	private String mPendingRemoteUser;
	/**
	 * 0 unless the last call went out through a mobile data calling mode, then 100 or 101;
	 * rewritten on each place attempt that finds an account.
	 */
	private int mGenbandSpecificCallCode = 0;

	/**
	 * Non-null exactly while a ringtone plays; startRinging and stopRinging use it as the ringing
	 * flag.
	 */
	private Ringtone mRingtone;
	private PhoneStateListener mPhoneStateListener;

	private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast's "state" extra is 1 when a headset is plugged in; a missing extra
			// counts as unplugged.
			setWiredHeadsetIsPlugged(intent.getIntExtra("state", 0) == 1);
		}
	};

	private Runnable mPriDialerTimeout = new Runnable() {
		@Override
		public void run() {
			Log.d(LOG_TAG, "Native dialer timeout, enabling the call intercept alias again");
			// COMPONENT_ENABLED_STATE_DEFAULT returns the alias to the state of its manifest
			// entry; DONT_KILL_APP keeps the running app alive through the change.
			mContext.getPackageManager().setComponentEnabledSetting(
					new ComponentName(mContext.getPackageName(), "com.lanvino.voip.ui.MainActAlias"),
					PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
		}
	};

	public PhoneController(IController controller, Context context)
	{
		Log.d(LOG_TAG, "PhoneController constructor");
		mController = controller;
		mContext = context;
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();

		// Registered for call state callbacks and as the media button receiver's target before any
		// call can arrive; shutDown undoes each of these steps.
		CallManager.getInstance().attachObserver(this);
		MediaButtonReceiver.mPhoneController = this;

		// Registering for a sticky broadcast such as the headset plug also delivers its current
		// state, so the headset flag is right from the start.
		mContext.registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		listenToNativeCalls();
	}

	// ---------------------------------------------------------------------------------------
	// Native (cellular) calls
	// ---------------------------------------------------------------------------------------

	private void listenToNativeCalls()
	{
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service native calls are not followed and mNativeCallState stays
		// idle.
		if (tm == null) {
			return;
		}
		mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				onNativeCallStateChanged(state);
			}
		};
		try {
			// Following call state needs the phone state permission; without it listen throws, and
			// native calls are not followed.
			tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e) {
			Log.w(LOG_TAG, "No permission to follow native calls: " + e.getMessage());
		}
	}

	/**
	 * A native call that goes off hook puts the active VoIP calls on hold; they are resumed once
	 * the native call is over.
	 */
	private void onNativeCallStateChanged(int state)
	{
		// Only transitions act, so a repeated OFFHOOK holds nothing twice. Example: RINGING then
		// OFFHOOK holds two confirmed calls and marks both; the later OFFHOOK then IDLE resumes
		// the two and clears the marks.
		int previous = mNativeCallState;
		mNativeCallState = state;
		if (state == TelephonyManager.CALL_STATE_OFFHOOK && previous != TelephonyManager.CALL_STATE_OFFHOOK) {
			// A copy is walked, so the list may change while calls are held or resumed.
			for (CallData call : getCallListCopy()) {
				// Calls the user had already held are not marked, so they stay held when the
				// native call ends.
				if (call.getCallState() == ECallStates.STATE_CONFIRMED && !call.getOnHold()) {
					call.setForcedHoldByNativeCall(true);
					hold(call.getCallId());
				}
			}
		}
		else if (state == TelephonyManager.CALL_STATE_IDLE && previous != TelephonyManager.CALL_STATE_IDLE) {
			// A call pushed to the cell is over once the native call ends.
			mPushedToCell = false;
			for (CallData call : getCallListCopy()) {
				if (call.getForcedHoldByNativeCall()) {
					call.setForcedHoldByNativeCall(false);
					resume(call.getCallId());
				}
			}
			// Sent on every return to idle, whether or not a VoIP call was resumed.
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver a_observer) {
					a_observer.OnNativeCallTerminated();
				}
			});
		}
	}

	/**
	 * Hands a number to the system dialer (an emergency number, or a call the user wants on the
	 * cellular network).
	 */
	public static void directCallToNativeDialer(Activity activity, String number)
	{
		// ACTION_CALL dials at once without the dialer's confirm step, and needs the CALL_PHONE
		// permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
		intent.putExtra("ExtrasBroadcastKey", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	@Override
	public void dialNative(String number, boolean isForHotSpotApAndCmd)
	{
		Log.d(LOG_TAG, "dialNative " + number);
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
		intent.putExtra("ExtrasBroadcastKey", true);
		// FLAG_ACTIVITY_NEW_TASK lets an activity start from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	@Override
	public boolean isNativeCallInProgress()
	{
		// True while a native call is off hook (dialling, active or held), not while it only
		// rings.
		return mNativeCallState == TelephonyManager.CALL_STATE_OFFHOOK;
	}

	@Override
	public boolean isNativeCallRinging()
	{
		return mNativeCallState == TelephonyManager.CALL_STATE_RINGING;
	}

	@Override
	public boolean isPushedToCell()
	{
		return mPushedToCell;
	}

	@Override
	public void onNativeDialedNumber(String lastNativeDialedNumber)
	{
		mLastNativeDialedNumber = lastNativeDialedNumber;
	}

	@Override
	public void startTimerForPriDialer()
	{
		// Removing first restarts the timer: a second call within the 5000 ms moves the re-enable
		// to 5000 ms after the last call.
		mHandler.removeCallbacks(mPriDialerTimeout);
		mHandler.postDelayed(mPriDialerTimeout, PRI_DIALER_TIMEOUT);
	}

	// ---------------------------------------------------------------------------------------
	// Placing calls
	// ---------------------------------------------------------------------------------------

	private IAccountsCtrlActions getAccountsCtrl()
	{
		return mController.getAccountsCtrl().getEvents();
	}

	/**
	 * The named account, or the primary one, or else the first registered account.
	 */
	private Account findAccount(String accountName)
	{
		// An empty name skips the lookup. Example: a named account that exists but is unregistered
		// gives way to the first registered account in getAccounts order; if none is registered,
		// the named or primary account is returned unregistered, and callers check its
		// registration.
		IAccountsCtrlActions accounts = getAccountsCtrl();
		Account account = TextUtils.isEmpty(accountName) ? null : accounts.getAccount(accountName);
		if (account == null) {
			account = accounts.getPrimaryAccount();
		}
		if (account == null || !account.getAccountStatus().isRegistered()) {
			for (Account acc : accounts.getAccounts()) {
				if (acc.getAccountStatus().isRegistered()) {
					return acc;
				}
			}
		}
		return account;
	}

	private boolean placeCall(String dialString, String accountName, String displayName, boolean video)
	{
		// Cleared first, so a success leaves no error from an earlier attempt.
		mLastError = null;
		if (TextUtils.isEmpty(dialString)) {
			mLastError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -1, Utils.getResourceString("tPhoneTabCallFailed"));
			return false;
		}
		Account account = findAccount(accountName);
		// The mobile data calling modes are tried before the registration check, so they can place
		// a call on an account that is not registered.
		if (account != null && placeCallInMobileDataMode(dialString.trim(), account)) {
			return true;
		}
		if (account == null || !account.getAccountStatus().isRegistered()) {
			Log.w(LOG_TAG, "No registered account to place the call");
			mLastError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -1, Utils.getResourceString("tNoActiveAccount"));
			return false;
		}

		String number = dialString.trim();
		String uri;
		// An address with @ is used as given, with sip: put in front only if it has no scheme;
		// anything else goes through the account's dial plan and gets the account's domain.
		// Example: "5551234" whose dial plan gives "95551234" on domain d becomes sip:95551234@d.
		if (number.contains("@")) {
			uri = (number.startsWith("sip:") || number.startsWith("sips:")) ? number : "sip:" + number;
		}
		else {
			String dialed = DialPlanHelper.applyDialPlan(number, account);
			// An empty dial plan result falls back to the trimmed number.
			uri = "sip:" + (TextUtils.isEmpty(dialed) ? number : dialed) + "@" + account.getDomain();
		}
		Log.i(LOG_TAG, "call " + number + " as " + uri + " on " + account.getNickname());

		// Set before dial so they are in place when the stack reports the new call; cleared on
		// failure so the next call does not take them.
		mPendingDisplayName = displayName;
		mPendingRemoteUser = number;
		int rc = CallManager.getInstance().dial(uri, account.getNickname(), video);
		// A result above zero is success; zero or below fails the call and becomes the error's
		// code.
		if (rc <= 0) {
			mPendingDisplayName = null;
			mPendingRemoteUser = null;
			mLastError = new BriaError(BriaError.EErrorType.EERROR_SIP, rc, Utils.getResourceString("tPhoneTabCallFailed"));
			return false;
		}
		// Only a successful dial changes the number that redial reads.
		mLastCalled = number;
		return true;
	}

	/**
	 * On mobile data, the account's calling mode 101 (click to call) has the SOPI server
	 * place the call, and mode 100 (single stage dialing) gets a routing number from the WAM server
	 * that the phone's own dialer then calls; both run off the main thread. The mode is kept as the
	 * code that the screens read. Any other mode or network: false, the call goes out over VoIP.
	 */
	private boolean placeCallInMobileDataMode(final String number, final Account account)
	{
		EConnType connection = mController.getNetworkCtrl().getEvents().getConnectionStatus();
		// Example: on CellHighSpeed with the settings flag on and mode 101 the code becomes 101
		// and the call goes out by click to call; on any other connection type or mode the code is
		// reset to 0 and the VoIP path runs.
		final int mode = account.getInt(EAccSetting.GenbandMobileDataCallingMode);
		boolean mobileData = connection == EConnType.CellHighSpeed || connection == EConnType.CellLowSpeed;
		mGenbandSpecificCallCode = (mSettingsCtrl.genbandEnabled() && mobileData && (mode == 100 || mode == 101)) ? mode : 0;
		if (mGenbandSpecificCallCode == 0) {
			return false;
		}
		// User, user agent and mode are read here on the main thread; the worker gets them as
		// final copies.
		final String user = account.getUserName() + "@" + account.getDomain();
		final String userAgent = LocalString.getBrandedString(mSettingsCtrl.getStr(ESetting.HttpUserAgent));
		Log.i(LOG_TAG, "call " + number + " in mobile data calling mode " + mode + " on " + account.getNickname());
		// The server requests run on a thread of their own; their outcome comes back through
		// mHandler to the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// In mode 101 the server places the call itself, so nothing is dialled on the
					// device.
					if (mode == 101) {
						Click2CallSopiClient.placeCall(user, account.getPassword(), account.getStr(EAccSetting.GenbandAccSopiServer),
								account.getStr(EAccSetting.GenbandMobileDn), number, userAgent, account.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify));
						return;
					}
					ImrnResponseDO response = new ImrnResponseDO();
					SingleStageDialingWamClient.placeCall(user, account.getPassword(), account.getStr(EAccSetting.GenbandAccWamUrl),
							account.getStr(EAccSetting.GenbandAccImrnRealm), account.getStr(EAccSetting.GenbandMobileDn), number, userAgent,
							account.getBool(EAccSetting.GenbandAccIgnoreWamCertVerify), response);
					// Mode 100: the routing number from the server's response is dialled over the
					// cellular network, on the main thread.
					final String routingNumber = response.getImrn();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dialNative(routingNumber, false);
						}
					});
				} catch (final GenbandException e) {
					Log.w(LOG_TAG, "Call in calling mode " + mode + " failed: " + e.getMessage());
					// A failure shows the exception's message through the observers; no call
					// record is made, since the stack never sees the call.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							displayMessage(e.getMessage());
						}
					});
				}
			}
		}, "CallingModeCall").start();
		// True and the redial number come as soon as the thread starts, before any server has
		// answered.
		mLastCalled = number;
		return true;
	}

	@Override
	public boolean call(String dialString, String accountName)
	{
		return placeCall(dialString, accountName, null, false);
	}

	/**
	 * The third argument is the name to show for the called party (the contact's display name
	 * that the screens pass).
	 */
	@Override
	public boolean call(String dialString, String accountName, String extension)
	{
		return placeCall(dialString, accountName, extension, false);
	}

	@Override
	public boolean callVideo(String dialString, String accountName)
	{
		return placeCall(dialString, accountName, null, true);
	}

	@Override
	public boolean callVideo(String dialString, String accountName, String extension)
	{
		return placeCall(dialString, accountName, extension, true);
	}

	/**
	 * Dials the number behind the custom calling prefix of the settings; the third argument is
	 * the display name that the screens pass.
	 */
	@Override
	public boolean prefixCall(String dialString, String accountName, String sPrefix)
	{
		String prefix = mSettingsCtrl.getStr(ESetting.CustomPrefixCallingNumber);
		// A missing prefix setting counts as empty. Example: prefix "*67" and "5551234" send
		// "*675551234" through placeCall, where the dial plan may change it further.
		return placeCall((prefix == null ? "" : prefix) + dialString, accountName, sPrefix, false);
	}

	@Override
	public void callBack(String dialString)
	{
		// The empty account name lets findAccount pick the primary or first registered account.
		call(dialString, "");
	}

	@Override
	public boolean grabCall(String dialString, String accountName)
	{
		return call(dialString, accountName);
	}

	@Override
	public String getVoiceMailNumber(String accountName)
	{
		Account account = findAccount(accountName);
		// Null when no account is found; findAccount falls back as for a call.
		return account != null ? account.getVoiceMailNumber() : null;
	}

	@Override
	public String callVoiceMail(String accountName)
	{
		String number = getVoiceMailNumber(accountName);
		// Null when the account has no voicemail number or the call could not be placed; otherwise
		// the number that was dialled.
		if (TextUtils.isEmpty(number) || !call(number, accountName)) {
			return null;
		}
		return number;
	}

	// ---------------------------------------------------------------------------------------
	// Call control
	// ---------------------------------------------------------------------------------------

	@Override
	public void incomingVoipCallAccepted(int callId)
	{
		CallData call = getCall(callId);
		if (call == null) {
			Log.w(LOG_TAG, "incomingVoipCallAccepted: no call " + callId);
			return;
		}
		// Ringing stops as accepted before the answer is sent; the answer carries video only when
		// the call's account has video enabled.
		stopRinging(true);
		Account account = findAccount(call.getAccountNickname());
		boolean video = account != null && getAccountsCtrl().isVideoEnabled(account);
		CallManager.getInstance().answerCall(callId, video, false);
	}

	@Override
	public void incomingVoipCallDeclined(int callId)
	{
		CallData call = getCall(callId);
		if (call != null) {
			// Marked before the busy hangup, so the disconnect's log entry is a rejection and not
			// a missed call.
			call.setCallRejected(true);
		}
		stopRinging(false);
		CallManager.getInstance().hangupCallBusy(callId);
	}

	@Override
	public boolean disposeIncomingCall(int callId, ECallDispositionMode eMode, boolean pluggedIn)
	{
		CallData call = getCall(callId);
		if (call == null) {
			return false;
		}
		// Pushing to the cell hands the call to this device's own cellular number.
		String pushCellNumber = null;
		// Only a push to the cell needs a number; reading the line number may need a permission,
		// and without it null is passed on.
		if (eMode == ECallDispositionMode.pushCell) {
			try {
				TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				pushCellNumber = tm != null ? tm.getLine1Number() : null;
			} catch (SecurityException e) {
				Log.w(LOG_TAG, "No permission to read the cellular number");
			}
		}
		// The mode goes to the stack as its ordinal, so the enum's order must match what the stack
		// expects.
		boolean result = CallManager.getInstance().incomingCallDisposition(callId, eMode.ordinal(), pushCellNumber);
		// The flags change only when the stack took the disposition; sendVM makes the later log
		// entry a voicemail one.
		if (result) {
			stopRinging(false);
			call.setCallDispositionVM(eMode == ECallDispositionMode.sendVM);
			mPushedToCell = (eMode == ECallDispositionMode.pushCell);
		}
		return result;
	}

	@Override
	public boolean hold(int nCallID)
	{
		CallData call = getCall(nCallID);
		// An unknown call or one already held gives false at once, without asking the stack.
		if (call == null || call.getOnHold()) {
			return false;
		}
		return CallManager.getInstance().holdCall(nCallID);
	}

	@Override
	public boolean resume(int nCallID)
	{
		CallData call = getCall(nCallID);
		// Likewise a call that is not held is not resumed.
		if (call == null || !call.getOnHold()) {
			return false;
		}
		return CallManager.getInstance().resumeCall(nCallID);
	}

	@Override
	public int hangup(int callID)
	{
		CallData call = getCall(callID);
		if (call != null) {
			// The flag set before the hangup lets writeCommLog tell an outgoing call cancelled
			// here from one the far end ended.
			call.setHangupRequested(true);
			// A ringing incoming call is silenced here at once rather than when the stack reports
			// the disconnect.
			if (call.getCallState() == ECallStates.STATE_INCOMING) {
				stopRinging(false);
			}
		}
		return CallManager.getInstance().hangupCall(callID);
	}

	@Override
	public boolean hangupAll()
	{
		// Every call, ended or not, is marked, so each outgoing one still unanswered logs as
		// cancelled.
		for (CallData call : getCallListCopy()) {
			call.setHangupRequested(true);
		}
		stopRinging(false);
		return CallManager.getInstance().hangupAllCalls();
	}

	@Override
	public void transfer(int nCallID, String newDialString, String accountName)
	{
		// Example: "555 1234" with formatting on becomes "5551234", then the dial plan and domain
		// give sip:<dialled>@<domain>. Without an account the domain is not added, giving
		// sip:5551234; an address with @ only gets sip: if it lacks a scheme.
		String uri = newDialString.trim();
		if (!uri.contains("@")) {
			if (mSettingsCtrl.getBool(ESetting.FeaturePhoneNumberFormatting)) {
				// The add-call pad shows the number formatted; its separators go, as when it adds a call.
				uri = android.telephony.PhoneNumberUtils.stripSeparators(uri);
			}
			Account account = findAccount(accountName);
			if (account != null) {
				String dialed = DialPlanHelper.applyDialPlan(uri, account);
				uri = (TextUtils.isEmpty(dialed) ? uri : dialed) + "@" + account.getDomain();
			}
		}
		if (!uri.startsWith("sip:") && !uri.startsWith("sips:")) {
			uri = "sip:" + uri;
		}
		CallData call = getCall(nCallID);
		if (call != null) {
			// The target URI is kept on the record for the screens; the transfer's outcome arrives
			// later through OnTransferStatus.
			call.setmTransferUri(uri);
		}
		CallManager.getInstance().transferCall(nCallID, uri);
	}

	@Override
	public void transferReplace(int nCallIdToTransfer, int replacesCallId)
	{
		CallManager.getInstance().transferWithReplaces(nCallIdToTransfer, replacesCallId);
	}

	/**
	 * Joins two calls: a held one is resumed first, then the media of both are connected.
	 */
	@Override
	public void conference(int callID1, int callID2)
	{
		CallData call1 = getCall(callID1);
		CallData call2 = getCall(callID2);
		if (call1 == null || call2 == null) {
			return;
		}
		for (CallData call : new CallData[] { call1, call2 }) {
			// Each call keeps whether it was held before the join; a held one is resumed straight
			// through CallManager, past the checks in resume().
			call.setPreConfHold(call.getOnHold());
			if (call.getOnHold()) {
				CallManager.getInstance().resumeCall(call.getCallId());
			}
		}
		// Only a successful media join sets the conference flags and notifies; on failure the
		// resumed calls stay resumed.
		if (CallManager.getInstance().connectCallMedia(callID1, callID2)) {
			call1.setInConference(true);
			call2.setInConference(true);
			fireOnCallDataUpdated(call1);
			fireOnCallDataUpdated(call2);
			// The screens switch to the conference layout on the in-call state.
			setPhoneState(EPhoneState.eInCall);
		}
	}

	@Override
	public void splitConference(int callIdToSplitOut, int callId2)
	{
		// The stack is asked first; the records' conference flags are then cleared for both ids
		// found.
		CallManager.getInstance().splitConference(callIdToSplitOut, callId2);
		for (int id : new int[] { callIdToSplitOut, callId2 }) {
			CallData call = getCall(id);
			if (call != null) {
				call.setInConference(false);
				fireOnCallDataUpdated(call);
			}
		}
		// Announced again so the screens leave the conference layout.
		setPhoneState(EPhoneState.eInCall);
	}

	/**
	 * Holds the active call and resumes the held one.
	 */
	@Override
	public void swap()
	{
		CallData active = null;
		CallData held = null;
		// With several calls, the last held and the last confirmed one in list order are picked;
		// with no held call only the active one is held, and with no confirmed call only the held
		// one is resumed.
		for (CallData call : getCallListCopy()) {
			if (call.getOnHold()) {
				held = call;
			} else if (call.getCallState() == ECallStates.STATE_CONFIRMED) {
				active = call;
			}
		}
		if (active != null) {
			hold(active.getCallId());
		}
		if (held != null) {
			resume(held.getCallId());
		}
	}

	@Override
	public void sendDtmf(int callID, String sDtmfString)
	{
		// RFC is used when there is no call, no account or no DTMF type set on the account.
		EDtmfType type = EDtmfType.RFC;
		CallData call = getCall(callID);
		Account account = call != null ? findAccount(call.getAccountNickname()) : null;
		if (account != null && account.getEnum(EAccSetting.DtmfType, EDtmfType.class) != null) {
			type = (EDtmfType) account.getEnum(EAccSetting.DtmfType, EDtmfType.class);
		}
		CallManager.getInstance().sendDtmf(callID, sDtmfString, type);
	}

	@Override
	public boolean isAudioMediaActive(int nCallID)
	{
		return CallManager.getInstance().isAudioActiveForCall(nCallID);
	}

	@Override
	public boolean tryToFixAudio(CallData cd, INetworkCtrlObserver.EConnType eventConnType)
	{
		// Only a live call can be re-offered on the new network; the stack renews its media when
		// the call is held and resumed.
		if (cd == null || getCall(cd.getCallId()) == null || cd.getCallState() != ECallStates.STATE_CONFIRMED) {
			return false;
		}
		// Both steps must succeed for true; a failed hold skips the resume, since the second call
		// runs only after the first returns true.
		return CallManager.getInstance().holdCall(cd.getCallId()) && CallManager.getInstance().resumeCall(cd.getCallId());
	}

	@Override
	public void doNotFixAudio(INetworkCtrlObserver.EConnType eventConnType)
	{
		Log.d(LOG_TAG, "doNotFixAudio " + eventConnType);
	}

	// ---------------------------------------------------------------------------------------
	// Call list and phone state
	// ---------------------------------------------------------------------------------------

	@Override
	public void resetPhoneState(EPhoneState eNewState)
	{
		// Observers hear of it, as the enum's contract says: the phone UI controller keeps its
		// UI-only states (add call, video) and the screens follow it.
		setPhoneState(eNewState);
	}

	private void setPhoneState(final EPhoneState state)
	{
		// The field is set before observers run, so an observer reading the state sees the new
		// one; every call notifies, even when the state is unchanged.
		mPhoneState = state;
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver a_observer) {
				a_observer.OnPhoneStateChanged(state);
			}
		});
	}

	@Override
	public ArrayList<CallData> getCallListCopy()
	{
		// A snapshot taken under the lock; the CallData objects in it are the live records, not
		// copies.
		synchronized (mCalls) {
			return new ArrayList<CallData>(mCalls);
		}
	}

	@Override
	public CallData getCall(int callId)
	{
		// Linear search under the lock; gives the live record, or null for an unknown id.
		synchronized (mCalls) {
			for (CallData call : mCalls) {
				if (call.getCallId() == callId) {
					return call;
				}
			}
		}
		return null;
	}

	@Override
	public int getCallCount()
	{
		synchronized (mCalls) {
			return mCalls.size();
		}
	}

	@Override
	public int getOngoingCallCount()
	{
		int count = 0;
		for (CallData call : getCallListCopy()) {
			// Ended calls stay in the list until idle removes them, so they are not counted here.
			if (call.getCallState() != ECallStates.STATE_DISCONNECTED) {
				count++;
			}
		}
		return count;
	}

	@Override
	public ArrayList<CallData> getCallsForAccount(String sAccount)
	{
		ArrayList<CallData> result = new ArrayList<CallData>();
		for (CallData call : getCallListCopy()) {
			// Calls with no account nickname never match; the nickname must equal sAccount
			// exactly.
			if (call.getAccountNickname() != null && call.getAccountNickname().equals(sAccount)) {
				result.add(call);
			}
		}
		return result;
	}

	@Override
	public boolean isIncomingCallInProgress()
	{
		for (CallData call : getCallListCopy()) {
			// True while any call in the list is still ringing, answered or not.
			if (call.getCallState() == ECallStates.STATE_INCOMING) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops an ended call from the list (-1: every ended call); with no call left the phone goes
	 * idle.
	 */
	@Override
	public void idle(int callId)
	{
		synchronized (mCalls) {
			// Walks backwards so that removing index i leaves the indices still to visit
			// unchanged. Example: -1 with [A disconnected, B confirmed] removes A only; an id
			// removes that call whatever its state.
			for (int i = mCalls.size() - 1; i >= 0; i--) {
				CallData call = mCalls.get(i);
				if ((callId == -1 && call.getCallState() == ECallStates.STATE_DISCONNECTED) || call.getCallId() == callId) {
					mCalls.remove(i);
				}
			}
		}
		// Read after the lock is released, through getCallCount, which takes it again.
		if (getCallCount() == 0 && mPhoneState != EPhoneState.eIdle) {
			setPhoneState(EPhoneState.eIdle);
		}
	}

	@Override
	public String getLastCalled()
	{
		return mLastCalled;
	}

	@Override
	public CallData getLastCall()
	{
		return mLastCall;
	}

	@Override
	public BriaError getLastError()
	{
		return mLastError;
	}

	@Override
	public int getGenbandSpecificCallCode()
	{
		return mGenbandSpecificCallCode;
	}

	/**
	 * The call state machine: CallManager reports each state of a call (incoming, calling,
	 * early, connecting, confirmed, on hold, disconnected, reset); the record of the call is
	 * created or updated, and the phone state follows.
	 */
	@Override
	public void OnCallStateChange(ECallStates eState, CallData callData)
	{
		// callData is the stack's report; for a known call its fields are copied onto the
		// controller's own record.
		Log.d(LOG_TAG, "OnCallStateChange " + eState + " call " + callData.getCallId());
		switch (eState) {
		// After a stack reset every record and statistics handler goes and the phone idles, with
		// no call log entries.
		case STATE_RESET:
			synchronized (mCalls) {
				mCalls.clear();
			}
			stopAllCallStats();
			stopRinging(false);
			setPhoneState(EPhoneState.eIdle);
			return;
		// An outgoing attempt is not recorded; the first real state for the call id creates the
		// record.
		case STATE_ATTEMPT_OUTCALL:
			return;
		case STATE_INCOMING:
			onIncomingCall(callData);
			return;
		case STATE_DISCONNECTED:
			onCallDisconnected(callData);
			return;
		default:
			break;
		}

		CallData call = getCall(callData.getCallId());
		if (call == null) {
			// A hold report for an unknown call is dropped instead of making a record.
			if (eState == ECallStates.STATE_ON_HOLD) {
				return;
			}
			// A call that this controller placed: the stack reports it from its first state on.
			call = new CallData(callData.getCallId(), callData.getRemoteUri(), mPendingRemoteUser == null ? "" : mPendingRemoteUser);
			// Direction 0 is outgoing and 1 incoming, as writeCommLog reads them.
			call.setDirection(0);
			call.setAccountNickname(callData.getAccountNickname());
			if (!TextUtils.isEmpty(mPendingDisplayName)) {
				call.setContactDisplayName(mPendingDisplayName);
			}
			// The pending values are used once and cleared.
			mPendingDisplayName = null;
			mPendingRemoteUser = null;
			// STATE_NULL as a starting point, so the previous state stored below is NULL for the
			// first report.
			call.setCallState(ECallStates.STATE_NULL);
			synchronized (mCalls) {
				mCalls.add(call);
			}
			// Announced for a second call too: the screens pick the one- or two-call layout on it.
			setPhoneState(EPhoneState.eInCall);
		}

		ECallStates previous = call.getCallState();
		call.setPrevCallState(previous);
		call.setCallState(eState);
		// Any state other than ON_HOLD clears the hold flag, so a call resumed to CONFIRMED no
		// longer counts as held.
		call.setOnHold(eState == ECallStates.STATE_ON_HOLD);
		call.setRemoteHold(callData.getRemoteHold());
		call.setVideoRemoteHold(callData.getVideoRemoteHold());
		// Codec and encryption are taken only when the report names a codec, and status only when
		// its code is nonzero, so later reports without them keep the earlier values.
		if (!TextUtils.isEmpty(callData.getMediaCodec())) {
			call.setMediaCodec(callData.getMediaCodec());
			call.setIsEncrypted(callData.getIsEncrypted());
		}
		if (callData.getStatusCode() != 0) {
			call.setStatusCode(callData.getStatusCode());
			call.setStatusText(callData.getStatusText());
		}

		// An answer time of 0 marks the first CONFIRMED; a call resumed back to CONFIRMED is not
		// answered again.
		if (eState == ECallStates.STATE_CONFIRMED && call.getCallAnswerTimestamp() == 0) {
			onCallAnswered(call);
		}
		fireOnCallDataUpdated(call);
	}

	private void onIncomingCall(CallData callData)
	{
		// The stack's own CallData object becomes the record.
		CallData call = callData;
		call.setDirection(1);
		call.setCallState(ECallStates.STATE_INCOMING);
		synchronized (mCalls) {
			mCalls.add(call);
		}
		// A second incoming call while one rings keeps the first ringtone, as startRinging returns
		// early.
		startRinging();
		// Observers wake the screen and lift the keyguard first, then get the call and the
		// incoming state, and last bring the GUI forward.
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver a_observer) {
				a_observer.OnPowerManagerActivate();
				a_observer.OnKeyguardDisable();
			}
		});
		fireOnCallDataUpdated(call);
		setPhoneState(EPhoneState.eIncomingVoipCall);
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver a_observer) {
				a_observer.OnBringGuiToForegroundDueToIncomingCall();
			}
		});
	}

	private void onCallAnswered(CallData call)
	{
		// The answer time is what writeCommLog measures the duration from and what marks a call as
		// answered.
		call.setCallAnswerTimestamp(System.currentTimeMillis());
		stopRinging(true);
		CallManager.initAudioForCall();
		// One handler per call id; a second answer of the same id keeps the existing handler.
		synchronized (mCallStats) {
			if (!mCallStats.containsKey(call.getCallId())) {
				mCallStats.put(call.getCallId(), new CallStatHandler(call.getCallId(), this));
			}
		}
		if (mPhoneState != EPhoneState.eInCall) {
			setPhoneState(EPhoneState.eInCall);
		}
	}

	private void onCallDisconnected(CallData callData)
	{
		// A disconnect for a call with no record is ignored, so it writes no log entry.
		final CallData call = getCall(callData.getCallId());
		if (call == null) {
			return;
		}
		// Read before the state is overwritten: a call still ringing when it ends is the missed
		// case.
		boolean wasIncomingRinging = call.getCallState() == ECallStates.STATE_INCOMING;
		call.setPrevCallState(call.getCallState());
		call.setCallState(ECallStates.STATE_DISCONNECTED);
		call.setStatusCode(callData.getStatusCode());
		call.setStatusText(callData.getStatusText());
		call.setCallDisconnectTimestamp(System.currentTimeMillis());
		if (wasIncomingRinging) {
			stopRinging(false);
		}
		// Set before any state change, so observers can read the ended call on eCallEnded.
		mLastCall = call;

		boolean goodQuality = false;
		CallStatHandler stats;
		// Removed under the lock, then read and finished outside it; quality is read before
		// finishCall.
		synchronized (mCallStats) {
			stats = mCallStats.remove(call.getCallId());
		}
		if (stats != null) {
			goodQuality = stats.goodQualityProven();
			stats.finishCall();
		}

		writeCommLog(call, wasIncomingRinging);
		// The ended call goes to the analytics controller, with the engine's final voice quality report.
		AnalyticsData analytics = new AnalyticsData(EAnalyticsEvents.EAnalyticsEvent_CallEnd);
		analytics.setParam("callData", call);
		analytics.setParam("vqmReport", CallManager.getInstance().getVQmonFinalReport(call.getCallId()));
		mController.getAnalyticsCtrl().getEvents().collectAnalyticsData(analytics);
		fireOnCallDataUpdated(call);

		// Example: of two calls one ends, the other is still ongoing, so only this call is dropped
		// and the state becomes eInCall, or eIncomingVoipCall if the other still rings. When the
		// last call ends, audio is restored, eCallEnded is sent, and idle(-1) clears the ended
		// records and sends eIdle.
		if (getOngoingCallCount() == 0) {
			CallManager.restoreAudioForCall();
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver a_observer) {
					a_observer.OnPowerManagerDeactivate();
					a_observer.OnKeyguardEnable();
				}
			});
			// Observers read the ended call (getLastCall) on eCallEnded, then the phone idles.
			setPhoneState(EPhoneState.eCallEnded);
			idle(-1);
		}
		else {
			idle(call.getCallId());
			setPhoneState(isIncomingCallInProgress() ? EPhoneState.eIncomingVoipCall : EPhoneState.eInCall);
		}
		// Reported after the state change, and only when the handler proved good quality.
		if (goodQuality) {
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver a_observer) {
					a_observer.OnGoodQualityProven();
				}
			});
		}
	}

	private void writeCommLog(CallData call, boolean missed)
	{
		// A call marked to suppress logging writes no entry and raises no missed call notice.
		if (call.isSuppressLog()) {
			return;
		}
		final CommLog log = new CommLog();
		log.setDirection(call.getDirection());
		// The entry's time is when the call started, not when it was answered.
		log.setTime(new Date(call.getCallStartTimestamp()));
		log.setRemoteExtension(call.getRemoteUser());
		// A contact name wins over the name the remote side sent.
		log.setRemoteName(TextUtils.isEmpty(call.getContactDisplayName()) ? call.getRemoteDisplayName() : call.getContactDisplayName());
		log.setAccountNickname(call.getAccountNickname());
		log.setOrigCallId(call.getCallId());
		log.setForwardTo(call.getForwardTo());
		Account account = findAccount(call.getAccountNickname());
		if (account != null) {
			log.setAccountDomain(account.getDomain());
			log.setAccountUsername(account.getUserName());
		}
		ICommLog.ECallStatus status;
		// The checks run in order and the first match wins. Example: an incoming call answered at
		// 10 000 ms and ended at 135 400 ms is ANSWERED with 125 s, the division dropping the
		// rest; an outgoing call hung up here before answer is CANCELLED; an incoming call that
		// stops ringing with no answer, disposition or rejection is MISSED.
		if (call.getCallAnswerTimestamp() != 0) {
			status = ICommLog.ECallStatus.CALL_STATUS_ANSWERED;
			log.setCallDuration((call.getCallDisconnectTimestamp() - call.getCallAnswerTimestamp()) / 1000);
		} else if (call.isCallDispositionVM()) {
			status = ICommLog.ECallStatus.CALL_STATUS_VM;
		} else if (call.getCallRejected()) {
			status = ICommLog.ECallStatus.CALL_STATUS_REJECTED;
		} else if (missed && call.getDirection() == 1 && !call.isSuppressMissedCall()) {
			status = ICommLog.ECallStatus.CALL_STATUS_MISSED;
		} else if (call.getDirection() == 0 && call.isHangupRequested()) {
			status = ICommLog.ECallStatus.CALL_STATUS_CANCELLED;
		} else {
			status = ICommLog.ECallStatus.CALL_STATUS_TERMINATED;
		}
		log.setCallStatus(status);
		// The status also goes on the entry as its ordinal number.
		log.setStatus(status.ordinal());
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver a_observer) {
				a_observer.OnNewCommLog(log);
			}
		});
		// Only a missed call raises the separate missed call notice.
		if (status == ICommLog.ECallStatus.CALL_STATUS_MISSED) {
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver a_observer) {
					a_observer.OnMissedCall();
				}
			});
		}
	}

	private void stopAllCallStats()
	{
		// Each handler is finished and the map emptied under one lock, so none stays running.
		synchronized (mCallStats) {
			for (CallStatHandler stats : mCallStats.values()) {
				stats.finishCall();
			}
			mCallStats.clear();
		}
	}

	@Override
	public void OnCallVideoStateChange(CallData.EVideoState eState, final CallData callData)
	{
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver a_observer) {
				a_observer.OnCallVideoStateChanged(callData);
			}
		});
	}

	@Override
	public void OnIncomingDtmf(int digit, int s_session)
	{
		Log.d(LOG_TAG, "Incoming DTMF " + digit + " on call " + s_session);
	}

	/** CallManager hands the call id first, then the transfer's status code. */
	@Override
	public void OnTransferStatus(int callId, int statusCode)
	{
		// An unknown call id is ignored; a known one keeps the status code and observers are told.
		CallData call = getCall(callId);
		if (call != null) {
			call.setTransferStatus(statusCode);
			fireOnCallDataUpdated(call);
		}
	}

	@Override
	public void displayMessage(final String message)
	{
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver a_observer) {
				a_observer.OnDisplayMessage(message);
			}
		});
	}

	private void fireOnCallDataUpdated(final CallData call)
	{
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver a_observer) {
				a_observer.OnCallDataUpdated(call);
			}
		});
	}

	// ---------------------------------------------------------------------------------------
	// Ringing
	// ---------------------------------------------------------------------------------------

	private SoundManager getSoundMgr()
	{
		return SipStackManager.getInstance().getSoundMgr();
	}

	private void startRinging()
	{
		// Returns early while a ringtone plays, so a second incoming call does not start a second
		// one.
		if (mRingtone != null) {
			return;
		}
		SoundManager soundMgr = getSoundMgr();
		if (soundMgr != null) {
			// Audio is set up for the ringtone before it plays; stopRinging undoes this.
			soundMgr.initAudioForRingtone();
		}
		// With no default ringtone nothing plays and mRingtone stays null, so stopRinging then
		// skips the audio restore as well.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
		mRingtone = uri != null ? RingtoneManager.getRingtone(mContext, uri) : null;
		if (mRingtone != null) {
			mRingtone.play();
		}
	}

	private void stopRinging(boolean callAccepted)
	{
		// The audio is restored only if a ringtone was playing; callAccepted tells the sound
		// manager whether a call goes on after the ring.
		boolean wasRinging = mRingtone != null;
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
		SoundManager soundMgr = getSoundMgr();
		if (wasRinging && soundMgr != null) {
			soundMgr.restoreAudioAfterRingtone(callAccepted);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Audio
	// ---------------------------------------------------------------------------------------

	@Override
	public EPhoneAudioOutput getPhoneAudioOutput()
	{
		return mAudioOutput;
	}

	@Override
	public EPhoneAudioOutput getPreviousPhoneAudioOutput()
	{
		return mPrevAudioOutput;
	}

	@Override
	public void setPhoneAudioOutput(EPhoneAudioOutput eOutput)
	{
		// The same output again does nothing, so mPrevAudioOutput keeps the output before the last
		// real change.
		if (eOutput == mAudioOutput) {
			return;
		}
		mPrevAudioOutput = mAudioOutput;
		mAudioOutput = eOutput;
		SoundManager soundMgr = getSoundMgr();
		// The Bluetooth controller may be absent, and then only the speaker flag changes.
		IBluetoothCtrlActions bluetooth = mController.getBluetoothCtrl() != null
				? mController.getBluetoothCtrl().getEvents() : null;
		// Moving to Bluetooth acquires it, moving away from it releases it; other changes leave
		// Bluetooth alone.
		if (eOutput == EPhoneAudioOutput.eBluetooth) {
			if (bluetooth != null) {
				bluetooth.acquireBluetooth(false);
			}
		} else if (mPrevAudioOutput == EPhoneAudioOutput.eBluetooth && bluetooth != null) {
			bluetooth.releaseBluetooth(true);
		}
		if (soundMgr != null) {
			// The speaker is on only for eSpeakerPhone, so any other choice, Bluetooth too, turns
			// it off.
			soundMgr.setSpeakerphoneOn(eOutput == EPhoneAudioOutput.eSpeakerPhone);
		}
	}

	@Override
	public void resetPhoneAudioOutput()
	{
		// Chosen from the headset flag alone, whatever output was in use.
		setPhoneAudioOutput(mWiredHeadsetPlugged ? EPhoneAudioOutput.eWiredHeadset : EPhoneAudioOutput.eHandsetEarpiece);
	}

	@Override
	public boolean toggleSpeakerphone()
	{
		// Turning the speaker off goes back to the output used before it. Example: earpiece,
		// toggle, speaker, toggle, earpiece again. The result says whether the speaker is now on.
		if (mAudioOutput == EPhoneAudioOutput.eSpeakerPhone) {
			EPhoneAudioOutput back = mPrevAudioOutput == EPhoneAudioOutput.eSpeakerPhone ? EPhoneAudioOutput.eHandsetEarpiece : mPrevAudioOutput;
			setPhoneAudioOutput(back);
			return false;
		}
		setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
		return true;
	}

	@Override
	public boolean isWiredHeadsetOn()
	{
		// SoundManager.isWiredHeadsetOn asks here: the headset receiver's state is the answer.
		return mWiredHeadsetPlugged;
	}

	@Override
	public boolean getWiredHeadsetIsPlugged()
	{
		return mWiredHeadsetPlugged;
	}

	@Override
	public void setWiredHeadsetIsPlugged(final boolean isPlugged)
	{
		// A repeated broadcast with the same state does nothing and notifies no one.
		if (mWiredHeadsetPlugged == isPlugged) {
			return;
		}
		mWiredHeadsetPlugged = isPlugged;
		// Plugging in moves the audio only off the earpiece, and unplugging only off the headset;
		// speaker and Bluetooth are kept.
		if (isPlugged && mAudioOutput == EPhoneAudioOutput.eHandsetEarpiece) {
			setPhoneAudioOutput(EPhoneAudioOutput.eWiredHeadset);
		} else if (!isPlugged && mAudioOutput == EPhoneAudioOutput.eWiredHeadset) {
			setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
		}
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver a_observer) {
				a_observer.OnWiredHeadsetStateChanged(isPlugged);
			}
		});
	}

	@Override
	public void checkAudioOutput()
	{
		SoundManager soundMgr = getSoundMgr();
		if (soundMgr != null) {
			soundMgr.checkAudioOutput();
		}
	}

	@Override
	public void onAudioStreamChanged(final int newStream)
	{
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver a_observer) {
				a_observer.onAudioStreamChanged(newStream);
			}
		});
	}

	@Override
	public void changeVolume(float percent)
	{
		// The value goes to the stack unchanged; its range is the stack's.
		CallManager.getInstance().changeOutputVolume(percent);
	}

	@Override
	public boolean isMicrophoneMuted()
	{
		return CallManager.getInstance().isMicrophoneMuted();
	}

	@Override
	public void setMicrophoneMute(boolean mute)
	{
		// Observers hear of the mute after the stack has changed it.
		CallManager.getInstance().setMicrophoneMute(mute);
		onMicrophoneMuteChanged();
	}

	@Override
	public void onMicrophoneMuteChanged()
	{
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver a_observer) {
				a_observer.onMicrophoneMuteChanged();
			}
		});
	}

	@Override
	public int getMaxSpeakerLevelDb()
	{
		return CallManager.getInstance().getMaxSpeakerLevelDb();
	}

	@Override
	public int getCurrentSpeakerLevelDb()
	{
		return CallManager.getInstance().getCurrentSpeakerLevelDb();
	}

	@Override
	public int getMaxMicrophoneLevelDb()
	{
		return CallManager.getInstance().getMaxMicrophoneLevelDb();
	}

	@Override
	public int getCurrentMicrophoneLevelDb()
	{
		return CallManager.getInstance().getCurrentMicrophoneLevelDb();
	}

	// ---------------------------------------------------------------------------------------
	// Recording
	// ---------------------------------------------------------------------------------------

	@Override
	public boolean isCallRecordingActive(int callID)
	{
		// Recording calls go to CallManager unchanged; the controller keeps no recording state.
		return CallManager.getInstance().isCallRecordingActive(callID);
	}

	@Override
	public boolean isCallRecordingActive()
	{
		return CallManager.getInstance().isCallRecordingActive();
	}

	@Override
	public boolean isCallRecordingPaused()
	{
		return CallManager.getInstance().isCallRecordingPaused();
	}

	@Override
	public void startCallRecording(int callID)
	{
		CallManager.getInstance().startCallRecording(callID);
	}

	@Override
	public void stopCallRecording(int callID)
	{
		CallManager.getInstance().stopCallRecording(callID);
	}

	// ---------------------------------------------------------------------------------------
	// Numbers
	// ---------------------------------------------------------------------------------------

	@Override
	public String getFormattedNumber(String dialString, boolean roundtrip)
	{
		// A null number, or formatting switched off in the settings, returns the input unchanged.
		if (dialString == null || !mSettingsCtrl.getBool(ESetting.FeaturePhoneNumberFormatting)) {
			return dialString;
		}
		return PhoneNumberUtils.getInstance().getFormattedNumber(dialString);
	}

	@Override
	public PhoneNumberData getPhoneNumber(String dialString)
	{
		return PhoneNumberUtils.getInstance().getPhoneNumber(dialString);
	}

	// ---------------------------------------------------------------------------------------
	// Call statistics and VQmon
	// ---------------------------------------------------------------------------------------

	@Override
	public void fireCallStatEvent(final ECallStatEvent eEvent, final boolean networkIssueDetected, final int packageLossInPercent, final int callID)
	{
		// Reported from the statistics timer thread; observers are reached on the main thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
					@Override
					public void execute(IPhoneCtrlObserver a_observer) {
						// Packet loss events report the percentage; every other event reports the
						// network issue flag.
						if (eEvent == ECallStatEvent.ePacketLossEvent) {
							a_observer.OnPktLossInfo(packageLossInPercent);
						} else {
							a_observer.OnPoorNetworkQuality(networkIssueDetected);
						}
					}
				});
			}
		});
	}

	@Override
	public boolean showingPacketLossInfo()
	{
		// Read from the settings on each call, so a change takes effect at once.
		return mSettingsCtrl.getBool(ESetting.ShowPacketLoss);
	}

	@Override
	public boolean isThisVersionRated()
	{
		String rated = mSettingsCtrl.getStr(ESetting.AppVersionRated);
		// True only when the stored rated version equals the running version string; nothing
		// stored gives false.
		return rated != null && rated.equals(Utils.getVersion());
	}

	@Override
	public void updateReceivingVideostate(int callID, boolean active)
	{
		final CallData call = getCall(callID);
		// Nothing happens for an unknown call or when the receiving flag has not changed.
		if (call == null || call.getVideoData().getReceivingVideo() == active) {
			return;
		}
		call.getVideoData().setReceivingVideo(active);
		call.getVideoData().setLastEvent(CallData.EVideoEvent.ReceivingVideoChanged);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Posted, so observers hear of the change on the main thread.
				OnCallVideoStateChange(call.getVideoData().getState(), call);
			}
		});
	}

	@Override
	public void handleVQmonAlert(final int appId, final int nType, final int nSeverity, final String sInfo)
	{
		// The alert's values reach observers unchanged and on the calling thread.
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver a_observer) {
				a_observer.OnVQmonAlert(appId, nType, nSeverity, sInfo);
			}
		});
	}

	// ---------------------------------------------------------------------------------------
	// Controller
	// ---------------------------------------------------------------------------------------

	@Override
	public IPhoneCtrlEvents getEvents()
	{
		// The controller is its own event interface.
		return this;
	}

	@Override
	public void shutDown() throws Throwable
	{
		Log.d(LOG_TAG, "shutDown()");
		// Ringing and statistics stop first; then all pending handler work is dropped, so no
		// posted runnable runs after shutdown.
		stopRinging(false);
		stopAllCallStats();
		mHandler.removeCallbacksAndMessages(null);
		CallManager.getInstance().detachObserver(this);
		if (MediaButtonReceiver.mPhoneController == this) {
			MediaButtonReceiver.mPhoneController = null;
		}
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is only logged here.
			mContext.unregisterReceiver(mHeadsetReceiver);
		} catch (IllegalArgumentException e) {
			Log.w(LOG_TAG, "Headset receiver was not registered");
		}
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && mPhoneStateListener != null) {
			// LISTEN_NONE ends the native call state callbacks.
			tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		// Observers hear of the shutdown last, after every listener has been removed.
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver a_observer) {
				a_observer.onRCShuttingDown(PhoneController.this);
			}
		});
	}
}
