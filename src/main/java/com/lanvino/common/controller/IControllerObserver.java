/*
 * Observer type for the top-level controller that adds nothing to IRealCtrlObserver.
 */
package com.lanvino.common.controller;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IControllerObserver extends IRealCtrlObserver
{

}
