/*
 * Interface for callbacks that report an account's status change, with a code and message, and a
 * failed VPN connection, with its code and error text.
 */
package com.lanvino.common.suainterface;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;

public interface IRegistrationManagerObserver {
	
    public void onAccountStatusChanged(Account account, EAccountStatus status, int code, String msg);   
    public void onVpnConnectionFailed(int vpnCode, String errMsg);
}
