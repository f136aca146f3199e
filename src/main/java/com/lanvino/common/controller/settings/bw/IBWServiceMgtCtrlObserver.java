/*
 * Callbacks for BroadWorks service data changes and for reload completion.
 */
package com.lanvino.common.controller.settings.bw;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IBWServiceMgtCtrlObserver extends IRealCtrlObserver {
    void onDataChanged();
    void onReloadDataFinished();
}
