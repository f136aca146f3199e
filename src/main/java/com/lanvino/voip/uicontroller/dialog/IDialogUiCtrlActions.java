package com.lanvino.voip.uicontroller.dialog;

import android.app.Dialog;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Dialog operations the UI may request through the dialog UI controller.
 */
public interface IDialogUiCtrlActions extends IUICtrlEvents {
	/** Dialogs are shown and dismissed directly, so the UI controller stays idle. */
	enum EDialogUiState implements IUIStateEnum {
		eIdle
	}


	public void hide(final Dialog dialog);
	public void dismiss(final Dialog dialog);

	void show(Dialog dialog);
	void show(Dialog dialog, String name);

}
