/*
 * Full-screen dialog for setting microphone gain per capture device, with one vertical seek bar (0
 * to 10) for each of MIC, HEADSET and BLUETOOTH. Only the active device runs a live audio test.
 * Moving its bar applies the gain at once through CallManager.setTxLevel. A 50 ms handler loop
 * copies that device's current transmit level into the bar's secondary progress as a level meter.
 * "Set" saves all three bars to settings and applies each one to its device. "Reset all" reloads
 * the saved values. A tap on a device image, or a headset or Bluetooth connection event, stops the
 * test, moves the active marker and restarts the test. Closing the dialog detaches its observers,
 * ends the loop and, in wizard mode, opens the wizard's after-setting page.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EServiceState;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.suainterface.ICallManager.AudioCaptureDevice;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.HashMap;

public class AudioGainDialog extends Dialog implements View.OnClickListener,
		IBluetoothCtrlObserver, VerticalSeekBar.OnSeekBarChangeListener, IPhoneUIObserver {

	/**
	 * Used in setActiveAudio to load thumb drawables, and in onStop to build the follow-up wizard
	 * dialog.
	 */
	private Context mContext;
	private VerticalSeekBar mVSBMain;
	private VerticalSeekBar mVSBHeadphones;
	private VerticalSeekBar mVSBBluetooth;
	private ImageView mivMain;
	private ImageView mivHeadphones;
	private ImageView mivBluetooth;
	
	private IUIController mUIController;
	private IController mController;
	private IPhoneUIEvents mPhoneUiCtrl;
	private IBluetoothCtrlActions mBluetoothCtrl;

	private CallManager mCallManager;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	
	/**
	 * saveValues looks up a bar for every AudioCaptureDevice constant, so each constant needs an
	 * entry here or the lookup returns null.
	 */
	private HashMap<AudioCaptureDevice, VerticalSeekBar> mAllSeekBars;
	/**
	 * The single device whose bar applies gain live, whose audio test runs and whose bar shows the
	 * level meter.
	 */
	private AudioCaptureDevice mActiveAudio;
	
	/**
	 * Created in the constructor. onStop removes its callbacks and then sets it to null.
	 */
	private Handler mSeekBarUpdateHandler;
	private boolean mCalledFromWizard = false;

	/**
	 * Calls the update method, which posts this same runnable again, so the two form a repeating
	 * loop until the callbacks are removed.
	 */
	private final Runnable mSeekBarUpdateRunnable = new Runnable() {
		public void run() {
			startActiveSeekBarProgressUpdateProcess();
		}
	};

	/*************************** Init *******************************/	
	
	public AudioGainDialog(Context context) {
		// Opened this way, onStop shows no wizard page.
		this(context, false);
	}	
	
	public AudioGainDialog(Context context, boolean calledFromWizard) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);

		Log.d("AudioGainDialog", "AudioGainDialog called from wizard " + calledFromWizard);
		
		mUIController = BriaVoipService.Instance().GetUIController();
		mController = BriaVoipService.Instance().GetController();
		mPhoneUiCtrl = mUIController.getPhoneUICBase().getUICtrlEvents();
		mBluetoothCtrl = mController.getBluetoothCtrl()
				.getEvents();
		// Both observers are attached here, in the constructor, and detached in onStop.
		mUIController.getPhoneUICBase().getObservable().attachObserver(this);
		mController.getBluetoothCtrl().getObservable().attachObserver(AudioGainDialog.this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout must be set before the findViewById lookups below, which would otherwise
		// return null.
		setContentView(R.layout.audio_gain);

		mContext = context;
		mCalledFromWizard = calledFromWizard;
		
		mCallManager = CallManager.getInstance();
		mSettingsUiCtrl = BriaVoipService.Instance().GetUIController().getSettingsUICBase().getUICtrlEvents();
		mSeekBarUpdateHandler = new Handler();

		TextView tvTitle = (TextView) findViewById(R.id.audio_gain_title);
		// The title keeps the layout's text, shown in upper case.
		tvTitle.setText(tvTitle.getText().toString().toUpperCase());
		
		mVSBMain = (VerticalSeekBar) findViewById(R.id.audio_gain_vsb_device);
		mVSBHeadphones = (VerticalSeekBar) findViewById(R.id.audio_gain_vsb_headphones);
		mVSBBluetooth = (VerticalSeekBar) findViewById(R.id.audio_gain_vsb_bluetooth);
		
		mAllSeekBars = new HashMap<AudioCaptureDevice, VerticalSeekBar>();
		mAllSeekBars.put(AudioCaptureDevice.MIC, mVSBMain);
		mAllSeekBars.put(AudioCaptureDevice.HEADSET, mVSBHeadphones);
		mAllSeekBars.put(AudioCaptureDevice.BLUETOOTH, mVSBBluetooth);
		
		// Every bar gets range 0 to 10 and a start value of 1. onStart then replaces these with
		// the saved gains.
		for (VerticalSeekBar vsb : mAllSeekBars.values())
		{
			vsb.setMax(10);
			vsb.setProgress(1);
			vsb.setOnSeekBarChangeListener(this);
		}

		Button btnSetValues = (Button) findViewById(R.id.audio_gain_btn_set);
		Button btnResetAll = (Button) findViewById(R.id.audio_gain_btn_resetall);

		btnSetValues.setOnClickListener(this);
		btnResetAll.setOnClickListener(this);

		mivMain = (ImageView)findViewById(R.id.audio_gain_image_device);
		mivHeadphones = (ImageView)findViewById(R.id.audio_gain_image_headphones);
		mivBluetooth = (ImageView)findViewById(R.id.audio_gain_image_bluetooth);
		
		mivMain.setOnClickListener(this);
		mivHeadphones.setOnClickListener(this);
		mivBluetooth.setOnClickListener(this);
		
		//Default active audio capture device
		mActiveAudio = AudioCaptureDevice.MIC;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Saved gains are loaded before the test starts, so the bars hold the stored levels when
		// metering begins.
		resetValues();
		
		//Start accompanying audio test
		mCallManager.startAudioTest(mActiveAudio);
		
		//Start seek bar update process
		startActiveSeekBarProgressUpdateProcess();
		
		// Bars and images for devices that are not connected are disabled, so they can't be tapped
		// or dragged.
		checkConnectedDevices();
	}

	@Override
	protected void onStop() {
		
		// Unregister from the observers
		mUIController.getPhoneUICBase().getObservable().detachObserver(this);
		mController.getBluetoothCtrl().getObservable().detachObserver(this);
			
		//Stop accompanying audio test
		mCallManager.stopAudioTest(mActiveAudio);
		
		// Removing the pending runnable ends the 50 ms meter loop before the handler reference is
		// dropped.
		mSeekBarUpdateHandler.removeCallbacks(mSeekBarUpdateRunnable);
		mSeekBarUpdateHandler = null;
		
		// In wizard mode, closing the gain screen opens a new wizard dialog on its after-setting
		// page.
		if(mCalledFromWizard){
			AudioGainWizardDialog agwDialog = new AudioGainWizardDialog(
					mContext, EAudioGainWizard.AFTER_SETTING);
			agwDialog.show();
		}

		super.onStop();
	}
	
	/*******************************************************************/
	
	private void setActiveAudio(AudioCaptureDevice activeAudio)
	{
		// Choosing the device that is already active changes no thumbs and no progress values.
		if(activeAudio == mActiveAudio){
			return;
		}
		
		// The previous bar gets the plain thumb and the new active bar gets the selected one.
		Drawable thumb = mContext.getResources().getDrawable(R.drawable.seekbar_thumb);
		Drawable thumbSelected = mContext.getResources().getDrawable(R.drawable.seekbar_thumb_selected);
		
		VerticalSeekBar vsbExMain = mAllSeekBars.get(mActiveAudio);
		vsbExMain.setThumb(thumb);
		int progressExMain = vsbExMain.getProgress();
		
		mActiveAudio = activeAudio;
		
		VerticalSeekBar vsbNewActive = mAllSeekBars.get(activeAudio);
		vsbNewActive.setThumb(thumbSelected);
		int progressNewMain = vsbNewActive.getProgress();
		
		// Moving each bar away from its value and back forces a redraw with the new thumb; SeekBar
		// skips unchanged values. This also calls onProgressChanged each time, and with
		// mActiveAudio already switched the new bar's two calls set the new device's level, the
		// last one being its own progress.
		vsbExMain.setProgress( (progressExMain!=0) ? 0 : 10);
		vsbNewActive.setProgress( (progressNewMain!=0) ? 0 : 10);
		vsbExMain.setProgress(progressExMain);
		vsbNewActive.setProgress(progressNewMain);
		// Clears the old bar's meter, since the update loop only writes the active bar's secondary
		// progress.
		vsbExMain.setSecondaryProgress(0);
	}
	
	/**
	 * One meter tick: it reads the active device's current transmit level, shows it as secondary
	 * progress and reposts itself.
	 */
	private void startActiveSeekBarProgressUpdateProcess()
	{
		VerticalSeekBar vsbActive = mAllSeekBars.get(mActiveAudio);
		
		int current = mCallManager.getCurrentTxLevel(mActiveAudio);
		vsbActive.setSecondaryProgress(current);
		
		// A 50 ms delay gives about 20 meter updates a second. The handler runs them on the thread
		// that built the dialog.
		mSeekBarUpdateHandler.postDelayed(mSeekBarUpdateRunnable, 50);
	}

	/**
	 * Saves the three bar values as ints, sets the AudioGainSet flag to true, then applies every
	 * bar's value to its own device.
	 */
	private void saveValues() {

		mSettingsUiCtrl.set(ESetting.AudioGainMain,
				mAllSeekBars.get(AudioCaptureDevice.MIC).getProgress());

		mSettingsUiCtrl.set(ESetting.AudioGainHeadphone,
				mAllSeekBars.get(AudioCaptureDevice.HEADSET).getProgress());

		mSettingsUiCtrl.set(ESetting.AudioGainBluetooth,
				mAllSeekBars.get(AudioCaptureDevice.BLUETOOTH).getProgress());

		mSettingsUiCtrl.set(ESetting.AudioGainSet, Boolean.TRUE);

		// Unlike onProgressChanged, this applies the gain of inactive devices too.
		for(AudioCaptureDevice acd : AudioCaptureDevice.values())
		{
			mCallManager.setTxLevel(acd, mAllSeekBars.get(acd).getProgress());
		}
	}

	/**
	 * Restores the saved gains; while the test runs, the active bar's setProgress applies its value
	 * to the active device through onProgressChanged.
	 */
	private void resetValues() {
		
		// The stored gains are read as ints and put straight onto the 0 to 10 bars.
		int agMainVal = mSettingsUiCtrl.getInt(ESetting.AudioGainMain);
		int agHeadphonesVal = mSettingsUiCtrl.getInt(ESetting.AudioGainHeadphone);
		int agBluetoothMainVal = mSettingsUiCtrl.getInt(ESetting.AudioGainBluetooth);

		mAllSeekBars.get(AudioCaptureDevice.MIC).setProgress(agMainVal);
		mAllSeekBars.get(AudioCaptureDevice.HEADSET).setProgress(agHeadphonesVal);
		mAllSeekBars.get(AudioCaptureDevice.BLUETOOTH).setProgress(agBluetoothMainVal);
	}

	/*******************************************************************/
	/**************************** UI stuff *****************************/

	// View onClick - called when a button or a device image is clicked

	@Override
	public void onClick(View v) {

		int id = v.getId();

		// For image taps, the test stops on the old device and starts on the new one. Tapping the
		// active device's image still restarts its test, because setActiveAudio returns early.
		switch (id) {
		case R.id.audio_gain_btn_set:
			saveValues();
			break;
		case R.id.audio_gain_btn_resetall:
			resetValues();
			break;
		case R.id.audio_gain_image_device:
			mCallManager.stopAudioTest(mActiveAudio);
			setActiveAudio(AudioCaptureDevice.MIC);
			mCallManager.startAudioTest(mActiveAudio);
			break;
		case R.id.audio_gain_image_headphones:
			mCallManager.stopAudioTest(mActiveAudio);
			setActiveAudio(AudioCaptureDevice.HEADSET);
			mCallManager.startAudioTest(mActiveAudio);
			break;
		case R.id.audio_gain_image_bluetooth:
			mCallManager.stopAudioTest(mActiveAudio);
			setActiveAudio(AudioCaptureDevice.BLUETOOTH);
			mCallManager.startAudioTest(mActiveAudio);
			break;	
		default:
			break;
		}
	}

	@Override
	public void onProgressChanged(VerticalSeekBar seekBar, int progress,
			boolean fromUser) {

		// Apply the new gain to the active device when its own bar moved
		if (seekBar == mAllSeekBars.get(mActiveAudio)) {
			// Moves on inactive bars, including the temporary ones during setActiveAudio's redraw,
			// reach no device until saveValues.
			mCallManager.setTxLevel(mActiveAudio, progress);
		}
	}

	@Override
	public void onStartTrackingTouch(VerticalSeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(VerticalSeekBar seekBar) {
	}

	/**
	 * Plugging a headset makes it the active device. Unplugging falls back to MIC, even when
	 * Bluetooth is connected.
	 */
	@Override
	public void onWiredHeadsetStateChanged(boolean newState) {

		Log.d("AudioGainDialog", "onWiredHeadsetStateChanged: " + newState);
		
		// Enable or disable headset gain bar
		checkConnectedDevices();

		// Stop currently active mic
		mCallManager.stopAudioTest(mActiveAudio);

		// Set new active mic
		if (newState == true) {
			setActiveAudio(AudioCaptureDevice.HEADSET);
		} else {
			setActiveAudio(AudioCaptureDevice.MIC);
		}
		
		//Start audio test with this device
		mCallManager.startAudioTest(mActiveAudio);
	}

	@Override
	public void onMicrophoneMuteStateChanged() {
		
	}
	
	
	/**
	 * Connecting Bluetooth makes it active. Disconnecting falls back to MIC, even when a headset
	 * is plugged in.
	 */
	@Override
	public void onBluetoothStateChanged(boolean state) {
	
		Log.d("AudioGainDialog", "onBluetoothStateChanged: " + state);	
		
		// Enable or disable bluetooth gain bar
		checkConnectedDevices();

		// Stop currently active mic
		mCallManager.stopAudioTest(mActiveAudio);

		// Set new active mic
		if (state == true) {
			setActiveAudio(AudioCaptureDevice.BLUETOOTH);
		} else {
			setActiveAudio(AudioCaptureDevice.MIC);
		}
		//Start audio test with this device
		mCallManager.startAudioTest(mActiveAudio);
	}

	/**
	 * The headset state comes from the phone UI controller and the Bluetooth state from the
	 * Bluetooth controller. The main mic bar is never disabled here.
	 */
	private void checkConnectedDevices() {

		boolean headsetPlugged = mPhoneUiCtrl.isHeadsetPlugged();
		mVSBHeadphones.setEnabled(headsetPlugged);
		mivHeadphones.setEnabled(headsetPlugged);
		
		boolean bluetoothOn = mBluetoothCtrl.isBluetoothEnabledAndConnected();
		mVSBBluetooth.setEnabled(bluetoothOn);
		mivBluetooth.setEnabled(bluetoothOn);
	}

	/**
	 * The remaining observer callbacks are needed by the interfaces, and this dialog ignores them.
	 */
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> r) 
	{
		
	}

	@Override
	public void onNoAudioFix(CallData callData, EConnType ntkType) 
	{ 
		
	}

	@Override
	public void onPoorNetworkQuality(boolean poor)
	{ 

	}

	@Override
	public void onServiceStatusChanged(EServiceState status) 
	{
		
	}

	@Override
	public void onPhoneStatusChanged(EPhoneUIState uiState, Object[] params) 
	{
	}

	@Override
	public void onSetPhoneNumber(String number) 
	{  
		
	}

	@Override
	public void onSetAddCallPhoneNumber(String number) 
	{
		
	}

	@Override
	public void OnCallDataUpdated(CallData callData) 
	{  
		  
	}
	
	@Override
	public void OnCallVideoStateChanged(CallData callData){
		
	}


	@Override
	public void onPhoneUIShutdown()
	{ 
		
	}

	@Override
	public void onNewCommLog(ICommLog log) 
	{

	}

	@Override
	public void onGoodQualityProven()
	{
		
	}

	@Override
	public void onPktLossInfo(int packetLossRatio) 
	{
		
	}

	@Override
	public void onDataConnectionStatusChanged(EConnType ntkType) 
	{
		
	}

	@Override
	public void onNativeCallTerminated() 
	{
	
	}	

}
