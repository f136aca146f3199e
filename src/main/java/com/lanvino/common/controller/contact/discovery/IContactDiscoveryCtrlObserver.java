/*
 * Observer callbacks signalling that a contact sync is needed and that one has finished.
 */
package com.lanvino.common.controller.contact.discovery;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IContactDiscoveryCtrlObserver extends IRealCtrlObserver {
    void onSyncNeeded();
    void onSyncCompleted();
}
