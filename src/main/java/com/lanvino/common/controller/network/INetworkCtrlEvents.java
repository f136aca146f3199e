/*
 * Queries other code can make of the network controller: connection kind, connectivity layer, cell
 * service state and local IP.
 */
package com.lanvino.common.controller.network;

import com.lanvino.common.connectivity.IConnectivityController;

public interface INetworkCtrlEvents {
    INetworkCtrlObserver.EConnType getConnectionStatus();

    IConnectivityController getConnectivityCtrl();

    boolean isCellServiceReady();

    String getLocalIPAddress();
}
