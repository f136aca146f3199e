/*
 * Base class for the phone screens. At construction it looks up the phone, status bar and accounts
 * UI controllers, plus the video controller when the UI controller offers one. It observes those
 * controllers between onCreate and onDestroy. It dims the display using the proximity sensor:
 * activateProximitySensor registers the listener and a Timer, and onSensorChanged darkens the
 * screen at once when the phone is close. When the phone moves away, onSensorChanged schedules a
 * TimeoutTask, and onTimeout restores the screen only if the phone is still far after the delay.
 * deactivateProximitySensor undoes all of this. A shared TextWatcher shows the clear button and
 * scales the font of the number box.
 */
package com.lanvino.voip.ui.phone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallData.VideoData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;
import com.lanvino.voip.ui.ApplicationRater;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlObserver;
import com.facebook.android.R;

import java.util.Timer;

public abstract class PhoneBaseScreen extends BaseScreen
                                   implements SensorEventListener,
                                              ITimerTask,
                                              IAccountsUiCtrlObserver,
                                              IPhoneUIObserver,
                                              IVideoUICtrlObserver
{
	private static final String LOG_TAG = "PhoneScreen";

	/**
	 * Used twice: as the delay passed to Timer.schedule, and as the minimum elapsed time onTimeout
	 * checks against mTimerSet before restoring the display.
	 */
	private static final int smDisplayDelay = 500; // time in millis to wait for screen back on, in case it just turned off temporarily

	/**
	 * Time in millis when the restore task was scheduled; 0 means no restore is pending.
	 */
	private long mTimerSet = 0;

	private SensorManager mSensorManager = null;
	private Sensor mProximitySens = null;
	/**
	 * Last proximity reading; before any event it is 0, which isPhoneClose treats as close.
	 */
	private float mCurrentDistance;
	/**
	 * Created only when the listener registers successfully and cancelled in
	 * deactivateProximitySensor, so it exists exactly while mProximitySens is set.
	 */
	private Timer mProximityTimer;
	private TimeoutTask mProximityTask;
	
	/**
	 * Static, so every instance of every subclass reads and writes the same flag.
	 */
	private static boolean mProximitySensorLock = false;

	private IPhoneUIEvents mPhoneUICtrl = null;
	private IStBarUICtrlEvents mStatusBarUICtrl = null;
	private IVideoUICtrlEvents mVideoUICtrl = null;
	private IAccountsUiCtrlActions mAccountsUiCtrl = null;
    
    protected EditText mEditText ;
	protected ImageView mEditTextClearButton;
    
    /**
     * The clear button shows for any non-empty text, including spaces only, while the font size
     * uses the trimmed length. Under 8 characters uses the normal size, 8 to 13 the smaller size
     * and 14 or more the smallest; for example "0123456789" (10) gets the smaller size.
     */
    protected TextWatcher mPhoneNumberTextWatcher = new TextWatcher() {
		
		 @Override
         public void onTextChanged(CharSequence aText, int start, int before, int count) { }
         @Override
         public void beforeTextChanged(CharSequence aText, int start, int count, int after) { }
         @Override
         public void afterTextChanged(Editable text) {
        	 // Font sizes come from the activity's resources, so nothing changes while no activity
        	 // is attached.
        	 if (getMainActivity() != null){
	                 if (text.toString().length() > 0) {
	                	 mEditTextClearButton.setVisibility(View.VISIBLE);
	                 } else {
	                	 mEditTextClearButton.setVisibility(View.GONE);
	                 }
	             int	int_SymbolsForSmallerFontSize = 8;
	             int int_SymbolsForSmallestFontSize = 14;
	             int symCounter = text.toString().trim().length();
	             int normalFont = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBox);
	             int smallerFont = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmaller);
	             int smallestFont = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmallest);
	             if(int_SymbolsForSmallerFontSize<=symCounter && symCounter<int_SymbolsForSmallestFontSize){
	            	 mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallerFont);
	             }else if(int_SymbolsForSmallestFontSize<=symCounter) {
	            	 mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallestFont);
	             }else{
	            	 mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalFont);
	             }
	             
        	 }	             
        }
	};

	public PhoneBaseScreen(MainActivity aMainActivity) {
		super(aMainActivity);
		mPhoneUICtrl = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
		mStatusBarUICtrl = getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents();
		mAccountsUiCtrl= getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
		
		// Stays null when there is no video UI base, so getVideoUICtrl can return null.
		IVideoUICtrlEvents videoControl = null;
		IUIBaseType.VideoInterface videoBase = getMainActivity().getUIController().getVideoUICBase();
		if (videoBase != null) {
			videoControl = getMainActivity().getUIController().getVideoUICBase().getUICtrlEvents();
		}
		mVideoUICtrl = videoControl;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		// Paired with the detach calls in onDestroy; the video observable is used only when the
		// video base exists, matching the constructor's check.
		getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver(this);
		IUIBaseType.VideoInterface videoBase = getMainActivity().getUIController().getVideoUICBase();
		if (videoBase != null) {
			videoBase.getObservable().attachObserver(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}
	

    @Override
    protected void onStop() {
        super.onStop();
    }

	@Override
	protected void onDestroy() {
		getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
		if(getMainActivity().getUIController().getVideoUICBase() != null)
		{
			getMainActivity().getUIController().getVideoUICBase().getObservable().detachObserver(this);
		}
		super.onDestroy();
	}
	
	/**
	 * Every failure path (no proximity feature, no default sensor, registration refused) clears
	 * both sensor fields, so onSensorChanged and deactivateProximitySensor treat the sensor as
	 * inactive. It returns before doing anything on an emulator. On success it also switches the
	 * window to fullscreen.
	 */
	public void activateProximitySensor()
	{
		if(Utils.isEmulator())
		{
			Log.d(LOG_TAG, "Emulator doesn't have proximity sensor");
			return;
		}
		
		Log.i(LOG_TAG, "activateProximitySensor()");
		Context context = Utils.getContext();
		PackageManager pm = context.getPackageManager();
		if(pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY))
		{
			mSensorManager = (SensorManager)getMainActivity().getSystemService(Context.SENSOR_SERVICE);
			
			mProximitySens = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if (mProximitySens != null) 
	        { 
				if(mSensorManager.registerListener(this, mProximitySens, SensorManager.SENSOR_DELAY_UI))
				{
					Log.d(LOG_TAG, "Proximity Sensor found and registered");
					mProximityTimer = new Timer();
					Window w = getMainActivity().getWindow();
					w.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				else
				{//registration of the proximity sensor listener failed:
					Log.w(LOG_TAG, "Can't get Proximity Sensor!");
					mProximitySens = null;
					mSensorManager = null;
				}
	        }
	        else
	        {//no proximity sensor available:
	        	Log.w(LOG_TAG, "Can't get Proximity Sensor!");
	        	mProximitySens = null;
				mSensorManager = null;
	        }
		}
		else
		{
			Log.i(LOG_TAG, "Device doesn't have Proximity Sensor");
			mProximitySens = null;
			mSensorManager = null;
		}
	}
	
	public void deactivateProximitySensor()
	{
		Log.i(LOG_TAG, "deactivateProximitySensor()");
		if (mProximitySens != null) 
        {
            mSensorManager.unregisterListener(this, mProximitySens);
            mProximitySens = null;
            mSensorManager = null;
            Log.d(LOG_TAG, "Proximity Sensor unregistered");
        }
        
    	// The window flags are restored and the screen undarkened even when no sensor was active,
    	// so this is also safe to call after a failed activation.
    	Window w = getMainActivity().getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        getMainActivity().darkenWholeScreen(false);
   
		if (mProximityTimer != null)
		{
			// Cancelling the Timer discards any pending restore task, so onTimeout cannot fire
			// after deactivation.
			mProximityTimer.cancel();
			mProximityTimer = null;
			mProximityTask = null;
		}
	}
	
	/**
	 * Readings below 1.0 are close and readings above 5.0 are far. In between, a reading counts as
	 * close only if it is below the sensor's maximum range. For example, with a maximum of 8.0, a
	 * reading of 3.0 is close; with a maximum of 5.0, a reading of 5.0 is far. The in-between case
	 * dereferences mProximitySens, so the sensor must be active.
	 */
	public boolean isPhoneClose()
	{
    	if (mCurrentDistance < 1.0)
    	{
    		return true;
    	}
    	if (mCurrentDistance <= 5.0)
    	{
    		// on these models a distance of exactly 5.0 counts as far
    		if ((Utils.getDeviceModel().contains("LG-P769") || Utils.getDeviceModel().contains("SM-G800F"))
    			&& mCurrentDistance == 5.0)
    		{
    			return false;
    		}
    		if (mCurrentDistance < mProximitySens.getMaximumRange())
    		{
    			return true;
    		}
    	}
    	return false;
	}

	/**
	 * Runs on the Timer's thread. It acts only when a restore is pending and at least
	 * smDisplayDelay ms have passed since mTimerSet; it clears the pending state before
	 * re-checking the distance.
	 */
	@Override
	public void onTimeout()
	{
		Log.d(LOG_TAG, "onTimeout()");
		long lCurrentTimeMillis = System.currentTimeMillis();
		if(mProximityTask != null
			&& mTimerSet > 0
			&& lCurrentTimeMillis - mTimerSet >= smDisplayDelay)
		{
			Log.i(LOG_TAG, "Timer for Proximity done");
			if(mProximityTimer != null)
			{
				mProximityTask.cancel();
				mProximityTask = null;
				mTimerSet = 0;
			}
			
			// The distance is checked again because the phone may have come close after the task
			// was scheduled; the screen is undarkened only if it is still darkened.
			if(!isPhoneClose()
				&& getMainActivity().isWholeScreenDarkened())
			{					
				Log.d(LOG_TAG, "Proximity - screen enabled");
				getMainActivity().darkenWholeScreen(false);
			}
			else
			{
				Log.i(LOG_TAG, "Proximity is Close again");
			}
		}
	}

	/**
	 * A close reading darkens the screen immediately and cancels any pending restore. A far
	 * reading while the screen is dark schedules one restore; further far readings are ignored so
	 * the original start time is kept. For example, far at 0 ms schedules a restore, close at 200
	 * ms cancels it, and far at 300 ms schedules a new one for about 800 ms.
	 */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		Log.d(LOG_TAG, "onSensorChanged started");
		if(mProximitySens == null)
		{//proximity sensor hasn't been activated
			Log.e(LOG_TAG, "Received sensor event when not registered");
			return;
		}
		else
		{//proximity sensor has been activated
			// For a proximity sensor, values[0] is the distance; it is stored first so
			// isPhoneClose, including the later call in onTimeout, sees the newest reading.
			mCurrentDistance = event.values[0];
			Log.i(LOG_TAG, "Sensor Value: " + mCurrentDistance);
			Log.i(LOG_TAG, "sensor maxRange: " + mProximitySens.getMaximumRange());
  
			MainActivity lMainActivity = getMainActivity();
			if(lMainActivity == null)
			{
				Log.e(LOG_TAG, "getMainActivity is null during call of onSensorChanged!");
				return;
			}
			if(!isPhoneClose())
			{
				if(lMainActivity.isWholeScreenDarkened())
				{//screen is disabled, but phone is no longer close
					if(mProximityTask != null)
					{//one timer was started, distance was close again, distance is clear again, but timer hasn't fired yet -> this is the second onSensorChanged event after distance being clear
						Log.i(LOG_TAG, "Second call to enable screen, ignore");
					}
					else
					{//there must at least be a check if the screen is to be enabled, and it is disabled
						mTimerSet = System.currentTimeMillis();
						Log.i(LOG_TAG, "Timer for Proximity started");
						mProximityTask = new TimeoutTask(this);
						// Scheduled with the same delay that onTimeout compares against, so the
						// elapsed-time check normally passes on the first run.
						mProximityTimer.schedule(mProximityTask, smDisplayDelay);
					}
				}
				else
				{//screen is enabled and stays enabled
					Log.i(LOG_TAG, "Timer for Proximity not started");
				}
			}
			else
			{//proximity sensor reports that the phone is close -> disable screen
				lMainActivity.darkenWholeScreen(true);
				if(mProximityTask != null)
				{
					mProximityTask.cancel();
					mProximityTask = null;
				}
				Log.d(LOG_TAG, "Proximity - screen disabled");
			}
			Log.d(LOG_TAG, "onSensorChanged done");
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	/**
	 * Only read and written here; these accessors give subclasses access to the shared static
	 * flag.
	 */
	protected boolean getProximitySensorLock()
	{
		return mProximitySensorLock;
	}

	protected void setProximitySensorLock(boolean lck)
	{
		mProximitySensorLock = lck;
	}
	
	public IPhoneUIEvents getPhoneUICtrl() {
		return mPhoneUICtrl;
	}

	public IStBarUICtrlEvents getStatusBarUICtrl() {
		return mStatusBarUICtrl;
	}
	
	public IVideoUICtrlEvents getVideoUICtrl() {
		return mVideoUICtrl;
	}
	
	protected IAccountsUiCtrlActions getAccountsController()
	{
		return mAccountsUiCtrl;
	}

	/**
	 * Empty hook that subclasses can override.
	 */
	public void refreshForDataConnection(INetworkCtrlObserver.EConnType aConnType) 
	{
		
	}

	/*-- IAccountsUiCtrlObserver --*/
    @Override
	public void onAccountStatusChanged(Account aAccount,
    		EAccountStatus aNewAccountStatus,
            int aStatusCode,
            String aStatusText) {
		// Any status change of any account brings up the grab-call prompt.
		getMainActivity().displayGrabCallPrompt();
	}

	@Override public void onSetPhoneNumber(String aNumber) {}
	@Override public void onSetAddCallPhoneNumber(String aNumber) {}
	@Override public void onAccountChangedDeletedOrAdded(Account aAccount) {}
	@Override public void onPrimaryAccountChanged(Account newAccount) {}
	@Override public void onAccountVMNumberChanged(final VoiceMail aVoiceMail) {}
	/*-- END IAccountsUiCtrlObserver --*/

    /*-- IPhoneUIObserver --*/
	@Override public void onNewCommLog(ICommLog log) {}
	@Override public void onWiredHeadsetStateChanged(boolean aIsOn) {}
	@Override public void onNoAudioFix(CallData lccCallData, INetworkCtrlObserver.EConnType aConnectionType) {}

	@Override public void onNativeCallTerminated() 
	{
		// Closes the prompt opened from onAccountStatusChanged once the native call ends.
		getMainActivity().dismissGrabCallPrompt();	
	}
	
	@Override
	public void onPktLossInfo(int amtPktLoss) {
		
	}
	
	@Override public void onGoodQualityProven()
	{
		ApplicationRater.showRateDialog(getMainActivity(), getMainActivity().getUIController(),true);
	}
	
	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState aPhoneUIState, Object[] aParams) {
		// When the phone returns to idle, the saved DTMF keypad flag for this screen key is reset
		// to false, so the next call screen starts without the keypad. A new state object is
		// created if none was saved.
		if(IPhoneUIEvents.EPhoneUIState.eIdle == aPhoneUIState){
			ScreenStateStorage.ScreenKey inCallKey = new ScreenStateStorage.ScreenKey(EScreen.PhoneBaseScreen.getScreenID());
			ScreenStateStorage.ScreenState inCallState = getMainActivity().getUIController().restoreScreenState(inCallKey);
			if(inCallState == null) inCallState = new ScreenStateStorage.ScreenState();
			
			inCallState.setData("DTMFKeypadShowing", false);
			getMainActivity().getUIController().saveScreenState(inCallKey, inCallState);
		}
	}
    /*-- END IPhoneUIObserver --*/

    @Override public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType aDataConnType) {}

	@Override
	public void onPoorNetworkQuality(boolean isQualityBetter) {
	}

	@Override
	public void onPhoneUIShutdown() {
	}

	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState aNewServiceState) {
	}

	/*-- IVideoUICtrlObserver --*/
	public void onVideoStateChanged(IVideoUICtrlEvents.EVideoUIState eVideoUiState, VideoData videoData) {
	}

	@Override public void OnCallVideoStateChanged(CallData callData) 
	{
		// Acts only when the last video event is VideoStopped and the video was rejected. Other
		// video updates are ignored.
		if(	(callData.getVideoData().getLastEvent() == CallData.EVideoEvent.VideoStopped) &&
			(callData.getVideoData().getRejected()))
		{	
			mVideoUICtrl.removeVideo(callData.getCallId());
			// Auto-start of capture is turned off only when neither side has the call on hold.
			if(callData.getOnHold() == false && callData.getRemoteHold() == false)
			{	
				callData.getVideoData().setCaptureAutoStart(false);				
			}
			
			// The user is told video is unavailable in every rejected case, whether or not the
			// call is on hold.
			CustomToast.makeCustText(getMainActivity(), 
	                 getMainActivity().getResources().getString(R.string.tVideoNotAvailable), 
	                 Toast.LENGTH_LONG)
	       .show();
		}
	}
	@Override public void OnCallDataUpdated(CallData callData) { }
	/*-- END IVideoUICtrlObserver --*/
	
	@Override protected boolean onOptionsItemSelected(MenuItem item){
		return super.onOptionsItemSelected(item);
	}
	
	@Override protected boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onMicrophoneMuteStateChanged() {
		
	}
}
