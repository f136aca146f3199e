/*
 * Drives the screens shown during an active call, in three layouts: one call, one active call with
 * one held call, and a two-party conference. The constructor registers the screen with the phone,
 * Facebook and Bluetooth controllers and finds the panels used for the DTMF flip. onStart copies
 * the call list into mCall1 and mCall2, starts the ticking timer, builds the audio-output popup
 * and restores the DTMF keypad state. onStop and onDestroy undo those steps. Each timer tick calls
 * onTimeout, which refreshes call timers, the recording indicator, speaker state and optional VU
 * meters. onClick maps every button id from all layouts and the popup to phone-controller calls.
 * mCurrentIncallLayout and mActiveCallId decide which views and which call are used; this class
 * reads both fields but never assigns them.
 */
package com.lanvino.voip.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.SoundManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.coloring.ColoringHelper.EColoringMode;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.ToggleImageButton;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgCategory;
import com.facebook.android.R;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Abstract base shared by the InCall, InCallAndHold and InConference screens. One onClick serves
 * the buttons of every layout and of the output popup. As an ITimerTask, it receives onTimeout
 * from the TimeoutTask that onStart schedules.
 */
public abstract class IncallPhoneScreen 
extends PhoneBaseScreen
implements OnClickListener, IBluetoothCtrlObserver, ITimerTask, IFacebookUiCtrlObserver
{
    protected static final String LOG_TAG = "IncallPhoneScreen";
    /**
     * With this period, each tick takes the per-second branch of onTimeout, so call timers refresh
     * twice per second.
     */
    private static final int sTickingTimerDefaultPeriod = 500; //ms
    
    /**
     * First entry of the call-list copy taken in onStart; every click handler and timer update
     * reads it.
     */
    protected CallData mCall1;
    /**
     * Second call, if any. onStart assigns it only when the copy holds at least two calls;
     * otherwise it keeps whatever value it held before.
     */
    protected CallData mCall2;
    /**
     * Facebook id of the second call if there is one, else of the first;
     * onFacebookFriendPictureChanged uses it to load the contact picture.
     */
    protected String mFacebookFriend1Id;
    protected String mFacebookFriend2Id;
    /**
     * The center wrapper runs DtmfFlipAnimation, which swaps the call-control panel and the keypad
     * panel; visibility GONE on the control panel means the keypad is open.
     */
    protected View mCenterPanelWrapper;
    protected View mCallControlPanel;
    protected View mDtmfKeypadPanel;
    
    /**
     * Shown and hidden together with the video button in updateVideoBtnVisibilityInCall.
     */
    protected LinearLayout mLlActionBar_Incall;
    
    // In Call layout
    protected TextView mTvExtension_Incall;
    protected TextView mTvDisplayName_Incall;
    protected TextView mTvCallState_Incall;
    protected TextView mTvTime_Incall;
    protected TextView mTvCodec_Incall;
    /**
     * Visible only when the ShowPacketLoss setting is on; updatePacketLossInfo writes "N%" into
     * it.
     */
    protected TextView mTvPktLoss_Incall;
    protected ToggleImageButton mTibSpeakerphone_Incall;
    protected ToggleImageButton mTibMute_Incall;
    protected ToggleImageButton mTibHoldCall_Incall;
    /**
     * Shown while the DTMF keypad is open and hidden again by hideDtmfIfNecessary.
     */
    protected ImageButton mIbBackToCall_InCall;
    protected ImageView mIvMicVuMeter_Incall;
    protected ImageView mIvSpeakVuMeter_Incall;
    protected ImageView mIvRecordingIndicator_Incall;
    protected TextView mTvCallMediaEncrypted_Incall;
    protected ImageView mIvContactImage;
    protected ImageView mIvContactDetailsChevron;
    protected ImageView mIbAddCall_Incall;
    protected View mIbVideo_Incall;
    /**
     * Button that opens the output-device popup; its icon shows the current output, and it is
     * visible exactly when the speakerphone toggles are hidden.
     */
    protected ImageView mDeviceOutput;
    protected LinearLayout mPoorNetworkQualityInidicator_Incall;
            
    //Common In Call and Hold elements in two layouts
    //connected
    protected ImageView mIvMicVuMeter_IncallAndHold;
    protected ImageView mIvSpeakVuMeter_IncallAndHold;
    protected ToggleImageButton mTibSpeakerphone_IncallAndHold;
    protected ToggleImageButton mTibMute_IncallAndHold; 
    protected ToggleImageButton mTibHoldCall_IncallAndHold;
    
    /**
     * Bottom containers are made visible with the keypad and hidden with it, alongside
     * mIbBackToCall_InCall.
     */
    protected View mBottomContainer_IncallAndHold;
    protected View mBottomContainer_InConference;
    protected TextView       mTvCallState1_IncallAndHold;
    protected TextView       mTvDisplayName1_IncallAndHold;
    protected TextView       mTvExtension1_IncallAndHold;
    protected TextView       mTvTime1_IncallAndHold;
    protected TextView       mTvCodec1_IncallAndHold;
    protected ImageView         mIvContactDetailsChevron1_InCallAndHold;
    protected TextView       mTvCallState2_IncallAndHold;
    protected TextView       mTvDisplayName2_IncallAndHold;
    protected TextView       mTvExtension2_IncallAndHold;
    protected TextView       mTvTime2_IncallAndHold;
    protected TextView       mTvCodec2_IncallAndHold;
    protected ImageView         mIvContactDetailsChevron2_InCallAndHold;
    protected ImageView         mIvPicture1_IncallAndHold;
    protected ImageView         mIvPicture2_IncallAndHold;
    protected View mIbVideo_IncallAndHold;
    
    protected ImageView mDeviceOutput_InCallAndHold;
    protected LinearLayout mPoorNetworkQualityInidicator_InallAndHold;
   
    //Common In Call and Hold elements in two layouts
    //connected
    protected ImageView mIvMicVuMeter_InConference;
    protected ImageView mIvSpeakVuMeter_InConference;
    protected ToggleImageButton mTibSpeakerphone_InConference;
   
    //--------------
    protected ToggleImageButton mTibMute_InConference; 
    protected ToggleImageButton mTibHoldCall_InConference;
    //--------------
    protected ViewGroup mBrandedCallInfoBar;
    protected ImageView mIvRecordingIndicator_IncallAndHold;
    protected ImageView mIvRecordingIndicator_InConference;
    /**
     * The mCurr* views belong to the layout on screen and are read by onTimeout and the recording
     * menu; this class never assigns them.
     */
    protected ImageView mCurrIvMicVuMeter;
    protected ImageView mCurrIvSpeakVuMeter;
    /**
     * Drawable arrays indexed by the segment count from _getNumberOfSegmentsForDbValue, from 0 to
     * 11, so each array needs at least twelve entries.
     */
    protected TypedArray mMicVuMeterDrawables;
    protected TypedArray mSpeakVuMeterDrawables;
    protected ImageView mCurrIvRecordingIndicator;
    
    protected TextView       mTvCallState1_InConference;
    protected TextView       mTvDisplayName1_InConference;
    protected TextView       mTvExtension1_InConference;
    protected TextView       mTvTime1_InConference;
    protected TextView       mTvCodec1_InConference;
    protected TextView       mTvCallMediaEncypted1_InConference;
    protected ImageView         mIvContactDetailsChevron1_InConference;
    protected TextView       mTvCallState2_InConference;
    protected TextView       mTvDisplayName2_InConference;
    protected TextView       mTvExtension2_InConference;
    protected TextView       mTvTime2_InConference;
    protected TextView       mTvCodec2_InConference;
    protected TextView       mTvCallMediaEncypted2_InConference;
    protected ImageView         mIvContactDetailsChevron2_InConference;
    protected ImageView         mIvPicture1_InConference;
    protected ImageView         mIvPicture2_InConference;
    protected ImageView mDeviceOutput_InConference;
    protected LinearLayout mPoorNetworkQualityInidicator_InConference;

    /**
     * A copy taken in onStart; later changes to the controller's list are not reflected until the
     * next onStart.
     */
    protected ArrayList<CallData> mCalls;    

    /**
     * Zero before the first onStart and after onDestroy; onTimeout logs and does no period-based
     * work while it is zero.
     */
    protected int mTickingTimerPeriod = 0;
    /**
     * Counts sub-ticks when the period is shorter than the default; onStart resets it so a
     * leftover count does not shift the first per-second update.
     */
    protected int mTickingCounter = 0;
	/**
	 * Carries the deferred showDTMFKeypad posted by restoreDTMFState; onStop clears every pending
	 * message so that call cannot run after the screen stops.
	 */
	private Handler mHandler = new Handler();
    /**
     * Created on the first keypad show and dropped on hide; it keeps the display-name text that
     * hideDtmfIfNecessary puts back.
     */
    private DtmfPanelHandler mDtmfPanelHandler;
    /**
     * Id of the call treated as active in two-call layouts; -1 matches no call, so the
     * mCall1/mCall2 choices below then fall to mCall2.
     */
    protected int mActiveCallId = -1;
    /**
     * Chosen in onPrepareOptionsMenu and reused by onOptionsItemSelected, so the menu must be
     * prepared before a recording item can act; -1 means no call may be recorded.
     */
    protected int mRecordingCallId = -1;
    /**
     * -1 until the first volume sample in _onEachSecond; afterwards holds the last sampled stream
     * volume.
     */
    protected int mPrevVolumeLevel = -1;
    /**
     * Counts every tick; on even counts onTimeout asks the controller to recheck audio output,
     * which is once a second at the 500 ms period.
     */
    int mTimeoutCounter = 0;
    

    /**
     * Selects which layout's views _onEachSecond, updateSpeakerBtn and onStart touch.
     */
    enum EIncallLayout
    {
        eIncall,
        eIncallAndHold,
        eInConference        
    };
    
    /**
     * The Timer lives until onDestroy, but the TimeoutTask is replaced in onStop, because a
     * cancelled java.util TimerTask cannot be scheduled again.
     */
    protected Timer mTickingTimer = new Timer();
    protected TimeoutTask mTickingTask = new TimeoutTask(this);
   
    /**
     * Field initializers run right after the superclass constructor returns, so getMainActivity()
     * must already work at that point.
     */
    ISettingsUiCtrlActions mSettingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
    
    protected IBluetoothCtrlActions mBluetoothCtrl;
    protected SoundManager mSoundManager;
    
    protected EIncallLayout mCurrentIncallLayout;
	private TextView mOutputSpeakerPhone;
	/**
	 * Rebuilt in each onStart; onStop dismisses it.
	 */
	private PopupWindow mPopupDeviceChooser;
	private TextView mOutputEarpiece;
    private TextView mOutputBT;
    private ImageView mBTSystemSettings;
    /**
     * Bluetooth row inside the popup; its visibility follows isBluetoothEnabledAndConnected in
     * setupSpeakerPhoneTogglerVisibility and populateDeviceChooser.
     */
    private LinearLayout mBluetoothLayout;
	
	protected String mDefaultNumberSeparator;

	/**
	 * Loads the VU-meter drawable arrays, registers as observer with three controllers (onDestroy
	 * detaches from the same three), caches the Bluetooth actions and sound manager, and looks up
	 * views in the screen layout, which must already exist when super(activity) returns.
	 */
	public IncallPhoneScreen(MainActivity activity) {
		super(activity);
		
        mMicVuMeterDrawables = activity.getResources().obtainTypedArray(
                R.array.arrayMicVuMeterDrawables);
        mSpeakVuMeterDrawables = activity.getResources().obtainTypedArray(
                R.array.arraySpeakVuMeterDrawables);
		
        
		getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getBluetoothCtrl().getObservable().attachObserver(this);
		mBluetoothCtrl = getMainActivity().getUIController().getBluetoothCtrl().getEvents();
		mSoundManager = SipStackManager.getInstance().getSoundMgr();
		mDefaultNumberSeparator = activity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.PhoneNumberSeperator);
		// The branded info bar id differs per layout, so the bar is found by testing the concrete
		// subclass.
		if( this instanceof InCall ){
		    mBrandedCallInfoBar=  (ViewGroup) getScreenLayout().findViewById(R.id.llColoredSemiTransparentArea_Incall);
		}else if( this instanceof InConference ){
		    mBrandedCallInfoBar=  (ViewGroup) getScreenLayout().findViewById(R.id.llColoredSemiTransparentArea1_InConference);
		}else if( this instanceof InCallAndHold ){
            mBrandedCallInfoBar=  (ViewGroup) getScreenLayout().findViewById(R.id.llColoredSemiTransparentArea1_IncallAndHold);
		}else{
            mBrandedCallInfoBar = null;
		}
        // Must run here so that mCallControlPanel, mDtmfKeypadPanel and mCenterPanelWrapper exist
        // before any keypad show or hide.
        assignValuesForDtmfFlip();
    }
    
    @Override
    public EScreenGroup getScreenGroup(){
        return EScreenGroup.Phone;
    }

    @Override
    protected void onCreate(){
        super.onCreate();
    }
    
    @Override
    protected void onStart(){
        super.onStart();

        // Remove the poor quality indicator that might be left displayed
        setPoorNetworkQuality(false);
        // Clears the controller's flag as well as the views, so the indicator does not come back
        // from stale state.
        getPhoneUICtrl().setPoorNetworkIndicatorFlag(false);
        
        
        ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        
        boolean areAudioMetersVisible =  settings.getBool(ESetting.FeatureAudioMeters) 
                            && settings.getBool(ESetting.ShowAudioMeters);
        
        areAudioMetersVisible = false;
        if(areAudioMetersVisible)
        {
            int audioMetersUpdateRate = settings.getInt(ESetting.AudioMetersUpdateRate);
            int audioMetersUpdatePeriod = 1000 / audioMetersUpdateRate;
            audioMetersUpdatePeriod = (audioMetersUpdatePeriod / 20) * 20;
            if(audioMetersUpdatePeriod <= 0)
            {
                audioMetersUpdatePeriod = 20;
            }
            mTickingTimerPeriod = Math.min(sTickingTimerDefaultPeriod, audioMetersUpdatePeriod); //we should not use larger value than that one specified for blinking timer
        }else{
            mTickingTimerPeriod = sTickingTimerDefaultPeriod;
        }
        
        // Genband Call Transfer should be disabled by branding or account
        final View btnTransferCall_InCallAndHold = getScreenLayout().findViewById(R.id.ibTransferCall_IncallAndHold);
         // The transfer button is managed only when genbandEnabled() is true and the current
         // layout has the button; the primary account's GenbandAccDisableCallTransfer flag then
         // decides visibility.
         if(settings.genbandEnabled() && btnTransferCall_InCallAndHold != null)
         {
             IAccountsUiCtrlActions accUIC = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
             if(accUIC != null && accUIC.getPrimaryAccount() != null)
             {
                 if(!accUIC.getPrimaryAccount().getBool(EAccSetting.GenbandAccDisableCallTransfer)){
                    btnTransferCall_InCallAndHold.setVisibility(View.VISIBLE);
                    btnTransferCall_InCallAndHold.setOnClickListener(this);
                 }else{
                     btnTransferCall_InCallAndHold.setOnClickListener(null);
                     btnTransferCall_InCallAndHold.setVisibility(View.GONE);
                 }

            }else{
                 // Without a primary account, transfer is hidden and its listener removed so that
                 // a stale view cannot trigger it.
                 Log.e(LOG_TAG,"Can not get valid primary account!");
                 btnTransferCall_InCallAndHold.setOnClickListener(null);
                 btnTransferCall_InCallAndHold.setVisibility(View.GONE);     
            }
         }
         
         //Even account setting allows call transfer branding configuration should be obeyed
         EGuiVisibility isCallControlVisible = settings.getGuiVisibility(settings.getGuiKeyMap().getGuiKeyByName("CallControlTransfer")); 
         // Runs after the account check, so a Hidden branding value wins even when the account
         // allowed transfer.
         if(isCallControlVisible != null && isCallControlVisible == EGuiVisibility.Hidden && btnTransferCall_InCallAndHold != null)
         {
             btnTransferCall_InCallAndHold.setOnClickListener(null);
             btnTransferCall_InCallAndHold.setVisibility(View.GONE); 
         }
        
        
        mTickingCounter = 0; //reset ticking counter - for case if ticking timer was left on other screen period
        Log.d(LOG_TAG, "Scheduling timer at fixed rate: " + mTickingTimerPeriod + " ms");
        // The first tick runs at once (delay 0). Scheduling a task that is already scheduled
        // throws IllegalStateException, so onStart must not run twice without an onStop in
        // between.
        mTickingTimer.scheduleAtFixedRate(mTickingTask, 0, mTickingTimerPeriod);
        
        // The lock flag prevents activating the sensor twice; onStop releases it using the same
        // flag.
        if(!getProximitySensorLock())
        {
            activateProximitySensor();
            setProximitySensorLock(true);
        }
        
        mCalls = getPhoneUICtrl().getCallListCopy();
        // With no calls the method returns here, so the popup, audio-output button, DTMF restore
        // and navigation hiding below are skipped.
        if(mCalls.size() == 0)
        {
            Log.e(LOG_TAG, "IncallPhoneScreen::showScreen() - number of calls is zero");
            return;
        }
        
        mCall1 = mCalls.get(0);
        if(mCalls.size() > 1)
        {
            mCall2 = mCalls.get(1);
        }
        
        // When there are two calls the second one is used, for the Facebook id and the voicemail
        // check below.
        CallData correctCall = mCall2 == null ? mCall1 : mCall2;
        this.mFacebookFriend1Id = correctCall.getRemoteUserFacebookUid();

        // Only the single-call layout has a packet-loss view.
        if(mCurrentIncallLayout == EIncallLayout.eIncall)
        {
            ISettingsUiCtrlActions cfg = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
             if( cfg.getBool( ESetting.ShowPacketLoss )){
                 mTvPktLoss_Incall.setVisibility(View.VISIBLE);
             }else{
                 mTvPktLoss_Incall.setVisibility(View.GONE);                
             }
            
        }
        
        // The conference layout gets no video-button update.
        if(mCurrentIncallLayout == EIncallLayout.eIncall)
        {
            updateVideoBtnVisibilityInCall();
        }else if( mCurrentIncallLayout == EIncallLayout.eIncallAndHold)
        {
            updateVideoBtnVisibilityInCallAndHold();
        }
        
		 LayoutInflater layoutInflater = (LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	     View contentView = layoutInflater.inflate(R.layout.incall_output_device_picker, null, false);  
	     // A focusable popup whose outside touches reach it; on Android a PopupWindow needs a
	     // background drawable for outside touches to dismiss it, hence the empty BitmapDrawable.
	     mPopupDeviceChooser = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
	     mPopupDeviceChooser.setOutsideTouchable(true);
	     mPopupDeviceChooser.setTouchable(true); 
	     mPopupDeviceChooser.setFocusable(true);
	     mPopupDeviceChooser.setBackgroundDrawable(new BitmapDrawable());
	     
	     // Row lookups must come before updateAudioOutputButton, which sets mBluetoothLayout
	     // visibility through setupSpeakerPhoneTogglerVisibility.
	     mOutputBT = (TextView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_bluetooth);
	     mOutputSpeakerPhone = (TextView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_speakerphone);
	     mOutputEarpiece = (TextView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_earpiece);
	    
	     mBluetoothLayout = (LinearLayout) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_bluetooth_layout);
	     mBTSystemSettings = (ImageView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_bt_settings);
	     mBTSystemSettings.setOnClickListener(this);
	     mOutputBT.setOnClickListener(this);
	     mOutputSpeakerPhone.setOnClickListener(this);
	     mOutputEarpiece.setOnClickListener(this);
	     // Sets the toggle-versus-chooser state and the chooser icon from the current output.
	     updateAudioOutputButton();
	     
      // restoreDTMFState always runs first. If it schedules a keypad show, nothing is hidden.
      // Otherwise an open keypad is closed, unless the call's display name equals the tVoiceMail
      // string, in which case the keypad is left as it was.
      if( !restoreDTMFState() && 
                  ( !TextUtils.equals( correctCall.getContactDisplayName(),  LocalString.getStr(R.string.tVoiceMail))) && 
                  hideDtmfIfNecessary() ){
          Log.d(LOG_TAG, "DTMF was visible, now hidden");
      }        
        
            ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
    }
    
    @Override
    protected void onStop(){
        super.onStop();
        mHandler.removeCallbacksAndMessages(null);
        if(mPopupDeviceChooser != null)
        {
            mPopupDeviceChooser.dismiss();
        }
        if( mBrandedCallInfoBar!= null){
            mBrandedCallInfoBar.setVisibility( View.GONE);
        }
        
        // The cancelled task cannot be rescheduled, so a fresh one is created for the next onStart
        // on the same Timer.
        mTickingTask.cancel();
        mTickingTask = new TimeoutTask(this); //reinitialize
        
        if(getProximitySensorLock())
        {
            deactivateProximitySensor();
            setProximitySensorLock(false);
        }
        
            ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
    }
    
    @Override
    protected void onDestroy(){
        Log.d(LOG_TAG, "InCallPhoneScreen - onDestroyUI()");
        getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
        getMainActivity().getUIController().getFacebookUICBase().getObservable().detachObserver(this);
        getMainActivity().getUIController().getBluetoothCtrl().getObservable().detachObserver(this);
        mTickingTimer.cancel();
        mTickingTimer = null;
        mTickingTask = null;
        // A period of zero makes any tick that is still delivered log and skip its period-based
        // work.
        mTickingTimerPeriod = 0;
        mTickingCounter = 0;
        super.onDestroy();
    }
    
    
    /**
     * Each subclass layout holds exactly one of the three ids, so they are tried in turn. If none
     * matches, the panel stays null and the keypad show and hide methods, which dereference it,
     * cannot be used.
     */
    protected void assignValuesForDtmfFlip(){
    	mCallControlPanel = getScreenLayout().findViewById(R.id.incall_callControlLayout);
    	if(mCallControlPanel == null){
    		mCallControlPanel = getScreenLayout().findViewById(R.id.inConference_callControlLayout);
    	}
    	if(mCallControlPanel == null){
    		mCallControlPanel = getScreenLayout().findViewById(R.id.incallAndHold_callControlLayout);
    	}
    	
    	mDtmfKeypadPanel = getScreenLayout().findViewById(R.id.dtmfKeypadLayout);
    	mCenterPanelWrapper = getScreenLayout().findViewById(R.id.incall_centerPanelWrapper);
    	if(mCenterPanelWrapper == null){
    		mCenterPanelWrapper = getScreenLayout().findViewById(R.id.inConference_centerPanelWrapper);
    	}
    	if(mCenterPanelWrapper == null){
    		mCenterPanelWrapper = getScreenLayout().findViewById(R.id.incallAndHold_centerPanelWrapper);
    	}
    }

    /**
     * The superclass coloring runs first; the keypad then gets its own pass because its custom
     * layout is not covered by the generic mapping.
     */
    @Override
    protected void mapColoringViews() {
        super.mapColoringViews();

        //panel buttons coloring - special handling needed because of custom layout of keypad
        if(mDtmfKeypadPanel != null){
            ColoringHelper.colorDtmf((ViewGroup)mDtmfKeypadPanel);    
        }
        
    }
    
    /**
     * The video button is shown only when the first call's account exists and has video enabled;
     * the action bar follows it.
     */
    protected void updateVideoBtnVisibilityInCall(){
    	IAccountsUiCtrlActions accountsCtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
    	Account acc = accountsCtrl.getAccount(mCall1.getAccountNickname());
    	
    	if( acc != null && accountsCtrl.isVideoEnabled(acc)){
        	mIbVideo_Incall.setVisibility(View.VISIBLE);
        	mLlActionBar_Incall.setVisibility(View.VISIBLE);
        }else{
        	mIbVideo_Incall.setVisibility(View.GONE);
        	mLlActionBar_Incall.setVisibility(View.GONE);
        }
    }
    
    protected void updateVideoBtnVisibilityInCallAndHold(){
    	// Uses the call that is not on hold: if mCall1 is held, mCall2 must be non-null here.
    	CallData incallCall = mCall1.getOnHold() ? mCall2 : mCall1;
    	IAccountsUiCtrlActions accountsCtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
    	Account acc = accountsCtrl.getAccount(incallCall.getAccountNickname());
    	if(accountsCtrl.isVideoEnabled(acc)){
        	mIbVideo_IncallAndHold.setVisibility(View.VISIBLE);
        }else{
        	mIbVideo_IncallAndHold.setVisibility(View.GONE);
        }
    }
    
    /**
     * Pairs with isButtonClickableAtHugeScreen and updateSpeakerBtn, which treat the speaker as on
     * in the same no-headset, no-Bluetooth case.
     */
    protected void verifySpeakerPhoneOnAtHugeScreen(){
        if( Utils.isHugeScreenSize()){
            // not BT no wired, speaker should be ON (as not changeable from UI)
            if( !getPhoneUICtrl().isAudioOutBT()  && 
                        !getPhoneUICtrl().isHeadsetPlugged()){
                Log.d(LOG_TAG, "forced turn on speakerphone on huge screen");
                SipStackManager.getInstance().getSoundMgr().setSpeakerphoneOn( true);
            }
        }
    }

    /**
     * Covers the indicator of each layout; the ones absent from the current layout are null and
     * skipped.
     */
    public void setPoorNetworkQuality( boolean poorQual){
        if( mPoorNetworkQualityInidicator_Incall != null){
            mPoorNetworkQualityInidicator_Incall.setVisibility( poorQual ? View.VISIBLE : View.GONE);
        }
        
        if( mPoorNetworkQualityInidicator_InConference != null){
            mPoorNetworkQualityInidicator_InConference.setVisibility( poorQual ? View.VISIBLE : View.GONE);
        }
        
        if( mPoorNetworkQualityInidicator_InallAndHold != null){
            mPoorNetworkQualityInidicator_InallAndHold.setVisibility( poorQual ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Called every per-second tick to make the indicator blink. While recording is on and not
     * paused, each call flips the image: off, on, off, and so on. After recording stops with the
     * image on, one more call turns it off, and the next hides the bar. The view's tag must
     * already hold a Boolean, because it is unboxed directly.
     */
    protected void _updateRecordingIndicator(ImageView ivRecordingIndicator)
    {
        if( mBrandedCallInfoBar== null) return;
        boolean bRecOn = getPhoneUICtrl().isCallRecordingActive() && 
                                    (!getPhoneUICtrl().isCallRecordingPaused());
        boolean bIndicatorIsOn = (Boolean)ivRecordingIndicator.getTag();
        if( bRecOn || bIndicatorIsOn){
            mBrandedCallInfoBar.setVisibility( View.VISIBLE);
            _updateRecordingIndicator(ivRecordingIndicator, bIndicatorIsOn ? false : true); // invert       
        }
        else{
            if( mBrandedCallInfoBar!= null){
                mBrandedCallInfoBar.setVisibility( View.GONE);
            }
        }
    }
    
    /**
     * Image and tag are set together so the tag always reflects what is shown, which the blinking
     * logic relies on.
     */
    protected void _updateRecordingIndicator(ImageView ivRecordingIndicator, boolean bRecIsOn)
    {
        ivRecordingIndicator.setImageResource( bRecIsOn ? R.drawable.rec_indicator_on : R.drawable.rec_indicator_off);
        ivRecordingIndicator.setTag(bRecIsOn);
    }
    

    protected String getFormattedCallTime(long timeWhenCallStarterd, long currentTime) {
        //to avoid round-down e.g. (59500 ms /1000 ms/sec -> 59 sec), we add half second and use proper number format
        long timeToShow = (currentTime - timeWhenCallStarterd + 500)/1000;
        String formattedMinutesAndSeconds;
        // Example: 125,400 ms elapsed gives (125,400+500)/1000 = 125 s, shown as 2 min 5 s.
        // 3,661,400 ms gives 3661 s, which is at least 3600, so 1 h, (3661/60)%60 = 1 min, 1 s.
        if(timeToShow < 3600)
        {
            formattedMinutesAndSeconds = LocalString.getStr(R.string.minutesAndSeconds,
                    (timeToShow / 60),
                    (timeToShow % 60)
            );
        }else
        {
            formattedMinutesAndSeconds = LocalString.getStr(R.string.hoursMinutesAndSeconds,
                    (timeToShow/3600),
                    (timeToShow/60)%60,
                    (timeToShow%60)
            );
        }
        return formattedMinutesAndSeconds;
    }
    
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibHangupCall_Incall) {
            // If mCall1 is null, result stays 0 and the error message is still posted.
            int result = 0;
            if (mCall1 != null) {
                result = getPhoneUICtrl().hangup(mCall1.getCallId());
            }
            if (result == 0) {
                getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallError),
                        EStatusMsgCategory.PHONE_CATEGORY);
            }
        }
        else if (v.getId() == R.id.tibHoldCall_Incall) {
            if (mCall1.getOnHold()) {
                getPhoneUICtrl().resume(mCall1.getCallId());
            } else {
                getPhoneUICtrl().hold(mCall1.getCallId());
            }
        }
        else if (v.getId() == R.id.ibVideo_Incall) {
            // Adds video to the call, marks capture to start on its own, then switches to the
            // video screen.
            getVideoUICtrl().addVideo(mCall1.getCallId());
            mCall1.getVideoData().setCaptureAutoStart(true);
            getPhoneUICtrl().showVideoInCall();
        }
        else if (v.getId() == R.id.tibSpeakerphone_Incall){
           // On a huge screen without headset or Bluetooth the speaker is forced on, so the tap is
           // ignored.
           if(isButtonClickableAtHugeScreen()){
               // The toggle call returns the new state, and the button is set from it rather than
               // from the button's own checked state.
               boolean bSpeakerphoneOn = getPhoneUICtrl().toggleSpeakerphone();
               mTibSpeakerphone_Incall.setChecked( bSpeakerphoneOn);
           }
        }
        else if (v.getId() == R.id.tibMute_Incall){
            // Flips the controller's mute state, then refreshes the mute buttons of every layout
            // from the controller.
            getPhoneUICtrl().setMicrophoneMute(!getPhoneUICtrl().isMicrophoneMuted());
            onMicrophoneMuteStateChanged();
        }
        else if (v.getId() == R.id.ibAddCall_Incall) {
            getPhoneUICtrl().showAddInCall();
        }
        else if (v.getId() == R.id.ibDtmfKeypad_Incall) {
            showDTMFKeypad();
        }
        else if (v.getId() == R.id.ibBackToCall_Incall){
            hideDtmfIfNecessary();
        }
        else if (v.getId() == R.id.tibMute_IncallAndHold) {
            getPhoneUICtrl().setMicrophoneMute(!getPhoneUICtrl().isMicrophoneMuted());
            onMicrophoneMuteStateChanged();
        }
        else if( v.getId() == R.id.tibSpeakerphone_IncallAndHold) {
            if (isButtonClickableAtHugeScreen()) {    
               boolean bSpeakerphoneOn = getPhoneUICtrl().toggleSpeakerphone();
               mTibSpeakerphone_IncallAndHold.setChecked( bSpeakerphoneOn);
            }
        }
        else if (v.getId() == R.id.ibHangupCall_IncallAndHold ||
                    v.getId() == R.id.ibHangupCall_IncallAndHoldBottom) {
            // Closes the keypad, then hangs up mCall2 if it exists and is not held, else mCall1.
            // Example: mCall1 active and mCall2 held ends mCall1.
            hideDtmfIfNecessary();
            int bResult = 0;
            if (mCall2 != null && !mCall2.getOnHold()) {
                bResult = getPhoneUICtrl().hangup(mCall2.getCallId());
            } else if (mCall1 != null) {
                bResult = getPhoneUICtrl().hangup(mCall1.getCallId());
            }
            if (bResult == 0) {
                getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallError),
                        EStatusMsgCategory.PHONE_CATEGORY);
            }
        }
        else if (v.getId() == R.id.ibConference_IncallAndHold) {
            // Any held call is resumed before the two are merged.
            if (mCall1 != null && mCall1.getOnHold()) {
                getPhoneUICtrl().resume(mCall1.getCallId());
            }
            if( mCall2 != null && mCall2.getOnHold()) {
                 getPhoneUICtrl().resume( mCall2.getCallId());
            }
            try
            {
                Thread.sleep(2000);
            }
            catch(InterruptedException ie)
            {
                ie.printStackTrace();
            }
            // Conference needs both calls; otherwise the log names the null one and the user sees
            // the not-allowed message.
            if(mCall1 != null && mCall2 != null)
            {
                getPhoneUICtrl().conference(mCall1.getCallId(), mCall2.getCallId());
            }
            else
            {
                Log.e(LOG_TAG, "InCallPhoneScreen2::onClick() - " + ((mCall1 == null) ? "mCall1 is null" : "mCall2 is null"));
                getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabConferenceNotAllowed), 
                                                    EStatusMsgCategory.PHONE_CATEGORY);
            }
        }
        else if (v.getId() == R.id.ibTransferCall_IncallAndHold){
            getStatusBarUICtrl().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferingCall),
                    EStatusMsgCategory.PHONE_CATEGORY);
            // The first argument is the held call and the second is the other one. Example: mCall1
            // held gives transferReplace(mCall1 id, mCall2 id). Both calls must be non-null.
            getPhoneUICtrl().transferReplace(mCall1.getOnHold() ? mCall1.getCallId() : mCall2.getCallId(),
                                            mCall1.getOnHold() ? mCall2.getCallId() : mCall1.getCallId());
        }
        else if (v.getId() == R.id.ibSwap_IncallAndHold ||
                    v.getId() == R.id.ivContactImage2_IncallAndHold) {
            hideDtmfIfNecessary();
            // The active call is the one whose id equals mActiveCallId. If neither matches, mCall2
            // is treated as active. If the active call is itself on hold, the other call is
            // resumed instead of swapping.
            CallData incallCall = (mCall1.getCallId() == mActiveCallId) ? mCall1 : mCall2 ;
            CallData onholdCall = (mCall1.getCallId() == mActiveCallId) ? mCall2 : mCall1 ;

            if (incallCall.getOnHold()) {
                getPhoneUICtrl().resume(onholdCall.getCallId());
            } else {
                getPhoneUICtrl().swap();
            }
        }
        else if (v.getId() == R.id.ibDtmfKeypad_IncallAndHold) {
            showDTMFKeypad();
        }
        else if (v.getId() == R.id.tibHoldCall_IncallAndHold) { 
            // Toggles hold on the active call chosen the same way as for swap.
            CallData incallCall = (mCall1.getCallId() == mActiveCallId) ? mCall1 : mCall2 ;
            if (incallCall.getOnHold()) {
                getPhoneUICtrl().resume(incallCall.getCallId());
            } else {
                getPhoneUICtrl().hold(incallCall.getCallId());
            }

        }
        else if (v.getId() == R.id.ibVideo_IncallAndHold) {
            CallData incallCall = (mCall1.getCallId() == mActiveCallId) ? mCall1 : mCall2 ;
            getVideoUICtrl().addVideo(incallCall.getCallId());
            incallCall.getVideoData().setCaptureAutoStart(true);
            getPhoneUICtrl().showVideoInCall();
        }
        else if (v.getId() == R.id.ibHangupAllCalls_InConference ||
                    v.getId() == R.id.ibHangupCall_InConference_Bottom) {
            boolean bResult = getPhoneUICtrl().hangupAll();
            if (!bResult) {
                getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallError),
                        EStatusMsgCategory.PHONE_CATEGORY);
            }       
        }
        else if (v.getId() == R.id.ibSplit_InConference) {
            // Split
            try {
                // Splits the conference, then puts back on hold whichever call mCall2's
                // pre-conference hold flag names and resumes the other. Any exception is only
                // logged, so steps that already ran stay in effect.
                getPhoneUICtrl().splitConference(mCall1.getCallId(), mCall2.getCallId());
                if (mCall2.getPreConfHold()) {
                    getPhoneUICtrl().hold(mCall2.getCallId());
                    getPhoneUICtrl().resume(mCall1.getCallId());
                } else {
                    getPhoneUICtrl().hold(mCall1.getCallId());
                    getPhoneUICtrl().resume(mCall2.getCallId());
                }
            }
            catch (Exception e){ 
                Log.e(LOG_TAG,"splitConference exception - "+e);
            }
        }
        else if (v.getId() == R.id.tibMute_InConference){
            getPhoneUICtrl().setMicrophoneMute(!getPhoneUICtrl().isMicrophoneMuted());
            onMicrophoneMuteStateChanged();
        }
        else if (v.getId() == R.id.tibHoldCall_InConference) {
            // check first call def onholdState
            if (mCall1.getOnHold() ) {
                getPhoneUICtrl().resume(mCall1.getCallId());
                getPhoneUICtrl().resume(mCall2.getCallId());
            } else {
                getPhoneUICtrl().hold(mCall1.getCallId());
                getPhoneUICtrl().hold(mCall2.getCallId());
            }
        }

        else if(v.getId() == R.id.tibSpeakerphone_InConference) {
           if(isButtonClickableAtHugeScreen()) {
               boolean bSpeakerphoneOn = getPhoneUICtrl().toggleSpeakerphone();
               mTibSpeakerphone_InConference.setChecked( bSpeakerphoneOn);
           }
        }
        else if (v.getId() == R.id.ibDtmfKeypad_InConference) {
            showDTMFKeypad();
        }
        else if (v.getId() == R.id.ivContactDetailsChevron ||
                    v.getId() == R.id.ivContactDetailsChevron1_InConference ||
                    v.getId() == R.id.ivContactDetailsChevron2_InConference ||
                    v.getId() == R.id.ivContactDetailsChevron1_IncallAndHold||
                    v.getId() == R.id.ivContactDetailsChevron2_IncallAndHold) {
            // Picks the call whose contact details to open. In the single layout that is the
            // second call if present, else the first; in the conference layout it goes by row. In
            // the hold layout, chevron 1 picks the call that is not held and chevron 2 the held
            // one, falling back to mCall1.
            Log.d(LOG_TAG, "onClick(), chevron clicked");

            IContactsUICtrlEvents contactsUiCtrl = 
                getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
            ISettingsUiCtrlActions settingsUiCtrl =
                getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
            CallData correctData = null;
            if (v.getId() == R.id.ivContactDetailsChevron) {
               correctData = ( mCall2 != null) ? mCall2 : mCall1;
            }
            else if (v.getId() == R.id.ivContactDetailsChevron1_InConference) {
               correctData = mCall1;
            }
            else if (v.getId() == R.id.ivContactDetailsChevron2_InConference) {
                correctData = mCall2;
            }
            else if (v.getId() == R.id.ivContactDetailsChevron1_IncallAndHold) {
                correctData = !mCall2.getOnHold()? mCall2 : mCall1;
            }
            else if (v.getId() == R.id.ivContactDetailsChevron2_IncallAndHold) {
                correctData = mCall2.getOnHold() ? mCall2 : mCall1;
            }
        
            if (correctData != null) {
                // Looks the number up in local contacts first. Only when no local id (<0) exists
                // and genbandEnabled() is true is the genbandContactsUiCtrl search tried, first by
                // user, then by user with domain; the first match is used.
                int cid = contactsUiCtrl.getContactIDByNumber(correctData.getRemoteUser());
                GenbandContactDataObject loGenbandContact = null;
                if ( cid < 0 && mSettingsUiCtrl.genbandEnabled() ) {
                
                IGenbandContactUICtrlEvents genbandContactsUiCtrl = 
                    getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
                 List<GenbandContactDataObject> listGenbandContact = 
                     genbandContactsUiCtrl.getContactByNumber( correctData.getRemoteUser(), correctData.getAccountNickname());
                 
                 // if not found by user, try with domain
                 if ( listGenbandContact.isEmpty() )
                 {
                     listGenbandContact = 
                         genbandContactsUiCtrl.getContactByNumber( correctData.getRemoteUserWithDomain(),correctData.getAccountNickname());
                 }

                 if ( !listGenbandContact.isEmpty() )
                 {
                     loGenbandContact = listGenbandContact.get(0);
                 }
            }
            
            // Opens details when either source found a contact. Local full data comes first and
            // the genband conversion is the fallback. Facebook link data is merged when that
            // feature is on. If nothing is found, the click does nothing.
            if (cid >- 1 || loGenbandContact != null) {
                    FacebookContactDataObject lFriend = null; 

                    if (settingsUiCtrl.getBool(ESetting.FeatureFacebook)) {
                        IContactsUICtrlEvents mContacts = 
                              getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
                          lFriend = mContacts.getFacebookDataByContactId(cid);
                     }
                    
                    ContactFullInfo lContact = contactsUiCtrl.getFullContactData( cid);
                    if ( lContact == null && mSettingsUiCtrl.genbandEnabled() && loGenbandContact != null ) {       
                       lContact = GenbandContactDataConversion.getFriendsContactFullInfo( loGenbandContact);
                    }
                    
                    if(lContact != null) {
                        if (lFriend != null) {
                            lContact.setType( ContactFullInfo.ContactFullInfoType.eFacebookMerged);
                            lContact.setFacebookLink( lFriend.getLink());
                            lContact.setFacebookUid( lFriend.getId());
                        }
                        contactsUiCtrl.setContactForScreens(lContact);
                        getMainActivity().getScreenManager().showScreen(
                                EScreenContainer.DetailsScreen,
                                EScreen.ViewContacts);
                    }
                }
            }    
        }
        else if (v.getId() == R.id.ibIncallDeviceOutput) {
	    	// The popup is recolored and its rows updated before each show; showAtLocation centers
	    	// it on the window that the anchor view belongs to.
	    	populateDeviceChooser();
	    	mPopupDeviceChooser.showAtLocation(mDeviceOutput, Gravity.CENTER, 0, 0); 
	    }
	    else if (v.getId() == R.id.ibIncallDeviceOutput_IncallAndHold) {
	    	populateDeviceChooser();
	    	mPopupDeviceChooser.showAtLocation(mDeviceOutput_InCallAndHold, Gravity.CENTER, 0, 0); 
	    }
	    else if (v.getId() == R.id.ibIncallDeviceOutput_InConference) {
	    	populateDeviceChooser();
	    	mPopupDeviceChooser.showAtLocation(mDeviceOutput_InConference, Gravity.CENTER, 0, 0); 
	    }
	    else if (v.getId() == R.id.incall_output_bluetooth) {
	    	// Each output row sets the controller's output, puts the matching icon on every
	    	// chooser button, then closes the popup.
	    	getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eBluetooth);
	    	setupDeviceOutputSpinner(R.drawable.icon_bluetooth_spinner);
	    	mPopupDeviceChooser.dismiss();
	    }
	    else if (v.getId() == R.id.incall_output_speakerphone) {
	    	getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
	    	setupDeviceOutputSpinner(R.drawable.icon_speaker_spinner);
	    	mPopupDeviceChooser.dismiss();
	    }
	    else if (v.getId() == R.id.incall_output_earpiece) {
	    	getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
	    	setupDeviceOutputSpinner(R.drawable.icon_handset_earpiece_spinner);
	    	mPopupDeviceChooser.dismiss();
	    }
	    else if (v.getId() == R.id.incall_output_wired) {
	    	getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eWiredHeadset);
	    	setupDeviceOutputSpinner(R.drawable.icon_wired_headset_spinner);
	    	mPopupDeviceChooser.dismiss();
	    }
	    else if (v.getId() == R.id.incall_output_bt_settings){
	    	// Opens the system Bluetooth settings and leaves the popup open.
	    	getMainActivity().startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
	    }
        else if (v.getId() == R.id.ibBackToCall_Incall){
            hideDtmfIfNecessary();
        }
        else {
            Log.d(LOG_TAG, "onClick(), unknown button?");
        }
}

    @Override
    public boolean onKeyDown( int aKeyCode, KeyEvent aEvent )
    {
        boolean handled = true;;
        switch(aKeyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if(! hideDtmfIfNecessary()){
                    if(getMainActivity().getBaseScreenBeforeCall() != null){
                        getMainActivity().getScreenManager().showScreen(
                                EScreenContainer.DetailsScreen,
                                getMainActivity().getBaseScreenBeforeCall().getScreen());
                        getMainActivity().setBaseScreenBeforeCall(null);
                    }else{
                        getMainActivity().getScreenManager().showScreen(
                                EScreenContainer.DetailsScreen,
                                EScreen.CommLogMainScreen);
                    }
                }
                break;
            default:
                handled = super.onKeyDown( aKeyCode, aEvent );
                break;
        }
        return handled;
    }

    /**
     * The keypad counts as open when the call-control panel is GONE. Closing it plays the flip in
     * reverse, restores the display-name text saved by the panel handler, hides the back and
     * bottom controls and stores false. Returns whether anything was hidden.
     */
    private boolean hideDtmfIfNecessary() {
        boolean hidden = false;
        if(mCallControlPanel.getVisibility() == View.GONE){
			DtmfFlipAnimation anim = 
				new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);
			anim.reverse();
			mCenterPanelWrapper.startAnimation(anim);
			
			//return text from dtmf back to the displayed text
			TextView currentTextView = mTvDisplayName_Incall;//here tv is not important, it's just the window with text
			// Uses the same first-non-null order as showDTMFKeypad, so the text goes back into the
			// view the handler wrote to.
			if(currentTextView == null){
				currentTextView = mTvDisplayName1_InConference;
			}
			if(currentTextView == null){
				currentTextView = mTvDisplayName1_IncallAndHold;
			}
			 if(currentTextView != null){
			    if( mDtmfPanelHandler != null){
	                currentTextView.setText(mDtmfPanelHandler.getOldEntryViewText());
			    }
			 }
            // Dropping the handler makes the next show capture the display-name text as it is
            // then.
            mDtmfPanelHandler = null;
            if( mIbBackToCall_InCall != null){
                mIbBackToCall_InCall.setVisibility( View.GONE);
            }
            if( mBottomContainer_IncallAndHold != null){
                mBottomContainer_IncallAndHold.setVisibility( View.GONE);
            }
            if( mBottomContainer_InConference != null){
                mBottomContainer_InConference.setVisibility( View.GONE);
            }
            saveDTMFState(false);
	        hidden = true;
        }
        return hidden;
    }
    
    /**
     * False only on a huge screen with neither headset nor Bluetooth output; for example, a huge
     * screen with a wired headset plugged in returns true.
     */
    private boolean isButtonClickableAtHugeScreen(){
        return !Utils.isHugeScreenSize() || 
                getPhoneUICtrl().isHeadsetPlugged() || 
                getPhoneUICtrl().isAudioOutBT();
    }
    
    /**
     * Acts only when the keypad is GONE; if the control panel is GONE too, the flip runs in
     * reverse. The handler is reused until a hide clears it. True is stored even when the keypad
     * was already open.
     */
    protected void showDTMFKeypad() {
        if(mDtmfKeypadPanel.getVisibility() == View.GONE){
            DtmfFlipAnimation anim = new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);
            if (mCallControlPanel.getVisibility() == View.GONE){
                anim.reverse();    
            }
            
            TextView currentTextView = mTvDisplayName_Incall;
            if(currentTextView == null){
                currentTextView = mTvDisplayName1_InConference;
            }
            if(currentTextView == null){
                currentTextView = mTvDisplayName1_IncallAndHold;
            }
            if(mDtmfPanelHandler == null){
            	mDtmfPanelHandler = new DtmfPanelHandler(
                    getMainActivity(),
                    mDtmfKeypadPanel,
                    currentTextView);
            }

            mCenterPanelWrapper.startAnimation(anim);

            if( mIbBackToCall_InCall != null){
                mIbBackToCall_InCall.setVisibility( View.VISIBLE);
            }
            if( mBottomContainer_IncallAndHold != null){
                mBottomContainer_IncallAndHold.setVisibility( View.VISIBLE);
            }
            if( mBottomContainer_InConference != null){
                mBottomContainer_InConference.setVisibility( View.VISIBLE);
            }
        }
        saveDTMFState(true);
    }

    //-----------------------------------------
    // ITimerTask implementation
    @Override
    public void onTimeout() {
        super.onTimeout();
        
        // The two flags decide what this tick refreshes: call timers and recording blink, and/or
        // the VU meters.
        boolean updateEachSecond = false, updateVuMeters = false;
        
        // checking on every second tick is enough to see if BT is still available
        if( mTimeoutCounter % 2 == 0){
            getPhoneUICtrl().checkAudioOutput();
        }
        mTimeoutCounter++;
        if(mTickingTimerPeriod == 0)
        {
            Log.e(LOG_TAG, "onTimeout() timer period = 0, exiting");
        }
        else if(mTickingTimerPeriod < sTickingTimerDefaultPeriod)
        {
            updateVuMeters = true;
            updateEachSecond = (mTickingCounter == 0);
            int ticksInDefaultPeriod = sTickingTimerDefaultPeriod / mTickingTimerPeriod;
            // the call timer is only updated once per default period
            mTickingCounter++;
            if(mTickingCounter >= ticksInDefaultPeriod)
            {
                mTickingCounter = 0;
            }
        }
        else 
        {
            // At the default period of 500 ms, every tick does the per-second work and the meters
            // are never refreshed.
            updateEachSecond = true;
        }
        
        if(updateEachSecond){
            _onEachSecond();
            _updateRecordingIndicator( mCurrIvRecordingIndicator);
        }
        
        if(updateVuMeters) {
            int scaledMicSignal = _getScaledMicSignalValue();
            // The dB value maps to an index from 0 to 11 into the drawable array.
            Drawable micVuMeterDrawable = mMicVuMeterDrawables.getDrawable(scaledMicSignal);
            mCurrIvMicVuMeter.setImageDrawable(micVuMeterDrawable);

            int scaledSpeakSignal = _getScaledSpeakerSignalValue();
            Drawable speakVuMeterDrawable = mSpeakVuMeterDrawables.getDrawable(scaledSpeakSignal);
            mCurrIvSpeakVuMeter.setImageDrawable(speakVuMeterDrawable);
        }
    }

    @Override
    public void OnCallDataUpdated(CallData callData)
    {
        super.OnCallDataUpdated(callData);
        if (mCurrentIncallLayout == EIncallLayout.eIncall)
        {
            if (callData.getRemotePhotoId() != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
                mIvContactImage.setImageBitmap(callData.getPhoto());
            }
            int extraContacts = -1;
            if(callData != null){
                extraContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getNumberOfContactsByPhoneNumber(callData.getRemoteUser()) -1;            
            }
            if(extraContacts > 0){
                mTvDisplayName_Incall.setText(callData.getRemoteDisplayName() + "(+" + extraContacts + " " + LocalString.getStr(R.string.tInCallExtraContacts) +")");         
            }else{
                mTvDisplayName_Incall.setText(callData.getRemoteDisplayName());            
            }
            mTvExtension_Incall.setText(callData.getRemoteUser()+(TextUtils.isEmpty(callData.getContactMethod())?"":" ("+callData.getContactMethod()+")"));
        }
    }
    
    private void _onEachSecond(){
        // Call timers are compared with SystemClock.uptimeMillis(), so getCallTimer values must be
        // on the same uptime clock.
        long uptime = SystemClock.uptimeMillis();
        String formattedMinutesAndSeconds1 = getFormattedCallTime(mCall1.getCallTimer(), uptime);
        
        switch (mCurrentIncallLayout) {
        case eIncall:
            mTvTime_Incall.setText(formattedMinutesAndSeconds1);
            break;
        case eInConference:
        case eIncallAndHold:
            if (mCall2 == null) {
                Log.e("UI","it is not expected that mCall2==null !!!");
            }
            
            // in case mCall2 ended while holding, end it
            if( mCall2.getCallState() == ECallStates.STATE_DISCONNECTED){
                // A second call that is already disconnected is moved to idle here.
                getPhoneUICtrl().idle( mCall2.getCallId());
            }

            String formattedMinutesAndSeconds2 = getFormattedCallTime(mCall2.getCallTimer(), uptime);
            if( mCurrentIncallLayout == EIncallLayout.eInConference){
                mTvTime1_InConference.setText(formattedMinutesAndSeconds1);
                mTvTime2_InConference.setText(formattedMinutesAndSeconds2);
                                
            }else if( mCurrentIncallLayout == EIncallLayout.eIncallAndHold){
                // Row 1 always shows the active call. When mCall2 is active, row 1 shows its time
                // only while it is confirmed or on hold, and stays blank otherwise; row 2 then
                // shows mCall1.
                if( mActiveCallId == mCall1.getCallId() ){
                    mTvTime1_IncallAndHold.setText(formattedMinutesAndSeconds1);
                    mTvTime2_IncallAndHold.setText(formattedMinutesAndSeconds2);        
                }else{
                    if( mCall2.getCallState() != ECallStates.STATE_CONFIRMED &&
                         mCall2.getCallState() != ECallStates.STATE_ON_HOLD ){
                        mTvTime1_IncallAndHold.setText("");
                    }else{
                        mTvTime1_IncallAndHold.setText(formattedMinutesAndSeconds2);
                    }
                    mTvTime2_IncallAndHold.setText(formattedMinutesAndSeconds1);
                }        
            }
            break;

        default:
            break;
        }
        
        // Keeps the speaker toggle in step with the sound manager, since output can change without
        // a click here.
        updateSpeakerBtn();
        
        // On devices matched by Utils.isSamsung() running Android 2.2 or older, each change of the
        // playback stream volume is turned into a gain call. Example: the first sample stores 5; a
        // later 6 calls changeVolume(2.0f); a later 4 calls changeVolume(0.4f); an unchanged value
        // does nothing.
        if(Utils.isSamsung() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO){
            AudioManager audioManager = (AudioManager)getMainActivity().getSystemService(Context.AUDIO_SERVICE);
            int streamType = AudioManager.STREAM_VOICE_CALL;
            SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
            if(soundMgr != null){
                // The sound manager's playback stream is used when available, else the voice-call
                // stream.
                streamType = soundMgr.getPlaybackStream();
            }
            int curVolume = audioManager.getStreamVolume(streamType);
            if( mPrevVolumeLevel == -1){
                Log.d(LOG_TAG, "Samsung first second in call");
                mPrevVolumeLevel = curVolume;
            }else{
                if( curVolume > mPrevVolumeLevel){
                    Log.d(LOG_TAG, "Samsung in call volume increased");
                    getPhoneUICtrl().changeVolume(2.0f);    
                }else if( curVolume < mPrevVolumeLevel){
                    Log.d(LOG_TAG, "Samsung in call volume decreased");
                    getPhoneUICtrl().changeVolume(0.4f);
                }
                mPrevVolumeLevel = curVolume;
            }
        }
    }

    
    //return value should be within 0 to MicVuMeterDrawables resourceArray length - 1
	private int _getScaledMicSignalValue() {
		int currentMicLevelDb = getPhoneUICtrl().getCurrentMicrophoneLevelDb();
		return _getNumberOfSegmentsForDbValue(currentMicLevelDb);
	}
	
	private int _getScaledSpeakerSignalValue() {
        int currentSpeakerLevelDb = getPhoneUICtrl().getCurrentSpeakerLevelDb();
        return _getNumberOfSegmentsForDbValue(currentSpeakerLevelDb);
    }
	
	/**
	 * Reads the sound manager's state and forces true on huge screens without Bluetooth or wired
	 * headset; only the current layout's toggle is updated.
	 */
	private void updateSpeakerBtn(){
        boolean bSpeakerphoneOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();
        if (Utils.isHugeScreenSize()) {
            // not BT no wired
            if (!getPhoneUICtrl().isAudioOutBT() && 
                        !getPhoneUICtrl().isHeadsetPlugged()) {
                bSpeakerphoneOn = true; // forced, speaker is on
            }
        }
        switch (mCurrentIncallLayout) {
        case eIncall:
            mTibSpeakerphone_Incall.setChecked(bSpeakerphoneOn);
            break;
        case eInConference:
            mTibSpeakerphone_InConference.setChecked(bSpeakerphoneOn);
            break;
        case eIncallAndHold:
            mTibSpeakerphone_IncallAndHold.setChecked(bSpeakerphoneOn);
            break;
            
        default:
            break;
        }
    }

	//return value should be within 0 to MicVuMeterDrawables resourceArray length - 1
	private static int _getNumberOfSegmentsForDbValue(int valueDb) {
		int segments;
		// Only exactly -96 dB gives 0 segments; any other value below -60 gives 1. Examples: -100
		// gives 1, -50 gives 2, -20 gives 5, -1 gives 10, 0 and above give 11.
		if(valueDb == -96) {
			segments = 0;
		} else if(valueDb < -60) {
			segments = 1;
		} else if(valueDb < -48) {
			segments = 2;
		} else if(valueDb < -36) {
			segments = 3;
		} else if(valueDb < -24) {
			segments = 4;
		} else if(valueDb < -18) {
			segments = 5;
		} else if(valueDb < -12) {
			segments = 6;
		} else if(valueDb < -9) {
			segments = 7;
		} else if(valueDb < -6) {
			segments = 8;
		} else if(valueDb < -3) {
			segments = 9;
		} else if(valueDb < 0) {
			segments = 10;
        } else {
        	segments = 11;
        }
		return segments;
	} 
	
    public void updatePacketLossInfo( int rate) {
        // Example: rate 7 shows "7%". Only the single-call view is written, and it must exist.
        mTvPktLoss_Incall.setText( rate + "%");
    }
    
    //-----------------------------------------
    // IPhoneUICObserver implementation
    @Override
    public void onPktLossInfo(int lossRatio){
        super.onPktLossInfo(lossRatio);
        updatePacketLossInfo( lossRatio);
    }

    @Override
    public void onPoorNetworkQuality( boolean poor){
        super.onPoorNetworkQuality( poor);
        setPoorNetworkQuality( poor);
    }

    @Override
    public void onPhoneStatusChanged(EPhoneUIState uiState, Object[]params) {
        super.onPhoneStatusChanged(uiState, params);
        
        int callState1Id = -1;
        int callState2Id = -1;
        
        if (mCall1 != null) {
            if (mCall1.getOnHold()) {
                callState1Id = R.string.tOnHold;
            }
            else {
                if (mCall1.getRemoteHold()) {
                    callState1Id = R.string.tOnHoldbyOtherParty;
                } else {
                    callState1Id = -1;
                }
            }
        }

        if (mCall2 != null) {
            if (mCall2.getOnHold()) {
                callState2Id = R.string.tOnHold;
            }
            else {
                if (mCall2.getRemoteHold()) {
                    callState2Id = R.string.tOnHoldbyOtherParty;
                } else {
                    callState2Id = -1;
                }
            }
        }
        
        // The single-call screen shows only the first call's label.
        if ( this instanceof InCall && callState1Id != -1 && mTvCallState_Incall != null ){
            mTvCallState_Incall.setText(LocalString.getStr(callState1Id));
        }
        else if ( this instanceof InConference ) {
            if ( callState1Id != -1 && mTvCallState1_InConference != null ) {
                mTvCallState1_InConference.setText(LocalString.getStr(callState1Id));
            }
            if ( callState2Id != -1 && mTvCallState2_InConference != null ) {
                mTvCallState2_InConference.setText(LocalString.getStr(callState2Id));
            }
        }
        else if ( this instanceof InCallAndHold ) {
            if ( callState1Id != -1 && mTvCallState1_IncallAndHold != null) {
                mTvCallState1_IncallAndHold.setText(LocalString.getStr(callState1Id));
            }
            if ( callState2Id != -1 && mTvCallState2_IncallAndHold != null) {
                mTvCallState2_IncallAndHold.setText(LocalString.getStr(callState2Id));
            }
        }
    }
    
    //-----------------------------------------
    // OptionsMenu implementation
    @Override
    protected boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        
        Log.d(LOG_TAG, "onPrepareOptionsMenu()");
        
        ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        // Picks the call the recording items act on. With two calls, a conferenced mCall1 comes
        // first, then a conferenced mCall2, then the call matching mActiveCallId. With one call,
        // mCall1 is used. In each case the chosen call must not be held locally or remotely, or no
        // item is added.
        if(settings.callRecordingEnabled())
       {
        mRecordingCallId = -1;
        // Chained assignment: both flags start false.
        boolean showTurnOff, showTurnOn = showTurnOff = false; 
        if(mCall2 != null)
        {
            if(mCall1.getInConference())
            {
                if(!mCall1.getOnHold() && !mCall1.getRemoteHold())
                {
                    mRecordingCallId = mCall1.getCallId();
                }
            }
            else
            if(mCall2.getInConference())
            {
                if(!mCall2.getOnHold() && !mCall2.getRemoteHold())
                {
                    mRecordingCallId = mCall2.getCallId();
                }
            }
            else
            if(mCall1.getCallId() == mActiveCallId)
            {
                if(!mCall1.getOnHold() && !mCall1.getRemoteHold())
                {
                    mRecordingCallId = mActiveCallId;
                }
            }
            else
            if(mCall2.getCallId() == mActiveCallId)
            {
                if(!mCall2.getOnHold() && !mCall2.getRemoteHold())
                {
                    mRecordingCallId = mActiveCallId;
                }
            }
        }
        else
        {
            if(mCall1 != null)
            {
                if(!mCall1.getOnHold() && !mCall1.getRemoteHold())
                {
                    mRecordingCallId = mCall1.getCallId();
                }
            }
        }
        
        if(mRecordingCallId != -1)
        {
            // Exactly one of the two items is shown once a call is chosen, depending on whether
            // that call is already recording.
            showTurnOff = getPhoneUICtrl().isCallRecordingActive(mRecordingCallId) ? true : false;
            showTurnOn = !showTurnOff;
        }
        
        if(showTurnOff)
        {
            menu.add(0, R.id.miTurnOffRecording, Menu.NONE, LocalString.getStr(R.string.tTurnOffRecording)).setIcon(R.drawable.menu_rec);
        }
        else if(showTurnOn)
        {
            menu.add(0, R.id.miTurnOnRecording, Menu.NONE, LocalString.getStr(R.string.tTurnOnRecording)).setIcon(R.drawable.menu_rec);
        }

       } // end recording enable menu item   
     
       IGuiKey CallStatisticsGuiKey = settings.getGuiKeyMap().getGuiKeyByName("CallStatisticsSystemMenu");
       EGuiVisibility guiVis = settings.getGuiVisibility(CallStatisticsGuiKey);
       // The statistics item appears only when its GUI key is explicitly Enabled; a null
       // visibility hides it.
       if ((guiVis != null) && (guiVis == EGuiVisibility.Enabled)) {
           menu.add(0, R.id.miShowStatistics, Menu.NONE, LocalString.getStr(R.string.tCallStatistics)).setIcon(R.drawable.icon_statistics);
       }
       return true;
    }
    
    @Override
    protected boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        super.onOptionsItemSelected(item);
        
        if(item.getItemId() == R.id.miTurnOffRecording)
        {
            Log.d(LOG_TAG, "onOptionsItemSelectedEx() Turn off recording, callID: "+mRecordingCallId);
            if(mRecordingCallId == -1)
            {
                Log.e(LOG_TAG, "Unexpected case - invalid callID");
            }
            else if(!getPhoneUICtrl().isCallRecordingActive(mRecordingCallId))
            {
                Log.e(LOG_TAG, "Unexpected case - recording is already off");
            }
            else
            {
                // turning off
                getPhoneUICtrl().stopCallRecording(mRecordingCallId);
                _updateRecordingIndicator( mCurrIvRecordingIndicator);
                handled = true;
            }
        }
        else
        if(item.getItemId() == R.id.miTurnOnRecording)
        {
            Log.d(LOG_TAG, "onOptionsItemSelectedEx() Turn on recording, callID: "+mRecordingCallId);
            if(mRecordingCallId == -1)
            {
                Log.e(LOG_TAG, "Unexpected case - invalid callID");
            }
            else if(getPhoneUICtrl().isCallRecordingActive(mRecordingCallId))
            {
                Log.e(LOG_TAG, "Unexpected case - recording is already on");
            }
            else
            {
                // turning on
                getPhoneUICtrl().startCallRecording(mRecordingCallId);
                if(!getPhoneUICtrl().isCallRecordingActive(mRecordingCallId))
                {
                    CustomToast.makeCustText(getMainActivity(), R.string.msgCouldNotStartRecording, Toast.LENGTH_LONG).show();
                }
                _updateRecordingIndicator( mCurrIvRecordingIndicator);
                handled = true;
            }
        }
        else if(item.getItemId() == R.id.miShowStatistics)
        {
            
            CallStatisticsDialog dlg = new CallStatisticsDialog(getMainActivity());
            IDialogUiCtrlActions dlgUiCtrl = getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents();
            dlgUiCtrl.show(dlg);
            handled = true;
        }
        return handled;
    }

    /**
     * DTMF visibility is kept through saveDTMFState and restoreDTMFState instead of these hooks.
     */
    @Override
    protected void onSaveScreenState( ScreenState state){
        
    }

    @Override
    protected void onRestoreScreenState( ScreenState state){
       
    }
    /**
     * Stores the flag under the PhoneBaseScreen key, which every in-call subclass shares, so an
     * open keypad carries over when the layout changes. An existing state object is reused so its
     * other data are kept.
     */
    protected void saveDTMFState(boolean value)
    {
        ScreenKey screenKey = new ScreenKey(EScreen.PhoneBaseScreen.getScreenID());
        ScreenState inCallState = getMainActivity().getUIController().restoreScreenState( screenKey);
        if( inCallState == null){
            inCallState = new ScreenState();
        }
        inCallState.setData("DTMFKeypadShowing", value );
        getMainActivity().getUIController().saveScreenState( screenKey, inCallState);
    }

    /**
     * When the stored flag is true, the keypad show is posted to mHandler so it runs after onStart
     * returns, and true is returned. The state is then saved back under the same key.
     */
    protected boolean restoreDTMFState(){
        boolean ret = false;
        ScreenKey screenKey = new ScreenKey(EScreen.PhoneBaseScreen.getScreenID());
        ScreenState inCallState = getMainActivity().getUIController().restoreScreenState( screenKey);
        if( inCallState != null){
            Boolean DTMFShowing = (Boolean) inCallState.getData("DTMFKeypadShowing");
            if( DTMFShowing != null && DTMFShowing){
                mHandler.post(new Runnable() {
                    public void run() {
                        showDTMFKeypad();                
                    }
                });
                ret = true;    
            }
            getMainActivity().getUIController().saveScreenState(screenKey, inCallState);
        }
        return ret;
    }

    
    @Override
    public void onFacebookLoginStateChanged() {       
    }

    @Override
    public void onFacebookFriendStatusChanged() {        
    }

    /**
     * Applies only when logged in and a friend id was set in onStart; the picture is shown only if
     * the ContactImage setting is on and the view exists.
     */
    @Override
    public void onFacebookFriendPictureChanged() {
        IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
        if (facebook.isLoggedIn() && mFacebookFriend1Id != null) {
            Bitmap picture1 = facebook.getFriendProfilePicture(mFacebookFriend1Id);
            if ( picture1 != null ) {
                boolean ShowImages = 
                  mSettingsUiCtrl.getBool(ESetting.ContactImage);
                
                if(mIvContactImage != null && ShowImages) {
                    mIvContactImage.setImageBitmap(picture1);
                }
            }
        }
    }

    public void onFacebookCurrentUserChanged(GraphUser me) {
        
    }
    
    
