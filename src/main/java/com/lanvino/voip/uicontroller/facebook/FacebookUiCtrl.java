/*
 * Exposes Facebook login, logout, app detection, friend status and friend profile picture
 * operations to the UI. Each call is forwarded to the core Facebook controller's actions object.
 * The class attaches itself as an observer of that controller on construction and detaches in
 * onUiCtrlShutDown. In between, the login state, friend status, friend picture and publish
 * completion callbacks are logged and passed on to UI observers. Friend status and friend picture
 * each have a request method and a getter keyed by account name, plus a matching change
 * notification.
 */
package com.lanvino.voip.uicontroller.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.facebook.FacebookStatus;
import com.lanvino.common.controller.facebook.IFacebookCtrlActions;
import com.lanvino.common.controller.facebook.IFacebookCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class FacebookUiCtrl 
extends SpecUICtrl<IFacebookUiCtrlObserver, IFacebookUiCtrlEvents, IFacebookUiCtrlEvents.EFacebookUiState> 
implements IFacebookCtrlObserver, IUIBaseType.Facebook, IFacebookUiCtrlEvents, IFacebookUiCtrlObserver
{
	// ------------------------------------------------------------------------
	// CONSTANTS
	// ------------------------------------------------------------------------ 
	private final String LOG_TAG = "FacebookUiCtrl";
	/***
	 *  DATA MEMBERS
	 */
	private IFacebookCtrlActions mFacebookController;
	/**
	 * The core controller is kept so onUiCtrlShutDown can reach the same Facebook controller it
	 * attached to.
	 */
	private IRealCtrlBase<IControllerObserver, IController> mController;

	public FacebookUiCtrl(IUIController uiController, 
			IRealCtrlBase<IControllerObserver, IController> controller) {
		super();
		mController = controller;
		mFacebookController = mController.getEvents().getFacebookCtrl().getEvents();
		// Attaching in the constructor pairs with the detach in onUiCtrlShutDown. Core callbacks
		// reach this object only between those two calls.
		mController.getEvents().getFacebookCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IFacebookUiCtrlEvents getUICtrlEvents() {
		return this;
	}

	public void onUiCtrlShutDown() {
		mController.getEvents().getFacebookCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void clearMemory() {
		mFacebookController.clearMemory();
	}

	@Override
	public boolean isLoggedIn() {
		return mFacebookController.isLoggedIn();
	}

	/**
	 * The context comes from the caller, because this class holds none of its own.
	 */
	@Override
	public boolean isFacebookAppInstalled(Context context) {
		return mFacebookController.isFacebookAppInstalled(context);
	}

	@Override
	public void doLogout() {
		mFacebookController.doLogout();
	}

	@Override
	public void doLogin(Activity activity) {
		mFacebookController.doLogin(activity);
	}

	@Override
	public void requestLastStatus(String accountName) {
		// The UI-side name requestLastStatus maps to requestLastFriendStatus on the core
		// controller.
		mFacebookController.requestLastFriendStatus(accountName);
	}

	@Override
	public FacebookStatus getLastFriendStatus(String accountName) {
		return mFacebookController.getLastFriendStatus(accountName);
	}

	@Override
	public void requestFriendProfilePicture(String accountName) {
		mFacebookController.requestFriendProfilePicture(accountName);
	}

	@Override
	public Bitmap getFriendProfilePicture(String accountName) {
		return mFacebookController.getFriendProfilePicture(accountName);
	}

	/**
	 * Empty, because detaching from the core controller happens in onUiCtrlShutDown instead.
	 */
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
	}

	@Override
	public void onFacebookLoginStateChanged() {
		Log.d(LOG_TAG, "onFacebookLoginStateChanged()");
		fireOnFacebookLoginStateChanged();
	}

	@Override
	public void onFacebookFriendStatusChanged() {
		Log.d(LOG_TAG, "onFacebookFriendStatusChanged");
		fireOnFacebookFriendStatusChanged();
	}

	@Override
	public void onFacebookFriendPictureChanged() {
		Log.d(LOG_TAG, "onFacebookFriendPictureChanged");
		fireOnFacebookFriendPictureChanged();
	}

	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState state) {
		Log.d(LOG_TAG, "onFacebookPublishCompleted");
		fireOnFacebookPublishCompleted(state);			
	}

	@Override
	public void onFacebookFriendStatusesDelivered() {
		// This event is only logged. No notification is sent to UI observers for it.
		Log.d(LOG_TAG, "onFacebookFriendStatusesDelivered");
	}


	// NOTIFICATIONS

	private void fireOnFacebookLoginStateChanged(){
		notifyObserver(new INotificationAction<IFacebookUiCtrlObserver>() {
			@Override
			public void execute(IFacebookUiCtrlObserver aObserver) {
				aObserver.onFacebookLoginStateChanged();
			}
		});
	}

	private void fireOnFacebookFriendStatusChanged(){
		notifyObserver(new INotificationAction<IFacebookUiCtrlObserver>() {
			@Override
			public void execute(IFacebookUiCtrlObserver aObserver) {
				aObserver.onFacebookFriendStatusChanged();
			}
		});
	}

	private void fireOnFacebookFriendPictureChanged(){
		notifyObserver(new INotificationAction<IFacebookUiCtrlObserver>() {
			@Override
			public void execute(IFacebookUiCtrlObserver aObserver) {
				aObserver.onFacebookFriendPictureChanged();
			}
		});
	}

	/**
	 * The state parameter is final so the anonymous action can capture it and hand it to each
	 * observer call later.
	 */
	private void fireOnFacebookPublishCompleted(final FacebookController.FacebookPublishState state){
		notifyObserver(new INotificationAction<IFacebookUiCtrlObserver>() {
			@Override
			public void execute(IFacebookUiCtrlObserver aObserver) {
				aObserver.onFacebookPublishCompleted(state);
			}
		});
	}
}
