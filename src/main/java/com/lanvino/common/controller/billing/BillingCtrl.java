/*
 * Keeps the app's record of purchased billing items and routes purchases and billing events
 * between clients and a store implementation chosen from the build's billing type. The purchased
 * list and the per-type notification suppression flags are loaded from settings in the constructor
 * and written back whenever they change. The implementation reports back through the listener
 * callbacks. A purchase state change updates feature settings, the saved list and observers. A
 * notification is queued, and observers are told to pull it with getPendingNotification. shutDown
 * releases the implementation.
 */
package com.lanvino.common.controller.billing;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.billing.BillingNotification.EBillingNotificationType;
import com.lanvino.common.controller.billing.amazon.AmazonBillingImpl;
import com.lanvino.common.controller.billing.google.GoogleBillingImpl;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

public class BillingCtrl extends RCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> implements IBillingCtrlActions, IBillingImplListener {

	/**
	 * Used when the billing type is None. create and destroy do nothing and purchase only logs, so
	 * the controller can call the implementation without null checks.
	 */
	private static class DummyBillingImpl implements IBillingImpl {

		@Override
		public void create(Context appContext, ISettingsCtrlActions settingsCtrl, IBillingImplListener listener) {
			
		}

		@Override
		public void destroy() {
			
		}

		@Override
		public void purchase(EBillingItem item, Context activityContext) {
			Log.i("BillingCtrl", "purchase: billing is not included in this build");
		}
		
	}
	
	private ISettingsCtrlActions mSettingsCtrl;
	private Context mServiceContext;
	private IBillingImpl mBillingImpl;
	/**
	 * Items bought through the store, kept free of duplicates by addPurchadedItem. The auto-buy
	 * settings checked in isPurchased are not stored here.
	 */
	private ArrayList<EBillingItem> mPurchasedItems = new ArrayList<EBillingItem>();
	/**
	 * Null while unknown. It is set to false at construction when the billing type is None,
	 * otherwise by onBillingSupportedResult.
	 */
	private Boolean mIsBillingSupported = null;
	/**
	 * First-in, first-out queue, drained one entry at a time by getPendingNotification.
	 */
	private ArrayList<BillingNotification> mPendingNotifications = new ArrayList<BillingNotification>();
	/**
	 * Types mapped to true are dropped by sendNotification; a type with no entry counts as not
	 * suppressed.
	 */
	private Map<EBillingNotificationType, Boolean> mSuppressedNotifications;		
	
	public BillingCtrl(Context serviceContext, ISettingsCtrlActions settings) {
		
		mSettingsCtrl = settings;
		mServiceContext = serviceContext;
		
		// Persisted state is loaded before the implementation is created, and create is called
		// last with this controller as listener, so any callback it makes finds the list and
		// suppression map ready.
		loadPurchasedItems();
		
		loadSuppressedNotifications();
		
		mBillingImpl = createBillingImpl();
		
		if(BillingUtils.getBillingType() == EBillingType.None)
			mIsBillingSupported = false;
		
		mBillingImpl.create(mServiceContext, mSettingsCtrl, this);
		
	}
	
	private void loadPurchasedItems() {
		
		mPurchasedItems.clear();
		
		if(mSettingsCtrl == null) {
			Log.e("BillingCtrl", "loadPurchasedItems - Settings not initialized.");
		} else {
			
			String itemsStr = mSettingsCtrl.getStr(ESetting.BillingPurchasedItems);
			// A stored value of _null_ is treated the same as no value, so the list stays empty.
			if(itemsStr != null && !itemsStr.equals("_null_")) {

				// String contains purchased item names separated by comma.
				String[] items = itemsStr.split(",");
				// Empty entries and names that are not EBillingItem constants are skipped, so
				// "G729Codec,,Foo" loads only G729Codec.
				for(int i=0; i < items.length; i++) {
					if(!TextUtils.isEmpty(items[i])) {
						EBillingItem item;
						try {
							item = EBillingItem.valueOf(items[i]);
						} catch (IllegalArgumentException e) {
							item = null;
						}
						if(item == null)
							Log.e("BillingCtrl", "loadPurchasedItems - Invalid item: " + items[i]);
						else
							mPurchasedItems.add(item);
					}
				}
				
			}
			
		}
		
	}
	