/**
 * Bluetooth output shows the chooser with the Bluetooth icon. Speaker output shows the chooser
 * with the speaker icon when a Bluetooth headset is connected, else the checked speaker toggle.
 * Any other output shows the chooser with the earpiece icon when Bluetooth is connected, else the
 * unchecked toggle.
 */
protected void updateAudioOutputButton() {
    boolean isBluetoothHeadset = mBluetoothCtrl.isBluetoothEnabledAndConnected();

    switch(getPhoneUICtrl().getPhoneAudioOutput())
    {
    case eBluetooth:
        setupSpeakerPhoneTogglerVisibility(View.GONE);
        setupDeviceOutputSpinner(R.drawable.icon_bluetooth_spinner);
        break; 
    case eSpeakerPhone:
        if(isBluetoothHeadset){
            setupSpeakerPhoneTogglerVisibility(View.GONE);
            setupDeviceOutputSpinner(R.drawable.icon_speaker_spinner);
        }else{
            setupSpeakerPhoneTogglerVisibility(View.VISIBLE);
            updateSpeakerButton(true);
        }
        break;
    default:
        if(isBluetoothHeadset){
            setupSpeakerPhoneTogglerVisibility(View.GONE);
            setupDeviceOutputSpinner(R.drawable.icon_handset_earpiece_spinner);
        }else{
            setupSpeakerPhoneTogglerVisibility(View.VISIBLE);
            updateSpeakerButton(false);
        }
        break;
    }
}

