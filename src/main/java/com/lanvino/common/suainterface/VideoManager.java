/*
 * Connects a native video engine to the app's call model. Public methods forward commands to
 * VideoManager_swig and, when the engine reports success, update the matching CallData's VideoData
 * and report it through CallManager.OnCallVideoState. Engine events arrive at the private On*
 * methods. Each one packs its values into a Message (arg1 is the event kind, arg2 the call id, obj
 * the payload) and posts it to mVideoHandler, which applies the update on the handler's thread.
 * getInstance creates one shared instance, registered with the native layer and as a
 * ConnectionManager listener, and network changes are turned into integer codes for the engine.
 */
package com.lanvino.common.suainterface;

import android.hardware.Camera.CameraInfo;
import android.os.Handler;
import android.os.Message;

import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.observers.IVideoStateObserver;
import com.lanvino.common.suainterface.CallData.EOrientation;
import com.lanvino.common.suainterface.CallData.EVideoCapturingState;
import com.lanvino.common.suainterface.CallData.EVideoRenderingState;
import com.lanvino.common.suainterface.CallData.EVideoState;
import com.lanvino.common.suainterface.CallData.VideoData;
import com.lanvino.common.suainterface.jni.VideoManager_swig;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device.EModel;
import com.lanvino.common.video.recorder.CameraRecorder;

import java.util.ArrayList;

public class VideoManager implements IConnectionManagerListener, IObservable<IVideoStateObserver> {
    private static final String LOG_TAG = "VideoManager";

    static {
        // Runs once when the class loads, so the native libraries are in place before any
        // VideoManager_swig call made from this class.
        Utils.loadCPLibraries();
    }

    /**
     * Static and shared. The constructor sets it and destroy clears it after removing the
     * listener.
     */
    private static IConnectionManager       mConnectionManager      = null;

    /**
     * The only Message.what value that mVideoHandler acts on; the event kind travels separately in
     * arg1.
     */
    private final static int MSG_VIDEO_STATE    = 1;


    /**
     * Event kinds carried in Message.arg1. Each On* method posts one of them, and the switch in
     * mVideoHandler must have a branch with the same value, or the event is only logged as
     * invalid.
     */
    private final static int INCOMING_VIDEO     = 0;
    private final static int VIDEO_START        = 1;
    private final static int VIDEO_STOP         = 2;
    private final static int CAPTURE_START      = 3;
    private final static int CAPTURE_STOP       = 4;
    private final static int RENDER_START       = 5;
    private final static int RENDER_STOP        = 6;
    private final static int RENDER_SIZE_CHANGE = 7;
    private final static int REMOTE_ORIENTATION = 8;


    /**
     * Lazily created by getInstance and reset to null by destroy.
     */
    private static VideoManager mInstance = null;
    /**
     * Last code passed to set_NetworkType. It starts at 0, the same code as None, so a first
     * report of None or a disconnect sends nothing to the engine.
     */
    private int networkType;

    public VideoManager() {
        Log.i(LOG_TAG, "VideoManager Constructor");
        // Registers this instance with the native layer before the model check and the listener
        // setup; setNexus6 is called only on that device model.
        VideoManager_swig.VideoManager_setGlobalReference(this);
        if (Utils.getDevice().getModel() == EModel.GoogleNexus6){
            VideoManager_swig.setNexus6();
        }
        // Starts the connection manager and subscribes, so dataConnected and dataDisconnected keep
        // networkType current from then on.
        mConnectionManager = ConnectionManager.getInstance();
        mConnectionManager.start();
        mConnectionManager.addListener(this);
    }

    /**
     * The instance, and with it mVideoHandler, is built on the first call, so the thread making
     * that first call is the one whose Looper later receives all video events.
     */
    public static VideoManager getInstance() {
        if (mInstance == null) {
            mInstance = new VideoManager();
        }
        return mInstance;
    }

