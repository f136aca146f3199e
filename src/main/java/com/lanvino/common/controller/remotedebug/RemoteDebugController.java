/*
 * Runs a remote-debug session. start posts the device's provisioning user, SPID and Android ID to
 * an authentication URL on a background thread. A 200 reply with a JSESSIONID cookie then opens a
 * WebSocket that carries that cookie. Each incoming text message is deserialized and matched
 * against the command list in registration order, and the match runs on a new thread; an unmatched
 * or unparsable message gets a response or an error instead. The socket callbacks keep the
 * connected flag, location updates and poor-network reporting, and phone-state and send-log events
 * go to the server as responses.
 */
package com.lanvino.common.controller.remotedebug;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugMessage.Source;
import com.lanvino.common.controller.remotedebug.RemoteDebugMessage.Type;
import com.lanvino.common.controller.remotedebug.command.AppCommand;
import com.lanvino.common.controller.remotedebug.command.CallCommand;
import com.lanvino.common.controller.remotedebug.command.ConfigCommand;
import com.lanvino.common.controller.remotedebug.command.InitCommand;
import com.lanvino.common.controller.remotedebug.command.LogCommand;
import com.lanvino.common.controller.remotedebug.command.PingCommand;
import com.lanvino.common.controller.remotedebug.command.SnapshotCommand;
import com.lanvino.common.controller.remotedebug.command.SystemCommand;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.observers.ICallStateObserver.EMessageFormatHint;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.codebutler.android_websockets.WebSocketClient;

import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

