/*
 * Callback that hands UI observers a presence change for one remote address of an account.
 */
package com.lanvino.voip.uicontroller.presence;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IPresenceUIObserver extends IUICtrlObserver {

    void onPresenceStatusChanged(final Account aAccount, final String aRemoteAddress, final Presence.EPresenceStatus aNewPresenceStatus, final String aPresenceNote);
    
}
