package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Interface for observing events fired by the Presence controller.
 */
public interface IPresenceCtrlObserver extends IRealCtrlObserver {
    /**
     * @param remoteAddress Presence status of the whole app (self presence status) is not considered here.
     */
	void onPresenceStatusChanged(Account account, String remoteAddress,	Presence.EPresenceStatus newPresenceStatus, String aPresenceNote);
}
