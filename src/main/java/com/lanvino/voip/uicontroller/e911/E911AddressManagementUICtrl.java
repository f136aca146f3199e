/*
 * Bridges E911 address management between the core controller and UI observers. UI requests (read
 * the formatted address, ask for a fresh one, report a finished web page) are forwarded to the
 * core E911 controller's events object. The core controller's onE911AddressUpdated callback is
 * passed on to UI observers through notifyObserver. The constructor registers this object with the
 * core controller, and shutdown of the real controller clears the held references.
 */
package com.lanvino.voip.uicontroller.e911;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlEvents;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class E911AddressManagementUICtrl extends
        SpecUICtrl<IE911AddressManagementUICtrlObserver, IE911AddressManagementUICtrlActions, IE911AddressManagementUICtrlActions.E911AddressManagementUiState>
        implements IE911AddressManagementCtrlObserver, IUIBaseType.E911AddressManagement, IE911AddressManagementUICtrlActions {

    // ------------------------------------------------------------------------
    // DATA MEMBERS
    // ------------------------------------------------------------------------

    private IController mCtrl;
    private IE911AddressManagementCtrlEvents mE911AddressManagementController;
    private IUIController mUICtrl;

    public E911AddressManagementUICtrl(
            IController controller,
            IUIController uiController) {
        super();
        mCtrl = controller;
        mUICtrl = uiController;

        mE911AddressManagementController = mCtrl.getE911AddressCtrl().getEvents();
        // Registration happens in the constructor, so update callbacks can arrive as soon as
        // construction finishes.
        mCtrl.getE911AddressCtrl().getObservable().attachObserver(this);
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
        // After these fields are cleared, the forwarding methods would dereference null. They must
        // not be called once the real controller has shut down.
        mCtrl = null;
        mE911AddressManagementController = null;
    }

    @Override
    public IE911AddressManagementUICtrlActions getUICtrlEvents() {
        return this;
    }

    @Override
    public void onUiCtrlShutDown() {
    }

    @Override
    public String getFormattedE911Address() {
        return mE911AddressManagementController.getFormattedE911Address();
    }

    @Override
    public void requestE911Address() {
        mE911AddressManagementController.requestE911Address();
    }

    @Override
    public void onE911AddressUpdated() {
        fireOnE911AddressUpdated();
    }

    protected void fireOnE911AddressUpdated() {
        // The anonymous action defers the observer call so the base class can apply it to its
        // registered observers.
        notifyObserver(new INotificationAction<IE911AddressManagementUICtrlObserver>() {
            @Override
            public void execute(IE911AddressManagementUICtrlObserver aObserver) {
                aObserver.onE911AddressUpdated();
            }
        });
    }

	@Override
	public void webViewFinishedLoading(String url, String title) {
		// Only the title is logged, but both the URL and the title are passed on.
		Log.d("E911UICtrl", "Page Title is: " + title);
		mE911AddressManagementController.webViewFinishedLoading(url, title);
	}
}
