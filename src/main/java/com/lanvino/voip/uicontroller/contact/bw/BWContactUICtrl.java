/*
 * Gives the view access to the BW contact list. The constructor casts the real controller to
 * IController, sets the UI state to eDefault and keeps the BW contact controller's events object
 * once. Item lookups, the list size and the search string are passed straight to that object. The
 * class never registers as an observer, so it sends no change notices, and both shutdown hooks do
 * nothing.
 */
package com.lanvino.voip.uicontroller.contact.bw;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlEvents;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;

public class BWContactUICtrl extends SpecUICtrl<IBWContactUICtrlObserver, IBWContactUICtrlEvents, IBWContactUICtrlEvents.EBWContactUIState> implements IUIBaseType.BWContact, IBWContactUICtrlEvents {
	
	@SuppressWarnings("unused")
	private IUIController mUIController;
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	private IController mController;
	private IBWContactCtrlEvents mBroadWorksContactCtrlEvents;
	
	public BWContactUICtrl(UIController uiController, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mUIController = uiController;
		mCtrl = ctrl;
		// The passed controller must also implement IController, or construction fails with a
		// ClassCastException.
		mController = (IController)mCtrl;
		this.mState = EBWContactUIState.eDefault;
		// Fetched once here, so getBWContactCtrl() must already return a controller when this
		// object is built.
		this.mBroadWorksContactCtrlEvents = mController.getBWContactCtrl().getEvents();
	}
	
	@Override
	public IBWContactUICtrlEvents getUICtrlEvents() {
		// The class implements its own events interface, so the view calls this object directly.
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver,?> r) {
	}

	@Override
	public BWContactDataObject getContactItem(int position) {
		// Passed through unchanged; the BW controller alone decides what a position means and how
		// an out-of-range index is handled.
		return mBroadWorksContactCtrlEvents.getContactItem(position);
	}

	@Override
	public int getListSize() {
		return mBroadWorksContactCtrlEvents.getListSize();
	}

	@Override
	public void setSearchString(String searchString) {
		mBroadWorksContactCtrlEvents.setSearchString(searchString);
	}
}
