/*
 * Callbacks that UI observers receive when an item's purchased state changes or when a billing
 * notification becomes pending.
 */
package com.lanvino.voip.uicontroller.billing;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IBillingUiCtrlObserver extends IUICtrlObserver {
	void onItemPurchasedStateChange(EBillingItem item, boolean purchased);

	void onBillingNotificationPending();
	
}
