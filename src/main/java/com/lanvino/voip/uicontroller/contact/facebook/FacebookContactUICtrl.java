/*
 * Connects the Facebook contact controller to UI observers. The constructor keeps the Facebook
 * controller's events object and attaches this object as its observer. When that controller
 * reports a changed friend list, the notice is passed on to this class's own UI observers. Queries
 * for filtered friends, avatars and whether Facebook was used are forwarded unchanged.
 * onUiCtrlShutDown detaches the observer, so it must run to stop callbacks reaching a UI
 * controller that has been discarded.
 */
package com.lanvino.voip.uicontroller.contact.facebook;

import android.graphics.Bitmap;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.facebook.IFacebookContactCtrlEvents;
import com.lanvino.common.controller.contact.facebook.IFacebookContactCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

import java.util.Map;

public class FacebookContactUICtrl extends SpecUICtrl<IFacebookContactUICtrlObserver, IFacebookContactUICtrlEvents, IFacebookContactUICtrlEvents.EFacebookContactUIState>
	implements IFacebookContactCtrlObserver, IUIBaseType.FacebookContact, IFacebookContactUICtrlEvents {

	private IRealCtrlBase<IControllerObserver, IController> mController;
	private IFacebookContactCtrlEvents mFacebookController;
	
	public FacebookContactUICtrl(UIController uiController, IRealCtrlBase<IControllerObserver, IController> controller) {		
		mController = controller;
		// getEvents() on the real controller yields the IController, through which the Facebook
		// contact controller is reached.
		mFacebookController = mController.getEvents().getFacebookContactCtrl().getEvents();
		// Pairs with the detach in onUiCtrlShutDown; without that call this object stays
		// registered with the Facebook controller.
		mController.getEvents().getFacebookContactCtrl().getObservable().attachObserver(this);
	}
	
	@Override
	public IFacebookContactUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getEvents().getFacebookContactCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver,?> r) {
	}

	@Override
	public Map<String, FacebookContactDataObject> getFilteredFbFriends(String filter) {
		// The filter is passed unchanged, and the returned map comes straight from the Facebook
		// controller.
		return mFacebookController.getFilteredFbFriends(filter);
	}

	@Override
	public void onFacebookFriendListChanged() {
		// Incoming callback from the Facebook contact controller; it is passed on under the same
		// method name to this class's UI observers.
		fireOnFacebookFriendListChanged();
	}

	@Override
	public Bitmap getFacebookAvatarByUid(String uid) {
		return mFacebookController.getFacebookAvatarByUid(uid);
	}

	public boolean wasFacebookUsed()
	{
		return mFacebookController.wasFacebookUsed();
	}
	
	/**
	 * Wraps the callback in an INotificationAction given to notifyObserver; the action calls
	 * onFacebookFriendListChanged on whichever observer it is handed.
	 */
	private void fireOnFacebookFriendListChanged(){
		notifyObserver(new INotificationAction<IFacebookContactUICtrlObserver>() {
			
			public void execute(IFacebookContactUICtrlObserver aObserver) {
				aObserver.onFacebookFriendListChanged();
			}
		});
	}
}
