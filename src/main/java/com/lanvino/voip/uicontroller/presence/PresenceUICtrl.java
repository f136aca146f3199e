/*
 * Relays presence changes from the presence controller to UI observers. The constructor registers
 * this object with the controller's observable. Each onPresenceStatusChanged call is passed on
 * unchanged through notifyObserver, which is inherited from SpecUICtrl. Shutdown detaches this
 * object before it drops the controller reference.
 */
package com.lanvino.voip.uicontroller.presence;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;

public class PresenceUICtrl
    extends SpecUICtrl<IPresenceUIObserver, IPresenceUIEvents, IPresenceUIEvents.EPresenceUIState>
    implements IPresenceCtrlObserver, IUIBaseType.PresenceInterface, IPresenceUIEvents {

    private IController mController;

    /**
     * Registration happens at construction, so callbacks can arrive as soon as the constructor
     * returns.
     */
    public PresenceUICtrl(IController aController) {
        mController = aController;
        mController.getPresenceCtrl().getObservable().attachObserver(this);
    }

    @Override
    public IPresenceUIEvents getUICtrlEvents() {
        return this;
    }

    @Override
    public void onUiCtrlShutDown() {
        // Detaching must come before mController is set to null, because the observable is reached
        // only through mController.
        mController.getPresenceCtrl().getObservable().detachObserver(this);
        mController = null;
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> a_realCtrlBase) {

    }

    @Override
    public void onPresenceStatusChanged(final Account aAccount,
            final String aRemoteAddress, final Presence.EPresenceStatus aNewPresenceStatus,
            final String aPresenceNote) {
        // The arguments pass through unchanged.
        fireOnPresenceStatusChanged(aAccount, aRemoteAddress, aNewPresenceStatus, aPresenceNote);
    }

    private void fireOnPresenceStatusChanged(final Account aAccount,
            final String aRemoteAddress, final Presence.EPresenceStatus aNewPresenceStatus,
            final String aPresenceNote) {
        // The final parameters are captured by the anonymous action, which notifyObserver applies
        // to the registered observers.
        notifyObserver(new INotificationAction<IPresenceUIObserver>() {
            @Override
            public void execute(IPresenceUIObserver a_observer) {
                a_observer.onPresenceStatusChanged(aAccount,
                        aRemoteAddress,
                        aNewPresenceStatus,
                        aPresenceNote);
            }
        });
    }
}
