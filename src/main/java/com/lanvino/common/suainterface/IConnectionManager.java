/*
 * Contract for a connection tracker. It starts and stops watching the network, registers
 * IConnectionManagerListener instances, and reads or resets the tracked connection types.
 */
package com.lanvino.common.suainterface;

import com.lanvino.common.controller.network.INetworkCtrlObserver;

public interface IConnectionManager
{
	/**
	 * Resets the active and other connection types.
	 */
	public void resetConType();
	public void start();
	public void stop();
	public void addListener( IConnectionManagerListener iConnectionManagerListener );
	public void removeListener( IConnectionManagerListener iConnectionManagerListener );
	public INetworkCtrlObserver.EConnType getOtherConType();

}//end interface
