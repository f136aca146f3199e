package com.lanvino.common.uicf;

/**
 * Base of every UI controller's events (actions) interface.
 */
public interface IUICtrlEvents {

}
