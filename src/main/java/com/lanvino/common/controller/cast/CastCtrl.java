/*
 * Mirrors the active phone call, its video, chat messages, statistics and friend statuses onto a
 * Cast receiver. When the FeatureChromecast setting is on, the constructor attaches to the phone,
 * IM and Facebook controllers and starts a MediaRouter scan. Selecting a route builds and connects
 * a GoogleApiClient, launches the receiver application and registers a message channel. From then
 * on, phone, IM and Facebook callbacks recompute the state, store it in CastAppState and CastData,
 * and push any change through CastMessageStream. Route unselection, application disconnect,
 * connection failure and shutDown all tear the client down.
 */
package com.lanvino.common.controller.cast;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.cast.video.VideoFrameBuffer;
import com.lanvino.common.controller.cast.video.VideoFrameStreamer;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.facebook.FacebookStatus;
import com.lanvino.common.controller.facebook.IFacebookCtrlActions;
import com.lanvino.common.controller.facebook.IFacebookCtrlObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Acts as its own actions interface, since getEvents returns this, and as an observer of the video
 * streamer and the Facebook, IM and phone controllers.
 */
public class CastCtrl extends RCtrlBase<ICastCtrlObserver, ICastCtrlActions>
implements ICastCtrlActions, VideoFrameStreamer.IVideoStreamReadyObserver, IFacebookCtrlObserver, IImCtrlObserver, IPhoneCtrlObserver {

	/**
	 * The references below are filled in the constructor whatever the setting; the Cast objects
	 * further down stay null when the feature is off.
	 */
	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	private IPhoneCtrlEvents mPhoneCtrl;
	private IImCtrlEvents mImCtrl;
	private IFacebookCtrlActions mFacebookCtrl;
	private final int mPort = 8080;
	/**
	 * Stays null when the feature is disabled, so getVideoFrameBuffer checks the setting before
	 * dereferencing it.
	 */
	private VideoFrameStreamer mVideoFrameStreamer = null;
	/**
	 * Created only when the feature is enabled; every update method pushes changes to the receiver
	 * through it.
	 */
	private CastMessageStream mMessageStream;
	
	private MediaRouter mMediaRouter;
	private MediaRouteSelector mMediaRouteSelector;
	private MediaRouter.Callback mMediaRouterCallback;
	
	private CastDevice mSelectedDevice;
    private GoogleApiClient mApiClient;
    private Cast.Listener mCastListener;
    private ConnectionCallbacks mConnectionCallbacks;
    private ConnectionFailedListener mConnectionFailedListener;
    private HelloWorldChannel mHelloWorldChannel;
    /**
     * Set true only after a successful launch result and cleared by teardown; the phone callbacks
     * and channel removal are gated on it.
     */
    private boolean mApplicationStarted;
    /**
     * Set by onConnectionSuspended so the next onConnected re-registers the channel instead of
     * launching the receiver again.
     */
    private boolean mWaitingForReconnect;
    /**
     * First non-loopback IPv4 address found at construction, used as the host of the video stream
     * URL; it is empty if none was found.
     */
    private String mIpAddress;
	/**
	 * The boolean returned by its setters is used as a changed flag, so data is pushed to the
	 * receiver only when a value differs.
	 */
	private final CastAppState mAppState = new CastAppState();
	private final CastData mCastData = new CastData();
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so the statistics polling
	 * runs on that thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Turns route selection into a receiver launch and route unselection into a full reset; the
	 * other callbacks only log.
	 */
	private class CustomMediaRouterCallback extends MediaRouter.Callback {
		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteSelected(router, route);
			Log.d("CastCtrl", "onRouteSelected");
            // launchReceiver reads mSelectedDevice to build the Cast options, so the device must
            // be set before the call.
            mSelectedDevice = CastDevice.getFromBundle(route.getExtras());
            launchReceiver();
		}

		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteUnselected(router, route);
			Log.d("CastCtrl", "onRouteUnselected: info=" + route);
			// Clears the pushed call, video, statistics and messaging state before the client is
			// torn down, so a later route starts from empty values.
			resetAppState();
            teardown();
            mSelectedDevice = null;
		}

		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteAdded(router, route);
            Log.d("CastCtrl", "onRouteAdded: info=" + route);
		}
	
		@Override
		public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteChanged(router, route);
			Log.d("CastCtrl", "onRouteChanged: info=" + route);
		}
	
		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteRemoved(router, route);
			Log.d("CastCtrl", "onRouteRemoved: info=" + route);
		}
	}

	/**
	 * Reads the setting once here, and shutDown repeats the same check so that detaching mirrors
	 * attaching.
	 */
	public CastCtrl(IController controller){
		mController = controller;
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();
		mPhoneCtrl = mController.getPhoneCtrl().getEvents();
		mImCtrl = mController.getImCtrl().getEvents();
		mFacebookCtrl = mController.getFacebookCtrl().getEvents();
		boolean chromecastEnabled = mSettingsCtrl.getBool(ESetting.FeatureChromecast);
		if (!chromecastEnabled) {
			Log.i("CastCtrl", "Chromecast feature not enabled.");
		} else {
			mController.getPhoneCtrl().getObservable().attachObserver(this);
			mController.getImCtrl().getObservable().attachObserver(this);
			mController.getFacebookCtrl().getObservable().attachObserver(this);
			// The same port 8080 appears in the stream URL built in updateVideoState, so the two
			// must change together.
			mVideoFrameStreamer = new VideoFrameStreamer(8080, 50);
			mMessageStream = new CastMessageStream(this, "com.cp.chromecast_test");

			mMediaRouter = MediaRouter.getInstance(mController.getContext());
			// Only routes that can run the receiver application with this ID are discovered and
			// offered.
			mMediaRouteSelector = new MediaRouteSelector.Builder()
				.addControlCategory(CastMediaControlIntent.categoryForCast("YOUR_CAST_APP_ID"))
				.build();
			mMediaRouterCallback = new CustomMediaRouterCallback();
		
			// Computed once, before scanning starts, so later network changes do not reach the
			// stream URL.
			mIpAddress = getInternalIpAddress();

			// The active-scan flag makes the router probe for devices rather than wait for them;
			// shutDown removes this callback.
			mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
		}

	}

	@Override
	public void shutDown() throws Throwable {
		// Follows the constructor's check so that observers and the router callback are removed
		// only on the path that registered them.
		boolean chromecastEnabled = mSettingsCtrl.getBool(ESetting.FeatureChromecast);
		if (!chromecastEnabled) {
			Log.i("CastCtrl", "Chromecast feature not enabled.");
		} else {
			mController.getPhoneCtrl().getObservable().detachObserver(this);
			mController.getImCtrl().getObservable().detachObserver(this);
			mController.getFacebookCtrl().getObservable().detachObserver(this);
			if (mVideoFrameStreamer != null) {
				mVideoFrameStreamer.stop();
			}
			// Tears down the receiver connection before the router callback is removed.
			teardown();
			mMediaRouter.removeCallback(mMediaRouterCallback);
		}
	}


	@Override
	public ICastCtrlActions getEvents() {
		return this;
	}


	// ICastCtrlActions members
	@Override
	public MediaRouteSelector getMediaRouteSelector() {
		// Returns null when the feature is off, so callers must handle a missing selector.
		if (!mSettingsCtrl.getBool(ESetting.FeatureChromecast)) {
			Log.e("CastCtrl", "Chromecast feature not enabled.");
			return null;
		} else {
			return mMediaRouteSelector;
		}
	}

	@Override
	public VideoFrameBuffer getVideoFrameBuffer() {
		if (!mSettingsCtrl.getBool(ESetting.FeatureChromecast)) {
			Log.e("CastCtrl", "Chromecast feature not enabled.");
			return null;
		} else {
			return mVideoFrameStreamer.getVideoFrameBuffer();
		}
	}

    /**
     * Connection is asynchronous: connect() returns at once, and the result arrives in
     * ConnectionCallbacks.onConnected or ConnectionFailedListener. Any exception while building
     * the client is logged, which leaves no connection in progress.
     */
    private void launchReceiver() {
        try {
            mCastListener = new Cast.Listener() {
                @Override
                public void onApplicationDisconnected(int errorCode) {
                    Log.d("CastCtrl", "application has stopped");
                    // Only the connection is torn down here; call and video state in mAppState are
                    // not reset on this path.
                    teardown();
                }

                @Override
                public void onApplicationStatusChanged() {
                    super.onApplicationStatusChanged();
                    Log.d("CastCtrl", "onApplicationStatusChanged");
               }
            };
            // Connect to Google Play services
            mConnectionCallbacks = new ConnectionCallbacks();
            mConnectionFailedListener = new ConnectionFailedListener();
            // Ties the Cast API to the device chosen in onRouteSelected and to the listener above.
            Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastListener);
             mApiClient = new GoogleApiClient.Builder(mController.getContext())
             .addApi(Cast.API, apiOptionsBuilder.build())
             .addConnectionCallbacks(mConnectionCallbacks)
             .addOnConnectionFailedListener(mConnectionFailedListener)
             .build();
            
            mApiClient.connect();
        } catch (Exception e) {
            Log.e("CastCtrl", "Failed launchReceiver", e);
        }
    }

    /**
     * Tear down the connection to the receiver
     */
    private void teardown() {
        if (mApiClient != null) {
            // Channel callbacks exist only once the application has started, so removal is skipped
            // for a client that never launched.
            if (mApplicationStarted) {
            	try {
            		if (mHelloWorldChannel != null) {
            			Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mHelloWorldChannel.getNamespace());
            			mHelloWorldChannel = null;
            		}
            	} catch (IOException e) {
            		Log.e("CastCtrl", "Exception while removing channel", e);
            	}
                mApplicationStarted = false;
            }
            // stopApplication and disconnect need a live connection; a client that is still
            // connecting is simply dropped.
            if (mApiClient.isConnected()) {
            	Cast.CastApi.stopApplication(mApiClient);
                mApiClient.disconnect();
            }
            // With the field null, a late onConnected from this client returns early instead of
            // launching.
            mApiClient = null;
        }
        mSelectedDevice = null;
        mWaitingForReconnect = false;
    }

    /**
     * Send a text message to the receiver
     */
    public void sendMessage(String message) {
        // Sends only over a connected client with a registered channel; otherwise it logs the
        // current state and drops the message. Delivery failure is reported later, in the result
        // callback.
        if (mApiClient != null && mApiClient.isConnected() && mHelloWorldChannel != null) {
            try {
                Cast.CastApi.sendMessage(mApiClient, mHelloWorldChannel.getNamespace(), message)
                        .setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status result) {
                                if (!result.isSuccess()) {
                                    Log.e("CastCtrl", "Sending message failed");
                                }
                            }
                        });
            } catch (Exception e) {
                Log.e("CastCtrl", "Exception while sending message", e);
            }
        } else {
        	Log.e("CastCtrl", "mApiClient: " + mApiClient + ", mHelloWorldChannel: " + mHelloWorldChannel);
        }
    }

	/**
	 * Fixes the namespace used both to register and to remove the receive callback; incoming
	 * messages are only logged.
	 */
	class HelloWorldChannel implements Cast.MessageReceivedCallback {
		public String getNamespace() {
			return "urn:x-cast:com.google.cast.sample.helloworld";
		}
		
        /*
         * Receive message from the receiver app
         */
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            Log.d("CastCtrl", "onMessageReceived: " + message);
        }
	}

	/**
	 * Google Play services callbacks */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle connectionHint) {
            Log.d("CastCtrl", "onConnected");

            // teardown may run while connect is still pending, so a callback can arrive after the
            // field has been cleared.
            if (mApiClient == null) {
                // The client has already been torn down
                return;
            }

            try {
                // The flag is cleared at once so that a later connection without a suspension
                // takes the launch path.
                if (mWaitingForReconnect) {
                    mWaitingForReconnect = false;

                    // Check if the receiver app is still running
                    if ((connectionHint != null)
                            && connectionHint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                        Log.d("CastCtrl", "App  is no longer running");
                        teardown();
                    } else {
                        // Re-create the custom message channel
                        try {
                            Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mHelloWorldChannel.getNamespace(), mHelloWorldChannel);
                        } catch (IOException e) {
                            Log.e("CastCtrl", "Exception while creating channel", e);
                        }
                    }
                } else {
                    // Launch the receiver app
                    Cast.CastApi.launchApplication(mApiClient, "YOUR_CAST_APP_ID", false)
                            .setResultCallback(
                                    new ResultCallback<Cast.ApplicationConnectionResult>() {
                                        @Override
                                        public void onResult(Cast.ApplicationConnectionResult result) {
                                            Status status = result.getStatus();
                                            Log.d("CastCtrl", "ApplicationConnectionResultCallback.onResult: statusCode" + status.getStatusCode());
                                            if (status.isSuccess()) {
                                                ApplicationMetadata applicationMetadata = result.getApplicationMetadata();
                                                String sessionId = result.getSessionId();
                                                String applicationStatus = result.getApplicationStatus();
                                                boolean wasLaunched = result.getWasLaunched();
                                                Log.d("CastCtrl", "application name: " + applicationMetadata.getName()
                                                        + ", status: " + applicationStatus + ", sessionId: " + sessionId
                                                        + ", wasLaunched: " + wasLaunched);
                                                // Once this is set, phone state callbacks begin
                                                // pushing call and video updates.
                                                mApplicationStarted = true;
                                                
                                                // Create the custom message channel
                                                mHelloWorldChannel = new HelloWorldChannel();
                                                try {
                                                    Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mHelloWorldChannel.getNamespace(), mHelloWorldChannel);
                                                } catch (IOException e) {
                                                    Log.e("CastCtrl", "Exception while creating channel", e);
                                                }
                                            } else {
                                                Log.e("CastCtrl", "application could not launch");
                                                // A failed launch drops the whole connection, so the
                                                // next attempt needs a new route selection.
                                                teardown();
                                            }
                                        }
                                    });
                }
            } catch (Exception e) {
                Log.e("CastCtrl", "Failed to launch application", e);
            }
            // Runs right after the launch is requested, before its result callback sets
            // mApplicationStarted.
            updateAppState();
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d("CastCtrl", "onConnectionSuspended, cause: " + cause);
            // The client is kept; the next onConnected sees this flag and restores the channel.
            mWaitingForReconnect = true;
        }
    }

    /**
     * Google Play services callbacks */
    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.e("CastCtrl", "onConnectionFailed ");
            // Failure clears the client and the device, leaving the route callback as the only way
            // to start again.
            teardown();
        }
    }
    
    // VideoFrameStreamer.IVideoStreamReadyObserver
    
    @Override
	public void onVideoStreamReady() {
    	// Sends the video data stored by updateVideoState before the streamer was started, so the
    	// receiver gets the stream URL once frames can be served.
    	mMessageStream.startVideo(mCastData.getVideoData());
	}
    
    /**
     * Walks every interface and address and returns the first non-loopback address whose text
     * passes the IPv4 check. For example, a loopback address is skipped and an IPv6 address fails
     * the check, so an interface holding both of those and one IPv4 address yields the IPv4 text.
     * Any exception is swallowed, and the empty string is returned.
     */
    private String getInternalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                    	String s = inetAddress.getHostAddress().toUpperCase();
                        if (InetAddressUtils.isIPv4Address(s)) {
                            return s;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        } 
        return "";
    }

	/**
	 * Clears each tracked value together with its CastData counterpart; the social data and any
	 * pending statistics poll are left as they are.
	 */
	private void resetAppState() {
		mAppState.setActiveCall(null);
		mCastData.setCallData(null);
		mAppState.setVideoActive(false);
		mCastData.setVideoData(null);
		mAppState.setCallStatsStr(null);
		mCastData.setCallStatsData(null);
		mAppState.setActiveImSession(null);
		mCastData.setMessagingData(null);
	}

	/**
	 * The call state is updated first because updateVideoState reads the active call it stores.
	 */
	private void updateAppState() {
		updateCallState();
		updateVideoState();
	}

	/**
	 * The active call is the last call in the list that is confirmed and not held locally, held
	 * remotely or in a conference. For example, with [A confirmed and held, B confirmed], B is
	 * chosen. Nothing is pushed unless that choice changed.
	 */
	private void updateCallState() {
		ArrayList<CallData> calls = mPhoneCtrl.getCallListCopy();
		CallData activeCall = null;
		for (CallData call : calls) {
			if (call.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED 
				&& !call.getOnHold() && !call.getRemoteHold() && !call.getInConference()) {
				
				activeCall = call;
			}
		}

		if (mAppState.setActiveCall(activeCall)) {
			if (activeCall != null) {
				CastData.CastCallData castCallData = new CastData.CastCallData();
				// Falls back to the formatted remote user when the display name formats to null or
				// an empty string.
				castCallData.contactName = mPhoneCtrl.getFormattedNumber(activeCall.getRemoteDisplayName(), false);
				if (castCallData.contactName == null || castCallData.contactName.equals("")) {
					castCallData.contactName = mPhoneCtrl.getFormattedNumber(activeCall.getRemoteUser(), false);
				}

				// The photo is fetched only when the call has a remote photo ID; otherwise no
				// avatar is sent.
				Bitmap contactPhoto = activeCall.getRemotePhotoId() != null ? activeCall.getPhoto() : null;
				if (contactPhoto != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The photo is encoded as JPEG at quality 100, then as Base64 with DEFAULT
					// flags, which inserts line breaks into the text.
					contactPhoto.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] b = baos.toByteArray();
					castCallData.contactAvatarBase64 = Base64.encodeToString(b, Base64.DEFAULT);
                }
                else {
					castCallData.contactAvatarBase64 = null;
				}
				// Adding 500 before the integer division rounds the elapsed milliseconds to the
				// nearest second: 12499 ms gives 12 and 12500 ms gives 13.
				castCallData.callTime = (int)(SystemClock.uptimeMillis() - activeCall.getCallTimer() + 500)/1000;

				// These defaults are sent unless the settings below hold non-empty strings.
				castCallData.localIp = "203.0.113.10";
				castCallData.remoteIp = "203.0.113.20";

				// Settings strings override the default addresses
				if (!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.ChromecastLoacalIp)))
					castCallData.localIp = mSettingsCtrl.getStr(ESetting.ChromecastLoacalIp);
				// Each address is overridden on its own, so one setting can be set without the
				// other.
				if (!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.ChromecastRemoteIp)))
					castCallData.remoteIp = mSettingsCtrl.getStr(ESetting.ChromecastRemoteIp);

				// The call data is stored before startCall, and the messages, statistics and
				// friend statuses follow so the receiver has the call first.
				mCastData.setCallData(castCallData);
				mMessageStream.startCall(castCallData);

				updateMessages();
				updateCallStatistics();
				updateSocialData();
			} else {
				// When no call qualifies any more, the stored data is cleared and the receiver is
				// told to stop the call.
				mCastData.setCallData(null);
				mMessageStream.stopCall();
			}
		}
	}

	/**
	 * Video counts as active only when the active call's video has started and video is being
	 * received; the streamer is started or stopped only when that flag changes.
	 */
	private void updateVideoState() {
		CallData call = mAppState.getActiveCall();
		if (call != null) {
			boolean videoActive = (call.getVideoData().getState() == CallData.EVideoState.Started 
				&& call.getVideoData().getReceivingVideo());
			
			if (mAppState.setVideoActive(videoActive)) {
				if (videoActive) {
					CastData.CastVideoData castVideoData = new CastData.CastVideoData();
                    // Builds the URL from the address found at construction and the streamer's
                    // port 8080; with no address found, the host part is empty.
                    castVideoData.streamUrl = "http://" + mIpAddress + ":8080";
    				castVideoData.rotate = call.getVideoData().getRemoteRotation() == CallData.ERotation.Ninety;
    				castVideoData.height = call.getVideoData().getRenderHeight();
    				castVideoData.width = call.getVideoData().getRenderWidth();
    				mCastData.setVideoData(castVideoData);
    				// Passing this makes onVideoStreamReady the point where startVideo is sent,
    				// not here.
    				mVideoFrameStreamer.start(this);
    			} else {
    				mCastData.setVideoData(null);
    				mMessageStream.stopVideo();
    				mVideoFrameStreamer.stop();
    			}
			}
		} else if (mAppState.setVideoActive(false)) {
			// The active call is gone, so any running video is stopped.
			mCastData.setVideoData(null);
			mMessageStream.stopVideo();
			mVideoFrameStreamer.stop();
		}
	}

	/**
	 * Fetches the statistics for the active call, stores and sends them, then posts itself again
	 * after 2000 ms. The loop ends at the first run that finds no active call.
	 */
	private void updateCallStatistics() {
		CallData call = mAppState.getActiveCall();
		if (call != null) {
			String statsStr;
			statsStr = CallManager.getInstance().getCallStatistics(call.getCallId());
			mAppState.setCallStatsStr(statsStr);
			mCastData.setCallStatsData(statsStr);
			mMessageStream.sendCallStats(statsStr);

			mHandler.postDelayed(new Runnable() {
				public void run() {
					updateCallStatistics();
				}
			}, 2000);
		}
	}

	/**
	 * Picks the IM session whose remote address equals the call's remote URI. If none matches, it
	 * takes the first session in the collection's iteration order. With no sessions, it stores and
	 * sends an empty message list.
	 */
	private void updateMessages() {
		CallData call = mAppState.getActiveCall();
		if (call != null) {
			ImSession activeSession = null;
			String remoteUri =  call.getRemoteUri();
			Collection<ImSession> sessions = mImCtrl.getAllSessions();
			for (ImSession session : sessions) {
				if (session.getRemoteAddress().equals(remoteUri)) {
					activeSession = session;
					break;
				}
			}

			if (activeSession == null && !sessions.isEmpty()) {
				// No session with the caller, so select the first session
				activeSession = sessions.toArray(new ImSession[sessions.size()])[0];
			}

			// setActiveImSession always reports a change, so messages are resent on every update,
			// and new messages in the same session are pushed too.
			if (mAppState.setActiveImSession(activeSession)) {
				if (activeSession != null) {
					List<InstantMessage> messages = activeSession.getReadOnlyList();
					CastData.CastMessagingData castMessagingData = new CastData.CastMessagingData();
					// Walks back from the newest message with i greater than size - 10, so at most
					// nine are read: with 20 messages, indices 19 down to 11. Items are added
					// newest first.
					for (int i = messages.size() - 1; i > messages.size() - 10 && (i >=0); i--) {
						InstantMessage message = messages.get(i);
						if (message.getMessageType() == InstantMessage.EInstantMessageType.Incoming || message.getMessageType() == InstantMessage.EInstantMessageType.Outgoing) {
							CastData.CastMessagingItem item = new CastData.CastMessagingItem();
							item.text = message.getMessage();
							// The direction is the message type's toString in lower case; only
							// incoming and outgoing types get this far.
							item.direction = message.getMessageType().toString().toLowerCase();
							item.time = message.getDeliveredDateString();
							castMessagingData.messages.add(item);
						}
					}
					mCastData.setMessagingData(castMessagingData);
				} else {
                // An empty list replaces whatever the receiver was showing when there is no
                // session.
                CastData.CastMessagingData castMessagingData = new CastData.CastMessagingData();
                mCastData.setMessagingData(castMessagingData);
				}
				mMessageStream.sendMessages(mCastData.getMessagingData());
			}
		}
	}

	/**
	 * Only requests the statuses for the caller's Facebook UID; the results arrive in
	 * onFacebookFriendStatusesDelivered, which builds and sends them.
	 */
	private void updateSocialData() {
		CallData call = mAppState.getActiveCall();
		if (call != null) {
			String facebookFriendId = mAppState.getActiveCall().getRemoteUserFacebookUid();
			if (!TextUtils.isEmpty(facebookFriendId)) {
				mFacebookCtrl.requestFriendsStatuses(facebookFriendId, 5);
			}
		}
	}

	// IRealCtrlObserver members

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> r) {
	}

	// IPhoneCtrlObserver members

	@Override
	public void OnDisplayMessage(String aMessage) {
	}

	@Override
	public void OnDisplayMessage(String aMessage, ICallStateObserver.EMessageFormatHint aeMessageFromatHint) {

	}

	/**
	 * Updates are skipped until the client is connected and the receiver application has started.
	 */
	@Override
	public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aNewPhoneState) {
		if (mApiClient != null && mApiClient.isConnected() && mApplicationStarted) {
			updateCallState();
			updateVideoState();
		}
	}

	/**
	 * Only the video flag is recomputed here, against the call already held in mAppState.
	 */
	@Override
	public void OnCallVideoStateChanged(CallData callData) {
		if (mApiClient != null && mApiClient.isConnected() && mApplicationStarted) {
			updateVideoState();
		}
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
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType ntkType) {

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
	public void OnManualHandoff(boolean cellMode) {
	}

	@Override
	public void OnWiredHeadsetStateChanged(boolean newState) {
	}

	@Override
	public void OnPoorNetworkQuality(boolean poor) {
	}

	@Override
	public void OnCallDataUpdated(CallData callData) {
	}

	@Override
	public void OnNativeCallTerminated() {
	}

	@Override
	public void OnVQmonAlert(int type, int state, int value, String report) {
	}

	@Override
	public void OnVQmonServerPostFinished(boolean done, Exception e) {
	}

	// IImCtrlObserver members
	@Override
	public void onPresenceUpdate(Presence aPresence) {
	}

	@Override
	public void onRemotePartyPresenceUpdate(Presence aPresence) {

	}

	/**
	 * Queuing, receiving and session list changes all rerun the session choice and resend the
	 * recent messages.
	 */
	@Override
	public void onMessageQueued(InstantMessage aInstantMessage, String aResult) {
		updateMessages();
	}

	@Override
	public void onMessageDeliveryFailed(InstantMessage aMessage) {

	}

	@Override
	public void onUserTyping(ImSession aImSession) {
	}

	@Override
	public void onMessageReceived(InstantMessage aMessage) {
		updateMessages();
	}

	@Override
	public void onImSessionListChanged() {
		updateMessages();
	}

	@Override
	public void onUnreadMessageNumberUpdated(int aNumberOfUnreadMessages, ImSession.ESessionType aSessionType) {

	}

	@Override
	public void onError(IImManager.EImErrorType aImErrorType, BriaError aBriaError,
			Object aErrorObject) {

	}

	@Override
	public void onMessagesAddedToSession() {

	}

	@Override
	public void onMessageRead(InstantMessage aMessage) {
		
	}

	@Override
	public void onMessageDeleted(InstantMessage aMessage) {
		
	}

	@Override
	public void onImSessionRead(ImSession aImSession) {
		
	}

	@Override
	public void onImSessionDeleted(ImSession aImSession) {

	}

	// IFacebookCtrlObserver members

	@Override
	public void onFacebookLoginStateChanged() {
	}

	@Override
	public void onFacebookFriendStatusChanged() {

	}

	/**
	 * Builds the list from the statuses cached for the active call's Facebook UID; a null list
	 * yields empty social data, which still replaces what the receiver shows.
	 */
	@Override
	public void onFacebookFriendStatusesDelivered() {
		CallData call = mAppState.getActiveCall();
		if (call != null) {
			String facebookFriendId = mAppState.getActiveCall().getRemoteUserFacebookUid();
			if (!TextUtils.isEmpty(facebookFriendId)) {
				List<FacebookStatus> statuses = mFacebookCtrl.getFriendsStatuses(facebookFriendId);
				CastData.CastSocialData socialData = new CastData.CastSocialData();
				if (statuses != null) {
					for (FacebookStatus status : statuses) {
						CastData.CastTextItem item = new CastData.CastTextItem();
						item.text = status.getMessage();
						item.time = status.getFuzzyTime();
						socialData.items.add(item);
					}
				}
				mCastData.setSocialData(socialData);
				mMessageStream.sendSocialData(socialData);
			}
		}
	}

	@Override
	public void onFacebookFriendPictureChanged() {

	}

	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState state) {

	}

	@Override
	public void onAudioStreamChanged(int aAudioStream) {
		
	}
	
	@Override
	public void onMicrophoneMuteChanged() {
		
	}

	@Override
	public void onMessageSend(InstantMessage message) {

	}
}
