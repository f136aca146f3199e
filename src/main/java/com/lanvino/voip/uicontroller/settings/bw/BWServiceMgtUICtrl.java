/*
 * A UI-side controller that passes each BroadWorks service-setting read, write and action straight
 * to the service management controller it gets from the main controller. It also relays that
 * controller's two callbacks to its own UI observers. The constructor caches the lower
 * controller's action interface, sets the state to eDefault and then registers itself as an
 * observer, so callbacks can arrive as soon as construction finishes. Setters let
 * BroadWorksException from the lower controller propagate unchanged. Both shutdown hooks are
 * empty, so nothing in this class ever detaches the observer registration.
 */
package com.lanvino.voip.uicontroller.settings.bw;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class BWServiceMgtUICtrl extends SpecUICtrl<IBWServiceMgtUICtrlObserver, IBWServiceMgtUICtrlActions, IBWServiceMgtUICtrlActions.EBWServiceMgtUIState> implements 
		IBWServiceMgtCtrlObserver,
		IUIBaseType.BWServiceMgt,
		IBWServiceMgtUICtrlActions
{
	/**
	 * The lower controller's action interface, fetched once in the constructor; every delegating
	 * method below calls through it.
	 */
	private IBWServiceMgtCtrlActions		bwServiceMgtCtrlActions;
	private IController						controller;			// not null after construction

	public BWServiceMgtUICtrl(UIController parent, IRealCtrlBase<IControllerObserver, IController> rc) {
		// The cast requires the real controller passed in to implement IController; any other type
		// throws ClassCastException here.
		this.controller = (IController)rc;
		// The UI state starts at eDefault; nothing in this class changes it afterwards.
		mState = EBWServiceMgtUIState.eDefault;

		bwServiceMgtCtrlActions = controller.getBWServiceMgtCtrl().getEvents();

		// Registers this instance as the lower controller's observer, so that controller's
		// onDataChanged and onReloadDataFinished calls reach the methods below.
		controller.getBWServiceMgtCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IBWServiceMgtUICtrlActions getUICtrlEvents() {
		// The controller implements its own action interface, so the UI makes its calls on this
		// same object.
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rc) {
	}

	@Override
	public void reloadAllBroadWorksData() {
		// The reload is only delegated here; any onReloadDataFinished the lower controller sends
		// is relayed to UI observers at the end of this class.
		bwServiceMgtCtrlActions.reloadAllBroadWorksData();
	}

	@Override
	public BroadWorksAnywhere getBroadWorksAnywhere() {
		// Getters return whatever object the lower controller hands back; nothing is cached or
		// changed at this level.
		return bwServiceMgtCtrlActions.getBroadWorksAnywhere();
	}

	@Override
	public void setBroadWorksAnywhere(BroadWorksAnywhere broadWorksAnywhere) throws BroadWorksException {
		// Setters and the location and call actions add no checks here; a BroadWorksException from
		// the lower controller goes straight to the UI caller.
		bwServiceMgtCtrlActions.setBroadWorksAnywhere(broadWorksAnywhere);
	}

	@Override
	public void deleteBWBroadWorksAnywhereLocation(String phoneNumber) throws BroadWorksException {
		bwServiceMgtCtrlActions.deleteBWBroadWorksAnywhereLocation(phoneNumber);
	}

	@Override
	public void createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation broadWorksAnywhereLocation) throws BroadWorksException {
		bwServiceMgtCtrlActions.createBWBroadWorksAnywhereLocation(broadWorksAnywhereLocation);
	}

	@Override
	public CallForwardingAlways getCallForwardingAlways() {
		return bwServiceMgtCtrlActions.getCallForwardingAlways();
	}

	@Override
	public void setCallForwardingAlways(CallForwardingAlways callForwardingAlways) throws BroadWorksException {
		bwServiceMgtCtrlActions.setCallForwardingAlways(callForwardingAlways);
	}

	@Override
	public CallForwardingBusy getCallForwardingBusy() {
		return bwServiceMgtCtrlActions.getCallForwardingBusy();
	}

	@Override
	public void setCallForwardingBusy(CallForwardingBusy callForwardingBusy) throws BroadWorksException {
		bwServiceMgtCtrlActions.setCallForwardingBusy(callForwardingBusy);
	}

	@Override
	public CallForwardingNoAnswer getCallForwardingNoAnswer() {
		return bwServiceMgtCtrlActions.getCallForwardingNoAnswer();
	}

	@Override
	public void setCallForwardingNoAnswer(CallForwardingNoAnswer callForwardingNoAnswer) throws BroadWorksException {
		bwServiceMgtCtrlActions.setCallForwardingNoAnswer(callForwardingNoAnswer);
	}

	@Override
	public DoNotDisturb getDoNotDisturb() {
		return bwServiceMgtCtrlActions.getDoNotDisturb();
	}

	@Override
	public void setDoNotDisturb(DoNotDisturb doNotDisturb) throws BroadWorksException {
		bwServiceMgtCtrlActions.setDoNotDisturb(doNotDisturb);
	}

	@Override
	public RemoteOffice getRemoteOffice() {
		return bwServiceMgtCtrlActions.getRemoteOffice();
	}

	@Override
	public void setRemoteOffice(RemoteOffice remoteOffice) throws BroadWorksException {
		bwServiceMgtCtrlActions.setRemoteOffice(remoteOffice);
	}

	@Override
	public SimultaneousRingPersonal getSimultaneousRingPersonal() {
		return bwServiceMgtCtrlActions.getSimultaneousRingPersonal();
	}

	@Override
	public void setSimultaneousRingPersonal(SimultaneousRingPersonal simultaneousRingPersonal) throws BroadWorksException {
		bwServiceMgtCtrlActions.setSimultaneousRingPersonal(simultaneousRingPersonal);
	}

	@Override
	public void callEnterpriseNumber(String phoneNumber) throws BroadWorksException {
		bwServiceMgtCtrlActions.callEnterpriseNumber(phoneNumber);
	}

	@Override
	public void onDataChanged() {
		// Callback from the lower controller, fanned out unchanged to every UI observer.
		fireOnDataChanged();
	}

	private void fireOnDataChanged() {
		// The call is wrapped in an INotificationAction so that notifyObserver can run it once for
		// each registered UI observer.
		notifyObserver(new INotificationAction<IBWServiceMgtUICtrlObserver>() {
			@Override
			public void execute(IBWServiceMgtUICtrlObserver observer) {
				observer.onDataChanged();
			}
		});
	}

	private void fireOnReloadDataFinished() {
		notifyObserver(new INotificationAction<IBWServiceMgtUICtrlObserver>() {
			@Override
			public void execute(IBWServiceMgtUICtrlObserver observer) {
				observer.onReloadDataFinished();
			}
		});
	}

	@Override
	public void onReloadDataFinished() {
		// Relays the end of a reload from the lower controller to the UI observers.
		fireOnReloadDataFinished();
	}
}
