/*
 * Declares hangupAllCalls and lists the audio capture devices: MIC, BLUETOOTH and HEADSET.
 */
package com.lanvino.common.suainterface;

public interface ICallManager
{
	public boolean hangupAllCalls();

	enum AudioCaptureDevice {MIC, BLUETOOTH, HEADSET};

}//end interface
