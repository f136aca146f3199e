package com.lanvino.common.controller.sync.im;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the IM IMAP sync controller; the controller fires no events of its own yet.
 */
public interface IImIMAPSyncCtrlObserver extends IRealCtrlObserver {

}
