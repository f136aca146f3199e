package com.lanvino.common.controller.sync.contact;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the contact IMAP sync controller; the controller fires no events of its own yet.
 */
public interface IContactIMAPSyncCtrlObserver extends IRealCtrlObserver {

}
