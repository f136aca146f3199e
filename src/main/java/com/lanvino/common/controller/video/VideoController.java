/*
 * Carries out the video actions of a call for the rest of the app. Each IVideoCtrlEvents method,
 * some of them logging first, passes the call id to the VideoManager singleton and returns its
 * result unchanged. getEvents hands out this object, and shutDown tells observers that the
 * controller is shutting down.
 */
package com.lanvino.common.controller.video;

import com.lanvino.common.controller.IController;
import com.lanvino.common.suainterface.VideoManager;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;

/**
 * Real controller of the video of calls: starts, stops, pauses and resumes the video stream of a
 * call through the stack's VideoManager. Created by Controller when the video feature is on.
 */
public class VideoController extends RCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> implements IVideoCtrlEvents
{
	private static final String LOG_TAG = "VideoController";

	private IController mController;

	public VideoController(IController controller)
	{
		mController = controller;
	}

	@Override
	public boolean addVideo(int callId)
	{
		Log.d(LOG_TAG, "addVideo " + callId);
		// The result is whatever activateVideo reports for that call; no state is kept here.
		return VideoManager.getInstance().activateVideo(callId);
	}

	@Override
	public boolean removeVideo(int callId)
	{
		Log.d(LOG_TAG, "removeVideo " + callId);
		return VideoManager.getInstance().deActivateVideo(callId);
	}

	@Override
	public boolean pauseVideoTransmit(int callId)
	{
		return VideoManager.getInstance().pauseVideoTransmit(callId);
	}

	@Override
	public boolean resumeVideoTransmit(int callId)
	{
		return VideoManager.getInstance().resumeVideoTransmit(callId);
	}

	@Override
	public boolean isVideoTransmitStarted(int callId)
	{
		return VideoManager.getInstance().isVideoTransmitStarted(callId);
	}

	@Override
	public IVideoCtrlEvents getEvents()
	{
		// The controller implements its own events interface, so callers receive it directly.
		return this;
	}

	@Override
	public void shutDown() throws Throwable
	{
		Log.d(LOG_TAG, "shutDown()");
		// Observers are told through onRCShuttingDown, with this controller passed as the one
		// shutting down.
		notifyObserver(new INotificationAction<IVideoCtrlObserver>() {
			@Override
			public void execute(IVideoCtrlObserver a_observer) {
				a_observer.onRCShuttingDown(VideoController.this);
			}
		});
	}
}
