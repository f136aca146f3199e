package com.lanvino.common.controller.billing;

import android.content.Context;

public interface IBillingCtrlActions {

	/**
	 * Checks if billing is available in this build and supported by the current billing service.
	 * 
	 * If billing is known to be unsupported, a warning notification is queued. 
	 *   
	 * @return Billing availability (Boolean), null if unknown yet
	 */
	public Boolean isBillingSupported();
	
	/**
	 * SW client should check if a billing item is purchased, before allowing user to access the related feature.
	 * 
	 * @return true if item is purchased, otherwise returns false.
	 */
	public boolean isPurchased(EBillingItem item);
	
	/**
	 * Pull method used by clients in response to onBillingNotificationPending().
	 * 
	 * @return next pending billing notification, which is removed from the queue, or null if there is none
	 */	
	public BillingNotification getPendingNotification(); 
	
	/**
	 * Using this method, user is able to suppress billing notifications (like GoogleBillingNotSupported).
	 */
	public void supressNotifications(BillingNotification.EBillingNotificationType notificationType, boolean suppress);
	
	/**
	 * Starts a purchase of the given item.
	 */
	public void purchase(EBillingItem item, Context activityContext);	
	
}
