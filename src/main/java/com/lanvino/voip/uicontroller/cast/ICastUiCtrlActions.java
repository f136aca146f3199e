package com.lanvino.voip.uicontroller.cast;

import android.support.v7.media.MediaRouteSelector;

import com.lanvino.common.controller.cast.video.VideoFrameBuffer;
import com.lanvino.common.uicf.IUICtrlEvents;

/**
 * Cast actions the UI can invoke: the route selector and the video frame buffer.
 */
public interface ICastUiCtrlActions extends IUICtrlEvents
{
	MediaRouteSelector getMediaRouteSelector();

	VideoFrameBuffer getVideoFrameBuffer();
}
