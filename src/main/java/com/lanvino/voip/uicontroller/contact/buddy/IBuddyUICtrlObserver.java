/*
 * Callbacks that the buddy UI controller sends to its listeners when the buddy list or presence
 * changes, when either filter changes, or when the new or total subscription-request count
 * changes.
 */
package com.lanvino.voip.uicontroller.contact.buddy;

import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IBuddyUICtrlObserver extends IUICtrlObserver {
    void onBuddyListUpdated();
    void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType);
    void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aContactFilterType);
    void onBuddyRequestNumberChanged(int newRequestsCounter, int allRequestsCounter);
}
