package com.lanvino.common.controller.accounts;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Defines the callbacks that deliver account events to observers: voicemail number changes, status
 * changes with a numeric code and text, account add, change or delete, primary account switches,
 * and VPN failures.
 */
public interface IAccountsCtrlObserver extends IRealCtrlObserver {
    /**
     * {@link VoiceMail} object will be sent
     */
    void onAccountVMNumberChanged(VoiceMail aVoiceMail);

    void onAccountStatusChanged(Account aAccount, EAccountStatus aStatus, int aStatusCode, String aStatusText);

    void onAccountChangedDeletedOrAdded(Account aAccount);

    void onPrimaryAccountChanged(Account aPrimaryAccount);

    void onVpnConnectionFailed(int aStatusCode, String aStatusText);

}
