package com.lanvino.common.controller.billing;

public interface IBillingImplListener {

	/**
	 * Billing implementations must call this to notify billing controller about whether billing is supported.
	 */
	void onBillingSupportedResult(boolean supported);	
	
	/***
	 * Billing implementations must call this for pending billing notifications (they then will be handled by billing controller)
	 */
	void onBillingNotification(BillingNotification notification);
	
	/**
	 * Billing implementations must call this on purchased state change, when a purchase is restored or bought.
	 */
	void onItemPurchasedStateChange(EBillingItem item, boolean purchased);
	
	/**
	 * Billing implementations must call this to reset the purchased status of all items.
	 */
	void onResetAllItemsPurchasedState();
	
}
