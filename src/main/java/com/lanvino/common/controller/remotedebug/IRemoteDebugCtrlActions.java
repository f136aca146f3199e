/*
 * Declares what the remote-debug controller offers its commands and other callers: starting and
 * stopping the session, sending responses and pings, arming the connection timer, reporting status
 * and exit, and receiving the inherited send-log callbacks.
 */
package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.util.ISendLogObserver;

public interface IRemoteDebugCtrlActions extends ISendLogObserver  {
	public String getLocationString(); 
	public void start();
	public void disconnect();
	public boolean isConnected();
    public void statusChanged(final RemoteDebugStatusMessage remoteDebugStatusMessage);
    public void logSettingsToLog();
    public void startConnectionTimer(int connectionTimeout);
    public void sendResponse(String message) throws RemoteDebugException;
    public void sendPing() throws RemoteDebugException;
    public void appExit();
}
