/*
 * Runs the full-screen in-call video screen for the one call that is active, held by neither side
 * and not in a conference when the screen starts. onStart fills in the caller details, chooses the
 * audio output and lays a small local camera preview box over a full-size remote player view.
 * Video changes arrive through OnCallVideoStateChanged and go to updateVideoData, which compares
 * them with a cloned snapshot and rebuilds the player or switches views only when something
 * differs. A one-second handler tick updates the call time, blinks the recording indicator and
 * counts down the auto-hide of the controls. The controls' slide animations attach and detach
 * button listeners when they end. onStop cancels the tick, restores an auto-chosen audio output
 * and clears the snapshot.
 */
package com.lanvino.voip.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EVideoRenderingMode;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallData.EOrientation;
import com.lanvino.common.suainterface.CallData.ERotation;
import com.lanvino.common.suainterface.CallData.EVideoEvent;
import com.lanvino.common.suainterface.CallData.EVideoState;
import com.lanvino.common.suainterface.CallData.VideoData;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.SoundManager;
import com.lanvino.common.suainterface.VideoManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.device.Device.EModel;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.common.video.player.PlayerGLSurfaceView;
import com.lanvino.common.video.recorder.CameraRecorder;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.ToggleImageButton;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.android.R;

import java.util.ArrayList;

/**
 * Acts as its own click listener, animation listener and Bluetooth observer, and the constructor
 * registers it for all three.
 */
