/*
 * Receives the three in-app billing broadcasts and relays each one as an explicit service-start
 * intent to the app's VoIP service, which does the actual work. onReceive branches on the action.
 * A purchase-state change carries signed data and a signature. A notify message carries a
 * notification id, which is forwarded under a GET_PURCHASE_INFORMATION action. A response code
 * carries a request id and a response code index. Each forwarded intent also gets an
 * EXTRA_INTENT_SOURCE string naming the branch and this receiver instance, and unknown actions are
 * only logged.
 */
package com.lanvino.voip.uicontroller.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.billing.google.GoogleBillingConsts;
import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;

public class GoogleBillingReceiver extends BroadcastReceiver {
	private static final String THIS_FILE = "GoogleBillingReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        Log.d(THIS_FILE, "onReceive() package: "+context.getPackageName()+", action: "+action);
        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
        	String signedData = intent.getStringExtra("inapp_signed_data");
        	String signature = intent.getStringExtra("inapp_signature");
        	purchaseStateChanged(context, signedData, signature);
        } 
        else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
	        String notifyId = intent.getStringExtra("notification_id");
	        Log.d(THIS_FILE, "onReceive() notifyId: " + notifyId);
	        notify(context, notifyId);
        } 
        else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
        	// -1 is used when the broadcast carries no request id.
        	long requestId = intent.getLongExtra("request_id", -1);
            // A missing response code falls back to the ordinal of RESULT_ERROR, so it is treated
            // as an error; the value is passed on as an ordinal index.
            int responseCodeIndex = intent.getIntExtra("response_code", GoogleBillingConsts.ResponseCode.RESULT_ERROR.ordinal());
            checkResponseCode(context, requestId, responseCodeIndex);
        } 
        else {
            Log.w(THIS_FILE, "onReceive() unexpected action: " + action);
        }
    }

	private void purchaseStateChanged(Context context, String signedData, String signature) {
        Log.d(THIS_FILE, "purchaseStateChanged() calling startService, package: "+context.getPackageName()+", class: "+BriaVoipService.class.getName());
        Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        // setClass makes the intent explicit and targets the VoIP service class, while the
        // original action is kept so the service can branch on it.
        intent.setClass(context, BriaVoipService.class);
        intent.putExtra("inapp_signed_data", signedData);
        intent.putExtra("inapp_signature", signature);
        intent.putExtra("EXTRA_INTENT_SOURCE", "GoogleBillingReceiver#1 intSrcThis="+this);
        context.startService(intent);
	}

    private void notify(Context context, String notifyId) {
        Log.d(THIS_FILE, "notify() calling startService, package: "+context.getPackageName()+", class: "+BriaVoipService.class.getName());
    	Intent intent = new Intent("com.lanvino.common.controller.inappbilling.GET_PURCHASE_INFORMATION");
    	intent.setClass(context, BriaVoipService.class);
        intent.putExtra("notification_id", notifyId);
        intent.putExtra("EXTRA_INTENT_SOURCE", "GoogleBillingReceiver#2 intSrcThis="+this);
        context.startService(intent);
    }

    private void checkResponseCode(Context context, long requestId, int responseCodeIndex) {
        Log.d(THIS_FILE, "checkResponseCode() calling startService, package: "+context.getPackageName()+", class: "+BriaVoipService.class.getName());
    	Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
    	intent.setClass(context, BriaVoipService.class);
        intent.putExtra("request_id", requestId);
        intent.putExtra("response_code", responseCodeIndex);
        intent.putExtra("EXTRA_INTENT_SOURCE", "GoogleBillingReceiver#3 intSrcThis="+this);
        context.startService(intent);
    }
}
