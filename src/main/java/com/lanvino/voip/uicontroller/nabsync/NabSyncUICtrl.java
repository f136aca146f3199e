package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.nabsync.INabSyncCtrlActions;
import com.lanvino.common.controller.nabsync.INabSyncCtrlObserver;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Inside the uiController, there are several sub uiControllers. Each of them is used for a specific function.
 * UIController class uses all those sub uiControllers.
 * This class forwards address book sync requests to the real sync controller.
 *
 */
public class NabSyncUICtrl
    extends SpecUICtrl<INabSyncUICtrlObserver, INabSyncUICtrlActions, INabSyncUICtrlActions.ENabSyncUIState>
    implements INabSyncCtrlObserver, IUIBaseType.NabSyncInterface, INabSyncUICtrlActions {

	private IController         mController;

	private INabSyncCtrlActions mNabSyncController;

	public NabSyncUICtrl(IController a_controller, IUIController a_uiController) {

		mController         = a_controller;
		// The real controller's events object is cast to its sync actions type once, here, and
		// every later call goes through this reference.
		mNabSyncController  = mController.getNabSyncCtrl().getEvents();
		// Registers this object as an observer of the real sync controller. Nothing in this class
		// ever detaches it, and the shutdown hooks below are empty.
		mController.getNabSyncCtrl().getObservable().attachObserver(this);
	}

	@Override
	public INabSyncUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {

	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> a_realCtrlBase) {

	}

	@Override
	public void syncContacts(NabSyncController.NabSyncTrigger triggerType) {
		// The trigger type is passed through unchanged; this layer adds no checks and keeps no
		// state.
		mNabSyncController.syncContacts(triggerType);
	}

	@Override
    public boolean isSyncInProgress() {
		return mNabSyncController.isSyncInProgress();
	}

	@Override
    public long getLastSyncTime() {
		// The value comes straight from the real controller, with no conversion in this layer.
		return mNabSyncController.getLastSyncTime();
	}


}
