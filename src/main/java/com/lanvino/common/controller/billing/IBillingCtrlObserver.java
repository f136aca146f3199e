package com.lanvino.common.controller.billing;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IBillingCtrlObserver extends IRealCtrlObserver {

	/**
	 * Fan-out event to notify Activities about pending notifications.
	 * 
	 * Notifications have severity: Info, Warning or Error.
	 *  
	 *  Need to call getPendingNotification() to get the new pending notification.
	 *  
	 */
	void onBillingNotificationPending();
	
	/**
	 * Fan-out event to notify Activities about item purchased state change.
	 */
	void onItemPurchasedStateChange(EBillingItem item, boolean purchased);
	
}
