/*
 * Value holder for a notification's message, title and icon, with defaults filled in by the
 * constructor.
 */
package com.lanvino.voip.uicontroller.tab;

import com.lanvino.common.util.LocalString;
import com.facebook.android.R;

public class SimpleNotification
{    
    public static final String DEF_TITLE = null;

    public String mNotificationMessage;
    public String mNotificationTitle;
    public int mIconResId;

    public SimpleNotification(String notificationMessage, String notificationTitle, int iconResId )
    {
        super();
        mNotificationMessage = notificationMessage;
        // A null title (DEF_TITLE) is replaced by the localized default notification title.
        mNotificationTitle = notificationTitle == DEF_TITLE ? LocalString.getExtStr( R.string.tNotificationTitle ) : notificationTitle;
        // Passing -1 as the icon selects the alert-dialog drawable.
        mIconResId = iconResId == -1 ? R.drawable.icon_alert_dialog : iconResId;
    }
}
