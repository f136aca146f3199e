/*
 * Keeps each push-enabled SIP account registered with a remote push server while the app is in the
 * background. A timer or a phone-idle event leads to registerToPushServer, which builds a JSON
 * body for each account with no calls and posts it with HTTP Basic auth on an AsyncTask, retrying
 * on failure. A successful subscribe marks the account as push-active and disables it locally, and
 * enableAccounts later re-enables the marked accounts and clears the mark. For app shutdown,
 * prepareAppShutdown counts the accounts and sets doShutdown, each finished or skipped
 * registration raises a counter, and the process exits once the two numbers match.
 */
package com.lanvino.common.controller.push;

import android.os.AsyncTask;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observes the phone controller only to restart the push timer when the phone goes idle in the
 * background; all other observer callbacks do nothing.
 */
public class PushController extends RCtrlBase<IPushCtrlObserver, IPushCtrlActions> implements IPhoneCtrlObserver, IPushCtrlActions {

    /**
     * Static, so every instance draws its retry jitter from one generator.
     */
    private static final Random random = new Random();
    private Controller mController;
    private ISettingsCtrlActions mSettingsCtrl;
    private IAccountsCtrlActions mAccountsCtrl;
    /**
     * Overwritten by each registerToPushServer and enableAccounts call, so it holds whichever list
     * was fetched last.
     */
    private List<Account> accounts;
    /**
     * Loaded from settings at construction and replaced by saveGcmRegistrationId; while it is null
     * or empty, every registration attempt fails before touching the network.
     */
    private String gcmRegistrationId;
    private Timer pushTimer;
    /**
     * Written only by saveGcmRegistrationId; getGcmRegistrationId compares against the version
     * stored in settings, not this field.
     */
    private int gcmRegisteredVersion;
    private String ApiKey = "";
    /**
     * Starts true, so timer and idle triggers send subscribes until setIsBackground(false) is
     * called.
     */
    private boolean isBackground = true;
    private boolean doShutdown = false; // shut down once all push registrations have finished
    /**
     * Raised in onPostExecute whether the request succeeded or failed, and for accounts skipped
     * because of calls; reset only by prepareAppShutdown.
     */
    private int numOfRegisteredAccounts; // number of accounts registered to push notifications
    private int numOfAccounts; // total number of enabled push accounts

    public PushController(Controller controller) {
        super();
        mController = controller;
        mSettingsCtrl = controller.getSettingsCtrl().getEvents();
        mAccountsCtrl = controller.getAccountsCtrl().getEvents();
        gcmRegistrationId = mSettingsCtrl.getStr(ESetting.GcmRegistrationId);
        accounts = new ArrayList<Account>();
        ApiKey = mSettingsCtrl.getStr(ESetting.PushGcmApiKey);
        // Needed so OnPhoneStateChanged is received; shutDown detaches it again.
        mController.getPhoneCtrl().getObservable().attachObserver(this);
    }

