package com.lanvino.common.controller.sync;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the main IMAP sync controller; the controller fires no events of its own yet.
 */
public interface IIMAPSyncCtrlObserver extends IRealCtrlObserver {

}
