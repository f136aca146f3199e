/*
 * Gives UI code the media route selector used to pick a cast device, and the shared video frame
 * buffer.
 */
package com.lanvino.common.controller.cast;

import android.support.v7.media.MediaRouteSelector;

import com.lanvino.common.controller.cast.video.VideoFrameBuffer;

public interface ICastCtrlActions {
	MediaRouteSelector getMediaRouteSelector();
	
	VideoFrameBuffer getVideoFrameBuffer();
}
