package com.lanvino.common.controller.commlog;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Call log change callbacks, with separate events for a cursor refresh, a list update and the
 * missed-call count.
 */
public interface ICommLogCtrlObserver extends IRealCtrlObserver
{

    void onCallLogCursorRefreshed();

    void onLogListUpdated();

    /**
     * Called when the missed call list is updated
     * 
     * @param count
     *            missed call count
     */
    void onMissedCallListUpdated(int count);
}
