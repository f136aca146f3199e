package com.lanvino.common.controller.billing;

import android.content.Context;

import com.lanvino.common.controller.settings.ISettingsCtrlActions;

public interface IBillingImpl {

	/**
	 * Billing implementations expected to define a create() initialization method.
	 */
	public void create(Context appContext, ISettingsCtrlActions settingsCtrl, IBillingImplListener controllerListener);
	
	/**
	 * Releases the billing implementation.
	 */
	public void destroy();
	
	/**
	 * Implementations must have a method to initiate a purchase request.
	 */
	public void purchase(EBillingItem item, Context activityContext);

}
