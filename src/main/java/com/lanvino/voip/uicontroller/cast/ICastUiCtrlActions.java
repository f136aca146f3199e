package com.lanvino.voip.uicontroller.cast;

import android.support.v7.media.MediaRouteSelector;

import com.lanvino.common.controller.cast.video.VideoFrameBuffer;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Cast actions the UI can invoke: the route selector and the video frame buffer.
 */
public interface ICastUiCtrlActions extends IUICtrlEvents
{
	/** Casting keeps its state in the cast controller, so the UI controller stays idle. */
	enum ECastUiCtrlState implements IUIStateEnum {
		eIdle
	}

	MediaRouteSelector getMediaRouteSelector();

	VideoFrameBuffer getVideoFrameBuffer();
}
