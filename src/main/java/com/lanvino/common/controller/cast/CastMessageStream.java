/*
 * Turns cast data objects into JSON text messages and passes each one to CastCtrl.sendMessage.
 * Each public method builds one payload whose "action" key names the operation, plus that
 * operation's fields. Any exception thrown while building or sending is caught and logged under a
 * fixed tag, so callers get no failure signal.
 */
package com.lanvino.common.controller.cast;

import com.lanvino.common.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CastMessageStream {

	/**
	 * The controller through which every payload is sent; it is set once in the constructor.
	 */
	private CastCtrl mCastCtrl;
	
	protected CastMessageStream(CastCtrl castCtrl,
								String namespace) throws IllegalArgumentException {
		mCastCtrl = castCtrl;
	}
	
	/**
	 * A null callData throws inside the try and is only logged. A null field, such as a missing
	 * avatar, leaves its key out of the payload.
	 */
	public final void startCall(CastData.CastCallData callData) {
		JSONObject payload = new JSONObject();
		try {
			payload.put("action", "start_call");
			payload.put("name", callData.contactName);
			// Sent as a JSON number, while the names and IPs are sent as strings.
			payload.put("calltime", callData.callTime);
			payload.put("avatar", callData.contactAvatarBase64);
			payload.put("local_ip", callData.localIp);
			payload.put("remote_ip", callData.remoteIp);
			mCastCtrl.sendMessage(payload.toString());
		} catch (Exception e) {
			Log.e("TestMessageStream", "Error starting call: " + e.toString());
		}
	}
	
	public final void stopCall() {
		JSONObject payload = new JSONObject();
		try {
			payload.put("action", "stop_call");
			mCastCtrl.sendMessage(payload.toString());
		} catch (Exception e) {
			Log.e("TestMessageStream", "Error stopping video stream: " + e.toString());
		}
	}
	
	public final void startVideo(CastData.CastVideoData videoData) {
		JSONObject payload = new JSONObject();
		try {
			payload.put("action", "start_video");
			payload.put("video_url", videoData.streamUrl);
			payload.put("rotate", videoData.rotate);
			mCastCtrl.sendMessage(payload.toString());
		} catch (Exception e) {
			Log.e("TestMessageStream", "Error starting video stream: " + e.toString());
		}
	}
	
	public final void stopVideo() {
		JSONObject payload = new JSONObject();
		try {
			payload.put("action", "stop_video");
			mCastCtrl.sendMessage(payload.toString());
		} catch (Exception e) {
			Log.e("TestMessageStream", "Error stopping video stream: " + e.toString());
		}
	}

	/**
	 * The stats string is sent unparsed as the "data" value, not as nested JSON.
	 */
	public final void sendCallStats(String callStatsStr) {
		JSONObject payload = new JSONObject();
		try {
			payload.put("action", "call_stats");
			payload.put("data", callStatsStr);
			mCastCtrl.sendMessage(payload.toString());
		} catch (Exception e) {
			Log.e("TestMessageStream", "Error sending call statistics: " + e.toString());
		}
	}

	/**
	 * Each message becomes an object with message_text, message_direction and message_time, kept
	 * in list order. For example, two messages give a "data" array of length two.
	 */
	public final void sendMessages(CastData.CastMessagingData messagingData) {
		JSONObject payload = new JSONObject();
		try {
			payload.put("action", "messages");
			
			JSONArray jsonitems = new JSONArray();
			JSONObject jsonitem = null;
			for (CastData.CastMessagingItem item : messagingData.messages) {
				jsonitem = new JSONObject();
				jsonitem.put("message_text", item.text);
				jsonitem.put("message_direction", item.direction);
				jsonitem.put("message_time", item.time);
				
				jsonitems.put(jsonitem);
			}
			
			payload.put("data", jsonitems);
			mCastCtrl.sendMessage(payload.toString());
		} catch (Exception e) {
			Log.e("TestMessageStream", "Error sending messages: " + e.toString());
		}
	}
	
	/**
	 * Mirrors sendMessages with social_text and social_time keys. If the loop throws, nothing is
	 * sent.
	 */
	public final void sendSocialData(CastData.CastSocialData socialData) {
		JSONObject payload = new JSONObject();
		try {
			payload.put("action", "social");
			
			JSONArray jsonitems = new JSONArray();
			JSONObject jsonitem = null;
			for (CastData.CastTextItem item : socialData.items) {
				jsonitem = new JSONObject();
				jsonitem.put("social_text", item.text);
				jsonitem.put("social_time", item.time);
				
				jsonitems.put(jsonitem);
			}
			
			payload.put("data", jsonitems);
			mCastCtrl.sendMessage(payload.toString());
		} catch (Exception e) {
			Log.e("TestMessageStream", "Error sending social data: " + e.toString());
		}
	}
}
