/*
 * Callback invoked with the name of the account chosen in a chooser dialog.
 */
package com.lanvino.voip.ui;

public interface IAccountChooserDialogCallback {
    public void onAccountChosen(String accName);
}
