/*
 * Commands and state queries callers use to acquire or release Bluetooth SCO audio and to report
 * headset and SCO link changes.
 */
package com.lanvino.common.controller.bluetooth;

import android.content.Context;

public interface IBluetoothCtrlActions
{
	void init(Context ctx);
	
	void releaseBluetooth(boolean forceRelease);
	
	boolean isBluetoothEnabledAndConnected();
	
	void acquireBluetooth(boolean restoreState);

	boolean isBTScoAudioRequested();

	void setBluetoothDeviceConnected(boolean b);

	void setBTScoAudioConnected(boolean b);

	boolean getBTScoAudioConnected();
}
