/*
 * Operations DialogController exposes through getEvents(); the type string lets a newer dialog
 * replace a listed one of the same type.
 */
package com.lanvino.common.controller.dialog;

import android.app.Dialog;

public interface IDialogCtrlActions
{
	public void show(Dialog dialog);
	public void show(Dialog dialog, String type);
	public void hide(Dialog dialog);
	public void dismiss(Dialog dialog);
}