	private void savePurchasedItems() {
		
		if(mSettingsCtrl == null)
			Log.d("BillingCtrl", "savePurchasedItems - Settings not initialized.");
		else {
			
			// Joins names with commas in list order, e.g. [G729Codec, VideoFeature] becomes
			// "G729Codec,VideoFeature"; an empty list is saved as an empty string.
			String itemsStr = "";
			for(int i=0; i < mPurchasedItems.size(); i++) {
				if(i > 0) itemsStr += ",";
				itemsStr += mPurchasedItems.get(i).name();
			}

			mSettingsCtrl.set(ESetting.BillingPurchasedItems, itemsStr);
			
		}		
		
	}
	
	/**
	 * Saves only when the list actually changes, so repeated reports of the same purchase cause no
	 * extra writes.
	 */
	private void addPurchadedItem(EBillingItem item) {
		if(!mPurchasedItems.contains(item)) {
			mPurchasedItems.add(item);
			savePurchasedItems();
		}
	}
	
	/**
	 * Same rule as adding: settings are written only if the item was present.
	 */
	private void removePurchasedItem(EBillingItem item) {
		if(mPurchasedItems.contains(item)) {
			mPurchasedItems.remove(item);
			savePurchasedItems();
		}
	}
	
	private void loadSuppressedNotifications() {
		
		mSuppressedNotifications = mSettingsCtrl.getMap(ESetting.BillingSuppressedNotifications, EBillingNotificationType.class, Boolean.class);
		// Falls back to an empty EnumMap when nothing is stored, so lookups in sendNotification
		// always have a map to read.
		if(mSuppressedNotifications == null)
			mSuppressedNotifications = new EnumMap<BillingNotification.EBillingNotificationType, Boolean>(BillingNotification.EBillingNotificationType.class);
		
	}
	
	private void saveSuppressedNotifications() {
		
		mSettingsCtrl.set(ESetting.BillingSuppressedNotifications, mSuppressedNotifications);
		
	}
	
	private void sendNotification(BillingNotification notification) {
		
		Boolean suppressed = mSuppressedNotifications.get(notification.getNotificationType());
		
		// A suppressed notification is neither queued nor announced to observers.
		if(suppressed != null && suppressed)
			return;
		
		mPendingNotifications.add(notification);
		
		fireOnBillingNotificationPending();
		
	}
	
	public IBillingImpl getBillingImpl() {
		return mBillingImpl;
	}
	
	@Override
	public boolean isPurchased(EBillingItem item) {
		
		// Check if automatic buy settings apply
		if(item.getAutoBuySetting() != null && mSettingsCtrl.getBool(item.getAutoBuySetting()))
			return true;
		
		// An item whose auto-buy setting is true counts as purchased even when it is not in this
		// list.
		return mPurchasedItems.contains(item);
	}

	@Override
	public void purchase(EBillingItem item, Context activityContext) {
		mBillingImpl.purchase(item, activityContext);
	}

	@Override
	public Boolean isBillingSupported() {
		
		// If billing is known to be unsupported, each query queues a "not supported" notification.
		
		if(BillingUtils.getBillingType() == EBillingType.None)
			return false;
		
		// Queues a notification on every call while support is known to be false. With billing
		// type None the method has already returned false, and while support is still unknown it
		// returns null.
		if(mIsBillingSupported != null && !mIsBillingSupported) {
			if(BillingUtils.getBillingType() == EBillingType.Google)
				sendNotification(new BillingNotification(EBillingNotificationType.GoogleBillingNotSupported, -1, null));
			else if(BillingUtils.getBillingType() == EBillingType.Amazon)
				sendNotification(new BillingNotification(EBillingNotificationType.AmazonBillingNotSupported, -1, null));
		}
		
		return mIsBillingSupported;
		
	}

	@Override
	public BillingNotification getPendingNotification() {
		
		BillingNotification notification = null;
		
		// Returns the oldest queued notification and removes it, or returns null when the queue is
		// empty.
		if(mPendingNotifications.size() > 0) {
			notification = mPendingNotifications.get(0);
			mPendingNotifications.remove(0);			
		}
				
		return notification;
	}


	@Override
	public void supressNotifications(EBillingNotificationType notificationType, boolean suppress) {
		
		// The flag is saved at once, so loadSuppressedNotifications restores the choice on the
		// next construction.
		mSuppressedNotifications.put(notificationType, suppress);
		
		saveSuppressedNotifications();
		
	}
	
