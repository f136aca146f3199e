/*
 * Callbacks that the comm-log UI controller sends to screens: list, missed-call count, filter type
 * and contact cursor changes.
 */
package com.lanvino.voip.uicontroller.commlog;

import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface ICommLogUICtrlObserver extends IUICtrlObserver {

    void onMissedCallListUpdated(int missedCallCount);

    void onChangeCallLogFilterType(LocalCommLogController.ECallLogFilterType callLogFilterType);

    void onCallLogCursorRefreshed();

    void onLogListUpdated();
}
