package com.lanvino.voip.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.List;

//Receiver with custom constructor (excellent for passing a referenc to UIController)
public class CallInterceptBroadcastReceiver extends BroadcastReceiver 
{	
	/** Debug tag holder. */
	private final static String LOG_TAG = CallInterceptBroadcastReceiver.class.getCanonicalName();

	/**
	 * Static and shared across all instances; CallSelectActivity writes the number here before it
	 * places a native call.
	 */
	public static String mIgnoreNumber = "";

	private IUIController mUic = null;

	private ISettingsUiCtrlActions mSettingsUICtrl; 
	private IPhoneUIEvents mPhoneUICtrl;
	
	/** Default constructor.
	 *  Must be public*/
	public CallInterceptBroadcastReceiver() {
		// Left empty on purpose.		
	}

	public CallInterceptBroadcastReceiver(IUIController uictrl) {
		if(uictrl != null){
			mUic = uictrl;
			mSettingsUICtrl = mUic.getSettingsUICBase().getUICtrlEvents();
			mPhoneUICtrl = mUic.getPhoneUICBase().getUICtrlEvents();
		} else {
			Log.e(LOG_TAG, "Invalid reference to UIController! (uictrl = null)");
		}
	}
	
	
	/*(non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive ( final Context context, final Intent intent ) {
	
		Log.d(LOG_TAG, "onReceive() action = " + intent.getAction());
	
		// Result data of the ordered ACTION_NEW_OUTGOING_CALL broadcast holds the number being
		// dialed; it is null if an earlier receiver cancelled the call.
		String dialedNum = getResultData();
		// Intents this app fires itself carry this extra set to true, so they are skipped here and
		// are not intercepted a second time.
		boolean firedFromBria = intent.getExtras().getBoolean("ExtrasBroadcastKey");

		if ( !intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL) || dialedNum==null || firedFromBria ) {
			Log.w(LOG_TAG, "Not processed! " + getStringInfo(intent, dialedNum, firedFromBria ));
		} else {
			List<String> emergencyNumberList = null; 
			if(mSettingsUICtrl != null){
				emergencyNumberList = mSettingsUICtrl.getList(ESetting.EmergencyNumbers, String.class);
			}
			
			// Without a settings controller this is decided on a null list; with one, it is
			// decided again and only counts if emergency filtering is enabled.
			boolean isEmergency = Validator.isEmergencyNumber(emergencyNumberList, dialedNum);
			if(mSettingsUICtrl != null){
				isEmergency = mSettingsUICtrl.getBool(ESetting.EmergencyNumbersFiltering)
						&& Validator.isEmergencyNumber(emergencyNumberList, dialedNum);
			}
			// Emergency numbers leave the result data untouched, so the native dialer places the
			// call.
			if(isEmergency){
				//We don't want any account to interfere with a re-direction
				return;
			}
			
			if(mPhoneUICtrl != null){
				mPhoneUICtrl.onNativeDialedNumber(dialedNum);
			}
	
			Log.d(LOG_TAG, "ACTION_NEW_OUTGOING_CALL data = " + dialedNum);
			
			if(mUic != null){
				Account foundAcc = mUic.getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
				if(foundAcc != null && foundAcc.isEnabled()){
					String interceptType = mUic.getSettingsUICBase().getUICtrlEvents().getStr(ESetting.CallIntercept);
					boolean forced = mUic.getContactsUICBase().getUICtrlEvents().getForceIntercept();
					Log.d(LOG_TAG, "Forced intercept flag is: " + (forced?"TRUE":"FALSE"));
					// The forced flag overrides the configured intercept type. Only "Always" and
					// "Ask" act here; any other type lets the native call go through.
					if(forced || interceptType.equals(EInterceptType.Always.name()))
					{
						Log.i(LOG_TAG, "Intercepting and starting service");
						
						Intent i = new Intent(context, BriaVoipService.class);
						i.setAction("com.lanvino.voip.action.CALL_INTERCEPT");
						i.putExtra("number", dialedNum);
						i.putExtra("EXTRA_INTENT_SOURCE", LOG_TAG + "#1 intSrcThis=" + this);
						i.putExtra("ExtrasBroadcastKey", true);	//We do this so it won't loop in onReceive 
						
						context.startService(i);

						// Clearing the result data cancels the native outgoing call, because the
						// service now places it.
						setResultData(null);
					}else if(interceptType.equals(EInterceptType.Ask.name())){
						Log.i(LOG_TAG, "Ask to intercept");

						Intent i = new Intent(context, CallSelectActivity.class);
						i.setAction("com.lanvino.voip.action.CALL_ASK");
						i.putExtra("number", dialedNum);

						// Creates a new task and puts the activity within
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("EXTRA_INTENT_SOURCE", LOG_TAG + "#2 intSrcThis=" + this);
						i.putExtra("ExtrasBroadcastKey", true);	//We do this so it won't loop in onReceive 

						// Starts the activity
						context.startActivity(i);
						
						// The native call is cancelled while the user chooses; CallSelectActivity
						// then either hands the number to the service or places a native call.
						setResultData(null);
					}
				}else{
					Log.e(LOG_TAG, "Primary account is not enabled");
				}
	
			} else {
				Log.e(LOG_TAG, "Missing reference to UIController! (mUic = null)");
			}
		}
	}

	private String getStringInfo(Intent i, String number, boolean firedFromBria) {
		return "Intent action: " + i.getAction() + " | Dialed number: " + number + " | Fired from Bria: " + firedFromBria;
	}
}
