/*
 * Checked exception raised when a camera cannot be opened or queried.
 */
package com.lanvino.common.video.recorder;

public class CameraException extends Exception 
{
	private static final long serialVersionUID = -1438849838423541263L;
}
