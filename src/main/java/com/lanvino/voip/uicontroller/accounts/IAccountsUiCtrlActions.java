/*
 * Declares the commands and queries the UI uses to work with accounts. AccountsUiCtrl implements
 * it and forwards most calls to the accounts controller. Create, change, remove and enable return
 * an EAccountResult that carries a localized error message.
 */
package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.List;
import java.util.Map;

public interface IAccountsUiCtrlActions extends IUICtrlEvents{

	/**
	 * Only one state is declared.
	 */
	enum EAccountsUiCtrlState implements IUIStateEnum {
		eDefault,
	}

	/**
	 * Stores the action the next account screen should perform; getAccountAction returns it
	 * unchanged.
	 */
	public abstract void setAccountAction(EAccountAction eAccountAction);
	public abstract EAccountAction getAccountAction();
	
	public abstract void reInit();

	public abstract void unregisterAllAccounts();

	public abstract int getAccountsSize();

	public abstract List<Account> getAccounts();

	public abstract List<Account> getAccounts(EAccountType eSipType);

	public abstract List<Account> getActiveAccounts(EAccountType... eSipTypes);

	public abstract List<Account> getActiveImAccountsForDomain(String domain);

	public abstract List<Account> getActiveAccountsWithEnabledSMS(EAccountType... eSipTypes);

	public abstract List<Account> getEnabledAccounts(EAccountType... eSipTypes);
	
	public abstract List<Account> getEnabledPushAccounts(EAccountType... eSipTypes);

	public abstract List<Account> getAccountsWithActivePush(EAccountType... eSipTypes);

	public abstract int getNumberActiveAccounts(EAccountType... eSipTypes);

	public abstract Account getAccount(String nickName);

	public abstract int getVMCountForAllMwiSubscribedActiveAccounts();

	public abstract boolean isThereVMForActiveAccounts();

	public abstract EAccountResult createAccount(AccTemplate newAccountTemplate);

	public abstract EAccountResult changeAccount(Account changedAccount,
			boolean forceOffline);

	public abstract EAccountResult removeAccount(Account accountToRemove);

	/**
	 * In AccountsUiCtrl this can return CellDataNotEnabled without enabling anything, when on
	 * cellular data and 3G calling is not allowed both globally and for the account.
	 */
	public abstract EAccountResult enableAccount(Account accountToEnable);

	/**
	 * True only for an enabled, registered account whose connection type and 3G and VoIP settings
	 * permit a call.
	 */
	public abstract boolean accountCanMakeCall(Account account);

	public abstract void disableAccount(Account accountToDisable);

	public abstract Account getPrimaryAccount();

	public abstract boolean isPrimaryAccount(Account account);

	public abstract void setPrimaryAccount(Account newPrimaryAccount);

	public abstract Map<IGuiKey, EGuiVisibility> getAccGuiVisibilities(
			Account account);

	public abstract void updateAccountPoints(Account account);

	public abstract boolean isVideoEnabled(Account currentAccount);
	
}
