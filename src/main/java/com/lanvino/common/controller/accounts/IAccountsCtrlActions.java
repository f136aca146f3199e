/*
 * Declares the actions an accounts controller offers. They cover creating, changing, enabling,
 * disabling and removing accounts, and looking accounts up by nickname, slot, type, or user and
 * domain. They also cover the primary account and voicemail counts, battery saver, push state and
 * video. createAccount, changeAccount, enableAccount and removeAccount report their outcome as an
 * EAccountResult, while disableAccount returns nothing.
 */
package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;

import java.util.List;
import java.util.Map;

public interface IAccountsCtrlActions {

	void reInit();

	// Account Add, Change, Remove
	EAccountResult createAccount(AccTemplate aTemplate);
	EAccountResult changeAccount(Account aAccount, boolean aStartAccount);
	EAccountResult enableAccount(Account aAccount);
	void disableAccount(Account aAccount);
	EAccountResult removeAccount(Account aAccount);

	// Retrieve
	Account getPrimaryAccount();
	/**
	 * The two getAccount overloads differ only by key type: a String nickname or an int slot id.
	 */
	Account getAccount(String aNickname);
	Account getAccount(int aSlotId);
	int getAccountsSize();
	List<Account> getAccounts();
	List<Account> getAccounts(EAccountType aType);
	/**
	 * The varargs type filters can be called with no types at all, so each implementation must
	 * define what an empty filter selects.
	 */
	List<Account> getEnabledAccounts(EAccountType... types);
	int getNumberActiveAccounts(EAccountType... types);
	List<Account> getActiveAccounts(EAccountType... types);
	List<Account> getActiveAccountsWithEnabledSMS(EAccountType... types);
	Account getMatchingAccount(EAccountType aType, String aUserName, String aDomain);
	Map<String, EGuiVisibility> getAccGuiVisibilities(Account aAcc);
	List<Account> getActiveImAccountsForDomain(String aDomain);

	// Info
	boolean getAccountBuddySubscribed(String aAddress);
	void setAccountBuddySubscribed(String aAddress, boolean aSubscribed);
	void setUnregisterInProgress(String aNickname, boolean aInProgress);	

	// Primary account and voicemail
	void setPrimaryAccount(Account aAccount);
	boolean isPrimaryAccount(Account aAccount);
	int getVMCountForAllMwiSubscribedActiveAccounts();
	boolean isThereVMForActiveAccounts();

	// Account Flags
	List<Account> getAccountsWithEnabledPWA();
	List<Account> getAccountsWithActivePush(EAccountType ... accountType);

	void unregisterAllAccounts();
	void unsubscribeAllGenbandFriends(boolean suspended);
	void enterBatterySaver(boolean aForce);
	void exitBatterySaver();
	void updateBatterySaverStatus();
	/**
	 * Reports the state that enterBatterySaver, exitBatterySaver and updateBatterySaverStatus act
	 * on.
	 */
	boolean getInBatterySaver();

	// Video
	boolean isVideoEnabled(Account aTmpAccount);
	void updateAccountPushState(Account aAccount, boolean aForce);
	void updateAccountPoints(Account account);

	List<Account> getAccountsWithIMAPEnabled(EAccountType... types);
	List<Account> getEnabledPushAccounts(EAccountType... types);
}
