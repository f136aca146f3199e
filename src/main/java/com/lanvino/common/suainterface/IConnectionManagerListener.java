/*
 * Interface for callbacks when the data connection comes up, with its connection type, or goes
 * down.
 */
package com.lanvino.common.suainterface;

import com.lanvino.common.controller.network.INetworkCtrlObserver;

public interface IConnectionManagerListener {

	public void dataConnected(INetworkCtrlObserver.EConnType mode);
	public void dataDisconnected();
	
}
