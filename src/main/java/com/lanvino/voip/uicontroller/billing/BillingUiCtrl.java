/*
 * Forwards billing queries and purchase requests from the UI to the billing real controller, and
 * relays that controller's callbacks to UI observers. The constructor sets the idle state, takes
 * the billing controller from the core controller and attaches itself as an observer. Each action
 * method then calls through mBillingController.getEvents(). Incoming purchase-state and
 * pending-notification callbacks are wrapped in notification actions and handed to notifyObserver,
 * which runs them against the registered IBillingUiCtrlObserver instances.
 */
package com.lanvino.voip.uicontroller.billing;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class BillingUiCtrl  extends SpecUICtrl<IBillingUiCtrlObserver, IBillingUiCtrlActions, IBillingUiCtrlActions.EBillingUiCtrlState> 
							implements IBillingCtrlObserver, IUIBaseType.Billing, IBillingUiCtrlActions 
{
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	private IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> mBillingController;
	
	
	public BillingUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		// eIdle is the only value EBillingUiCtrlState defines.
		mState = IBillingUiCtrlActions.EBillingUiCtrlState.eIdle;
		mCtrl = ctrl;
		mBillingController = mCtrl.getEvents().getBillingCtrl();
		// Attaching routes the billing controller's onItemPurchasedStateChange and
		// onBillingNotificationPending callbacks to this object.
		mBillingController.getObservable().attachObserver(this);
	}
	
	@Override
	public IBillingUiCtrlActions getUICtrlEvents() {
		return this;
	}
	
	@Override
	public void onUiCtrlShutDown() {
	}
	
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rc) {
		// Both references become null here, so isPurchased, purchase and the other forwarding
		// methods must not be called after shutdown.
		mCtrl = null;
		mBillingController = null;
	}
	
	@Override
	public boolean isPurchased(EBillingItem item) {
		return mBillingController.getEvents().isPurchased(item);
	}
	
	@Override
	public void purchase(EBillingItem item, Context activityContext) {
		mBillingController.getEvents().purchase(item, activityContext);
	}
	
	@Override
	public Boolean isBillingSupported() {
		return mBillingController.getEvents().isBillingSupported();
	}

	@Override
	public BillingNotification getPendingNotification() {
		return mBillingController.getEvents().getPendingNotification();
	}
	
	@Override
	public void supressNotifications(BillingNotification.EBillingNotificationType notificationType, boolean suppress) {
		mBillingController.getEvents().supressNotifications(notificationType, suppress);
	}
	
	@Override
	public void onItemPurchasedStateChange(final EBillingItem item, final boolean purchased) {
		// The incoming callback is not acted on here; it is only passed on to the UI observers.
		fireOnItemPurchasedStateChange(item, purchased);
	}

	@Override
	public void onBillingNotificationPending() {
		fireOnBillingNotificationPending();
	}

	/**
	 * item and purchased are final so that the anonymous action can capture them and hand them to
	 * each observer when notifyObserver runs it.
	 */
	private void fireOnItemPurchasedStateChange(final EBillingItem item, final boolean purchased) {
		notifyObserver(new INotificationAction<IBillingUiCtrlObserver>() {
			@Override
			public void execute(IBillingUiCtrlObserver a_observer) {
				a_observer.onItemPurchasedStateChange(item, purchased);
			}
		});
	}
	
	private void fireOnBillingNotificationPending() {
		notifyObserver(new INotificationAction<IBillingUiCtrlObserver>() {
			@Override
			public void execute(IBillingUiCtrlObserver a_observer) {
				a_observer.onBillingNotificationPending();
			}
		});
	}
}