    /**
     * Unregisters the listener and drops both static references. A later getInstance builds a new
     * instance, which starts the connection manager and registers again.
     */
    public static void destroy() {
        Log.i(LOG_TAG, "destroy");
        if (mInstance != null) {
            if (mConnectionManager != null) {
                mConnectionManager.removeListener(mInstance);
                mConnectionManager = null;
            }
            mInstance = null;
        }
    }

    /**
     * Returns false only when the engine refuses. On success it sets captureAutoStart to true,
     * which later lets getVideoCallData(-1) pick this call and makes a render size change resume
     * transmission.
     */
    public boolean activateVideo(int call_id) {
        boolean ok = true;
        if (VideoManager_swig.activateVideoStream(call_id)) {
            CallData callData = getVideoCallData(call_id);
            callData.getVideoData().setCaptureAutoStart(true);
        } else {
            ok = false;
        }
        return ok;
    }

    public boolean deActivateVideo(int call_id) {
       return VideoManager_swig.deactivateVideoStream(call_id);
    }

    /**
     * State, last event and the CallManager report change only when the engine accepts the pause,
     * and the return value mirrors that result; resumeVideoTransmit follows the same pattern with
     * Started and TransmitResumed.
     */
    public boolean pauseVideoTransmit(int call_id) {
        boolean ok = false;
        if (VideoManager_swig.pauseVideoStream(call_id)) {
            CallData callData = getVideoCallData(call_id);
            callData.getVideoData().setCapturingState(EVideoCapturingState.Paused);
            callData.getVideoData().setLastEvent(CallData.EVideoEvent.TransmitPaused);
            CallManager.getInstance().OnCallVideoState(callData);
            ok = true;
        }

        return ok;
    }

    public boolean resumeVideoTransmit(int call_id) {
        boolean ok = false;
        if (VideoManager_swig.resumeVideoStream(call_id)) {
            CallData callData = getVideoCallData(call_id);
            callData.getVideoData().setCapturingState(EVideoCapturingState.Started);
            callData.getVideoData().setLastEvent(CallData.EVideoEvent.TransmitResumed);
            CallManager.getInstance().OnCallVideoState(callData);
            ok = true;
        }

        return ok;
    }

    public boolean isVideoTransmitStarted(int callId){
        return VideoManager_swig.isVideoStreamTxStarted(callId);
    }

    public void hangupVideo(int call_id) {
        VideoManager_swig.hangupVideoCall(call_id);
    }

    /**
     * Stores the orientation on the call's VideoData, then sends its numeric getValue() to the
     * engine for the same call id.
     */
    public void setDeviceOrientation(int call_id, EOrientation orient) {
        Log.i(LOG_TAG, "setDeviceOrientation(" + call_id + ", " + orient.name() + ")");
        CallData cdata = getVideoCallData(call_id);

        if (cdata != null) {
            cdata.getVideoData().setLocalOrientation(orient);
            VideoManager_swig.setVideoLocalOrientation(call_id, orient.getValue());
        }
    }

    public void setSlowDevice(boolean isSlow) {
        VideoManager_swig.setSlowDevice(isSlow);
    }
    
    public void setVideoEnable(boolean enable){
    	VideoManager_swig.setVideoEnable(enable);
    }
    
    public void setVideoOptions(int width, int height, int fps, int orient, int front, int swap){
    	VideoManager_swig.setVideoOptions(width, height, fps, orient, front, swap);
    }

    public int getVideoQualityLevel() {
        return VideoManager_swig.getEncodeQualityLevel();
    }


    public void setCaptureDeviceParams(int width, int height, int fps) {
        VideoManager_swig.setVideoCaptureParams(fps, height, width);
    }

