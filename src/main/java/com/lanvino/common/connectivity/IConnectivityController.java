/*
 * Connectivity query interface that provides observer registration, current signal strength,
 * cellular mode type and data connection type.
 */
package com.lanvino.common.connectivity;

import android.telephony.SignalStrength;

import com.lanvino.common.util.IObservable;

public interface IConnectivityController
{
	IObservable<IConnectivityCtrlObserver> getObservable();

	SignalStrength getSignalStrength();

	IConnectivityEvents.ECellType getCellModeType();
	
	IConnectivityCtrlObserver.EDataConType getConnectionType();
}