public class InCallVideoPhoneScreen  extends PhoneBaseScreen
		 implements OnClickListener, AnimationListener, IBluetoothCtrlObserver
{
	private static final String LOG_TAG = "InCallVideoPhoneScreen";
	private Account mAccount;
	/**
	 * mVideoCall is the single usable call the screen shows. mVideoCall1 and mVideoCall2 hold the
	 * first entries of the unfiltered call list and are read only by the transfer button.
	 */
	private CallData mVideoCall, mVideoCall1, mVideoCall2;
	/**
	 * Clone of the last VideoData seen by updateVideoData; each update is compared against it to
	 * find changes. onStop sets it to null, so the next start treats every field as new.
	 */
	private VideoData mVideoData;
	private ProgressBar mProgressBar;
	private ViewGroup mPreviewBox;
	/**
	 * Bottom margin of the preview box as set in the layout, captured by addPreview only when it
	 * is positive. A non-animated showAllControls restores it, and a non-animated hideAllControls
	 * sets the margin to 0.
	 */
	private int mPreviewBoxBottomMargin = 0;
	/**
	 * The user's wish, flipped by the more button, for the centre call-control panel to appear
	 * whenever the controls are shown.
	 */
	private boolean mCallControlsShouldBeVisible = true;
	/**
	 * Set true by showAllControls, and false by hideAllControls and by the end of the top
	 * slide-out animation. The tick counts down the auto-hide only while it is true.
	 */
	private boolean mTopControlsVisible = false; 
	/**
	 * True only while speakerphone was switched on by onStart's auto-speaker rule. A manual
	 * speaker toggle or speakerphone choice clears it, and onStop reverts the output only while it
	 * is still set.
	 */
	protected boolean mSpeakerphoneAutoEnabledByVideoScreen; 
	/**
	 * Records that an animated hide slid the centre panel away, so the next animated show slides
	 * it back in. Non-animated paths leave it unchanged.
	 */
	private boolean mCallControlsAreOffScreen = false; 
	/**
	 * Seconds left before the controls auto-hide. It is reset to 5 on every click, menu choice and
	 * start, and the tick lowers it by one only while remote video is visible.
	 */
	private int mHideAllControlsInSec = 5; 
	private PreviewSurface mPreview; 
	/**
	 * Armed in onStart and by the add-call, keypad and back actions. While it is armed, onStop may
	 * queue the "video not sent" warning, and onStop then disarms it.
	 */
	private boolean mShowVideoNotSentWarningOnLeave = true; 
	/**
	 * Null until the constructor sets Stopped. setPreviewUiState ignores a repeat of the current
	 * value, so updatePreviewUiState runs only on real transitions.
	 */
	private  EPreviewUiState  mPreviewUiState = null; 
	/**
	 * When true, updateOrientation maps sensor angles a quarter turn away from the portrait
	 * mapping.
	 */
	private boolean mNaturalOrientationLS = false; // for handling landscape devices
	/**
	 * Period in milliseconds between onTimer calls.
	 */
	private static final int mTickingTimerPeriod = 1000; 
	/**
	 * Handler that runs the tick loop, the delayed player rebuild and the deferred keypad restore.
	 * onStop and onPhoneUIShutdown drop everything queued on it.
	 */
	private Handler     mHandler = new Handler();
	private Runnable    mRunnable; 
	/**
	 * Set by PreviewSurface.surfaceCreated on one device model while remote video is received. The
	 * next tick clears it and schedules a rebuild of the player one second later.
	 */
	private boolean mS4HaxFixRecreatePlayerSurface = false;

	ISettingsUiCtrlActions mSettingsUiCtrl;
	IAccountsUiCtrlActions mAccountsUiCtrl;

	
	//Top controls
	private RelativeLayout mVideoContainerLayout;
	private ToggleImageButton mTibToggleVideo;
	private ImageView mIbAddCall, mIbSwapCalls, mIbSwitchCam;
	private ImageView mIvContactDetailsChevron;
	private ToggleImageButton mTibMore;
	private ImageView mTransferVideoCall ;
	
	
	private View mBottomContainer;

	private LinearLayout mTopControls, mRecordingLayout;

	protected View mCenterPanelWrapper;
	protected View mDtmfKeypadPanel;
	protected View mCallControlPanel;

	private TextView mTvDisplayName_IncallVideo, mTvCallState_IncallVideo, mTvExtension_IncallVideo, mTvTime_IncallVideo, mTvCodec_IncallVideo;
	private ImageView mIvPicture_IncallVideo, mCurrIvRecordingIndicator, mIvRecordingIndicator_IncallVideo, 
					   mIvMicVuMeter_IncallVideo, mIvSpeakVuMeter_IncallVideo;
	private TextView mTvWaitingForRemoteVideo, mTvVideoIsNotSent;
	private ToggleImageButton mTibSpeakerphone_IncallVideo;
	private ImageView mDeviceOutput;
	private ToggleImageButton mTibMute_IncallVideo, mTibHoldCall_IncallVideo;
	private LinearLayout mPoorNetworkQualityInidicator;
	private PlayerGLSurfaceView mGlView;

	private ViewGroup.LayoutParams mPreviewLayoutParams, mPlayerLayoutParams;
	private OrientationEventListener mOrientationEventListener;
	
	private Animation mAnimationCallControlIn, mAnimationCallControlOut; 
	private Animation mAnimationTopControlsIn, mAnimationTopControlsOut;
	private PopupWindow popupDeviceChooser;
	private TextView mOutputBT;
	private TextView mOutputSpeakerPhone;
	private TextView mOutputEarpiece;
	private TextView mOutputWiredHeadset; 
	private LinearLayout mBluetoothLayout; 
	private ImageView bluetoothSettings; 
	private IBluetoothCtrlActions  mBluetoothCtrl;
	private SoundManager  mSoundManager;
	
	/**
	 * Static, so that a warning toast queued by one screen instance can be cancelled by any later
	 * onStart.
	 */
	static ShowDelayedToast  smShowDelayedToast = null;

	/**
	 * Local preview states. Pending shows the progress bar and disables the video toggle. Started
	 * checks the toggle. Stopped unchecks it and shows the "video not sent" notice.
	 */
	enum  EPreviewUiState {

		Stopped,
		Pending,
		Started
	}
	
	/**
	 * Looks up each view once and registers this object as click listener and as observer of the
	 * phone and Bluetooth controllers; onDestroy detaches both observers. It also builds the
	 * orientation listener, the preview box, the four slide animations and the output-device
	 * popup.
	 */
	public InCallVideoPhoneScreen(MainActivity aMainActivity) 
	{
		super(aMainActivity);

		mSettingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		mAccountsUiCtrl =  getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
				
		mVideoContainerLayout = (RelativeLayout) getScreenLayout().findViewById(R.id.rlVideoContainer_IncallVideo);

		mTibToggleVideo = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibToggleVideo_IncallVideo);
		mIbAddCall = (ImageView) getScreenLayout().findViewById(R.id.ibAddCall_IncallVideo);
		mIbSwapCalls = (ImageView) getScreenLayout().findViewById(R.id.ibSwap_IncallVideo);
		mIbSwitchCam = (ImageView) getScreenLayout().findViewById(R.id.ibSwitchCam_IncallVideo);
		mIvContactDetailsChevron = (ImageView) getScreenLayout().findViewById(R.id.ivContactDetailsChevron);
		mTibMore = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibMore_IncallVideo);
		mTransferVideoCall=(ImageView)getScreenLayout().findViewById(R.id.ibTransferCall_Video);
		mBottomContainer = getScreenLayout().findViewById(R.id.llBottomContainer_InCallVideo);
		mTopControls = (LinearLayout) getScreenLayout().findViewById(R.id.llTopControls_IncallVideo);
		mRecordingLayout = (LinearLayout) getScreenLayout().findViewById(R.id.recordingLayout_IncallVideo) ;
		
		mCenterPanelWrapper = getScreenLayout().findViewById(R.id.video_centerPanelWrapper);
		mDtmfKeypadPanel = getScreenLayout().findViewById(R.id.dtmfKeypadLayout);
		mCallControlPanel = getScreenLayout().findViewById(R.id.video_callControlLayout);

		mIvContactDetailsChevron.setOnClickListener(this);
		//Set click listener
		
		int[] videoBtnIds = {R.id.tibToggleVideo_IncallVideo, R.id.ibHangupCall_IncallVideo
				, R.id.ibHangupCall_IncallVideo_Bottom, R.id.ibBackToCall_IncallVideo, R.id.ibSwitchCam_IncallVideo
				, R.id.tibMore_IncallVideo, R.id.rlVideoContainer_IncallVideo, R.id.ibTransferCall_Video};
		// Both id arrays register this screen as click listener. Later, the animation end handlers
		// remove and re-add the listeners of the top and centre buttons as those panels slide out
		// and in.
		for (int id : videoBtnIds)
		{
			getScreenLayout().findViewById(id).setOnClickListener(this);
		}
		
		int[] incallBtnIds = {R.id.ibSwap_IncallVideo, R.id.ibAddCall_IncallVideo, R.id.tibHoldCall_IncallVideo, 
				  R.id.tibMute_IncallVideo, R.id.ibDtmfKeypad_IncallVideo, R.id.tibSpeakerphone_IncallVideo, R.id.ibIncallDeviceOutput_IncallVideo};
		for (int id : incallBtnIds)
		{
			getScreenLayout().findViewById(id).setOnClickListener(this);
		}
		// Branding settings can hide the hold and add-call buttons. INVISIBLE keeps the space they
		// take in the layout, which GONE would give up.
		if(mSettingsUiCtrl.getBool(ESetting.FeatureHideHoldCallButton))
			getScreenLayout().findViewById(R.id.tibHoldCall_IncallVideo).setVisibility(View.INVISIBLE);
		if(mSettingsUiCtrl.getBool(ESetting.FeatureHideAddCallButton))
			getScreenLayout().findViewById(R.id.ibAddCall_IncallVideo).setVisibility(View.INVISIBLE);
		
		//Get references to details views 
		mTvDisplayName_IncallVideo = (TextView) getScreenLayout().findViewById(R.id.tvDisplayName_IncallVideo);
		mTvCallState_IncallVideo = (TextView) getScreenLayout().findViewById(R.id.tvCallState_IncallVideo);
		mTvExtension_IncallVideo = (TextView) getScreenLayout().findViewById(R.id.tvExtension_IncallVideo);
		mTvTime_IncallVideo = (TextView) getScreenLayout().findViewById(R.id.tvTime_IncallVideo);

		mTvCodec_IncallVideo = (TextView) getScreenLayout().findViewById(R.id.tvCodec_IncallVideo);
		mIvPicture_IncallVideo = (ImageView) getScreenLayout().findViewById(R.id.ivContactImage_IncallVideo);
		mIvRecordingIndicator_IncallVideo = (ImageView) getScreenLayout().findViewById(R.id.ivRecordingState_IncallVideo);
		mIvMicVuMeter_IncallVideo = (ImageView) getScreenLayout().findViewById(R.id.ivMicVuMeter_IncallVideo);
		mIvSpeakVuMeter_IncallVideo = (ImageView) getScreenLayout().findViewById(R.id.ivSpeakVuMeter_IncallVideo);
		// vu meters are hidden
		mIvMicVuMeter_IncallVideo.setVisibility(View.INVISIBLE);
		mIvSpeakVuMeter_IncallVideo.setVisibility(View.INVISIBLE);
		mTvWaitingForRemoteVideo = (TextView) getScreenLayout().findViewById(R.id.tvMessagesWaitingForRemoteVideo_IncallVideo);
		mTvVideoIsNotSent  = (TextView) getScreenLayout().findViewById(R.id.tvMessagesVideoNotSent_IncallVideo);
		mTibSpeakerphone_IncallVideo = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibSpeakerphone_IncallVideo);
		mDeviceOutput= (ImageView)getScreenLayout().findViewById(R.id.ibIncallDeviceOutput_IncallVideo);
		mTibMute_IncallVideo = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibMute_IncallVideo);
		mTibHoldCall_IncallVideo = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibHoldCall_IncallVideo);

		// The waiting notice starts visible. updateVideoData and addPlayerView hide it once video
		// is received, and while it shows, a tap on the video area does not toggle the controls.
		mTvWaitingForRemoteVideo.setVisibility(View.VISIBLE);

		mPoorNetworkQualityInidicator = (LinearLayout) getScreenLayout().findViewById(R.id.llPoorNetworkIndicator_IncallVideo);
		getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getBluetoothCtrl().getObservable().attachObserver(this);
				
		// Sensor readings go to updateOrientation, which ignores them until a video snapshot
		// exists. onStart enables the listener only after video setup, and onStop disables it.
		mOrientationEventListener = new OrientationEventListener(aMainActivity, SensorManager.SENSOR_DELAY_NORMAL){  
		    @Override  
		    public void onOrientationChanged(int orientation) {

		    	updateOrientation(orientation);

		    }
		};
		
		Display display = getMainActivity().getWindowManager().getDefaultDisplay();
       	int rotation = display.getRotation();
        // Works out the device's natural orientation from the current rotation. A screen taller
        // than wide at 90 or 270 degrees, or wider than tall at 0 or 180, marks a
        // landscape-natural device. For example, 1920 pixels high by 1080 wide at ROTATION_90 sets
        // the flag true.
        if ((Utils.getDevice().getScreen().getScreenHeightInPixels() > Utils.getDevice().getScreen().getScreenWidthInPixels()) &&
            ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270))) {
        	// for rotation entries: Portariat is mapped to LandscapeLeft!
        	mNaturalOrientationLS = true;
        }else if((Utils.getDevice().getScreen().getScreenHeightInPixels() < Utils.getDevice().getScreen().getScreenWidthInPixels()) && 
                ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180))){
        	mNaturalOrientationLS = true;
        }else {
        	mNaturalOrientationLS = false;
        }


        // The preview box must exist before the first setPreviewUiState, because
        // updatePreviewUiState shows or hides the progress bar that addPreview creates.
        addPreview(); 
        setPreviewUiState(EPreviewUiState.Stopped); 
        
        
        // Each animation reports to this screen. onAnimationStart and onAnimationEnd tell them
        // apart by identity to set visibility, the top-controls flag and the button listeners.
        mAnimationCallControlIn = AnimationUtils.loadAnimation(getMainActivity(), R.anim.slide_in_left);
        mAnimationCallControlIn.setAnimationListener(this);
        mAnimationCallControlOut = AnimationUtils.loadAnimation(getMainActivity(), R.anim.slide_out_left);
        mAnimationCallControlOut.setAnimationListener(this);
        mAnimationTopControlsIn = AnimationUtils.loadAnimation(getMainActivity(), R.anim.slide_in_top);
        mAnimationTopControlsIn.setAnimationListener(this);
        mAnimationTopControlsOut = AnimationUtils.loadAnimation(getMainActivity(), R.anim.slide_out_top);
        mAnimationTopControlsOut.setAnimationListener(this);
        
        LayoutInflater myLayoutInflater = (LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = myLayoutInflater.inflate(R.layout.incall_output_device_picker, null, false);
        // A focusable popup that lists the output devices. The background drawable together with
        // the outside-touchable flag lets a tap outside the popup dismiss it, and onStop dismisses
        // it as well.
        popupDeviceChooser = new PopupWindow(contentView, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupDeviceChooser.setOutsideTouchable(true);
        popupDeviceChooser.setTouchable(true);
        popupDeviceChooser.setFocusable(true);
        popupDeviceChooser.setBackgroundDrawable(new BitmapDrawable());
        mOutputBT = (TextView)popupDeviceChooser.getContentView().findViewById(R.id.incall_output_bluetooth);
        mOutputSpeakerPhone = (TextView)popupDeviceChooser.getContentView().findViewById(R.id.incall_output_speakerphone);
        mOutputEarpiece = (TextView)popupDeviceChooser.getContentView().findViewById(R.id.incall_output_earpiece);
        mOutputWiredHeadset = (TextView)popupDeviceChooser.getContentView().findViewById(R.id.incall_output_wired);
        mBluetoothLayout = (LinearLayout)popupDeviceChooser.getContentView().findViewById(R.id.incall_output_bluetooth_layout);
        bluetoothSettings = (ImageView)popupDeviceChooser.getContentView().findViewById(R.id.incall_output_bt_settings);
        // The settings icon and each device row route back to onClick, which either switches the
        // audio route or opens the system Bluetooth settings.
        bluetoothSettings.setOnClickListener(this);
        mOutputBT.setOnClickListener(this);
        mOutputSpeakerPhone.setOnClickListener(this);
        mOutputEarpiece.setOnClickListener(this);
        mOutputWiredHeadset.setOnClickListener(this);
        
        mBluetoothCtrl = getMainActivity().getUIController().getBluetoothCtrl().getEvents();
        mSoundManager = SipStackManager.getInstance().getSoundMgr();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.phone_incall_video_2;
	}
	
	@Override
	public EScreen getScreen() {
		return EScreen.InCallVideoPhoneScreen;
	}
	
	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Phone;
	}
	
	@Override
	protected void onCreate() {
		super.onCreate() ;
	}
	
	@Override
	protected void onStart() {
		
		// Drops a warning toast that an earlier onStop queued, so coming back before it appears
		// keeps it from showing.
		_cancelShowingToast() ; 

		mShowVideoNotSentWarningOnLeave = true;
		
		super.onStart();
	    Log.i(LOG_TAG, "onStart");
	    //get active calls and assign them for making conference/ or transfer call action 
		ArrayList<CallData> calls = getPhoneUICtrl().getCallListCopy();
		boolean callTransferDisabled = false;
	
		// Transfer is disabled only when this settings flag is on, the primary account is
		// registered, and either the account turns transfer off or the transfer control is branded
		// Hidden.
		if(mSettingsUiCtrl.genbandEnabled() ){
		Account primAccount = mAccountsUiCtrl.getPrimaryAccount();
	    if(primAccount != null && primAccount.getAccountStatus().equals(EAccountStatus.Registered)){
		 if( primAccount.getBool(EAccSetting.GenbandAccDisableCallTransfer) || mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden)
			 callTransferDisabled = true;
			}
		}
	   // Transfer needs two calls. With one call, or with any calls while transfer is disabled for
	   // the registered primary account, the button is hidden; with any other number of calls
	   // it is hidden as well.
	   if(calls.size() == 1 || (calls.size() > 0 && callTransferDisabled)){ //call transfer is not allowed if user has single call or the genband feature is not supported in this case
		    mVideoCall1 = calls.get(0);
			mTransferVideoCall.setVisibility(View.GONE);
		
		 }else if(calls.size() == 2){
		
			// With exactly two calls both are kept, and the transfer click passes whichever of
			// them is held as its first argument.
			mVideoCall1 = calls.get(0);
			mVideoCall2 = calls.get(1);
			mTransferVideoCall.setVisibility(View.VISIBLE);
		 }else{
			mTransferVideoCall.setVisibility(View.GONE);
		 }
		
		 // Removes each call that is not confirmed or connecting, or is held locally, remotely or
		 // for video, or is in a conference. index-- revisits the slot the next call moved into.
		 // For example, [held A, confirmed B] removes A at index 0, steps back to -1, and the loop
		 // then checks B at index 0.
		 for (int index = 0 ; index < calls.size() ; index++ ) {
			CallData tCallData  = calls.get(index) ;
			if ((tCallData.getCallState() != ECallStates.STATE_CONFIRMED && tCallData.getCallState() != ECallStates.STATE_CONNECTING)
				|| tCallData.getOnHold() || tCallData.getRemoteHold() || tCallData.getVideoRemoteHold() 
				|| tCallData.getInConference() ) {
				calls.remove(index) ;
				index-- ;
			}
		}
		
		// The video UI is built only when exactly one usable call remains. Zero or several take
		// the final else branch, which removes video from the call instead.
		if ( calls.size() == 1) {
			mVideoCall = calls.get(0) ;
						
			// Rebuilds the preview box with a new surface; onStart does this again further down.
			addPreview();			
			setPoorNetworkQuality(false);
			getPhoneUICtrl().setPoorNetworkIndicatorFlag(false);
			// Gives the indicator image its Boolean tag. The tick's one-argument
			// _updateRecordingIndicator reads that tag, so this must happen before the timer is
			// started below.
			mCurrIvRecordingIndicator = mIvRecordingIndicator_IncallVideo;
			_updateRecordingIndicator(mCurrIvRecordingIndicator, 
					(getPhoneUICtrl().isCallRecordingActive() && !getPhoneUICtrl().isCallRecordingPaused()));

			String strExtension = mVideoCall.getRemoteUser();
			String strDisplayName = mVideoCall.getRemoteDisplayName();
			String emptyExtension = "";
			String fullExtenison = strExtension; // full number
			String strContactMethod = mVideoCall.getContactMethod();
			// With no display name, the number becomes the name and the extension line is emptied.
			// The equality checks below then take their "name is the number" branches.
			if (TextUtils.isEmpty(strDisplayName))
	    	{
	    		strDisplayName = strExtension;
	    		strExtension = emptyExtension;
	    	}
			String formattedMetaswitchExtension;
			// The three branches differ only in how the number is shown. The first formats it with
			// Validator, the second shows the raw text, and the default formats it through the
			// phone controller and appends a non-empty contact method in parentheses.
			if(Utils.isMetaswitch()){
				formattedMetaswitchExtension = Validator.getMetaswitchFormattedNumber(fullExtenison);
				if(strDisplayName.equals(fullExtenison)){
					mTvDisplayName_IncallVideo.setText(formattedMetaswitchExtension);
					mTvExtension_IncallVideo.setText(emptyExtension);
				}else{
					mTvDisplayName_IncallVideo.setText(strDisplayName);	    			    		
					mTvExtension_IncallVideo.setText(formattedMetaswitchExtension);
				}	    		
			}else if (Utils.isPhytter()) {
				// display name is first
				if (strDisplayName.equals(fullExtenison))
				{
					mTvDisplayName_IncallVideo.setText(strDisplayName);
					mTvExtension_IncallVideo.setText(emptyExtension);
				}
				else
				{
					mTvDisplayName_IncallVideo.setText(strDisplayName);	    			    		
					mTvExtension_IncallVideo.setText(strExtension);
				}
			} else {
				if (strDisplayName.equals(fullExtenison))
				{
					mTvDisplayName_IncallVideo.setText(getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(strDisplayName, true));
					mTvExtension_IncallVideo.setText(emptyExtension);
				}
				else
				{
					mTvDisplayName_IncallVideo.setText(strDisplayName);	    			    		
					mTvExtension_IncallVideo.setText(getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(strExtension, true)
			    				+(TextUtils.isEmpty(strContactMethod) ? "" : " ("+strContactMethod+")"));	    				    					
				}
			}			

			// Uses the encrypted-codec string when the call reports encryption; the HideAudioCodec
			// setting takes the line out of the layout.
			String strMediaCodec = mVideoCall.getMediaCodec();
		    Boolean isEncrypted = mVideoCall.getIsEncrypted();
		    String strCodecToShow="";
		    if(isEncrypted){
		    	strCodecToShow= LocalString.getStr(R.string.tEncryptedCodec, strMediaCodec);
		    	mTvCodec_IncallVideo.setText(strCodecToShow);
		    }else {
		    	strCodecToShow= LocalString.getStr(R.string.tCodec, strMediaCodec);
		    	mTvCodec_IncallVideo.setText(strCodecToShow);
		    }
		    if(mSettingsUiCtrl.getBool(ESetting.HideAudioCodec)){
		    	mTvCodec_IncallVideo.setVisibility(View.GONE);
		    }
		    
		    // Starts from the default avatar. With the contact-image setting on, the call's photo
		    // is used when both a photo id and a bitmap exist. Otherwise, when call info is
		    // present and a further settings flag is on, the remote photo is shown, or loaded on
		    // another thread if there is none yet.
		    mIvPicture_IncallVideo.setImageResource(R.drawable.company_avatar);
			ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		    if (settings.getBool(ESetting.ContactImage)) {
				Bitmap image = mVideoCall.getPhoto();
				if (mVideoCall.getRemotePhotoId() != null && image != null) {
					mIvPicture_IncallVideo.setImageBitmap(image);
				}else if(mVideoCall!=null && mVideoCall.getCallInfo() != null && !mVideoCall.getCallInfo().equals("") && settings.genbandEnabled()){
					if(mVideoCall.getRemotePhoto() == null){
						GenbandUtils.loadPhotoBitmapOnDifferentThread(mIvPicture_IncallVideo, mVideoCall);
					}else{
						mIvPicture_IncallVideo.setImageBitmap(mVideoCall.getRemotePhoto()); 
					}
				}
			}
			// Remote hold takes priority for the label. Remote hold alone or both holds show the
			// by-other-party text, local hold alone shows on-hold, and neither shows in-call.
			String strCallState;
			if (mVideoCall.getOnHold()) {
				if (mVideoCall.getRemoteHold()) {
					strCallState = LocalString.getStr(R.string.tOnHoldbyOtherParty);
				} else {
					strCallState = LocalString.getStr(R.string.tOnHold);
				}
			} else {
				if (mVideoCall.getRemoteHold()) {
					strCallState = LocalString.getStr(R.string.tOnHoldbyOtherParty);
				} else {
					strCallState = LocalString.getStr(R.string.tInCall);
				}
			} 
			mTvCallState_IncallVideo.setText(strCallState);


			// The account that carries the call must allow video; otherwise video is removed from
			// the call and none of the setup below runs.
			mAccount = mAccountsUiCtrl.getAccount(mVideoCall.getAccountNickname());
			if(!mAccountsUiCtrl.isVideoEnabled(mAccount))
			{
				Log.e(LOG_TAG, "showScreen() - Video is not enabled!");
				// remove video from call since video is not enabled on account
				getPhoneUICtrl().removeVideoInCall();
				
			}
			else 
			{
				boolean isBluetoothHeadset = mBluetoothCtrl.isBluetoothEnabledAndConnected();
				boolean isWiredHeadset = getPhoneUICtrl().isWiredHeadsetOn();
				// The screen picks an output only when the earpiece is in use. A speakerphone mode
				// stored in the call's video data wins; with none stored, the account's
				// AutoSpeakerOn decides. For example, no stored mode with AutoSpeakerOn true
				// switches to speakerphone and sets the auto flag that onStop uses to revert.
				if(getPhoneUICtrl().getPhoneAudioOutput() == EPhoneAudioOutput.eHandsetEarpiece){
					boolean speakerPhone = (mVideoCall.getVideoData().getSpeakerphoneMode() == null && mAccount.getBool(EAccSetting.AutoSpeakerOn)) || (mVideoCall.getVideoData().getSpeakerphoneMode() != null && mVideoCall.getVideoData().getSpeakerphoneMode() == true);     
					if(speakerPhone){
						getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);  
						mSpeakerphoneAutoEnabledByVideoScreen = true;
					} else {
						getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
						mSpeakerphoneAutoEnabledByVideoScreen = false;
					}					
				}
				// this method fills mVideoData with data
				updateVideoData(mVideoCall);			
			
				CallData correctData  = mVideoCall ;
				IContactsUICtrlEvents contactsUiCtrl =  getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents() ;
					// A contact id above -1 means the remote number matches a saved contact, so
					// the details chevron is shown.
					int cid = contactsUiCtrl.getContactIDByNumber(correctData.getRemoteUser());

				if (cid > -1 ) {
					mIvContactDetailsChevron.setVisibility(View.VISIBLE) ;
					
				} else {
					mIvContactDetailsChevron.setVisibility(View.GONE) ;
				}
				
				// The controls start visible with a fresh five-second countdown.
				showAllControls(false);
				mHideAllControlsInSec = 5;

				// handle headset or device loudspeaker
				if(!isBluetoothHeadset && !isWiredHeadset){
					// With no headset of either kind, the toggle mirrors the sound manager's
					// speakerphone state. updateAudioOutputButton below can still replace the
					// toggle with the output chooser.
					boolean bSpeakerphoneOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();				
					mTibSpeakerphone_IncallVideo.setChecked(bSpeakerphoneOn);
				}

				boolean bMicrMuteOn = getPhoneUICtrl().isMicrophoneMuted();
				mTibMute_IncallVideo.setChecked(bMicrMuteOn);

				// bind hold-button
				mTibHoldCall_IncallVideo.setChecked(mVideoCall.getOnHold());

				// Uses the unfiltered call list: with more than one call, swap takes the place of
				// add-call.
				if(getPhoneUICtrl().getCallListCopy().size() > 1)
				{
					mIbSwapCalls.setVisibility(View.VISIBLE);
					mIbAddCall.setVisibility(View.GONE);
				}
				else
				{
					mIbSwapCalls.setVisibility(View.GONE);
					mIbAddCall.setVisibility(View.VISIBLE);
				}
				// The camera switch is disabled when the video manager reports that swapping
				// cameras is not supported.
				mIbSwitchCam.setEnabled(VideoManager.getInstance().isSwapVideoCameraSupported());

				if(mOrientationEventListener.canDetectOrientation())
					mOrientationEventListener.enable();
				else
					Log.e(LOG_TAG, "CANNOT DETECT ORIENTATION!");

				// A further rebuild of the preview box. Because showAllControls above left
				// mTopControlsVisible true, the test that follows takes its hide branch, which
				// hides only while the remote player is visible and otherwise shows the controls
				// again with a reset countdown.
				addPreview();

				// hide controls if are visible
				if(!mTopControlsVisible){
					showAllControls(false);
					mHideAllControlsInSec = 5;
				}else{
					hideAllControls(false);
				}

				// go fullscreen
				((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();

				// create and run ticking timer
				mRunnable = new Runnable() { @Override public void run() { onTimer(); mHandler.postDelayed(this, mTickingTimerPeriod); } };
				// The runnable reposts itself after each onTimer, which forms a loop with a
				// one-second period. removeCallbacksAndMessages(null) in onStop or
				// onPhoneUIShutdown ends it.
				mHandler.removeCallbacks(mRunnable);
				mHandler.postDelayed(mRunnable, mTickingTimerPeriod);

				// Sets up the output button or speaker toggle for the current route before the
				// fonts are applied.
				updateAudioOutputButton(); 
				Utils.applyFontsToAllChildViews(getScreenLayout(), false);
				Utils.applyFontToTextView(mTvDisplayName_IncallVideo, true);
				Utils.applyFontToTextView(mTvCallState_IncallVideo, true);
				//hide DTMF unless it was restored or this is voicemail
				boolean restoredDTMF = restoreDTMFState() || TextUtils.equals(mVideoCall.getContactDisplayName(), LocalString.getStr(R.string.tVoiceMail));
				// hideDtmfIfNecessary acts only when the keypad has replaced the call controls. A
				// restored keypad or a voicemail call skips it, so the keypad stays open.
				if (!restoredDTMF && hideDtmfIfNecessary())
				{
					Log.d(LOG_TAG, "DTMF was visible, now hidden");
				}				
			}
		} else {
			// No single usable call remains, so the video part is removed rather than showing an
			// empty screen.
			Log.e(LOG_TAG, "showScreen() - No active calls on which we can show video screen!");
			getPhoneUICtrl().removeVideoInCall();
		}
	}
	
	/**
	 * Undoes showDTMFKeypad while the call-control panel is gone. It plays the flip in reverse,
	 * restores the name text that the keypad handler replaced, and drops the handler so the next
	 * opening builds a new one. It then shows the preview again and stores the keypad as hidden.
	 * The result tells onKeyDown whether back was used up closing the keypad.
	 */
	private boolean hideDtmfIfNecessary(){
		boolean hidden = false;
		//if we are on video call we need to flip back to video ui
		if (mCallControlPanel.getVisibility() == View.GONE) {
            DtmfFlipAnimation anim =
                    new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);
            anim.reverse() ;
			mCenterPanelWrapper.startAnimation(anim) ;
                    
        	TextView currentTextView = (mTvDisplayName_IncallVideo);
            if (currentTextView != null && mDtmfPanelHandler != null) {
                currentTextView.setText ( mDtmfPanelHandler.getOldEntryViewText());
            }
        	mDtmfPanelHandler = null ;
        	mPreviewBox.setVisibility(View.VISIBLE) ;
        	mBottomContainer.setVisibility(View.GONE) ;
            saveDTMFState(false);
            hidden = true;
		}
		return hidden;
	}
	
    /**
     * Created on the first keypad opening and cleared when the keypad is hidden. While it is null,
     * setDtmfListenersEnabled does nothing.
     */
    private DtmfPanelHandler mDtmfPanelHandler;

	// tick-method called once in a second
	private void onTimer() { 
		// While recording runs, the one-argument form flips the indicator image on each tick, so
		// it blinks at the tick rate.
		_updateRecordingIndicator(mCurrIvRecordingIndicator);
		_onEachSecond();
	}
	
	@Override
	protected void onStop() {
		Log.d(LOG_TAG, "onStop"); 
		
		// Clears every queued runnable, including the tick loop, a pending player rebuild and a
		// deferred keypad restore.
		mHandler.removeCallbacksAndMessages(null);

		mOrientationEventListener.disable();
		
		popupDeviceChooser.dismiss();
		
		if(mRecordingLayout!=null){
		mRecordingLayout.setVisibility(View.GONE);
		}
		// The warning is queued only when the call is confirmed, held by neither side, the video
		// state is Started and the local preview is Started. It is delayed, so a quick return
		// through onStart can cancel it.
		if (mShowVideoNotSentWarningOnLeave) {
			// show warning only when it can be/is related/relevant to current view
			//  - we are waiting for video start/run and on stop video is not being sent
			if(mVideoCall != null && mVideoCall.getCallState() == ECallStates.STATE_CONFIRMED && 
					!mVideoCall.getOnHold() && !mVideoCall.getRemoteHold()) {
				if (mVideoData != null) 
				{
					if (mVideoData.getState() == EVideoState.Started) 
					{
						if (mPreviewUiState != null) 
						{
							if (mPreviewUiState == EPreviewUiState.Started) 
							{
								_showDelayedToast(LocalString.getStr(R.string.tLocalVideoNotSent));
							}
						}
					}
				}
			}
			mShowVideoNotSentWarningOnLeave = false;
		}

		// Returning to Stopped also unchecks the toggle and shows the not-sent notice for the next
		// time the screen appears.
		setPreviewUiState(EPreviewUiState.Stopped);
		
		// Reverts to the previous output only when speakerphone is still on and onStart, not the
		// user, turned it on.
		if(getPhoneUICtrl().getPhoneAudioOutput() == EPhoneAudioOutput.eSpeakerPhone && mSpeakerphoneAutoEnabledByVideoScreen)
			getPhoneUICtrl().setPhoneAudioOutput(getPhoneUICtrl().getPreviousPhoneAudioOutput());
		
		// A null snapshot makes the next updateVideoData treat all video state as changed and
		// rebuild the player. Until then it also makes updateOrientation ignore sensor readings.
		mVideoData = null;
		
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();

		super.onStop();
	}

	@Override
	protected void onDestroy() 
	{
		// Pairs with the two attachObserver calls in the constructor.
		getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getBluetoothCtrl().getObservable().detachObserver(this);
	    super.onDestroy();
	}
	
	@Override
	protected void mapColoringViews() {
		 // Each call pairs a view id with a text-colour setting and a background-colour setting,
		 // and either may be null. The network-issue label uses Inverse mode.
		 addColorViewMapping(R.id.llActionBar_IncallVideo, null, ESetting.ColorCallBackground);
	     addColorViewMapping(R.id.tibMore_IncallVideo, null, ESetting.ColorBrandDefault);
	     addColorViewMapping(R.id.ibTransferCall_Video, ESetting.ColorCallText, ESetting.ColorBrandDefault);
	     addColorViewMapping(R.id.ibSwap_IncallVideo, ESetting.ColorCallText, ESetting.ColorBrandDefault);
	     addColorViewMapping(R.id.tibToggleVideo_IncallVideo, null, ESetting.ColorBrandDefault);
	     addColorViewMapping(R.id.ibSwitchCam_IncallVideo, ESetting.ColorCallText, ESetting.ColorBrandDefault);
	     addColorViewMapping(R.id.llCallData1_IncallVideo, null, ESetting.ColorCallBackground);
	     addColorViewMapping(R.id.tvDisplayName_IncallVideo, ESetting.ColorCallText, null);
	     addColorViewMapping(R.id.tvCallState_IncallVideo, ESetting.ColorCallText, null);
	     addColorViewMapping(R.id.tvTime_IncallVideo, ESetting.ColorCallText, null);
	     addColorViewMapping(R.id.tvExtension_IncallVideo, ESetting.ColorCallText, null);
	     addColorViewMapping(R.id.ivContactDetailsChevron, ESetting.ColorCallText, ESetting.ColorBrandDefault);
	     addColorViewMapping(R.id.recordingLayout_IncallVideo, null, ESetting.ColorSelection);
	     addColorViewMapping(R.id.tvRecordingState_IncallVideo, ESetting.ColorCallText, null);
	     addColorViewMapping(R.id.llPoorNetworkIndicator_IncallVideo, null, ESetting.ColorSelection);
	     addColorViewMapping(R.id.tvNetworkIssue_IncallVideo, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Inverse);
	     addColorViewMapping(R.id.llMessages_IncallVideo, null, ESetting.ColorCallBackground);
	     addColorViewMapping(R.id.tvMessagesVideoNotSent_IncallVideo, ESetting.ColorCallText, null);
	     addColorViewMapping(R.id.tvMessagesWaitingForRemoteVideo_IncallVideo, ESetting.ColorCallText, null);
	     addColorViewMapping(R.id.video_callControlLayout, null, ESetting.ColorCallBackground);
	     addColorViewMapping(R.id.tvCodec_IncallVideo, ESetting.ColorCallText, null);
	     addColorViewMapping(R.id.tibMute_IncallVideo, null, ESetting.ColorBrandDefault);
	     addColorViewMapping(R.id.ibDtmfKeypad_IncallVideo, ESetting.ColorCallText, ESetting.ColorBrandDefault);
	     addColorViewMapping(R.id.tibSpeakerphone_IncallVideo, null, ESetting.ColorBrandDefault);
	     addColorViewMapping(R.id.tibHoldCall_IncallVideo, null, ESetting.ColorBrandDefault);
	     addColorViewMapping(R.id.ibIncallDeviceOutput_IncallVideo, ESetting.ColorCallText, ESetting.ColorBrandDefault);
	     addColorViewMapping(R.id.ibAddCall_IncallVideo, ESetting.ColorCallText, ESetting.ColorBrandDefault);
	     addColorViewMapping(R.id.ibHangupCall_IncallVideo, null, ESetting.ColorBrandDefault);
	     if(mDtmfKeypadPanel != null)
	     {
	    	 // The keypad panel is coloured as a whole by ColoringHelper.colorDtmf rather than by
	    	 // single mappings.
	    	 ColoringHelper.colorDtmf((ViewGroup)mDtmfKeypadPanel);
	     }
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu) ;
        Log.d(LOG_TAG, "onPrepareOptionsMenuEx()");

        // Remove-video is always added. Conference needs two or more calls. The recording item
        // needs recording enabled and a shown call held by neither side, and is labelled by
        // whether recording is active for that call id. Statistics appears only when its GUI key
        // is Enabled.
        menu.add(0,R.id.miRemoveVideo,0,LocalString.getStr(R.string.tRemoveVideo)).setIcon(R.drawable.menu_camera);
        
        ArrayList<CallData> calls = getPhoneUICtrl().getCallListCopy();
        // if we have at least two calls allow for merging
        if(calls.size() > 1 )
        {
        	menu.add(0,R.id.miMergeCallsVideo,0,LocalString.getStr(R.string.tConference)).setIcon(R.drawable.menu_conference);
        }

        ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
   	 	// do not show recording button if call is on hold
   	 	if (settings.callRecordingEnabled() && mVideoCall != null && !mVideoCall.getOnHold() && !mVideoCall.getRemoteHold()) 
   	 	{
   	 		if(getPhoneUICtrl().isCallRecordingActive(mVideoCall.getCallId())) 
   	 		{
   	 			menu.add(0,R.id.miTurnOffRecording,0,LocalString.getStr(R.string.tTurnOffRecording)).setIcon(R.drawable.menu_rec);
   	 		}
   	 		else 
   	 		{
   	 			menu.add(0,R.id.miTurnOnRecording,0,LocalString.getStr(R.string.tTurnOnRecording)).setIcon(R.drawable.menu_rec);
   	 		}
   	 	}
   	 	IGuiKey CallStatisticsGuiKey = settings.getGuiKeyMap().getGuiKeyByName("CallStatisticsSystemMenu");
   	 	EGuiVisibility guiVis = settings.getGuiVisibility(CallStatisticsGuiKey);
   	 	if (guiVis != null && guiVis == EGuiVisibility.Enabled)
   	 	{
   	 		menu.add(0,R.id.miShowStatistics,0,LocalString.getStr(R.string.tCallStatistics)).setIcon(R.drawable.icon_statistics);
   	 	}
        return true;
	}

	@Override
    protected boolean onOptionsItemSelected(MenuItem item) 
	{
		super.onOptionsItemSelected(item) ;
		// Any menu choice restarts the five-second auto-hide countdown.
		mHideAllControlsInSec = 5;
		boolean handled;
    	if (item.getItemId() == R.id.miRemoveVideo) 
    	{
    		// Detaches from phone events before removing video, so this screen gets no more
    		// callbacks for that call. It also clears capture auto-start, which the video toggle
    		// and PreviewSurface.surfaceCreated read.
    		getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
    		getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().removeVideoInCall();
        	getVideoUICtrl().removeVideo(mVideoCall.getCallId());
    		mVideoCall.getVideoData().setCaptureAutoStart(false);
    		handled = true;
    	} 
    	else if(item.getItemId() == R.id.miMergeCallsVideo)
    	{
    		// This item is added only with two or more calls, so indices 0 and 1 exist. Video is
    		// removed from both, any held one is resumed, and the two are then conferenced, with
    		// the current thread paused 500 ms between the steps.
    		ArrayList<CallData> calls = getPhoneUICtrl().getCallListCopy();
    		
    		// remove videos
    		
    		getVideoUICtrl().removeVideo(calls.get(0).getCallId());
    		getVideoUICtrl().removeVideo(calls.get(1).getCallId());
    		    		
    		// sleep 500 millis
    		
    		try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.e(LOG_TAG, e.toString());
			}
    		
    		// resume held calls, then merge them
    		if(calls.get(0).getOnHold())
    		{
    			getPhoneUICtrl().resume(calls.get(0).getCallId());
    		}
    		if(calls.get(1).getOnHold())
    		{
    			getPhoneUICtrl().resume(calls.get(1).getCallId());
    		}

    		try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		getPhoneUICtrl().conference(calls.get(0).getCallId(), calls.get(1).getCallId());

    		handled = true;
    	}
    	else if(item.getItemId() == R.id.miTurnOffRecording) 
    	{
    		Log.d(LOG_TAG, "onOptionsItemSelectedEx() Turn off recording, callID: " + mVideoCall.getCallId());
    		// The request is refused with handled false for call id -1, or when recording is
    		// already in the requested state.
    		if(mVideoCall.getCallId() == -1) 
    		{
    			Log.e(LOG_TAG, "Unexpected case - invalid callID");
    			handled = false;
    		}
    		else if (!getPhoneUICtrl().isCallRecordingActive(mVideoCall.getCallId()))
    		{
    			Log.e(LOG_TAG, "Unexpected case - recording is already off");
    			handled = false;
    		}
    		else 
    		{
	    		getPhoneUICtrl().stopCallRecording(mVideoCall.getCallId());
	    		_updateRecordingIndicator(mCurrIvRecordingIndicator);
	    		handled = true;
    		}
    	} 
    	else if(item.getItemId() == R.id.miTurnOnRecording) 
    	{
    		Log.d(LOG_TAG, "onOptionsItemSelectedEx() Turn on recording, callID: " + mVideoCall.getCallId());
    		if(mVideoCall.getCallId() == -1) 
    		{
    			Log.e(LOG_TAG, "Unexpected case - invalid callID");
    			handled = false;
    		}
    		else if (getPhoneUICtrl().isCallRecordingActive(mVideoCall.getCallId()))
    		{
    			Log.e(LOG_TAG, "Unexpected case - recording is already on");
    			handled = false;
    		}
    		else
    		{	    		
	    		// Recording is checked again after the start request; if it is still inactive a
	    		// toast reports it. The indicator is refreshed either way.
	    		getPhoneUICtrl().startCallRecording(mVideoCall.getCallId());
	    		if (!getPhoneUICtrl().isCallRecordingActive(mVideoCall.getCallId()))
				{
					CustomToast.makeCustText(getMainActivity(), getMainActivity().getResources().getString(R.string.msgCouldNotStartRecording), Toast.LENGTH_LONG).show();
				}
	    		_updateRecordingIndicator(mCurrIvRecordingIndicator);
	    		handled = true;
    		}
    	} 
    	else if(item.getItemId() == R.id.miShowStatistics)
    	{    		
			CallStatisticsDialog dlg = new CallStatisticsDialog(getMainActivity());	
			dlg.show();
			handled = true;
    	}
    	else
    	{
    		handled = false;
    	}
    	return handled;
	}

	@Override
	public void onClick(View v) {	
		// Any tap restarts the five-second auto-hide countdown.
		mHideAllControlsInSec = 5;
		if(v.getId() == R.id.ibHangupCall_IncallVideo || v.getId() == R.id.ibHangupCall_IncallVideo_Bottom ) 
		{
			Log.i(LOG_TAG, "Hangup video call");
			// A hangup result of 0 is treated as failure and posted to the status bar as a phone
			// error.
			int result = getPhoneUICtrl().hangup(mVideoCall.getCallId());
			if(result == 0)
			{
				getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallError), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			}
		} 
		else if(v.getId() == R.id.tibToggleVideo_IncallVideo) 
		{
			// The toggle starts or pauses video transmit and stores the choice as capture
			// auto-start. Starting first sends the current local orientation to the video manager.
			// A tap while Pending only logs.
			if (mPreviewUiState == EPreviewUiState.Stopped) 
			{
				Log.i(LOG_TAG, "Toggle video, stop->start");
				
				setPreviewUiState(EPreviewUiState.Started);
				
				mVideoCall.getVideoData().setCaptureAutoStart(true);
				VideoManager.getInstance().setDeviceOrientation(mVideoCall.getCallId(), mVideoData.getLocalOrientation());
				getVideoUICtrl().resumeVideoTransmit(mVideoCall.getCallId());
			} 
			else if(mPreviewUiState == EPreviewUiState.Started) 
			{
				Log.i(LOG_TAG, "Toggle video, start->stop");

				setPreviewUiState(EPreviewUiState.Stopped);
				mVideoCall.getVideoData().setCaptureAutoStart(false);
				getVideoUICtrl().pauseVideoTransmit(mVideoCall.getCallId());
			}
			else
			{
				Log.e(LOG_TAG, "Toggle video, preview in pending state");
			}
		} 
		else if(v.getId() == R.id.ibSwitchCam_IncallVideo) 
		{

			// A failed camera swap shows an error toast and removes video from the call; without
			// swap support, a short toast is shown instead.
			if(VideoManager.getInstance().isSwapVideoCameraSupported())
			{
				if(!VideoManager.getInstance().swapVideoCamera(mVideoCall.getCallId()))
				{
					CustomToast.makeCustText(getMainActivity(), getMainActivity().getResources().getString(R.string.tCameraError), Toast.LENGTH_LONG).show();
					// remove video from call
					if (mVideoCall != null)
					{
						getVideoUICtrl().removeVideo(mVideoCall.getCallId());
					}
					getPhoneUICtrl().removeVideoInCall();
				}
			}
			else
			{
				CustomToast.makeCustText(getMainActivity(), getMainActivity().getResources().getString(R.string.tSorryNoAvailableCamera), Toast.LENGTH_SHORT).show();
			}
		} 
		else if(v.getId() == R.id.tibMore_IncallVideo) 
		{
			// Flips the user's wish for the centre panel, slides the panel to match and syncs the
			// more button's checked state.
			mCallControlsShouldBeVisible = !mCallControlsShouldBeVisible;					
			showCallControls(mCallControlsShouldBeVisible);
			updateDrawerButtonState();
		} 
		else if(v.getId() == R.id.tibHoldCall_IncallVideo) 
		{
			// Putting the call on hold first removes the video UI and then holds the call;
			// resuming leaves the screen in place.
			if (mVideoCall.getOnHold()) 
			{
				getPhoneUICtrl().resume(mVideoCall.getCallId());
			}
			else 
			{
				getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().removeVideoInCall();
				getPhoneUICtrl().hold(mVideoCall.getCallId());
			}
		} 
		else if(v.getId() == R.id.tibSpeakerphone_IncallVideo) 
		{
			// Manual toggling shows the speaker toggle instead of the chooser. It stores the new
			// mode in the call's video data, where onStart reads it on the next start, and clears
			// the auto flag so onStop will not revert it.
			mDeviceOutput.setVisibility(View.GONE);
			mTibSpeakerphone_IncallVideo.setVisibility(View.VISIBLE);
			boolean speakerphoneOn = getPhoneUICtrl().toggleSpeakerphone();			
			mSpeakerphoneAutoEnabledByVideoScreen = false; 
			mTibSpeakerphone_IncallVideo.setChecked(speakerphoneOn);
			mVideoCall.getVideoData().setSpeakerphoneMode(speakerphoneOn);
		} 
		else if(v.getId() == R.id.tibMute_IncallVideo) 
		{
			getPhoneUICtrl().setMicrophoneMute(!getPhoneUICtrl().isMicrophoneMuted());
		} 
		else if(v.getId() == R.id.ibAddCall_IncallVideo) 
		{
			// Leaving for add-call or for the keypad re-arms the warning that onStop may show.
			mShowVideoNotSentWarningOnLeave = true;
			getPhoneUICtrl().showAddInCall();
		} 
		else if(v.getId() == R.id.ibSwap_IncallVideo) 
		{
			getPhoneUICtrl().swap();
		}
		else if(v.getId() == R.id.ibDtmfKeypad_IncallVideo) 
		{
			mShowVideoNotSentWarningOnLeave = true;
			showDTMFKeypad();
		} 
		else if(v.getId() == R.id.rlVideoContainer_IncallVideo) 
		{
			// A tap on the video area toggles the controls only while the waiting notice is
			// hidden, that is, while remote video is received.
			if(mTvWaitingForRemoteVideo.getVisibility() != View.VISIBLE)
			{
				toggleAllControls(true);
			}
			
		}
		else if (v.getId() == R.id.ibTransferCall_Video) 
		{
			getStatusBarUICtrl().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferingCall), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			// The held call of the pair goes first and the other second. For example, if
			// mVideoCall1 is not held, mVideoCall2's id is the first argument.
			getPhoneUICtrl().transferReplace(mVideoCall1.getOnHold() ? mVideoCall1.getCallId() : mVideoCall2.getCallId(),mVideoCall1.getOnHold()? mVideoCall2.getCallId() : mVideoCall1.getCallId());
		 }
		else if(v.getId() == R.id.ibIncallDeviceOutput_IncallVideo)
		{
			// Recolours the popup and refreshes the rows for the current route before showing it
			// centred over the output button.
			updateAudioOutputButton();
			popupDeviceChooser.showAtLocation(mDeviceOutput, Gravity.CENTER, 0, 0);
		}
		else if(v.getId() == R.id.incall_output_bluetooth)
		{
			// switch to BT
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eBluetooth);
			// Each device row sets the route, updates the chooser icon and closes the popup. Of
			// these rows, only the speakerphone row clears the auto-enabled flag.
			mDeviceOutput.setImageResource(R.drawable.icon_bluetooth_spinner);
			popupDeviceChooser.dismiss();
		}
		else if(v.getId() == R.id.incall_output_speakerphone)
		{
			// switch to speaker phone
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
			mDeviceOutput.setImageResource(R.drawable.icon_speaker_spinner);
			popupDeviceChooser.dismiss();
			mSpeakerphoneAutoEnabledByVideoScreen = false;
		}
		else if(v.getId() == R.id.incall_output_earpiece)
		{
			// switch to earpiece
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
			mDeviceOutput.setImageResource(R.drawable.icon_handset_earpiece_spinner);
			popupDeviceChooser.dismiss();
		}
		else if(v.getId() == R.id.incall_output_wired)
		{
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eWiredHeadset);
			mDeviceOutput.setImageResource(R.drawable.icon_wired_headset_spinner);
			popupDeviceChooser.dismiss();
		}
		else if(v.getId() == R.id.incall_output_bt_settings)
		{
    		getMainActivity().startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)); 
		}
		else if (v.getId() == R.id.ibBackToCall_IncallVideo) {
			// The on-screen back button reuses the hardware back handling in onKeyDown.
			onKeyDown(KeyEvent.KEYCODE_BACK, null) ;
		}
		else if(v.getId() == R.id.ivContactDetailsChevron)	{
			Log.d(LOG_TAG, "onClick(), chevron clicked");
			IContactsUICtrlEvents contactsUiCtrl =  getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents() ;
			ISettingsUiCtrlActions settingsUiCtrl =  getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
	    	
			// Opens contact details only when the remote number maps to a saved contact. When that
			// feature setting is on and linked profile data exists, its link and id are merged
			// into the contact first.
			CallData correctData  = mVideoCall ;
	    	if (correctData != null)
	    	{
		    	int cid = contactsUiCtrl.getContactIDByNumber(correctData.getRemoteUser());
		    	if (cid > -1) {
	    			FacebookContactDataObject lFriend = null;
	    			if (settingsUiCtrl.getBool(ESetting.FeatureFacebook)) 
	    			{ 
	    				IContactsUICtrlEvents mContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();  
	    				lFriend = mContacts.getFacebookDataByContactId(cid);
	    			}
					ContactFullInfo lContact = contactsUiCtrl.getFullContactData(cid);
		    		if (lContact != null) 
		    		{
		    			if (lFriend!=null){ 
		    				lContact.setType(ContactFullInfo.ContactFullInfoType.eFacebookMerged);
	    		        	lContact.setFacebookLink(lFriend.getLink());
	    		        	lContact.setFacebookUid(lFriend.getId());
		    			}
			    		
			    		contactsUiCtrl.setContactForScreens(lContact);	    					    			
			    	    getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,EScreen.ViewContacts);
				    }
		    	}
	    	}
		}
		else
		{
			Log.e(LOG_TAG, "onClick(), error: unexpected button pressed !");
		}
	}

	/**
	 * Flips the centre panel from call controls to the keypad when the keypad is gone, reversing
	 * the flip if the controls are already gone, then hides the preview and shows the bottom
	 * container. An existing keypad handler is reused. The shown state is saved even when the
	 * keypad was already open, so restoreDTMFState reopens it on the next start.
	 */
	protected void showDTMFKeypad(){
		
		if(mDtmfKeypadPanel.getVisibility() == View.GONE)
        {
        	DtmfFlipAnimation anim;
        	anim = new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);
        	if(mCallControlPanel.getVisibility() == View.GONE)
        	{
				anim.reverse();
        	}
        	
            TextView currentTextView = (mTvDisplayName_IncallVideo);
            if(mDtmfPanelHandler == null)
            {
            	mDtmfPanelHandler = new DtmfPanelHandler(getMainActivity(), mDtmfKeypadPanel, currentTextView);
            }

        	mCenterPanelWrapper.startAnimation(anim) ;
        	mPreviewBox.setVisibility(View.GONE) ;
        	mBottomContainer.setVisibility(View.VISIBLE) ;
        }
		saveDTMFState(true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open keypad; otherwise it re-arms the warning and removes video
		// from the call. Back is consumed in both cases, and other keys go to the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (!hideDtmfIfNecessary()){
				mShowVideoNotSentWarningOnLeave = true;		
				getPhoneUICtrl().removeVideoInCall();
			}
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	private void toggleAllControls(boolean animate){
		if(mTopControlsVisible){
			hideAllControls(animate);
		}else{
			showAllControls(animate);
		}
	}

	private void updateOrientation(int orientation)
	{
		// Ignored until a snapshot exists. Angles fall into quarters centred on 0, 90, 180 and 270
		// degrees. On a portrait-natural device, 100 lies in (45, 135] and gives LandscapeRight,
		// while a landscape-natural device maps the same angle to Portariat. The listener's -1 for
		// an unknown orientation matches no range and leaves the value unchanged.
		if (mVideoData != null)
		{
			CallData.EOrientation newOrientation = mVideoData.getLocalOrientation();
			if (mNaturalOrientationLS){
				if ((orientation >= 315 && orientation <= 360) || (orientation >= 0 && orientation <= 45)){
					newOrientation = EOrientation.LandscapeLeft;
				} else if (orientation > 45 && orientation <= 135){
					newOrientation = EOrientation.Portariat;
				} else if (orientation > 135 && orientation <= 225){
					newOrientation = EOrientation.LandscapeRight;
				} else if (orientation > 225 && orientation < 315){
					newOrientation = EOrientation.PortariatRreverse;
				}
			} else {
				if ((orientation >= 315 && orientation <= 360) || (orientation >= 0 && orientation <= 45)){
					newOrientation = EOrientation.Portariat;
				} else if (orientation > 45 && orientation <= 135){
					newOrientation = EOrientation.LandscapeRight;
				} else if (orientation > 135 && orientation <= 225){
					newOrientation = EOrientation.PortariatRreverse;
				} else if (orientation > 225 && orientation < 315){
					newOrientation = EOrientation.LandscapeLeft;
				}
			}
			// Only a change is applied. It is stored in the snapshot, sent to the video manager
			// for the call and passed to the player, with the camera recorder's holder detached
			// around the update and reattached afterwards.
			if (newOrientation != mVideoData.getLocalOrientation())
			{
				mVideoData.setLocalOrientation(newOrientation);
				// detach the camera holder while the orientation is applied
				SurfaceHolder holder = CameraRecorder.getHolder();
				if (holder != null)
				{
					CameraRecorder.setHolder(null);
				}
				VideoManager.getInstance().setDeviceOrientation(mVideoCall.getCallId(), newOrientation);
				if (mGlView != null) 
				{
					mGlView.setLocalOrientation(newOrientation);					
				}
				if (holder != null)
				{
					CameraRecorder.setHolder(holder);
				}
			}
		}	
    }

	/**
	 * Rebuilds the preview box: clears it, adds a centred progress bar and a new PreviewSurface.
	 * The box height is one fifth of the display height, plus 28 on one model, and the width is
	 * 1.2222 times that; the two are then swapped. For example, a display 1920 high gives 384 and
	 * 469, so the box is 384 wide and 469 high.
	 */
	private void addPreview() 
	{
		//make sure no other crud is in the preview
		mPreviewBox = (RelativeLayout) getScreenLayout().findViewById(R.id.llPreviewBoxContainer_IncallVideo);
		mPreviewBox.removeAllViews();
		mPreview = new PreviewSurface(getMainActivity());
		
		//first make the window 1/5th of the screen
		//height and width will be swapped later so set height here with this 
		// code for width!
		int height = getMainActivity().getWindowManager().getDefaultDisplay().getHeight() / 5;

		if (Utils.getDevice().getModel() == EModel.SonyXperiaLT30P) 
		{
			height += 28; 
		} 

		int width = (int) (height * 1.2222);

		//swap them
		int temp = width;
		width = height;
		height = temp;
		
		mPreviewBox.bringToFront();
		mPreviewBox.setBackgroundColor(Color.BLACK);
		
		// resize the preview box
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPreviewBox.getLayoutParams();
			  params.height = height;			  
			  params.width = width;

			  // keep the original bottom margin, it is restored when the controls are shown
			  if (params.bottomMargin > 0)
			  {
				  mPreviewBoxBottomMargin = params.bottomMargin;
			  }
			  mPreviewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

	    mProgressBar = new ProgressBar(getMainActivity());
	    // The 40 by 40 progress bar is centred through its margins. In a 384 by 469 box, the left
	    // margin is (384-40)/2 = 172 and the top margin is (469-40)/2 = 214.
	    mPreviewBox.addView(mProgressBar, new RelativeLayout.LayoutParams(40, 40)); // dimensions are hardcoded

	    int pbw = (mPreviewBox.getLayoutParams().width - mProgressBar.getLayoutParams().width) / 2; 
	    int pbh = (mPreviewBox.getLayoutParams().height - mProgressBar.getLayoutParams().height) / 2;
	    ((MarginLayoutParams) mProgressBar.getLayoutParams()).leftMargin = pbw;
	    ((MarginLayoutParams) mProgressBar.getLayoutParams()).topMargin = pbh;
	    mProgressBar.requestLayout();
	    mProgressBar.setVisibility(View.GONE);

		// setZOrderMediaOverlay puts the preview surface above the player's GL surface in the same
		// window, so the box stays visible over the remote video.
		mPreview.setZOrderMediaOverlay(true);
		mPreviewBox.addView(mPreview, mPreviewLayoutParams);
		mPreview.setVisibility(View.VISIBLE);
	}
	
	private void setPreviewUiState(EPreviewUiState state) {
		// Skipping a repeat of the current state avoids refreshing the toggle, spinner and notice
		// when nothing changed.
		if (state != mPreviewUiState) {
			mPreviewUiState = state;
			updatePreviewUiState();
		}
	}
	
	private void updatePreviewUiState() {
		if (mPreviewUiState == EPreviewUiState.Stopped) {
			mProgressBar.setVisibility(View.GONE);
			mTibToggleVideo.setEnabled(true);
			mTibToggleVideo.setChecked(false);
			mTvVideoIsNotSent.setVisibility(View.VISIBLE);			
		} else if (mPreviewUiState == EPreviewUiState.Pending) {
			mProgressBar.setVisibility(View.VISIBLE);
			mTibToggleVideo.setEnabled(false);
			mTibToggleVideo.setChecked(false);
			mTvVideoIsNotSent.setVisibility(View.GONE);			
		} else if (mPreviewUiState == EPreviewUiState.Started) {
			mProgressBar.setVisibility(View.GONE);
			mTibToggleVideo.setEnabled(true);
			mTibToggleVideo.setChecked(true);
			mTvVideoIsNotSent.setVisibility(View.GONE);
			
		}
	}

	
	/**
	 * Sets the strength bar to the value of poorQual argument
	 * @param poorQual true - means that network QoS indicator will be shown, false - otherwise
	 */
	public void setPoorNetworkQuality(boolean poorQual) {
		Log.d(LOG_TAG, "setPoorNetworkQuality - poorQual: " + poorQual);
		if(mPoorNetworkQualityInidicator != null) {
			final int visibility = poorQual ? View.VISIBLE : View.GONE;
			mPoorNetworkQualityInidicator.setVisibility(visibility);
		}
	}

	@Override
	public void onPoorNetworkQuality(boolean poor) {
		super.onPoorNetworkQuality(poor);
		setPoorNetworkQuality(poor);
	}	

	/**
	 * Called on each tick. While recording runs, or while the image is in its on state, the layout
	 * is shown and the image flips, which makes it blink. When recording stops, an on image flips
	 * to off and the next tick hides the layout. The tag must already hold a Boolean set by the
	 * two-argument form.
	 */
	private void _updateRecordingIndicator(ImageView ivRecordingIndicator) 
	{
		if(mRecordingLayout!=null)
		{
			boolean bRecOn = (getPhoneUICtrl().isCallRecordingActive() && !getPhoneUICtrl().isCallRecordingPaused());
			boolean bIndicatorIsOn = (Boolean) ivRecordingIndicator.getTag();
			if (bRecOn || bIndicatorIsOn)
			{ 
				mRecordingLayout.setVisibility(View.VISIBLE);
				_updateRecordingIndicator(ivRecordingIndicator, !bIndicatorIsOn);
			}
			else
			{
				mRecordingLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the image and stores the same Boolean in the view tag, which the one-argument form
	 * reads back as the current state.
	 */
	private void _updateRecordingIndicator(ImageView ivRecordingIndicator, boolean bRecIsOn) 
	{
		ivRecordingIndicator.setImageResource(bRecIsOn ? R.drawable.rec_indicator_on : R.drawable.rec_indicator_off);
		ivRecordingIndicator.setTag(bRecIsOn);
	}
	
	/**
	 * Compares the call's new video data with the snapshot. The preview state is reset when the
	 * video state changed. The player is rebuilt when video is Started and there is no snapshot,
	 * the last event is VideoStarted, or the render size changed. Remote views switch only when
	 * the receiving flag flips. Finally the controls are shown and a clone becomes the snapshot,
	 * so later in-place changes to the call's data still register as changes.
	 */
	public void updateVideoData(CallData callData)
	{
		VideoData newVideoData = callData.getVideoData();
		// preview UI state 
		if ((mVideoData == null) || (mVideoData.getState() != newVideoData.getState())) 
		{
			// Reads capture auto-start from mVideoCall's video data; a null flag counts as
			// Stopped.
			setPreviewUiState(mVideoCall.getVideoData().getCaptureAutoStart() != null && mVideoCall.getVideoData().getCaptureAutoStart() ?
				EPreviewUiState.Started : EPreviewUiState.Stopped);
		}
				
		// recreate the player on video start or resolution change
		if (newVideoData.getState() == EVideoState.Started)
		{
			if (mVideoData == null || newVideoData.getLastEvent() == EVideoEvent.VideoStarted || 
					(mVideoData.getRenderWidth() != newVideoData.getRenderWidth() ||
					 mVideoData.getRenderHeight() != newVideoData.getRenderHeight()))
			{
				if(mVideoData != null){
					Log.d(LOG_TAG, "123123: " + mVideoData.getRenderWidth() + "!=" + newVideoData.getRenderWidth()
							+ "   " + mVideoData.getRenderHeight() + "!=" + newVideoData.getRenderHeight() + "    mVideoData:" + mVideoData);
				}
				// setFrameSize takes height before width, and this call passes them in that order.
				setFrameSize(newVideoData.getRenderHeight(), newVideoData.getRenderWidth(),
						newVideoData.getLocalOrientation(), newVideoData.getRemoteRotation());
			}
		}

		// remote video view visible or not
		if (mVideoData == null || mVideoData.getReceivingVideo() != newVideoData.getReceivingVideo())
		{
			// While receiving, the player is shown, the centre panel follows the user's wish, and
			// the avatar and waiting notice are hidden while more is shown. While not receiving,
			// the player is hidden, all controls are forced visible with a reset countdown, the
			// avatar and notice are shown, and the more button is hidden.
			if (callData.getVideoData().getReceivingVideo()) 
			{
				if (mGlView != null) 
				{
					mGlView.setVisibility(View.VISIBLE);
				}
				showCallControls(mCallControlsShouldBeVisible);
				mIvPicture_IncallVideo.setVisibility(View.GONE);
				mTvWaitingForRemoteVideo.setVisibility(View.GONE) ;
				mTibMore.setVisibility(View.VISIBLE);
			} 
			else 
			{
				if (mGlView != null) 
				{
					mGlView.setVisibility(View.GONE);
				}
				mHideAllControlsInSec = 5;
				showCallControls(true);
				showAllControls(true);
				mIvPicture_IncallVideo.setVisibility(View.VISIBLE);
				mTvWaitingForRemoteVideo.setVisibility(View.VISIBLE);
				mTibMore.setVisibility(View.GONE);
			}
		}

		showAllControls(false);
		mVideoData = newVideoData.clone();
	}
	
	/**
	 * Only starts the slide. Visibility and button listeners change in onAnimationStart and
	 * onAnimationEnd.
	 */
	private void showCallControls(boolean callControlsShouldBeVisible){
		if(callControlsShouldBeVisible){
			mCenterPanelWrapper.startAnimation(mAnimationCallControlIn);
		}else{
			mCenterPanelWrapper.startAnimation(mAnimationCallControlOut) ;
		}		
	}
	
	/**
	 * Animated, it slides in the top controls only when they are hidden, and the centre panel only
	 * when the user wants it and an animated hide moved it away. Non-animated, it brings both
	 * panels forward, shows them at once and restores the preview's bottom margin. The visible
	 * flag is set at once either way.
	 */
	private void showAllControls(boolean animate) {
		if (animate) 
		{
			if (!mTopControlsVisible) 
			{
				mTopControls.startAnimation(mAnimationTopControlsIn);
			}
			if (mCallControlsShouldBeVisible && mCallControlsAreOffScreen)
			{
				mCenterPanelWrapper.startAnimation(mAnimationCallControlIn);
				mCallControlsAreOffScreen = false;
			}
		} 
		else 
		{
			mTopControls.bringToFront() ;
			mCenterPanelWrapper.bringToFront() ;
			mTopControls.setVisibility(View.VISIBLE);
			
			mCenterPanelWrapper.setVisibility(View.VISIBLE);
			
			// set margin to show it correctly
			android.widget.RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPreviewBox.getLayoutParams();
			params.bottomMargin = mPreviewBoxBottomMargin;
		}
		
		mTopControlsVisible = true;
		
		updateDrawerButtonState();
	}

	/**
	 * Hides only while the remote player is visible; otherwise it keeps the controls up and resets
	 * the countdown. Animated, it slides the panels out. Non-animated, it sets both to GONE and
	 * the preview's bottom margin to 0.
	 */
	private void hideAllControls(boolean animate) {
		if(mGlView!=null && mGlView.getVisibility() == View.VISIBLE){
			if (animate) {
				if(mTopControlsVisible) {
					mTopControls.startAnimation(mAnimationTopControlsOut);
				}
				if(mCallControlsShouldBeVisible){
					mCenterPanelWrapper.startAnimation(mAnimationCallControlOut);
					mCallControlsAreOffScreen = true;
				}else{
					mCallControlsAreOffScreen = false;
				}				
			} else {
				mTopControls.bringToFront();
				mCenterPanelWrapper.bringToFront();
				
				mTopControls.setVisibility(View.GONE);
				mCenterPanelWrapper.setVisibility(View.GONE);
				
				android.widget.RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPreviewBox.getLayoutParams();
				params.bottomMargin = 0;
			}
			mTopControlsVisible = false;
			
			updateDrawerButtonState();
		}else{//no remote video shown, keep the controls visible
			mHideAllControlsInSec = 5;
			showAllControls(animate);
		}
	}

	/**
	 * Replaces the player. The old one is removed and its frame buffer detached, and a new one is
	 * built for the render size in the configured rendering mode. When the casting feature and its
	 * setting are both on, the new player shares the cast controller's frame buffer. Local
	 * orientation and remote rotation are set before the view is added.
	 */
	private void setFrameSize(int height, int width, CallData.EOrientation localOrientation, ERotation remoteRotation) 
	{
		Log.d(LOG_TAG, "setFrameSize(" + height + ", " + width + ")");
		removePlayerView();

		mGlView = new PlayerGLSurfaceView(getMainActivity(), width, height, (EVideoRenderingMode)mSettingsUiCtrl.getEnum(ESetting.VideoRenderingMode, EVideoRenderingMode.class));
		
		if(mSettingsUiCtrl.getBool(ESetting.FeatureChromecast) && mSettingsUiCtrl.getBool(ESetting.ChromecastEnabled))
		{
			mGlView.setVideoFrameBuffer(getMainActivity().getUIController().getCastUICBase().getUICtrlEvents().getVideoFrameBuffer());
		}
		
		mGlView.setLocalOrientation(localOrientation);
		mGlView.setRemoteRotation(remoteRotation);
		
		addPlayerView(mVideoContainerLayout, mGlView);
		updateDrawerButtonState() ;
	}

	private void addPlayerView(ViewGroup layout, PlayerGLSurfaceView vieew) 
	{
		// Before the first layout pass the screen layout reports 0 or less, so the display size is
		// used instead. The preview box is then brought back to the front over the new player.
		int screenWidth = getScreenLayout().getWidth();			
		int screenHeight = getScreenLayout().getHeight();	
		
		if ( screenWidth <= 0 || screenHeight <= 0 ) 
		{
			screenWidth = getMainActivity().getWindowManager().getDefaultDisplay().getWidth();			
			screenHeight = getMainActivity().getWindowManager().getDefaultDisplay().getHeight();
		}
			
		
		mPlayerLayoutParams = new ViewGroup.LayoutParams(screenWidth, screenHeight);
		layout.addView(vieew, mPlayerLayoutParams);
		mPreviewBox.bringToFront();
		
		if(mVideoCall.getVideoData().getReceivingVideo()) 
		{
			mGlView.setVisibility(View.VISIBLE);
			mIvPicture_IncallVideo.setVisibility(View.GONE);
			mTvWaitingForRemoteVideo.setVisibility(View.GONE);
			
		} 
		else 
		{
			mGlView.setVisibility(View.GONE);
			mIvPicture_IncallVideo.setVisibility(View.VISIBLE);
			mTvWaitingForRemoteVideo.setVisibility(View.VISIBLE);
		}
	}


	private void removePlayerView() {
		// After removal the avatar shows until addPlayerView or updateVideoData decides whether
		// remote video is visible.
		if (mGlView != null) {
			mVideoContainerLayout.removeView(mGlView);
			mGlView.setVideoFrameBuffer(null);
			mGlView = null;
			mIvPicture_IncallVideo.setVisibility(View.VISIBLE);
		} 
	}

	
	private void _onEachSecond() {
        // Call time is the gap between the call's timer value and SystemClock.uptimeMillis.
        long lTimeNow = SystemClock.uptimeMillis();
    	String lText = getFormattedCallTime(mVideoCall.getCallTimer(), lTimeNow);
    	mTvTime_IncallVideo.setText(lText);

    	// The countdown runs only while the controls are up and remote video is visible, so it
    	// hides them after five ticks without a tap.
    	if (mTopControlsVisible && mGlView != null && mGlView.getVisibility() == View.VISIBLE)
    	{
    		mHideAllControlsInSec--;
    		if (mHideAllControlsInSec <= 0){
    			hideAllControls(true);
    		}
    	}
    	
    	// On one device model, the flag from surfaceCreated triggers a player rebuild from the
    	// snapshot one second later. The flag is cleared first, so one surface creation leads to
    	// one rebuild.
    	if ((Utils.getDevice().getModel() == EModel.SamsungGalaxyS4) && mS4HaxFixRecreatePlayerSurface)
    	{
    		mS4HaxFixRecreatePlayerSurface = false;
    		mHandler.postDelayed(new Runnable() { @Override public void run() { 
	        	if (mVideoData != null)
	        	{
	        		setFrameSize(mVideoData.getRenderHeight(), mVideoData.getRenderWidth(), mVideoData.getLocalOrientation(), mVideoData.getRemoteRotation());
	        	}
    		}}, 1000);
    	}
    }
	
	private String getFormattedCallTime(long timeWhenCallStarterd, long currentTime)
	{
        // Rounds to whole seconds and switches to an hours format at 3600. For example, a
        // 3,725,700 ms gap gives 3726 s, shown as 1 h, 3726/60%60 = 2 min and 3726%60 = 6 s; a
        // 59,600 ms gap gives 60 s, shown as 1 min 0 s.
        long timeToShow = (currentTime - timeWhenCallStarterd + 500)/1000; // +500 rounds to the nearest second
    	String lText;
    	if(timeToShow  < 3600){
    		lText = LocalString.getStr(R.string.minutesAndSeconds,timeToShow/60,timeToShow%60);
    	}else{
    		lText = LocalString.getStr(R.string.hoursMinutesAndSeconds, timeToShow/3600, timeToShow/60%60, timeToShow%60);
    	}
    	return lText;
	}	

	// -------------------------------------------- video events ----------------------------------------------
	
	@Override
	public void OnCallVideoStateChanged(CallData callData) 
	{
		super.OnCallVideoStateChanged(callData);
		
		Log.d(LOG_TAG, "OnCallVideoStateChanged - getReceivingVideo: " + callData.getVideoData().getReceivingVideo());
		// Reacts only to the shown call, and only while the phone UI is in its in-call-video
		// state.
		if (mVideoCall != null && callData.getCallId() == mVideoCall.getCallId()
				&& getPhoneUICtrl().getPhoneUIState() == IPhoneUIEvents.EPhoneUIState.eInCallVideo) {
			updateVideoData(callData); 
		}
	}
	
	// in call button panel
	 
	private void updateDrawerButtonState() {
		// The more button's checked state mirrors the user's wish for the centre panel, not
		// whether the panel is on screen right now.
		mTibMore.setChecked(mCallControlsShouldBeVisible);
	}	

	private void setCenterButtonsListeners() {
		// The centre panel buttons get their listeners back when the slide-in ends and lose them
		// when the slide-out ends, so taps on them do nothing while they are off screen.
		int[] centerButtonIds = { R.id.tibHoldCall_IncallVideo, R.id.ibAddCall_IncallVideo, R.id.ibHangupCall_IncallVideo, R.id.ibDtmfKeypad_IncallVideo, R.id.tibMute_IncallVideo, R.id.tibSpeakerphone_IncallVideo };
		for (int buttonId : centerButtonIds) {
			getScreenLayout().findViewById(buttonId).setOnClickListener(this);
		}
	}

	private void removeCenterButtonsListeners() {
		int[] centerButtonIds = { R.id.tibHoldCall_IncallVideo, R.id.ibAddCall_IncallVideo, R.id.ibHangupCall_IncallVideo, R.id.ibDtmfKeypad_IncallVideo, R.id.tibMute_IncallVideo, R.id.tibSpeakerphone_IncallVideo };
		for (int buttonId : centerButtonIds) {
			getScreenLayout().findViewById(buttonId).setOnClickListener(null);
		}
	}

	private void setTopButtonsListeners() {
		// Top-bar buttons follow the same pattern for the top slide animations.
		int[] topButtonIds = { R.id.ibSwap_IncallVideo, R.id.tibToggleVideo_IncallVideo, R.id.ibSwitchCam_IncallVideo , R.id.ibTransferCall_Video , R.id.tibMore_IncallVideo};
		for (int buttonId : topButtonIds) {
			getScreenLayout().findViewById(buttonId).setOnClickListener(this);
		}
	}

	private void removeTopButtonsListeners() {
		int[] topButtonIds = { R.id.ibSwap_IncallVideo, R.id.tibToggleVideo_IncallVideo, R.id.ibSwitchCam_IncallVideo , R.id.ibTransferCall_Video  , R.id.tibMore_IncallVideo};
		for (int buttonId : topButtonIds) {
			getScreenLayout().findViewById(buttonId).setOnClickListener(null);
		}
	}

	private void setDtmfListenersEnabled(boolean enable) {		
		// The keypad's own buttons follow the centre panel and are switched with it at the end of
		// each centre animation.
		if (mDtmfPanelHandler != null) {
			
			if (enable) {
				mDtmfPanelHandler.enableClickListeners();
			} else {
				mDtmfPanelHandler.disableClickListeners();
			}
		}
	}
	
	/**
	 * implementation of Animation.AnimationListener 
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		// Raising both panels keeps them above the video views. In-animations make their target
		// visible as they start so the slide can be seen, while out-animations leave visibility
		// until they end.
		mTopControls.bringToFront();
		mCenterPanelWrapper.bringToFront();
		if (animation == mAnimationCallControlIn){
			Log.d(LOG_TAG,"Animation In Started");
			mCenterPanelWrapper.setVisibility(View.VISIBLE);
		}else if (animation == mAnimationTopControlsIn){
			Log.d(LOG_TAG,"Animation In Started");
			mTopControls.setVisibility(View.VISIBLE);
		}else if (animation == mAnimationCallControlOut || animation == mAnimationTopControlsOut){
			Log.d(LOG_TAG,"Animation Out Started");
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		if (animation == mAnimationCallControlIn || animation == mAnimationTopControlsIn){
			Log.d(LOG_TAG,"Animation In Repeat");
		}else if (animation == mAnimationCallControlOut || animation == mAnimationTopControlsOut){
			Log.d(LOG_TAG,"Animation Out Repeat");
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Centre slide-in restores centre and keypad listeners. Top slide-in sets the visible flag
		// and restores top listeners. Centre slide-out hides the panel and removes its listeners,
		// and top slide-out hides the bar, clears the flag and removes its listeners.
		mTopControls.bringToFront();
		mCenterPanelWrapper.bringToFront();
		if (animation == mAnimationCallControlIn){
			Log.d(LOG_TAG,"Animation In End");
			setCenterButtonsListeners();
			setDtmfListenersEnabled(true);

		}else if (animation == mAnimationTopControlsIn){
			Log.d(LOG_TAG,"Animation In End");
			mTopControlsVisible = true;
			setTopButtonsListeners();
		}else if (animation == mAnimationCallControlOut){
			Log.d(LOG_TAG,"Animation Out End");
			mCenterPanelWrapper.setVisibility(View.GONE);
			removeCenterButtonsListeners();
			setDtmfListenersEnabled(false);
		}else if (animation == mAnimationTopControlsOut){
			Log.d(LOG_TAG,"Animation Out End");
			mTopControls.setVisibility(View.GONE);
			mTopControlsVisible = false;
			removeTopButtonsListeners();
		}
	}
	
	@Override
	protected void onSaveScreenState(ScreenState state) {
	}

	@Override
	protected void onRestoreScreenState(ScreenState state) {
	}

	protected void saveDTMFState(boolean value){
		// Stores the flag under the PhoneBaseScreen screen id with the key "DTMFKeypadShowing",
		// creating a state when none is saved, so it outlasts this screen's stop.
		ScreenKey screenKey = new ScreenKey(EScreen.PhoneBaseScreen.getScreenID());  
		ScreenState inCallState = getMainActivity().getUIController().restoreScreenState(screenKey);  
		if(inCallState==null){
			inCallState = new ScreenState();
		}
		inCallState.setData("DTMFKeypadShowing", value);
		getMainActivity().getUIController().saveScreenState(screenKey,inCallState);
	}
	
	protected boolean restoreDTMFState(){
		boolean ret = false;
		// When the flag is true, showDTMFKeypad is posted to the handler so it runs after onStart
		// returns, and true is returned so onStart skips hiding the keypad. The state is saved
		// back unchanged.
		ScreenKey screenKey = new ScreenKey(EScreen.PhoneBaseScreen.getScreenID());  
		ScreenState inCallState = getMainActivity().getUIController().restoreScreenState(screenKey);
		if (inCallState != null){
			final Boolean DTMFShowing = (Boolean)inCallState.getData("DTMFKeypadShowing");
			if(DTMFShowing != null && DTMFShowing){
				mHandler.post(new Runnable() { @Override public void run() { 
					showDTMFKeypad();
				}});
				ret = true;
			}
			getMainActivity().getUIController().saveScreenState(screenKey,inCallState);
		}
		return ret;
	}

	@Override
	public void onMicrophoneMuteStateChanged() 
	{
		// Reads the mute state from the phone controller, so the toggle reflects it however the
		// change was made.
		boolean muted = getPhoneUICtrl().isMicrophoneMuted();
		mTibMute_IncallVideo.setChecked(muted);
	}
	
	private void updateAudioOutputButton(){
		//Colour picker based on theme
        ArrayList<ColoringData> mapping = new ArrayList<>();
        mapping.add(new ColoringData(-1, null, ESetting.ColorPhoneNumberBackground, ColoringHelper.EColoringMode.Simple, true));
        mapping.add(new ColoringData(R.id.incall_output_bluetooth, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        mapping.add(new ColoringData(R.id.incall_output_speakerphone, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        mapping.add(new ColoringData(R.id.incall_output_earpiece, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        mapping.add(new ColoringData(R.id.incall_output_wired, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        mapping.add(new ColoringData(R.id.incall_output_bt_settings, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        mapping.add(new ColoringData(R.id.incall_output_divider_above_speakerphone, ESetting.ColorPhoneNumberText, null, ColoringHelper.EColoringMode.Simple, true));
        mapping.add(new ColoringData(R.id.incall_output_divider_above_earpiece, ESetting.ColorPhoneNumberText, null, ColoringHelper.EColoringMode.Simple, true));
        mapping.add(new ColoringData(R.id.incall_output_divider_above_wired, ESetting.ColorPhoneNumberText, null, ColoringHelper.EColoringMode.Simple, true));
        ColoringHelper.colorViews((ViewGroup)popupDeviceChooser.getContentView(), mapping);
        
		// With a connected Bluetooth headset, the chooser button replaces the speaker toggle and
		// its icon shows the current route. Without one, the toggle is shown and checked only for
		// speakerphone. A Bluetooth route without a connected headset also hides the popup's
		// Bluetooth row. Any other route leaves the chooser showing.
		boolean isBluetoothHeadset = mBluetoothCtrl.isBluetoothEnabledAndConnected();
		mTibSpeakerphone_IncallVideo.setVisibility(View.GONE);
		mDeviceOutput.setVisibility(View.VISIBLE);
		
		switch(getPhoneUICtrl().getPhoneAudioOutput()){
		case eBluetooth:{
			if(isBluetoothHeadset){
				mBluetoothLayout.setVisibility(View.VISIBLE);
				mDeviceOutput.setImageResource(R.drawable.icon_bluetooth_spinner);
			}else{
				mBluetoothLayout.setVisibility(View.GONE);
				mDeviceOutput.setVisibility(View.GONE);
				mTibSpeakerphone_IncallVideo.setVisibility(View.VISIBLE);
			}
			break;
		}
		case eWiredHeadset:
		case eHandsetEarpiece:{
			if(isBluetoothHeadset){				
				mDeviceOutput.setImageResource(R.drawable.icon_handset_earpiece_spinner);
			}else{
				mDeviceOutput.setVisibility(View.GONE);
				mTibSpeakerphone_IncallVideo.setVisibility(View.VISIBLE);					
				
				mTibSpeakerphone_IncallVideo.setChecked(false);
			}
			break;
		}
		case eSpeakerPhone:{
			if(isBluetoothHeadset){				
				mDeviceOutput.setImageResource(R.drawable.icon_speaker_spinner);
			}else{
				mDeviceOutput.setVisibility(View.GONE);
				mTibSpeakerphone_IncallVideo.setVisibility(View.VISIBLE);	
				mTibSpeakerphone_IncallVideo.setChecked(true);
			}
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	public void onPhoneUIShutdown() {
		super.onPhoneUIShutdown() ; 
		// Clears every queued runnable, as onStop does.
		mHandler.removeCallbacksAndMessages(null) ;
	}
	
	// -------------------- BT ------------------------
	@Override
	public void onBluetoothStateChanged(boolean available) {
		// Falls back to the earpiece when the headset is gone while audio is routed to Bluetooth,
		// then refreshes the button and popup.
		final boolean isBluetoothHeadset = mBluetoothCtrl.isBluetoothEnabledAndConnected();
		if(!isBluetoothHeadset && getPhoneUICtrl().getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth){
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
		}
		updateAudioOutputButton();
	}
	
	/**
	 * Surface that holds the local camera preview. Its creation and destruction switch the bright
	 * wake lock, video transmit and the camera recorder's holder.
	 */
	public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {

		private SurfaceHolder mHolder;

		public PreviewSurface(Context context) {
			super(context);
			Log.d("PreviewSurface", "PreviewSurface");
			initialize();
		}

		private void initialize() {
			mHolder = this.getHolder();
			mHolder.addCallback(this);
			// SURFACE_TYPE_PUSH_BUFFERS is the type that camera preview surfaces needed on older
			// Android versions; newer versions ignore it.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			Log.d("PreviewSurface", "initialize");
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.d("PreviewSurface", "Surface changed, format " + format + ", size " + width + "x" + height);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Holds the bright wake lock while the surface exists; surfaceDestroyed releases it.
			getPhoneUICtrl().changeWakeLockToBright(true);
			Log.d("PreviewSurface", "surfaceCreated");
			
			// If the user has video on, transmit resumes with the current orientation. Otherwise a
			// transmit already running is kept only when capture auto-start is set, which moves
			// the UI to Started; in all other cases transmit is paused.
			if(mPreviewUiState == EPreviewUiState.Started)
			{
				VideoManager.getInstance().setDeviceOrientation(mVideoCall.getCallId(), mVideoData.getLocalOrientation());
				getVideoUICtrl().resumeVideoTransmit(mVideoCall.getCallId());
			}
			else
			{
				// keep a running transmit only if capture is set to auto start, otherwise pause it
				if (getVideoUICtrl() != null && mVideoCall != null)
				{
					if (getVideoUICtrl().isVideoTransmitStarted(mVideoCall.getCallId()))
					{
						if (mVideoCall.getVideoData().getCaptureAutoStart() != null && mVideoCall.getVideoData().getCaptureAutoStart())
						{
							setPreviewUiState(EPreviewUiState.Started);
						}
						else
						{
							getVideoUICtrl().pauseVideoTransmit(mVideoCall.getCallId());
						}
					} 
					else 
					{
						getVideoUICtrl().pauseVideoTransmit(mVideoCall.getCallId());
					}
				} 
			}
			// The holder goes to CameraRecorder after the transmit decision; surfaceDestroyed and
			// updateOrientation detach it again.
			CameraRecorder.setHolder(holder);

			showAllControls(false);
			updateDrawerButtonState() ;
			
			// Sets the flag that makes the next tick rebuild the player after a delay.
			if ((Utils.getDevice().getModel() == EModel.SamsungGalaxyS4) && (mVideoData != null) && mVideoData.getReceivingVideo())
			{
				mS4HaxFixRecreatePlayerSurface = true;
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d("PreviewSurface", "surfaceDestroyed");
			getPhoneUICtrl().changeWakeLockToBright(false);
			// Transmit is paused unless the call has already disconnected.
			if(mVideoCall != null && mVideoCall.getCallState()!=ECallStates.STATE_DISCONNECTED) {
				getVideoUICtrl().pauseVideoTransmit(mVideoCall.getCallId());
			}
			CameraRecorder.setHolder(null);
		}
	}
	
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
	}
	
	private void _showDelayedToast(String aMessageToShow)
	{
		// Keeps the new toast helper in the static field so the next onStart can cancel it before
		// it appears.
		smShowDelayedToast = new ShowDelayedToast(getMainActivity().getUIController().getContext()) ; 
		smShowDelayedToast.showDelayedToast(aMessageToShow) ;  
		
	}
	private void _cancelShowingToast() {
		if ( smShowDelayedToast != null ) {
			smShowDelayedToast.cancelDelayedToast() ;
			smShowDelayedToast = null ;
		}
	}
}
