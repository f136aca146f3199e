/*
 * Callbacks sent to network observers when a data connection appears, goes away or is lost, plus
 * the connection kinds they receive.
 */
package com.lanvino.common.controller.network;

import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.Utils;

public interface INetworkCtrlObserver extends IRealCtrlObserver
{
    /**
     * Each kind's display name is read from string resources when the enum initializes; Initial
     * and None have empty names.
     */
    enum EConnType
    {
        Initial(""), None(""), CellHighSpeed(Utils.getResourceString("tCellHighSpeed")), CellLowSpeed(Utils.getResourceString("tCellLowSpeed")), CellUnknown(Utils.getResourceString("tCellUnknownSpeed")), Wifi(
                Utils.getResourceString("tWiFi"));

        private String mName;

        private EConnType(String name)
        {
            mName = name;
        }

        public String getName()
        {
            return mName;
        }
    }

    void onDataConnected(EConnType conType);

    void onDataDisconnected();

    void onConnectionLost(String networkTypeLost);
    
}
