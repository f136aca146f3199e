/*
 * Callbacks the buddy controller sends to registered observers when presence, request counts,
 * subscription requests, the filter or the buddy list change.
 */
package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IBuddyCtrlObserver extends IRealCtrlObserver {
    public void onBuddyPresenceChanged(Presence aPresence);
    public void onBuddyRequestNumberChanged(int aNewRequestsCount, int aOldOrNewRequestsCount);
    public void onSubscriptionRequest();
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aFilterType);
    public void onBuddyListUpdated();
}
