/*
 * Callback receiving the dialog and the index of the button clicked in it.
 */
package com.lanvino.voip.ui;

import android.content.DialogInterface;

public interface INotificationDialogButtonClick {
    public void onNotificationDialogButtonClick(DialogInterface dialog, int which);
}