    /**
     * Only after the engine confirms the swap does this toggle the stored facing. Front becomes
     * back, and any other value becomes front. CameraRecorder's default is set to match, so later
     * recordings use the camera left active.
     */
    public boolean swapVideoCamera(int callId) {
        boolean success = VideoManager_swig.swapVideoCamera(callId);
        if (success) {
            CallData cdata = getVideoCallData(callId);
            if (cdata.getVideoData().getCameraFacing() == CameraInfo.CAMERA_FACING_FRONT) {
                cdata.getVideoData().setCameraFacing(CameraInfo.CAMERA_FACING_BACK);
                CameraRecorder.setUseFrontCameraByDefault(false);
            } else {
                cdata.getVideoData().setCameraFacing(CameraInfo.CAMERA_FACING_FRONT);
                CameraRecorder.setUseFrontCameraByDefault(true);
            }
        }

        return success;
    }

    public boolean isSwapVideoCameraSupported() {
        return VideoManager_swig.isSwapVideoCameraSupported();
    }

    public void setPreferedVideoLevel(int level) {
        Log.i(LOG_TAG, "level = " + level);
        VideoManager_swig.set_UserQualityLevel(level);
    }

    public void setSendLandscape(boolean sendLandscape) {
        Log.i(LOG_TAG, "landscape = " + sendLandscape);
        VideoManager_swig.setLandscape(sendLandscape);
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the
     * constructing thread. Native events are therefore applied to CallData one at a time on that
     * thread, in posting order.
     */
    private Handler mVideoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VIDEO_STATE:
                {
                    Log.i(LOG_TAG, "Video state change");
                    // arg1 selects the event kind, arg2 is the call id passed to getVideoCallData,
                    // and obj is the payload posted by the matching On* method.
                    switch (msg.arg1) {
                        case INCOMING_VIDEO:
                        {
                            // obj here is the nickname String from OnIncomingVideo. The call is
                            // marked Incoming and its account nickname is replaced.
                            CallData callData = getVideoCallData(msg.arg2);
                            callData.setAccountNickname((String)msg.obj);
                            callData.getVideoData().setState(EVideoState.Incoming);
                            callData.getVideoData().setLastEvent(CallData.EVideoEvent.IncomingVideo);
                            CallManager.getInstance().OnCallVideoState(callData);
                            break;
                        }
                        case VIDEO_START:
                        {
                            // The temporary VideoData only carries render size, fps and quality
                            // level. They are copied onto the real call, and the overall,
                            // capturing and rendering states are all set to Started at once.
                            CallData.VideoData tmp = (VideoData)msg.obj;
                            CallData callData = getVideoCallData(msg.arg2);
                            callData.getVideoData().setRenderWidth(tmp.getRenderWidth());
                            callData.getVideoData().setRenderHeight(tmp.getRenderHeight());
                            callData.getVideoData().setRenderFps(tmp.getRenderFps());
                            callData.getVideoData().setCaptureQualityLevel(tmp.getCaptureQualityLevel());
                            callData.getVideoData().setState(EVideoState.Started);
                            callData.getVideoData().setCapturingState(EVideoCapturingState.Started);
                            callData.getVideoData().setRenderingState(EVideoRenderingState.Started);
                            callData.getVideoData().setLastEvent(CallData.EVideoEvent.VideoStarted);
                            CallManager.getInstance().OnCallVideoState(callData);
                            break;
                        }
                        case VIDEO_STOP:
                        {
                            // The temporary VideoData carries only the rejected flag from
                            // OnVideoExit. The overall, capture and render states all move to
                            // Stopped together.
                            CallData.VideoData tmp = (VideoData)msg.obj;
                            CallData callData = getVideoCallData(msg.arg2);
                            if (callData != null) {
                                callData.getVideoData().setRejected(tmp.getRejected());
                                callData.getVideoData().setState(EVideoState.Stopped);
                                callData.getVideoData().setCapturingState(EVideoCapturingState.Stopped);
                                callData.getVideoData().setRenderingState(EVideoRenderingState.Stopped);
                                callData.getVideoData().setLastEvent(CallData.EVideoEvent.VideoStopped);
                                CallManager.getInstance().OnCallVideoState(callData);
                            }
                            break;
                        }
                        case CAPTURE_START:
                        {
                            // Copies only the capture quality level; render fields are left as
                            // they were.
                            CallData.VideoData tmp = (VideoData)msg.obj;
                            CallData callData = getVideoCallData(msg.arg2);
                            if (callData != null) {
                                callData.getVideoData().setCaptureQualityLevel(tmp.getCaptureQualityLevel());
                                callData.getVideoData().setCapturingState(EVideoCapturingState.Started);
                                callData.getVideoData().setLastEvent(CallData.EVideoEvent.CapturingStarted);
                                CallManager.getInstance().OnCallVideoState(callData);
                            }
                            break;
                        }
                        case CAPTURE_STOP:
                        {
                            // Posted with a null obj, so nothing is read from the message beyond
                            // the call id.
                            CallData callData = getVideoCallData(msg.arg2);
                            if (callData != null) {
                                callData.getVideoData().setCapturingState(EVideoCapturingState.Stopped);
                                callData.getVideoData().setLastEvent(CallData.EVideoEvent.CapturingStopped);
                                CallManager.getInstance().OnCallVideoState(callData);
                            }
                            break;
                        }
                        case RENDER_START:
                        {
                            // Unlike VIDEO_START, this branch touches only render size, fps and
                            // rendering state; capture state is left alone.
                            CallData.VideoData tmp = (VideoData)msg.obj;
                            CallData callData = getVideoCallData(msg.arg2);
                            if (callData != null) {
                                callData.getVideoData().setRenderWidth(tmp.getRenderWidth());
                                callData.getVideoData().setRenderHeight(tmp.getRenderHeight());
                                callData.getVideoData().setRenderFps(tmp.getRenderFps());
                                callData.getVideoData().setRenderingState(EVideoRenderingState.Started);
                                callData.getVideoData().setLastEvent(CallData.EVideoEvent.RenderingStarted);
                                CallManager.getInstance().OnCallVideoState(callData);
                            }
                            break;
                        }
                        case RENDER_STOP:
                        {
                            CallData callData = getVideoCallData(msg.arg2);
                            if (callData != null) {
                                callData.getVideoData().setRenderingState(EVideoRenderingState.Stopped);
                                callData.getVideoData().setLastEvent(CallData.EVideoEvent.RenderingStopped);
                                CallManager.getInstance().OnCallVideoState(callData);
                            }
                            break;
                        }
                        case RENDER_SIZE_CHANGE:
                        {
                            // Copies the new render size and fps, then reports
                            // RenderingSizeChanged before any resume, so observers see the size
                            // change first.
                            CallData.VideoData tmp = (VideoData)msg.obj;
                            CallData callData = getVideoCallData(msg.arg2);
                            if (callData != null) {
                                callData.getVideoData().setRenderWidth(tmp.getRenderWidth());
                                callData.getVideoData().setRenderHeight(tmp.getRenderHeight());
                                callData.getVideoData().setRenderFps(tmp.getRenderFps());
                                callData.getVideoData().setLastEvent(CallData.EVideoEvent.RenderingSizeChanged);
                                CallManager.getInstance().OnCallVideoState(callData);
                                // Resumes only when captureAutoStart is true, which activateVideo
                                // sets. For example, after activateVideo(5), a size change for
                                // call 5 calls resumeVideoTransmit(5). On engine success that
                                // reports a second state change with TransmitResumed.
                                if (callData != null &&
                                        callData.getVideoData() != null &&
                                        callData.getVideoData().getCaptureAutoStart() != null && callData.getVideoData().getCaptureAutoStart()){
                                    resumeVideoTransmit(callData.getCallId());
                                }
                            }
                            break;
                        }
                        case REMOTE_ORIENTATION:
                        {
                            CallData callData = getVideoCallData(msg.arg2);
                            // obj is the Integer boxed by OnVideoRotate, stored as the remote
                            // rotation.
                            callData.getVideoData().setRemoteRotation((Integer)msg.obj);
                            callData.getVideoData().setLastEvent(CallData.EVideoEvent.RemoteOrientation);
                            CallManager.getInstance().OnCallVideoState(callData);
                        } break;
                        default:
                        {
                            // An unknown arg1 is only logged; no CallData is looked up or changed.
                            Log.i(LOG_TAG, "Invalid Video State");
                            break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Like the other private On* methods below, this has no caller in this class. It only posts a
     * message, so the CallData update runs later on the handler's thread and not on the calling
     * thread.
     */
    private void OnIncomingVideo(int callId, String nickName) {
        Log.i(LOG_TAG, "OnIncomingVideo()");
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, INCOMING_VIDEO, callId, nickName));
    }

    private void OnVideoExit(int callId, boolean rejected) {
        Log.i(LOG_TAG, "OnVideoExit() callid = " + callId);
        // A fresh VideoData is used purely as a carrier for the rejected flag; the handler copies
        // the flag onto the call's own VideoData.
        CallData.VideoData tmp = new CallData.VideoData();
        tmp.setRejected(rejected);
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, VIDEO_STOP, callId, tmp));
    }

