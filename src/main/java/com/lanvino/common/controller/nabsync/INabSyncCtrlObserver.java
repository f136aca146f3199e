/*
 * Observer type for the contacts sync controller; it adds nothing to the base observer contract.
 */
package com.lanvino.common.controller.nabsync;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface INabSyncCtrlObserver extends IRealCtrlObserver {
	
}