    @Override
    public void shutDown() throws Throwable {
        // Detaching first stops idle events from starting a new push timer during teardown.
        mController.getPhoneCtrl().getObservable().detachObserver(this);
        // Controller shutdown runs on the main thread; if it throws, the error is printed and
        // System.exit still ends the process.
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                Log.d("PushController", "killing process");
                try {
                    mController.shutDown();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                System.exit(0);
            }
        });
    }

    @Override
    public IPushCtrlActions getEvents() {
        return this;
    }

    /**
     * Sends a subscribe request to Push server while in background.
     */
    private void activatePush() {
        // If the app has come to the foreground by the time the timer fires, nothing is sent.
        if (isBackground) {
            registerToPushServer(true); // send subscribe request
        }
    }

    @Override
    public void saveGcmRegistrationId(String regId, int versionCode) {
        Log.i("PushController", "Saving GCM registration ID: regId: " + regId + " ,versionCode: " + versionCode);
        gcmRegistrationId = regId;
        gcmRegisteredVersion = versionCode;
        mSettingsCtrl.set(ESetting.GcmRegistrationId, gcmRegistrationId);
        mSettingsCtrl.set(ESetting.GcmAppVersion, gcmRegisteredVersion);
    }

    @Override
    public String getGcmRegistrationId(int versionCode) {
        // Reads the persisted setting rather than the field and leaves the field unchanged. It
        // returns an empty string when nothing is stored or when the stored version differs, e.g.
        // stored 12 and passed 13 gives "", telling the caller a new registration ID is needed.
        String gcmRegistrationId = mSettingsCtrl.getStr(ESetting.GcmRegistrationId);
        if (gcmRegistrationId.isEmpty()) {
            gcmRegistrationId = "";
        } else {
            int registeredVersion = mSettingsCtrl.getInt(ESetting.GcmAppVersion);
            if (registeredVersion != versionCode) {
                Log.i("PushController", "App version changed.");
                gcmRegistrationId = "";
            }
        }
        return gcmRegistrationId;
    }

    @Override
    public void registerToPushServer(final boolean register) {
        Log.d("PushController", "RegisterToPushServer called");
        // Fetched fresh on every call, so accounts enabled or disabled since the last run are
        // picked up.
        accounts = mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip);
        if (accounts == null || accounts.isEmpty()) {
            Log.d("PushController", "There are no Push enabled accounts.");
            return;
        }

        // Do the register
        for (Account account : accounts) {
            final String jsonBody;
            final String authorizationString;

            // Skip accounts with ongoing calls
            List<CallData> calls = mController.getPhoneCtrl().getEvents().getCallsForAccount(account.getNickname());
            // Only a non-null, empty call list counts as idle; a null list takes the skip path
            // like an account with calls.
            if (calls != null && calls.isEmpty()) {
                jsonBody = buildJsonRegistrationObject(account.getUserName(), register);
                String username = account.getUserName();
                String password = account.getPassword();
                // HTTP Basic credentials: the Base64 form of "user:password", encoded with the
                // platform default charset.
                authorizationString = Base64.encodeBytes((username + ":" + password).getBytes());
                doRegistration(account.getNickname(), authorizationString, jsonBody, register);
            } else {
                Log.d("PushController", "There are active calls on account: " + account.getNickname());
                if (doShutdown) {
                    // Counting skipped accounts keeps the total reachable, otherwise shutdown
                    // would wait forever for a request that was never sent.
                    numOfRegisteredAccounts++;
                    if (numOfAccounts == numOfRegisteredAccounts) {
                        try {
                            shutDown();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    /**
     * Send push registration request to Push Server.
     * On success - disable the account.
     *
     * @param nickname
     * @param authorization
     * @param jsonBody
     * @param register
     */
    private void doRegistration(final String nickname, final String authorization, final String jsonBody, final boolean register) {
        // Each account gets its own task: doInBackground runs on a worker thread, and
        // onPostExecute runs on the main thread, where the shared counters and settings are
        // updated.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Without a token the task reports failure at once, but onPostExecute still counts
                // it toward shutdown.
                if (gcmRegistrationId == null || gcmRegistrationId.isEmpty()) {
                    Log.i("PushController", "Register to backend failed, regId is NULL.");
                    return false;
                }
                Log.d("PushController", "Push registering device (regId = " + gcmRegistrationId + ")");

                String serverUrl = mSettingsCtrl.getStr(ESetting.PushServerUrl);
                int MAX_ATTEMPTS = 5;
                // Jittered exponential backoff: the first wait is 2000 to 2999 ms and doubles
                // after each failure, e.g. 2500, 5000, 10000 and 20000 ms before attempts 2 to 5,
                // with no wait after the fifth failure.
                long backoff = random.nextInt(1000) + 2000;
                for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                    Log.d("PushController", "Attempt #" + i + " to register account: " + nickname);
                    try {
                        post(serverUrl, authorization, jsonBody);
                        return true;
                    } catch (Exception e) {
                        Log.i("PushController", "Failed to register account: " + nickname + " , on attempt " + i, e);
                        if (i == MAX_ATTEMPTS) {
                            break;
                        }
                        try {
                            Thread.sleep(backoff);
                        } catch (InterruptedException e1) {
                            // Restores the interrupt flag and gives up instead of continuing to
                            // retry.
                            Thread.currentThread().interrupt();
                            return false;
                        }
                        backoff *= 2;
                    }
                }
                return false;
            }


            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    Log.i("PushController", "Registered to push server: " + register + ",  account: " + nickname);
                    // Stores the last successful action, so a successful unsubscribe stores false.
                    mSettingsCtrl.set(ESetting.PushRegistered, Boolean.valueOf(register));
                    if (register) {
                        // Only a subscribe disables the account locally, leaving incoming calls to
                        // arrive through push.
                        disableAccount(nickname);
                    }
                } else {
                    Log.e("PushController", "Registration to push server failed.");
                }
                // In the foreground, each finished request, failed or not, re-enables the
                // push-active accounts unless a shutdown is pending.
                if (!isBackground && !doShutdown) {
                    enableAccounts(null);
                }
                // Counts every finished task, so a failed registration does not block shutdown.
                numOfRegisteredAccounts++;
                if (doShutdown && numOfAccounts == numOfRegisteredAccounts) {
                    try {
                        shutDown();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute(null, null, null);

    }

    /**
     * Sends a registration request to the server.
     *
     * @param jsonBody
     * @throws Exception
     */
    private void post(String serverUrl, String authorization, String jsonBody) throws Exception {
        HttpURLConnection urlConnection = null;
        try {
            Log.d("PushController", "Sending push request to: " + serverUrl);
            URL url = new URL(serverUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The certificate check follows the VerifyHttpsCert setting, negated into the ignore
            // flag, and must be set before it is applied to this connection.
            BriaSslCertValidationManager.setIgnoreHttpsCert(!mSettingsCtrl.getBool(ESetting.VerifyHttpsCert));
            BriaSslCertValidationManager.setVerifyHttpsCert(urlConnection);

            // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below and is
            // retried.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Authorization", "Basic " + authorization);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            if (jsonBody != null && jsonBody.length() > 0) {
                Log.d("PushController", "Adding body to server registration request: " + jsonBody);
                // Fixed-length streaming sends the body with a Content-Length instead of chunked
                // encoding.
                urlConnection.setFixedLengthStreamingMode(jsonBody.length());
            }
            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(jsonBody.getBytes());
            out.flush();
            out.close();

            int httpResponseCode = urlConnection.getResponseCode();
            // Any code other than 200, including other 2xx codes, counts as a failure and triggers
            // a retry in doRegistration.
            if (httpResponseCode != HttpURLConnection.HTTP_OK) {
                Log.i("PushController", "Registration to push server failed. Response code: " + httpResponseCode);
                Log.i("PushController", "Registration to push server failed: " + urlConnection.getResponseMessage());
                throw new Exception();
            }
            Log.d("PushController", "Push request - Closing connection.");
            urlConnection.disconnect();

        } catch (Exception e) {
            Log.d("PushController", "Push request - Closing connection.");
            urlConnection.disconnect();
            throw new Exception(e);
        }
    }

    private String buildJsonRegistrationObject(String username, boolean register) {
        UUID uuid;
        try {
            // A name-based UUID derived from the device ID yields the same sip.instance on every
            // run; a random UUID is used only if the UTF-8 encoding is unavailable.
            uuid = UUID.nameUUIDFromBytes(Utils.getDeviceId().getBytes("utf8"));
        } catch (UnsupportedEncodingException e) {
            Log.d("PushController", "Error - using random uuid");
            uuid = UUID.randomUUID();
        }
        // Produces the SIP instance form, e.g. "<urn:uuid:" followed by the UUID and ">".
        String sipInstance = "<urn:uuid:" + uuid.toString() + ">";
        JSONObject objectEnvelope = new JSONObject();
        try {
            JSONObject object = new JSONObject();
            // The inner object is attached before it is filled, which works because the envelope
            // keeps a reference to it. The result is {"pushRequest":{type, applicationId, token,
            // sipUser, sip.instance, subscribe}}, and a JSONException leaves it partly filled.
            objectEnvelope.put("pushRequest", object);
            object.put("type", "gcm");
            object.put("applicationId", ApiKey);
            object.put("token", gcmRegistrationId);
            object.put("sipUser", username);
            object.put("sip.instance", sipInstance);
            object.put("subscribe", register);
        } catch (JSONException e) {
            Log.e("PushController", "Error parsing JSON request: " + e.getMessage());
        }
        return objectEnvelope.toString();
    }

    @Override
    public void startPushTimer(int delay) {
        if (pushTimer != null) {
            pushTimer.cancel();
        }
        // A daemon timer, so it never keeps the process alive; cancelling the old one first leaves
        // at most one pending task, which fires once after delay milliseconds.
        pushTimer = new Timer(true);
        pushTimer.schedule(new PushTimerTask(), delay);
        Log.i("PushController", "Starting push timer.");
    }

    private class PushTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer's own thread, not the main thread.
            activatePush();
        }
    }

    @Override
    public void cancelPushTimer() {
        if (pushTimer != null) {
            pushTimer.cancel();
            // Cleared after cancelling, so repeated calls are no-ops.
            pushTimer = null;
            Log.i("PushController", "Canceling push timer.");
        }
    }

    /**
     * Enables the accounts with active push.
     * For a "Call" request, stops at the first account that does not allow incoming calls.
     *
     * @param requestType
     */
    @Override
    public void enableAccounts(String requestType) {
        Account mAccount;
        // Accounts marked push-active by disableAccount after a successful subscribe.
        accounts = mAccountsCtrl.getAccountsWithActivePush(EAccountType.Sip);
        if (accounts != null) {
            for (Account account : accounts) {
                // Looks the account up again by nickname and works on that instance.
                mAccount = mAccountsCtrl.getAccount(account.getNickname());
                // A null or any other request type enables every account in the list.
                if ("Call".equals(requestType) && !mAccount.getBool(EAccSetting.AllowIncomingCalls)) {
                    break;
                }
                mAccountsCtrl.enableAccount(mAccount);
                // Clearing the mark keeps the account from being re-enabled again by later calls.
                mAccountsCtrl.updateAccountPushState(mAccount, false);
                Log.d("PushController", "Enabling account: " + account.getNickname());
            }
            Log.d("PushController", "Accounts are enabled.");
        } else {
            Log.d("PushController", "Accounts are enabled.");
        }
    }

    /**
     * Disables an account.
     *
     * @param nickname
     */
    public void disableAccount(String nickname) {
        // A nickname that no longer resolves to an account is skipped without error.
        Account account = mAccountsCtrl.getAccount(nickname);
        if (account != null) {
            Log.d("PushController", "Disabling account: " + account.getNickname());
            // Marking the account push-active before disabling it is what lets enableAccounts find
            // it later.
            mAccountsCtrl.updateAccountPushState(account, true);
            mAccountsCtrl.disableAccount(account);
        }
        Log.d("PushController", "Accounts are disabled.");
    }

    @Override
    public void setIsBackground(boolean background) {
        // False stops timer and idle-triggered subscribes and makes each finished request
        // re-enable the accounts.
        isBackground = background;
    }

    @Override
    public void prepareAppShutdown() {
        // Wait for all registrations for push to happen and the app to be closed
        numOfAccounts = mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip).size(); // total number of push accounts
        if (numOfAccounts > 0) {
            // Reset before doShutdown is set and requests start, so only this shutdown's
            // registrations are counted.
            numOfRegisteredAccounts = 0; // counting how many are ready for shutdown
            doShutdown = true;
            registerToPushServer(true);
        } else {
            try {
                // With no push accounts there is nothing to wait for, so the process shuts down at
                // once.
                shutDown();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The callbacks from here to the end have no effect on push; OnPhoneStateChanged is the only
     * one used.
     */
    @Override
    public void OnManualHandoff(boolean bMobilityMode) {
    }

    @Override
    public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aNewPhoneState) {
        // When a call ends and the phone returns to idle in the background, a subscribe is sent
        // after 3000 ms, replacing any timer already pending.
        if (isBackground && aNewPhoneState.equals(IPhoneCtrlEvents.EPhoneState.eIdle)) {
            Log.d("PushController", "Phone state changed. Activating push.");
            startPushTimer(3000);
        }
    }

    @Override
    public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType networkType) {
    }

    @Override
    public void OnCallDataUpdated(CallData callData) {
    }

    @Override
    public void OnMissedCall() {
    }

    @Override
    public void OnWiredHeadsetStateChanged(boolean connected) {
    }

    @Override
    public void OnBringGuiToForegroundDueToIncomingCall() {
    }

    @Override
    public void OnPoorNetworkQuality(boolean poor) {
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
    }

    @Override
    public void OnKeyguardEnable() {
    }

    @Override
    public void OnKeyguardDisable() {
    }

    @Override
    public void OnPowerManagerDeactivate() {
    }

    @Override
    public void OnPowerManagerActivate() {
    }

    @Override
    public void OnNewCommLog(ICommLog commLog) {
    }

    @Override
    public void OnPktLossInfo(int pkt_loss) {
    }

    @Override
    public void OnNativeCallTerminated() {
    }

    @Override
    public void OnVQmonAlert(int totalAlerts, int videoAlerts, int audioAlerts, String lastAlertDescription) {
    }

    @Override
    public void OnGoodQualityProven() {
    }

    @Override
    public void OnDisplayMessage(String message, ICallStateObserver.EMessageFormatHint messageFromatHint) {
    }

    @Override
    public void OnDisplayMessage(String message) {
    }

    @Override
    public void OnVQmonServerPostFinished(boolean success, Exception e) {
    }

    @Override
    public void onMicrophoneMuteChanged() {
    }

    @Override
    public void onAudioStreamChanged(int audioStream) {
    }

    @Override
    public void OnCallVideoStateChanged(CallData callData) {
    }

}
