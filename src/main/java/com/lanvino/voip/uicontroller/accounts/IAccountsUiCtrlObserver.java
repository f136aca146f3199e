/*
 * Callbacks that AccountsUiCtrl sends to UI components after relaying events from the accounts
 * controller; status changes reach these observers before any alert dialog is shown.
 */
package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IAccountsUiCtrlObserver  extends IUICtrlObserver
{
	public void onAccountStatusChanged(Account account, EAccountStatus newAccountStatus, int errorCode, String errorMessage);
	public void onPrimaryAccountChanged( Account primaryAccount);
	public void onAccountChangedDeletedOrAdded(Account account);
	public void onAccountVMNumberChanged(VoiceMail voiceMail);
}
