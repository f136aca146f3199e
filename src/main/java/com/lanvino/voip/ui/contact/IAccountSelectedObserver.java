/*
 * Receives the outcome of an account selection: either the chosen account or a cancellation.
 */
package com.lanvino.voip.ui.contact;

import com.lanvino.common.controller.accounts.Account;

interface IAccountSelectedObserver {
    public abstract void onAccountSelected(Account aAccount);
    public abstract void onAccountSelectionCanceled();
}
