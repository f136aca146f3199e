/*
 * Callback for observers told when the headset connected state changes.
 */
package com.lanvino.common.controller.bluetooth;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IBluetoothCtrlObserver extends IRealCtrlObserver
{
	public void onBluetoothStateChanged( boolean aState );
}
