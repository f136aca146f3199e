package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.facebook.android.R;

import java.util.List;

/**
 * Single-choice dialog listing only registered accounts of one type; picking a row hands that
 * account's nickname to the callback and closes the dialog.
 */
public class AccountChooserDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener {

	private MainActivity mMainAct;
	private AlertDialog mAlertDialog;
	private boolean mbIsShown;
	private IAccountChooserDialogCallback mCallback;
	private AlertDialog.Builder mAlertDialogBuilder;

	/**
	 * List of active accounts
	 */
	Account[] mAccounts;
	/**
	 * Array of accounts names
	 */
	CharSequence[] mAccountsNames;
	/**
	 * objects that will give us data about user accounts
	 */
	IAccountsUiCtrlActions mAccountsController;

	/**
	 * Constructor
	 * 
	 * If given account is not specified, the primary account will be selected
	 * 
	 * @param accountType
	 *            account type that should be displayed in dialog.
	 * @param defaultAcc
	 *            account that should be selected by default (radio button). If
	 *            null, primary account will be taken.
	 * @param callback
	 *            callback listener
	 */
	public AccountChooserDialog(MainActivity mainAct,
			IAccountsUiCtrlActions accountsController, EAccountType accountType,
			Account defaultAcc, IAccountChooserDialogCallback callback) {

		mbIsShown = false;

		// Early returns leave mAlertDialog null, so show() then does nothing.
		if (mainAct == null) {
			Log.e("AccountChooserDialog", "spedified context==null, application will crash!, context="
					+ mainAct);
			return;
		}
		mMainAct = mainAct;

		if (accountsController == null) {
			Log.e("AccountChooserDialog",
					"Unable to load accounts - bad netlogincontroller");
			return;
		}
		mAccountsController = accountsController;
		mCallback = callback;

		// Find out accounts with specified account type
		List<Account> allAccounts;
		if (accountType == null) {
			allAccounts = accountsController.getAccounts();
		} else {
			allAccounts = accountsController.getAccounts(accountType);
		}
		int activeCount = mAccountsController.getNumberActiveAccounts(accountType);

		// With no active accounts no dialog is built; show() becomes a no-op.
		if (activeCount == 0) {
			Log.d("AccountChooserDialog", "No active accounts");
			return;
		}

		if (defaultAcc == null) {
			defaultAcc = accountsController.getPrimaryAccount();
		}
		// Stays -1 when the default account is not among the registered ones, which shows the list
		// with no row checked.
		int defaultAccount = -1;

		// Arrays are sized by the controller's active count, so the loop below assumes exactly
		// that many accounts in allAccounts report isRegistered(); more would overflow, fewer
		// would leave null entries.
		mAccounts = new Account[activeCount];
		mAccountsNames = new CharSequence[activeCount];
		int index = 0;
		for (Account account : allAccounts) {
			if (account.getAccountStatus().isRegistered()) {
				mAccounts[index] = account;
				mAccountsNames[index] = account.getAccountName();

				// Matching is by id, not by reference, so a different Account instance for the
				// same account still selects its row.
				if (defaultAcc != null
						&& account.getId() == defaultAcc.getId()) {
					defaultAccount = index;
				}
				index++;
			}

		}

		mAlertDialogBuilder = new AlertDialog.Builder(mMainAct);

		mAlertDialogBuilder.setTitle(LocalString
				.getStr(R.string.tAccChooserDialog));
		mAlertDialogBuilder.setIcon(R.drawable.icon);

		// display dialog with account list
		mAlertDialogBuilder.setSingleChoiceItems(mAccountsNames,
				defaultAccount, this);

		mAlertDialogBuilder.setCancelable(true);
		mAlertDialog = mAlertDialogBuilder.create();
		mAlertDialog.setOnCancelListener(this);
		mAlertDialog.setOnDismissListener(this);

	}

	public void show() {

		if (mAlertDialog != null) {
			mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
			mbIsShown = true;
		}
	}

	/**
	 * Fires on the row tap itself; there are no OK or Cancel buttons, so a tap both dismisses and
	 * reports the choice.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

		mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
		// which is the row index, which lines up with mAccounts because both arrays were filled
		// with the same index.
		String nickname = mAccounts[which]
				.getNickname();

		if (mCallback != null) {
			mCallback.onAccountChosen(nickname);
		}

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mbIsShown = false;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mbIsShown = false;
	}

}
