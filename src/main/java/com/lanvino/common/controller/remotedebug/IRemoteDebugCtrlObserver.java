package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of remote debug session events; status changes and app exit are delivered on the main
 * thread, settings logging is not.
 */
public interface IRemoteDebugCtrlObserver extends IRealCtrlObserver {
    /**
     * Called if there was an event with the status.
     */
    void onStatusChanged(RemoteDebugStatusMessage remoteDebugStatusMessage);
    void onAppExit();
    void onLogSettingsToLog();
}
