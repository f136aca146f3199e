package com.lanvino.common.uicf;

/**
 * Base of every observer of a UI controller.
 */
public interface IUICtrlObserver {

}
