package com.lanvino.voip.uicontroller.dialog;

import android.app.Dialog;

import com.lanvino.common.uicf.IUICtrlEvents;

/**
 * Dialog operations the UI may request through the dialog UI controller.
 */
public interface IDialogUiCtrlActions extends IUICtrlEvents {

	public void hide(final Dialog dialog);
	public void dismiss(final Dialog dialog);

	void show(Dialog dialog);
	void show(Dialog dialog, String name);

}