public class RemoteDebugController extends RCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions> implements
        LocationListener, IPhoneCtrlObserver, IRemoteDebugCtrlActions, WebSocketClient.Listener {

    /**
     * Facade of the root controller, used to reach the phone and settings controllers.
     */
    private IController controller = null;
    private Context context = null;
    private LocationManager locationManager;
    private String provider;
    private String latitude;
    private String longitude;
    /**
     * Stops start from launching a second authentication thread; httpAuthentication clears it when
     * it finishes, whatever the outcome.
     */
    private boolean ongoingHttpAuthentication = false;
    /**
     * getCommand checks these in insertion order, so when several patterns match, the first one
     * added wins.
     */
    private final List<RemoteDebugCommand> commands = new ArrayList<RemoteDebugCommand>();
    /**
     * Null until startWebSocket runs and again after stop; a send while it is null throws
     * NullPointerException, which the send methods wrap in a RemoteDebugException.
     */
    private WebSocketClient socket = null;
    /**
     * onConnect sets this, and onDisconnect and onError clear it; onDisconnect reports a
     * disconnect only while it is set.
     */
    private boolean connected = false;
    /**
     * Records whether a poor-network report is outstanding, so OnPoorNetworkQuality sends only on
     * transitions; each connect, disconnect and error resets it.
     */
    private boolean poorNetworkQualityShown = false;
    /**
     * startConnectionTimer arms this; disconnect cancels it and sets it back to null.
     */
    private Timer connectionTimer;
    /**
     * Taken from the authentication response's cookies and sent as a Cookie header when the
     * WebSocket opens.
     */
    private String jsessionId = null;

    /**
     * Registers with the phone controller so phone-state changes reach the server;
     * onRCShuttingDown undoes this. Each command receives this controller to send its replies, and
     * the order of the adds sets matching priority.
     */
    public RemoteDebugController(IRealCtrlBase<IControllerObserver, IController> baseController, Context context) {
        this.controller = baseController.getEvents();
        this.context = context;

        controller.getPhoneCtrl().getObservable().attachObserver(this);

        commands.add(new InitCommand(baseController, context, this));
        commands.add(new PingCommand(baseController, context, this));
        commands.add(new SnapshotCommand(baseController, context, this));
        commands.add(new SystemCommand(baseController, context, this));
        commands.add(new CallCommand(baseController, context, this));
        commands.add(new AppCommand(baseController, context, this));
        commands.add(new LogCommand(baseController, context, this));
        commands.add(new ConfigCommand(baseController, context, this));
    }

    /**
     * Builds and serializes the message and hands it to the socket's send2; any failure becomes a
     * RemoteDebugException carrying the original message. It is synchronized on the controller, so
     * sends from several command threads run one at a time, and never during start or disconnect.
     */
    public synchronized void sendMessage(Type type, String content, Source source, String refId, String user,
            String key) throws RemoteDebugException {
        RemoteDebugMessage messageToSend = new RemoteDebugMessage(type, content, source, refId, user, key);
        try {
            socket.send2(messageToSend.serialize());
        } catch (Exception e) {
            throw new RemoteDebugException(e.getMessage());
        }
    }

    /**
     * Command threads use this, and so does RemoteDebugCommand.run for errors; it sends a RESPONSE
     * from the mobile client with no reference id, user or key.
     */
    public void sendResponse(String content) throws RemoteDebugException {
        sendMessage(Type.RESPONSE, content, Source.MOBILE_CLIENT, null, null, null);
    }

    /**
     * Same as sendMessage but goes through the socket's send method; the phone-state and send-log
     * callbacks use this variant.
     */
    public synchronized void sendMessageNewThread(Type type, String content, Source source, String refId, String user,
            String key) throws RemoteDebugException {
        RemoteDebugMessage messageToSend = new RemoteDebugMessage(type, content, source, refId, user, key);
        try {
            socket.send(messageToSend.serialize());
        } catch (Exception e) {
            throw new RemoteDebugException(e.getMessage());
        }
    }

    public void sendResponseNewThread(String content) throws RemoteDebugException {
        sendMessageNewThread(Type.RESPONSE, content, Source.MOBILE_CLIENT, null, null, null);
    }

    /**
     * onMessage uses this when an incoming frame can't be deserialized.
     */
    public void sendError(String content) throws RemoteDebugException {
        sendMessage(Type.ERROR, content, Source.MOBILE_CLIENT, null, null, null);
    }

    /**
     * A ping is an ordinary response whose content is "ping".
     */
    public void sendPing() throws RemoteDebugException {
        sendResponse("ping");
    }

    /**
     * onLocationChanged fills the coordinates; they read "Location not available" when onConnect
     * finds no last known fix, and "null" before any connect has set them.
     */
    public String getLocationString() {
        return "\n" + "Location info:" + "\n" + "Latitude: " + latitude + "\n" + "Longitude: " + longitude + "\n";
    }

    /**
     * Returns at once; authentication and, on success, the WebSocket connect happen on a new
     * thread. A call made while authentication is running is ignored.
     */
    @Override
    public synchronized void start() {
        if (!ongoingHttpAuthentication) {
            ongoingHttpAuthentication = true;
            Thread httpAuthenticationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    httpAuthentication();
                }
            });
            httpAuthenticationThread.start();
        }
    }

    @Override
    public synchronized void disconnect() {
        stop();
        purgeConnectionTimer();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Runs on the thread that start creates. Any exception, such as a malformed URL or a read
     * timeout, is logged and reported to observers as a failed status with its message.
     */
    private void httpAuthentication() {
        try {
            ISettingsCtrlActions settingsCtrl = controller.getSettingsCtrl().getEvents();
            String remoteDebugAuthUrl = settingsCtrl.getStr(ESetting.RemoteDebugAuthUrl);
            String remoteDebugAuthUser = settingsCtrl.getStr(ESetting.RemoteDebugAuthUser);
            String remoteDebugAuthPassword = settingsCtrl.getStr(ESetting.RemoteDebugAuthPassword);
            String provisioningUsername = settingsCtrl.getStr(ESetting.ProvisioningUsername);
            String provisioningSPID = settingsCtrl.getStr(ESetting.ProvisioningSPID);
            int authTimeout = settingsCtrl.getInt(ESetting.RemoteDebugAuthTimeout);
            // ANDROID_ID is sent as the device field next to the provisioning user and SPID.
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("user", provisioningUsername));
            nvps.add(new BasicNameValuePair("spid", provisioningSPID));
            nvps.add(new BasicNameValuePair("device", deviceId));

            URI uri = new URI(remoteDebugAuthUrl);
            HttpPost post = new HttpPost(uri);
            post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.ISO_8859_1));

            // A new client per attempt gives an empty cookie store, so any cookies found below
            // come from this exchange. The timeout setting is in seconds and is multiplied by 1000
            // for the read timeout: 20 becomes 20000 ms.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // Setting read timeout on the client.
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, authTimeout * 1000);
            // These credentials answer an authentication challenge from any host and port.
            httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                    new UsernamePasswordCredentials(remoteDebugAuthUser, remoteDebugAuthPassword));

            HttpResponse response = httpClient.execute(post);
            // Only 200 leads on to the socket. 401 is reported with the unauthorized text, and any
            // other code as "<code> <reason>", for example "500 Internal Server Error".
            switch (response.getStatusLine().getStatusCode()) {
            case 200:
                // looking for JSESSIONID
                List<Cookie> cookies = httpClient.getCookieStore().getCookies();
                // Scans the stored cookies and stops at the first one named JSESSIONID; a null or
                // empty list leaves found false.
                int i = 0;
                boolean found = false;
                if (cookies != null && cookies.size() > 0) {
                    while (i < cookies.size() && !found) {
                        Cookie cookie = cookies.get(i);
                        if (cookie.getName().equals("JSESSIONID")) {
                            found = true;
                            jsessionId = cookie.getValue();
                        }

                        i++;
                    }
                }

                // A 200 without the session cookie is reported with the same unauthorized text as
                // a 401.
                if (found) {
                    startWebSocket();
                } else {
                    Log.w("RemoteDebugController", "JSESSIONID not found.");
                    fireOnStatusChanged(new RemoteDebugStatusMessage(Utils
                            .getResourceString("tRemoteDebugUnauthorized"),
                            false));
                }
                break;

            case 401:
                fireOnStatusChanged(new RemoteDebugStatusMessage(Utils.getResourceString("tRemoteDebugUnauthorized"),
                        false));
                break;
            default:
                fireOnStatusChanged(new RemoteDebugStatusMessage(response.getStatusLine().getStatusCode() + " "
                        + response.getStatusLine().getReasonPhrase(), false));
                break;
            }
        } catch (Exception e) {
            Log.w("RemoteDebugController", "", e);
            fireOnStatusChanged(new RemoteDebugStatusMessage(e.getMessage(), false));
        }

        // Reached after both success and failure, so a later start can authenticate again.
        ongoingHttpAuthentication = false;
    }

    /**
     * Drops any earlier socket and timer first, so only one connection is kept. The session cookie
     * goes in as an extra handshake header, and results arrive through the Listener callbacks of
     * this class.
     */
    private void startWebSocket() {
        disconnect();

        ISettingsCtrlActions settingsCtrl = controller.getSettingsCtrl().getEvents();
        String remoteDebugUrl = settingsCtrl.getStr(ESetting.RemoteDebugUrl);

        List<BasicNameValuePair> extraHeaders = new ArrayList<BasicNameValuePair>();
        extraHeaders.add(new BasicNameValuePair("Cookie", "JSESSIONID=" + jsessionId));

        socket = new WebSocketClient(URI.create(remoteDebugUrl), this, extraHeaders);
        socket.connect();
    }

    /**
     * The connection timer's thread also calls this; setting the field to null makes later sends
     * fail until startWebSocket runs again.
     */
    public void stop() {
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
    }

    /**
     * Null or empty content matches nothing. Through check, the first matching command now holds
     * this message and its split words; null means nothing matched.
     */
    private RemoteDebugCommand getCommand(RemoteDebugMessage messageReceived) {
        if (!TextUtils.isEmpty(messageReceived.getContent())) {
            for (RemoteDebugCommand command : commands) {
                if (command.check(messageReceived)) {
                    Log.d("RemoteDebugController", String.format("Received command."));

                    return command;
                }
            }
        }

        return null;
    }

    /**
     * Creates a new Timer each call. When it fires, it closes the socket and reports disconnected
     * to observers. The timeout is in seconds, so 60 schedules the task 60000 ms later; disconnect
     * cancels the stored timer.
     */
    @Override
    public void startConnectionTimer(int connectionTimeout) {
        connectionTimer = new Timer();
        connectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stop();
                fireOnStatusChanged(new RemoteDebugStatusMessage(Utils.getResourceString("tRemoteDebugDisconnected"),
                        false));
            }
        }, connectionTimeout * 1000); // Timeout in seconds
    }

    /**
     * cancel drops the pending task and ends the timer's thread; after the field is set to null, a
     * second call does nothing.
     */
    private void purgeConnectionTimer() {
        if (connectionTimer != null) {
            connectionTimer.cancel();
            connectionTimer.purge();
            connectionTimer = null;
        }
    }

    /**
     * Lets commands report status; observers receive it on the main thread, like the controller's
     * own status events.
     */
    @Override
    public void statusChanged(RemoteDebugStatusMessage remoteDebugStatusMessage) {
        fireOnStatusChanged(remoteDebugStatusMessage);
    }

    /**
     * Every status change reaches observers via the main thread, whether the authentication
     * thread, the timer or a socket callback raised it.
     */
    private void fireOnStatusChanged(final RemoteDebugStatusMessage remoteDebugStatusMessage) {
        Threading.executeOnMainThread(new Runnable() {
            public void run() {
                notifyObserver(new INotificationAction<IRemoteDebugCtrlObserver>() {
                    public void execute(IRemoteDebugCtrlObserver a_observer) {
                        a_observer.onStatusChanged(remoteDebugStatusMessage);
                    }
                });
            }
        });
    }

    @Override
    public void appExit() {
        fireOnAppExit();
    }

    private void fireOnAppExit() {
        Threading.executeOnMainThread(new Runnable() {
            public void run() {
                notifyObserver(new INotificationAction<IRemoteDebugCtrlObserver>() {
                    public void execute(IRemoteDebugCtrlObserver a_observer) {
                        a_observer.onAppExit();
                    }
                });
            }
        });
    }

    @Override
    public void logSettingsToLog() {
        fireOnLogSettingsToLog();
    }

    /**
     * Unlike status and exit, observers are notified on the calling thread rather than through the
     * main thread.
     */
    private void fireOnLogSettingsToLog() {
        notifyObserver(new INotificationAction<IRemoteDebugCtrlObserver>() {
            public void execute(IRemoteDebugCtrlObserver a_observer) {
                a_observer.onLogSettingsToLog();
            }
        });
    }

    @Override
    public void shutDown() throws Throwable {
    }

    @Override
    public IRemoteDebugCtrlActions getEvents() {
        return this;
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> r) {
        controller.getPhoneCtrl().getObservable().detachObserver(this);
    }

    @Override
    public void onConnect() {
        Log.d("RemoteDebugController", "Connected!");

        connected = true;
        poorNetworkQualityShown = false;

        try {
            ISettingsCtrlActions settingsCtrl = controller.getSettingsCtrl().getEvents();
            String provisioningUsername = settingsCtrl.getStr(ESetting.ProvisioningUsername);

            // Saying hello to the server
            sendMessage(Type.REQUEST, "init", Source.MOBILE_CLIENT, null, provisioningUsername, null);

            // Getting the location
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Define the criteria how to select the location provider -> use
            // default
            Criteria criteria = new Criteria();
            // With false, the best provider is returned even if it is disabled; null means the
            // device has none, and then the coordinates keep their earlier values.
            provider = locationManager.getBestProvider(criteria, false);
            if (provider != null) {
                Location location = locationManager.getLastKnownLocation(provider);

                // Initialize the location fields
                if (location != null) {
                    System.out.println("Provider " + provider + " has been selected.");

                    onLocationChanged(location);
                } else {
                    latitude = "Location not available";
                    longitude = "Location not available";
                }

                // requestLocationUpdates needs a thread with a Looper, so registration is posted
                // to the main thread; it asks for updates at least 400 ms and 1 m apart.
                Runnable createHandler = new Runnable() {
                    public void run() {
                        locationManager
                                .requestLocationUpdates(provider, 400, 1, RemoteDebugController.this);
                    }
                };

                Threading.executeOnMainThread(createHandler);
            }
        } catch (Exception e) {
            Log.wtf("RemoteDebugController", "", e);
        }
    }

    @Override
    public void onMessage(String message) {
        Log.d("RemoteDebugController", String.format("Got string message! %s", message));

        Thread commandThread;
        try {
            RemoteDebugMessage messageReceived = RemoteDebugMessage.deserialize(message);
            RemoteDebugCommand command = getCommand(messageReceived);
            if (command != null) {
                commandThread = new Thread(command);
            } else {
                commandThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            sendResponse("No such command: " + messageReceived.getContent() + "\n");
                        } catch (RemoteDebugException e) {
                            Log.w("RemoteDebugController", "", e);
                        }
                    }
                });

                Log.w("RemoteDebugController", String.format("Unrecognized message received %s", message));
            }
        } catch (final RemoteDebugException e) {
            commandThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        sendError(e.getMessage());
                    } catch (RemoteDebugException e) {
                        Log.w("RemoteDebugController", "", e);
                    }
                }
            });

            Log.w("RemoteDebugController", "", e);
        }

        if (commandThread != null) {
            commandThread.start();
        }
    }

    @Override
    public void onMessage(byte[] data) {
        Log.d("RemoteDebugController", String.format("Got binary message! %s", new BigInteger(data).toString(16)));
    }

    @Override
    public void onDisconnect(int code, String reason) {
        Log.d("RemoteDebugController", String.format("Disconnected! Code: %d Reason: %s", code, reason));

        if (connected) {
            connected = false;

            fireOnStatusChanged(new RemoteDebugStatusMessage(Utils.getResourceString("tRemoteDebugDisconnected"),
                    false));

            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        }

        poorNetworkQualityShown = false;
    }

    /**
     * Reports the error, then tears down the socket and timer and removes location updates;
     * connected is cleared without the disconnected status.
     */
    @Override
    public void onError(Exception exception) {
        Log.w("RemoteDebugController", "", exception);

        fireOnStatusChanged(new RemoteDebugStatusMessage(exception.getMessage(), false));
        disconnect();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        // Cleared after disconnect and the removal of updates, so a later onDisconnect skips its
        // status and location cleanup.
        connected = false;
        poorNetworkQualityShown = false;
    }

    /*
     * Location listener methods
     */
    @Override
    public void onLocationChanged(Location location) {
        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("RemoteDebugController", Utils.getResourceString("tDisabledProvider"));
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("RemoteDebugController", Utils.getResourceString("tEnabledProvider"));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /*
     * ISendLogObserver methods
     */
    @Override
    public void OnSendLogSuccess(String refCode) {
        // Send-log outcomes go to the server as responses; if that send fails, the failure is only
        // logged.
        try {
            sendResponseNewThread("The log has been sent. Ref#: " + refCode);
        } catch (RemoteDebugException e) {
            Log.w("RemoteDebugController", "", e);
        }
    }

    @Override
    public void OnSendLogFailed() {
        // Passes null so that the resource fallback in the overload below applies.
        OnSendLogFailed(null);
    }

    @Override
    public void OnSendLogFailed(String message) {
        String failmsg = null;

        // A null or empty message falls back to the msgSendingLogFailure resource text.
        if (message == null || message.length() == 0) {
            failmsg = Utils.getResourceString("msgSendingLogFailure");
        } else {
            failmsg = message;
        }

        try {
            sendResponseNewThread(failmsg);
        } catch (RemoteDebugException e) {
            Log.w("RemoteDebugController", "", e);
        }
    }

    @Override
    public void OnSendLogCanceled() {
        Log.d("RemoteDebugController", "Send log cancelled");

        try {
            sendResponseNewThread(Utils.getResourceString("msgSendingLogCancelled"));
        } catch (RemoteDebugException e) {
            Log.w("RemoteDebugController", "", e);
        }
    }

    /**
     * Archive events are not forwarded; only success, failure and cancel reach the server.
     */
    @Override
    public void OnSendLogArchiveCreated() {
    }

    @Override
    public void OnSendLogArchiveCreationFailed() {
    }

    /*
     * IPhoneCtrlObserver methods
     */
    @Override
    public void OnPhoneStateChanged(EPhoneState aNewPhoneState) {
        // Maps phone states to text for the server: call ended, in call, incoming VoIP call and
        // ringing each send one line, while idle and any other state send nothing.
        String output = null;
        if (aNewPhoneState == EPhoneState.eCallEnded) {
            output = "call finished\n";
        } else if (aNewPhoneState == EPhoneState.eIdle) {

        } else if (aNewPhoneState == EPhoneState.eInCall) {
            output = "call started\n";
        } else if (aNewPhoneState == EPhoneState.eIncomingVoipCall) {
            output = "incoming call\n";
        } else if (aNewPhoneState == EPhoneState.eRinging) {
            output = "call ringing\n";
        }
        if (output != null) {
            try {
                sendResponseNewThread(output);
            } catch (RemoteDebugException e) {
                Log.w("RemoteDebugController", "", e);
            }
        }
    }

    /**
     * The rest of the phone-observer callbacks have no effect here; only state changes and poor
     * network quality are forwarded.
     */
    @Override
    public void onAudioStreamChanged(int aAudioStream) {
    }

    @Override
    public void onMicrophoneMuteChanged() {
    }

    @Override
    public void OnDisplayMessage(String aMessage) {
    }

    @Override
    public void OnDisplayMessage(String aMessage, EMessageFormatHint aeMessageFromatHint) {
    }

    @Override
    public void OnCallVideoStateChanged(CallData callData) {
    }

    @Override
    public void OnCallDataUpdated(CallData callData) {
    }

    @Override
    public void OnPktLossInfo(int aLossRatio) {
    }

    @Override
    public void OnNewCommLog(ICommLog aCommLog) {
    }

    @Override
    public void OnMissedCall() {
    }

    @Override
    public void OnGoodQualityProven() {
    }

    @Override
    public void onNoAudioFix(CallData callData, EConnType ntkType) {
    }

    @Override
    public void OnPoorNetworkQuality(boolean poor) {
        // Sends only on changes: the first poor report sends "poor-network-quality true", repeated
        // poor reports send nothing, and a later good report sends "poor-network-quality false".
        // The flag flips only after a send succeeds, so a failed send is tried again on the next
        // report.
        try {
            if (!poorNetworkQualityShown && poor) {
                sendResponse("poor-network-quality " + String.valueOf(true));
                poorNetworkQualityShown = true;
            } else if (poorNetworkQualityShown && !poor) {
                sendResponse("poor-network-quality " + String.valueOf(false));
                poorNetworkQualityShown = false;
            }
        } catch (RemoteDebugException e) {
            Log.w("RemoteDebugController", "", e);
        }
    }

    @Override
    public void OnNativeCallTerminated() {
    }

    @Override
    public void OnPowerManagerActivate() {
    }

    @Override
    public void OnPowerManagerDeactivate() {
    }

    @Override
    public void OnKeyguardEnable() {
    }

    @Override
    public void OnKeyguardDisable() {
    }

    @Override
    public void OnBringGuiToForegroundDueToIncomingCall() {
    }

    @Override
    public void OnVQmonAlert(int type, int state, int value, String report) {
    }

    @Override
    public void OnVQmonServerPostFinished(boolean done, Exception e) {
    }

    @Override
    public void OnManualHandoff(boolean cellMode) {
    }

    @Override
    public void OnWiredHeadsetStateChanged(boolean newState) {
    }	
}
