package com.lanvino.common.controller.dialog;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the dialog controller; the dialog controller reports nothing beyond its shutdown.
 */
public interface IDialogCtrlObserver extends IRealCtrlObserver {
}