	// Callback from billing implementation
	@Override
	public void onItemPurchasedStateChange(EBillingItem item, boolean purchased) {
		
		// Settings of the related features are set directly to follow the purchased state.
		if(item == EBillingItem.G729Codec) {
			// Sync G.729 codec settings with purchased state
			SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
			// Each feature's settings are written in one transaction and set to the purchased
			// value, so losing the item also turns the feature off. BroadWorksFeature has no
			// branch and only updates the list.
			transaction.set(ESetting.G729Cell, purchased);
			transaction.set(ESetting.G729Wifi, purchased);
			transaction.commitUpdates();				
			Log.d("BillingCtrl", "onBillingItemPurchasedStateChange - G729 codec settings updated.");
		} else if(item == EBillingItem.IMPSFeature) {
			// Sync IMPS settings with purchased state
			SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
			transaction.set(ESetting.ImPresence, purchased);
			transaction.set(ESetting.Sms, purchased);
			transaction.commitUpdates();				
			Log.d("BillingCtrl", "onBillingItemPurchasedStateChange - IMPS settings updated.");			
		} else if(item == EBillingItem.VideoFeature) {
			// Sync video settings with purchased state
			SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
			transaction.set(ESetting.H264Wifi, purchased);
			transaction.set(ESetting.H264Cell, purchased);
			transaction.set(ESetting.VP8Wifi,purchased);
			transaction.set(ESetting.VP8Cell,purchased);
			transaction.set(ESetting.VideoEnabled,purchased);
			transaction.commitUpdates();				
			Log.d("BillingCtrl", "onBillingItemPurchasedStateChange - video codec settings updated.");			
		} else if(item == EBillingItem.AMRWBCodec) {
			SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
			transaction.set(ESetting.AMRWBCell, purchased);
			transaction.set(ESetting.AMRWBWifi, purchased);
			transaction.commitUpdates();				
			Log.d("BillingCtrl", "onBillingItemPurchasedStateChange - AMR-WB codec settings updated.");						
		}
		
		// The list and its saved copy change only if the state differs, but observers are notified
		// on every call.
		if(purchased)
			addPurchadedItem(item);
		else
			removePurchasedItem(item);
		
		fireOnBillingItemPurchasedStateChange(item, purchased);
	}

	@Override
	public void onResetAllItemsPurchasedState() {
		
		EBillingItem[] billingItems = EBillingItem.values();
		
		// Iterates the enum values rather than mPurchasedItems, because each
		// onItemPurchasedStateChange call removes from that list. Each removed item also resets
		// its feature settings and notifies observers.
		for(EBillingItem item : billingItems) {
			if(mPurchasedItems.contains(item))
				onItemPurchasedStateChange(item, false);
		}
		
		// Writes the list once more, even if no item was removed.
		savePurchasedItems();
		
	}

	@Override
	public void onBillingSupportedResult(boolean supported) {
		// Only stores the result. A false value shows up as queued notifications on later
		// isBillingSupported calls.
		mIsBillingSupported = supported;
		Log.d("BillingCtrl", "onBillingSupportedResult(supported = " + supported);
	}

	@Override
	public void onBillingNotification(BillingNotification notification) {
		sendNotification(notification);
	}
	
	//------------------------------------------------------
	//
	// RCtrlBase implementation
	//
	//------------------------------------------------------
	
	@Override
	public IBillingCtrlActions getEvents() {
		// The controller itself serves as its actions interface.
		return this;
	}

	@Override
	public void shutDown() throws Throwable {
		mBillingImpl.destroy();
	}
	
	//------------------------------------------------------
	//
	// Observer interface implementation
	//
	//------------------------------------------------------
	
	void fireOnBillingItemPurchasedStateChange(final EBillingItem item, final boolean purchased) {
		// Wraps the event in an action that notifyObserver runs with observers.
		notifyObserver(new INotificationAction<IBillingCtrlObserver>() {
			@Override
			public void execute(IBillingCtrlObserver a_observer) {
				a_observer.onItemPurchasedStateChange(item, purchased);				
			}
		});
	}
	
	void fireOnBillingNotificationPending() {
		// Carries no data; observers fetch the notification itself with getPendingNotification.
		notifyObserver(new INotificationAction<IBillingCtrlObserver>() {
			@Override
			public void execute(IBillingCtrlObserver a_observer) {
				a_observer.onBillingNotificationPending();				
			}
		});
	}
	
	private IBillingImpl createBillingImpl() {

		EBillingType billingType = BillingUtils.getBillingType();
		
		// Any type other than Google or Amazon gets the no-op implementation.
		if(billingType == EBillingType.Google)
			return new GoogleBillingImpl();
		else if(billingType == EBillingType.Amazon)
			return new AmazonBillingImpl();
		else
			return new DummyBillingImpl();
		
	}


	
}
