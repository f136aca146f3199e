package com.lanvino.common.controller.sync.callog;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the call log IMAP sync controller; the controller fires no events of its own yet.
 */
public interface ICallLogIMAPSyncCtrlObserver extends IRealCtrlObserver {

}
