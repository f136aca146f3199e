package com.lanvino.common.controller.video;

/**
 * Video actions of a call, keyed by call id.
 */
public interface IVideoCtrlEvents
{
	/**
	 * In VideoController each result is passed through unchanged from VideoManager.
	 */
	public boolean addVideo(int callId);
	public boolean removeVideo(int callId);
	public boolean pauseVideoTransmit(int callId);
	public boolean resumeVideoTransmit(int callId);
	public boolean isVideoTransmitStarted(int callId);
}
