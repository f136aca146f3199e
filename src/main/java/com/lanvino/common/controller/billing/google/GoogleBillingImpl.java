package com.lanvino.common.controller.billing.google;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.IBillingImplListener;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

import java.lang.reflect.Method;

/**
 * Google billing implementation. This class implements the billing
 * workflow and forwards states to the IBillingImplListener.
 * Interaction between application and google market is handled by
 * GoogleBillingServiceConnection.
 */

public class GoogleBillingImpl implements IBillingImpl {
	

	/**
	 * Parameter types of Activity.startIntentSender(IntentSender, Intent, int, int, int), used for
	 * the reflective lookup.
	 */
	private static final Class[] START_INTENT_SENDER_SIG = new Class[] { IntentSender.class, Intent.class, int.class, int.class, int.class };
	private IBillingImplListener mListener = null;
    private ISettingsCtrlActions mSettingsCtrl;
	private Context mActivityContext;
	private Context mServiceContext;
	private GoogleBillingServiceConnection mBillingServiceConnection;
	/**
	 * A reused argument array whose slots match START_INTENT_SENDER_SIG in order.
	 */
	private Object[] mStartIntentSenderArgs = new Object[5]; 


	/**
	 * Store the listener, settings and context before the first getBillingServiceConnection call,
	 * because the connection is built from mServiceContext and mSettingsCtrl.
	 */
	@Override
	public void create(Context appContext, ISettingsCtrlActions settingsCtrl, IBillingImplListener listener ) {
		mListener = listener;
		mSettingsCtrl = settingsCtrl;
		mServiceContext = appContext;
		
		// initialize market states 
		if( !getBillingServiceConnection().checkBillingSupported()){
			if(mListener != null ){
				mListener.onBillingSupportedResult(false);
			}
			Log.e("GoogleBillingImpl", "create() - Could not execute CHECK_BILLING_SUPPORTED request.");
			sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GenericError,-1,"Could not execute CHECK_BILLING_SUPPORTED request."));
		}
		
	}

	@Override
	public void destroy() {
	}
	
	
	@Override
	public void purchase(EBillingItem item, Context activityContext){
		// Remembered so that buyPageIntentResponse can start the buy page on this activity.
		mActivityContext = activityContext;
		
        // The developer payload is empty. An item with no mapping passes a null product id.
        getBillingServiceConnection().requestPurchase(GoogleBillingItemMap.getProductId(item), "");
	}


	/***********************************************************************/
	/********** market communication part of the class *********************/
	private GoogleBillingServiceConnection getBillingServiceConnection(){
		// Created lazily on first use and reused after that.
		if( mBillingServiceConnection == null ){
			mBillingServiceConnection = new GoogleBillingServiceConnection( this, mServiceContext, mSettingsCtrl );
		}
		return mBillingServiceConnection;
	}
	
	

	/**
	 * Notify listener that market support in application is initialized
	 * If market is supported transaction restore request is sent to market
	 */
	void checkBillingSupportedResponse(boolean supported){
		Log.d("GoogleBillingImpl", "checkBillingSupportedResponse(supported = "+supported);
		if(mListener != null ){
			mListener.onBillingSupportedResult(supported);
		}
		
		if( supported ){
			// in case market is available send request to restore transactions
			if( !mSettingsCtrl.getBool(ESetting.BillingGoogleTransactionsRestored) ){
				if( getBillingServiceConnection().restoreTransactions() ){
					Log.d("GoogleBillingImpl", "Transactions are not restored - restore transactions request sent.");
				}else{
					Log.e("GoogleBillingImpl", "Transactions are not restored - error sending restore transaction request.");
					sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GoogleCouldNotRestoreTransactions,-1,""));
				}
			}
		}else{
			// market not supported - notify UI that market is not available
			sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GoogleBillingNotSupported,-1,""));
			
			// If billing is unsupported and no restore has happened yet, the listener also gets a
			// restore failure notification.
			if( !mSettingsCtrl.getBool(ESetting.BillingGoogleTransactionsRestored) ){
				Log.e("GoogleBillingImpl", "Transactions are not restored - billing not supportded");
				sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GoogleCouldNotRestoreTransactions,-1,""));
			}
		}
	}

	/**
	 * As a result of startIntentSender we are prompted to buy selected product
	 * Buy screen is opened and user can later send purchase event to our broadcast listener 
	 */
	void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		Log.d("GoogleBillingImpl", "buyPageIntentResponse");
		 
		 // Security and missing-method exceptions are swallowed here. They leave the method null,
		 // which is handled in the else branch.
		 Method mStartIntentSender = null;
	        try {
	            // The lookup uses the runtime class of the stored activity context, so purchase
	            // must have been called first with a context that has startIntentSender.
	            mStartIntentSender = mActivityContext.getClass().getMethod("startIntentSender",
	                    START_INTENT_SENDER_SIG);
	        } catch (SecurityException e) {
	        } catch (NoSuchMethodException e) {
	        }
	        
	        if( mStartIntentSender != null ){
		        try {
		            // startIntentSender is looked up by reflection on the activity context
		        	mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
		        	mStartIntentSenderArgs[1] = intent;
		        	// The three zeros are flagsMask, flagsValues and extraFlags.
		        	mStartIntentSenderArgs[2] = Integer.valueOf(0);
		        	mStartIntentSenderArgs[3] = Integer.valueOf(0);
		        	mStartIntentSenderArgs[4] = Integer.valueOf(0);
		            mStartIntentSender.invoke(mActivityContext, mStartIntentSenderArgs);
		        } catch (Exception e) {
		            Log.e("GoogleBillingImpl", "buyPageIntentResponse - error starting activity", e);
		            sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GenericError,-1,"Google Billing: Error starting market buy page activity."));
		        }
	        }else{
	        	Log.e("GoogleBillingImpl", "buyPageIntentResponse - cant start in-app buy page activity on the activity stack of application");
	        	sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GenericError,-1,"Google Billing: Error starting market buy page activity."));
	        }
	}


	/**
	 * Notify listener about purchase state.
	 */
	void purchaseResponse(GoogleBillingConsts.PurchaseState purchaseState, String productId, String orderId, long purchaseTime, String developerPayload) {
		Log.d("GoogleBillingImpl", "purchaseResponse - orderId:"+orderId+", productId:"+productId+", purchaseState:"+purchaseState.toString());
		
		// An unknown productId is only logged and the listener is not told.
		EBillingItem item = GoogleBillingItemMap.getItem(productId);
		if( item == null ){
			Log.d("GoogleBillingImpl", "purchaseResponse - Invalid productId");
		}else if( purchaseState == GoogleBillingConsts.PurchaseState.PURCHASED ){
			if(mListener != null ){
				mListener.onItemPurchasedStateChange(item,true);
			}
		}else{
			if(mListener != null ){
				mListener.onItemPurchasedStateChange(item,false);
			}
		}
		
	}




	/**
	 * Called for purchase requests; the response code is only logged.
	 */
	void responseCodeReceived(GoogleBillingServiceConnection.RequestPurchase request, GoogleBillingConsts.ResponseCode responseCode) {
		Log.d("GoogleBillingImpl","responseCodeReceived - RequestPurchase request: "+responseCode.toString());
		
	}
	
	/**
	 * Called for restore transactions request
	 */
	void responseCodeReceived(GoogleBillingServiceConnection.RestoreTransactions request, GoogleBillingConsts.ResponseCode responseCode) {
		Log.d("GoogleBillingImpl","responseCodeReceived - RestoreTransaction request: "+responseCode.toString());
		
		// on error the flag stays unset, so restore is requested again on the next billing support check
		if( responseCode == GoogleBillingConsts.ResponseCode.RESULT_OK ){
			mSettingsCtrl.set(ESetting.BillingGoogleTransactionsRestored, true);
		}
	}
	
	/**
	 * Passes commands from the billing receiver on to the connection. This creates the connection
	 * if it does not exist yet.
	 */
	public void handleBillingReceiverCommand(Intent intent, int startId)
	{
		getBillingServiceConnection().handleCommand(intent, startId);
	}
	
	
	private void sendNotification(BillingNotification notification){
		if(mListener != null ){
			mListener.onBillingNotification(notification);
		}
	}
}
