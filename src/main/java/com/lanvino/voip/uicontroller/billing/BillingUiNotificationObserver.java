/*
 * Shows pending billing notifications one at a time in a single dialog that the constructor builds
 * and that cannot be cancelled. showNotification pulls the next pending notification from the
 * billing UI controller and sets the title from its severity. It shows the default and custom
 * message views only when each text is non-empty. Pressing close may suppress that notification
 * type, then dismisses the dialog and calls showNotification again, so queued notifications appear
 * in turn until none remains. onBillingNotificationPending moves to the main thread and starts
 * this chain only when the dialog is not already showing.
 */
package com.lanvino.voip.uicontroller.billing;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.util.Threading;
import com.facebook.android.R;

public class BillingUiNotificationObserver implements IBillingUiCtrlObserver {
	
	private BillingNotification mNotification;
	private IBillingUiCtrlActions mBillingController;
	private Context mActivityContext;
	private Dialog mNotificationDialog;

	public BillingUiNotificationObserver(IBillingUiCtrlActions billingController, Context activityContext) {
		mBillingController = billingController;
		mActivityContext = activityContext;
		mNotificationDialog = new Dialog(mActivityContext);
		mNotificationDialog.setContentView(R.layout.billing_ui_notification);
		// The back key cannot dismiss the dialog; the close handler below dismisses it and moves
		// on to the next notification.
		mNotificationDialog.setCancelable(false);
		Button closeButton = (Button)mNotificationDialog.findViewById(R.id.btnInAppBillingNotificationClose);
		closeButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				CheckBox suppressWarningsCheckBox = (CheckBox)mNotificationDialog.findViewById(R.id.cbBillingNotificationSuppressWarnings);
				if (suppressWarningsCheckBox.isChecked()) {
					// mNotification is the notification on screen, stored by the last
					// showNotification call.
					mBillingController.supressNotifications(mNotification.getNotificationType(), true);
				}
				mNotificationDialog.dismiss();
				// Fetches and shows the next pending notification if there is one; when nothing is
				// pending, the dialog stays dismissed.
				showNotification();
			}
		});
	}
	
	public void showNotification() {
        mNotification = mBillingController.getPendingNotification();
        // A null result means nothing is pending, and the dialog is left hidden.
        if (mNotification != null) {
        	mNotificationDialog.setTitle(getTitleResId(mNotification));

        	TextView tvDefaultMessage = (TextView) mNotificationDialog.findViewById(R.id.tvBillingNotificationDefaultMessage);
        	String defaultMessage = getDefaultMessage(mNotification);
        	if (TextUtils.isEmpty(defaultMessage)) {
              	tvDefaultMessage.setVisibility(View.GONE);
        	}
        	else {
        		tvDefaultMessage.setVisibility(View.VISIBLE);
        		tvDefaultMessage.setText(defaultMessage);
        	}
        	
        	TextView tvCustomMessage = (TextView) mNotificationDialog.findViewById(R.id.tvBillingNotificationCustomMessage);
           	String customMessage = mNotification.getMessage();
        	if (TextUtils.isEmpty(customMessage)) {
        		tvCustomMessage.setVisibility(View.GONE);
        	}
        	else {
        		tvCustomMessage.setVisibility(View.VISIBLE);
        		tvCustomMessage.setText(customMessage);
        	}
        	
        	mNotificationDialog.show();
        }
	}
	
	private int getTitleResId(BillingNotification notification) {
		int resId;
		switch (notification.getNotificationType().getSeverity()) {
			case Info:
				resId = R.string.tBillingInfoTitle;
				break;
			case Warning:
				resId = R.string.tBillingWarningTitle;
				break;
			case Error:
				resId = R.string.tBillingErrorTitle;
				break;
			default:
				resId = -1;
				break;
		}
		return resId;
	}

	private String getDefaultMessage(BillingNotification notification) {
		String message;
		switch (notification.getNotificationType()) {
			case GoogleBillingNotSupported:
				message = mActivityContext.getResources().getString(R.string.tGoogleBillingNotificationBillingNotSupportedMessage);
				break;
			case GoogleCouldNotRestoreTransactions:
				message = mActivityContext.getResources().getString(R.string.tGoogleBillingNotificationCouldNotRestoreTransactionsMessage);
				break;
			default:
				// An empty string makes showNotification hide the default message view, so types
				// without built-in text show only their custom message.
				message = "";
				break;
		}
		return message;
	}

	@Override
	public void onItemPurchasedStateChange(EBillingItem item, boolean purchased) {
		// not handled here
	}

	@Override
	public void onBillingNotificationPending() {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Skipping while showing keeps mNotification tied to the dialog on screen; the
				// close handler picks up the new notification afterwards.
				if ( ! mNotificationDialog.isShowing()) {
			        showNotification();
				}
			}
		});
	}
}