    private void OnVideoStart(int callId, int level, int renderWidth, int renderHeight, int renderFps) {
        Log.i(LOG_TAG, "OnVideoStart() callid = " + callId + " level = " + level + " ren width = " + renderWidth + " ren height " + renderHeight + " ren fps " + renderFps);
        CallData.VideoData tmp = new CallData.VideoData();
        tmp.setRenderWidth(renderWidth);
        tmp.setRenderHeight(renderHeight);
        tmp.setRenderFps(renderFps);
        tmp.setCaptureQualityLevel(level);
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, VIDEO_START, callId, tmp));
    }

    /**
     * Takes the level before the call id, unlike OnVideoStart; the message still puts the call id
     * in arg2.
     */
    private void OnCaptureStart(int level, int callId) {
        Log.i(LOG_TAG, "OnCaptureStart() level = " + level + " callId = " + callId);
        CallData.VideoData tmp = new CallData.VideoData();
        tmp.setCaptureQualityLevel(level);
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, CAPTURE_START, callId, tmp));
    }

    private void OnCaptureStop(int callId) {
        Log.i(LOG_TAG, "OnCaptureStop()");
        // No payload is needed, so obj is null; the CAPTURE_STOP branch never reads it.
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, CAPTURE_STOP, callId, null));
    }

    private void OnRenderStart(int width, int height, int fps, int callId) {
        Log.i(LOG_TAG, "OnRenderStart(), w = " + width + " h = " + height + " fps = " + fps);
        CallData.VideoData tmp = new CallData.VideoData();
        tmp.setRenderWidth(width);
        tmp.setRenderHeight(height);
        tmp.setRenderFps(fps);
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, RENDER_START, callId, tmp));
    }

    /**
     * Posts RENDER_SIZE_CHANGE, whose branch may also resume transmission for calls activated
     * through activateVideo.
     */
    private void OnRenderChange(int width, int height, int fps, int callId) {
        Log.i(LOG_TAG, "OnRenderChange(), w = " + width + " h = " + height + " fps = " + fps + " callId = " + callId);
        CallData.VideoData tmp = new CallData.VideoData();
        tmp.setRenderWidth(width);
        tmp.setRenderHeight(height);
        tmp.setRenderFps(fps);
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, RENDER_SIZE_CHANGE, callId, tmp));
    }

    private void OnRenderStop(int callId) {
        Log.i(LOG_TAG, "OnRenderStop() callId = " +  callId);
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, RENDER_STOP, callId, null));
    }

    private void OnVideoRotate(int rotate, int callId) {
        Log.i(LOG_TAG, "OnVideoRotate() rotate = " + rotate + " callId = " + callId);
        // The rotation is boxed because Message.obj holds an Object. The REMOTE_ORIENTATION branch
        // casts it back to Integer.
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, REMOTE_ORIENTATION, callId, Integer.valueOf(rotate)));
    }




    /**
     * Holds the attached IVideoStateObserver instances; attach, detach and notify all delegate to
     * it.
     */
    private SyncObservableDelegate<IVideoStateObserver> m_observableAdapter = new SyncObservableDelegate<IVideoStateObserver>();

    /**
     * @see com.lanvino.common.util.IObservable#attachObserver(com.lanvino.common.util.IObserver)
     */
    @Override
    public void attachObserver( IVideoStateObserver a_observer ) {
        Log.d( LOG_TAG, "attachObserver VideoState" );
        m_observableAdapter.attachObserver( a_observer );
    }

    /**
     * @see com.lanvino.common.util.IObservable#detachObserver(com.lanvino.common.util.IObserver)
     */
    @Override
    public void detachObserver( IVideoStateObserver a_observer ) {
        Log.d( LOG_TAG, "detachObserver VideoState" );
        m_observableAdapter.detachObserver( a_observer );
    }

    /**
     * Passes the action to the delegate, which runs it for the attached observers.
     */
    public void notifyObserver( INotificationAction<IVideoStateObserver> a_action ) {
        m_observableAdapter.notifyObserver( a_action );
    }


    public void fireOnVideoStateChange(final EVideoState newState, final VideoData videoData) {
        notifyObserver(new INotificationAction<IVideoStateObserver>() {

            @Override
            public void execute( IVideoStateObserver a_observer ) {
            }
        });
    }


    @Override
    public void dataConnected( EConnType connType ) {
        Log.d(LOG_TAG, "mConnType = " + connType);
        // The previous code is saved before remapping so the engine is told only when the code
        // actually changes.
        int currentType = networkType;

        // Maps the connection type to the engine's code: None 0, CellUnknown 1, CellHighSpeed 2,
        // CellLowSpeed 3, Wifi 4, and any other type 0. For example, Wifi reported twice sends 4
        // once; a switch to CellLowSpeed then sends 3.
        if (connType == EConnType.None){
            networkType = 0;
        }
        else if (connType == EConnType.CellUnknown){
            networkType = 1;
        }
        else if (connType == EConnType.CellHighSpeed){
            networkType = 2;
        }
        else if (connType == EConnType.CellLowSpeed){
            networkType = 3;
        }
        else if (connType == EConnType.Wifi){
            networkType = 4;
        }
        else {
            networkType = 0;
        }

        // Skips the native call when the code is unchanged, such as a second report of the same
        // type.
        if (currentType != networkType){
            VideoManager_swig.set_NetworkType(networkType);
        }
    }

    @Override
    public void dataDisconnected() {
        // A disconnect is treated like None. It sends 0 only if a non-zero code was in effect.
        int currentType = networkType;
        networkType = 0;

        if (currentType != networkType){
            VideoManager_swig.set_NetworkType(networkType);
        }
    }

    /**
     * Resolves a call id to a CallData, used by both the public commands and the handler. It never
     * returns null.
     */
    private CallData getVideoCallData(int callId) {
        CallData result = null;

        // An id of -1 does not name a call. With exactly one call, that call is used. Otherwise
        // the first call whose captureAutoStart has ever been set, true or false, is used, and
        // with no calls nothing matches.
        if (callId == -1){
            ArrayList<CallData> calls = CallManager.getInstance().getPhoneController().getCallListCopy();

            if (calls.size() == 1){
                result = calls.get(0);
            }
            else {
                for (CallData cdata : calls) {
                    if (cdata.getVideoData().getCaptureAutoStart() != null) {
                        result = cdata;
                        break;
                    }
                }
            }
        }
        else {
            // Any other id is looked up directly through the phone controller.
            result = CallManager.getInstance().getPhoneController().getCall(callId);
        }

        // With no match, the error is logged and a new CallData is built from the requested id.
        // Callers always get an object, but it is a separate instance from anything the lookups
        // above returned.
        if (result == null) {
            Log.e(LOG_TAG, "getCallData - call not found for id: " + callId);
            result = new CallData(callId, "");
        }

        return result;
    }
}
