/*
 * Declares the billing operations the UI can invoke: checking whether an item is purchased and
 * whether billing is supported, starting a purchase, taking the pending notification and
 * suppressing a notification type. It also defines a state enum with a single value.
 */
package com.lanvino.voip.uicontroller.billing;

import android.content.Context;

import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IBillingUiCtrlActions extends IUICtrlEvents {

	enum EBillingUiCtrlState implements IUIStateEnum {
		eIdle,
		;
	}
	
	boolean isPurchased(EBillingItem item);
	
	void purchase(EBillingItem item, Context activityContext);

	Boolean isBillingSupported();

	BillingNotification getPendingNotification();

	void supressNotifications(BillingNotification.EBillingNotificationType notificationType, boolean suppress);

}