/**
 * Recolors the popup rows and dividers before each show; the first entry, with id -1, carries only
 * the background color setting. With a Bluetooth or wired headset it switches to the chooser and
 * sets the Bluetooth row; with neither, visibility is left as is.
 */
private void populateDeviceChooser() {
	ArrayList<ColoringData> mapping = new ArrayList<ColoringData>();
	mapping.add(new ColoringData(-1, null, ESetting.ColorPhoneNumberBackground, EColoringMode.Simple, true));

	mapping.add(new ColoringData(R.id.incall_output_bluetooth, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, EColoringMode.Simple, true));
	mapping.add(new ColoringData(R.id.incall_output_speakerphone, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, EColoringMode.Simple, true));
	mapping.add(new ColoringData(R.id.incall_output_earpiece, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, EColoringMode.Simple, true));
	mapping.add(new ColoringData(R.id.incall_output_wired, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, EColoringMode.Simple, true));
	mapping.add(new ColoringData(R.id.incall_output_bt_settings, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, EColoringMode.Simple, true));
	
	mapping.add(new ColoringData(R.id.incall_output_divider_above_speakerphone, ESetting.ColorPhoneNumberText, null, EColoringMode.Simple, true));
	mapping.add(new ColoringData(R.id.incall_output_divider_above_earpiece, ESetting.ColorPhoneNumberText, null, EColoringMode.Simple, true));
	mapping.add(new ColoringData(R.id.incall_output_divider_above_wired, ESetting.ColorPhoneNumberText, null, EColoringMode.Simple, true));
	
	ColoringHelper.colorViews((ViewGroup)mPopupDeviceChooser.getContentView(), mapping);
	
    boolean isBluetoothHeadset = mBluetoothCtrl.isBluetoothEnabledAndConnected();
    boolean isWiredHeadset = getPhoneUICtrl().isWiredHeadsetOn();
    
    if( isBluetoothHeadset || isWiredHeadset){
        setupSpeakerPhoneTogglerVisibility(View.GONE);
        if(isBluetoothHeadset){
            mBluetoothLayout.setVisibility(View.VISIBLE);
        }else{
            mBluetoothLayout.setVisibility(View.GONE);
        }
    }
}
	
    /**
     * Every chooser button present gets the same icon, then the screen is recolored so the new
     * image also gets the branded coloring.
     */
    private void setupDeviceOutputSpinner(int resID) {
    	if(mDeviceOutput != null){
    		mDeviceOutput.setImageResource(resID);
    	}
    	if(mDeviceOutput_InCallAndHold != null){
    		mDeviceOutput_InCallAndHold.setImageResource(resID);
    	}
    	if(mDeviceOutput_InConference != null){
    		mDeviceOutput_InConference.setImageResource(resID);
    	}
    	recolorScreen();
	}
    
    private void setupSpeakerPhoneTogglerVisibility(int speakerPhoneTogglerVisibilty)
    {
    	// Toggle and chooser are exclusive. VISIBLE toggles hide the chooser buttons and GONE
    	// toggles show them. The Bluetooth row follows the connection whatever the argument.
    	int deviceOutputVisibility = speakerPhoneTogglerVisibilty == View.VISIBLE ? View.GONE : View.VISIBLE;
        if(mTibSpeakerphone_Incall != null)
        {
            mTibSpeakerphone_Incall.setVisibility(speakerPhoneTogglerVisibilty);
        }
        if(mTibSpeakerphone_IncallAndHold != null)
        {
            mTibSpeakerphone_IncallAndHold.setVisibility(speakerPhoneTogglerVisibilty);
        }
        if(mTibSpeakerphone_InConference != null)
        {
            mTibSpeakerphone_InConference.setVisibility(speakerPhoneTogglerVisibilty);
        }
        if(mBluetoothLayout != null){
            int bluetoothVisibility = mBluetoothCtrl.isBluetoothEnabledAndConnected() ? View.VISIBLE : View.GONE;
            mBluetoothLayout.setVisibility(bluetoothVisibility);
        }
        if(mDeviceOutput != null)
        {
            mDeviceOutput.setVisibility(deviceOutputVisibility);
        }
        if(mDeviceOutput_InCallAndHold != null)
        {
            mDeviceOutput_InCallAndHold.setVisibility(deviceOutputVisibility);
        }
        if(mDeviceOutput_InConference != null)
        {
            mDeviceOutput_InConference.setVisibility(deviceOutputVisibility);
        }
    }
    
    /**
     * Sets the checked state on the speaker toggle of each layout that exists.
     */
    private void updateSpeakerButton(boolean speakerphoneOn) {
        if (mTibSpeakerphone_Incall != null) {
            mTibSpeakerphone_Incall.setChecked(speakerphoneOn);
        }
        if (mTibSpeakerphone_IncallAndHold != null) {
            mTibSpeakerphone_IncallAndHold.setChecked(speakerphoneOn);
        }
        if (mTibSpeakerphone_InConference != null) {
            mTibSpeakerphone_InConference.setChecked(speakerphoneOn);
        }
    }
    
    @Override
    public void onMicrophoneMuteStateChanged() {
       boolean muted = getPhoneUICtrl().isMicrophoneMuted();
       if (mTibMute_Incall != null) {mTibMute_Incall.setChecked(muted);}
       if (mTibMute_IncallAndHold != null) {mTibMute_IncallAndHold.setChecked(muted);}
       if (mTibMute_InConference != null) {mTibMute_InConference.setChecked(muted);}
    }

	@Override
	public void onWiredHeadsetStateChanged(boolean newState) {
	    
	}

	@Override
	public void onBluetoothStateChanged(boolean state) {
		boolean isBluetoothHeadset = mBluetoothCtrl.isBluetoothEnabledAndConnected();
		if( !isBluetoothHeadset && getPhoneUICtrl().getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth){
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
		}
		updateAudioOutputButton();
	}

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRCBase) {
    }
}
