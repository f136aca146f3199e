/*
 * Bundles the sections a cast receiver can show: call, video, social, messaging and call stats.
 * Each section is null until set and is set on its own. The nested classes are bare field holders
 * with package-private fields. CastMessageStream reads those fields directly and turns each holder
 * into one JSON payload.
 */
package com.lanvino.common.controller.cast;

import java.util.ArrayList;
import java.util.List;

public class CastData {
	
	private CastCallData mCallData = null;
	private CastVideoData mVideoData = null;
	private CastSocialData mSocialData = null;
	private CastMessagingData mMessagingData = null;
	private String mCallStatsData = null;
	
	public CastVideoData getVideoData() {
		return mVideoData;
	}
	
	public CastMessagingData getMessagingData() {
		return mMessagingData;
	}
	
	public void setCallData(CastCallData callData) {
		mCallData = callData;
	}
	
	public void setVideoData(CastVideoData videoData) {
		mVideoData = videoData;
	}
	
	public void setCallStatsData(String callStatsData) {
		mCallStatsData = callStatsData;
	}
	
	public void setMessagingData(CastMessagingData messagingData) {
		mMessagingData = messagingData;
	}
	
	public void setSocialData(CastSocialData socialData) {
		mSocialData = socialData;
	}
	
	public static class CastCallData {
		String contactName;
		String contactAvatarBase64;
		int callTime;
		String localIp;
		String remoteIp;
	}
	
	public static class CastVideoData {
		String streamUrl;
		boolean rotate;
		/**
		 * CastMessageStream's start_video payload carries only streamUrl and rotate, not these
		 * dimensions.
		 */
		int width;
		int height;
	}
	
	public static class CastMessagingData {
		/**
		 * Starts as an empty list, so a message holder that is never filled still serialises as an
		 * empty data array.
		 */
		List<CastMessagingItem> messages = new ArrayList<CastMessagingItem>();
	}
	
	public static class CastMessagingItem {
		String text;
		String direction;
		String time;
	}
	
	public static class CastSocialData {
		List<CastTextItem> items = new ArrayList<CastTextItem>();
	}
	
	public static class CastTextItem {
		String text;
		String time;
	}
}
