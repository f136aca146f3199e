/*
 * Routes show, hide and dismiss requests for Android dialogs from the UI layer to the dialog
 * controller obtained from the core controller. It returns itself as its UI-facing action
 * interface. It keeps no state other than that one reference, and its shutdown hooks do nothing.
 */
package com.lanvino.voip.uicontroller.dialog;

import android.app.Dialog;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class DialogUiCtrl extends SpecUICtrl<IDialogUiCtrlObserver, IDialogUiCtrlActions, IDialogUiCtrlActions.EDialogUiState>
		implements IUIBaseType.DialogInterface, IDialogUiCtrlActions {

	// ------------------------------------------------------------------------
	// DATA MEMBERS
	// ------------------------------------------------------------------------


	private IDialogCtrlActions mDialogCtrl;
	public DialogUiCtrl(UIController uiController, IRealCtrlBase<IControllerObserver, IController> controller) {
		// The dialog actions reference is fetched once here. The UI controller argument is not
		// stored.
		mDialogCtrl = controller.getEvents().getDialogCtrl().getEvents();
	}

	@Override
	public IDialogUiCtrlActions getUICtrlEvents() {
		// Returns this object, because the class implements IDialogUiCtrlActions itself.
		return this;
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
		// none
	}

	@Override
	public void onUiCtrlShutDown() {
		// none
	}

	@Override
	public void hide(Dialog dialog) {
		mDialogCtrl.hide(dialog);
	}

	@Override
	public void dismiss(Dialog dialog) {
		mDialogCtrl.dismiss(dialog);
	}

	@Override
	public void show(Dialog dialog) {
		mDialogCtrl.show(dialog);
	}

	@Override
	public void show(Dialog dialog, String name) {
		// The name is forwarded unchanged together with the dialog.
		mDialogCtrl.show(dialog, name);
	}

	
}
