package com.lanvino.common.controller.remotedebug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the remote debug protocol, sent as a JSON text frame over the WebSocket.
 */
public class RemoteDebugMessage {

	public enum Type {
		REQUEST,
		RESPONSE,
		ERROR
	}

	/** Who wrote the message: the app, the debug server, or the support desk's console. */
	public enum Source {
		MOBILE_CLIENT,
		SERVER,
		WEB_CLIENT
	}

	private final Type type;
	private final String content;
	private final Source source;
	private final String refId;
	private final String user;
	private final String key;

	public RemoteDebugMessage(Type type, String content, Source source, String refId, String user, String key) {
		this.type = type;
		this.content = content;
		this.source = source;
		this.refId = refId;
		this.user = user;
		this.key = key;
	}

	public Type getType() { return type; }
	public String getContent() { return content; }
	public Source getSource() { return source; }
	public String getRefId() { return refId; }
	public String getUser() { return user; }
	public String getKey() { return key; }

	/**
	 * type and source are required, since name() is called on them. putOpt leaves out a null
	 * optional field, so deserialize reads it back as null.
	 */
	public String serialize() throws RemoteDebugException {
		try {
			JSONObject json = new JSONObject();
			json.put("type", type.name());
			json.put("content", content);
			json.put("source", source.name());
			json.putOpt("refId", refId);
			json.putOpt("user", user);
			json.putOpt("key", key);
			return json.toString();
		} catch (JSONException e) {
			throw new RemoteDebugException(e.getMessage());
		}
	}

	/**
	 * Reads a received frame; a frame that is not a message of this protocol throws.
	 */
	public static RemoteDebugMessage deserialize(String text) throws RemoteDebugException {
		// Only "type" must be present. A missing source is taken as SERVER, and the other fields
		// default to null.
		try {
			JSONObject json = new JSONObject(text);
			return new RemoteDebugMessage(
					Type.valueOf(json.getString("type")),
					json.optString("content", null),
					Source.valueOf(json.optString("source", Source.SERVER.name())),
					json.optString("refId", null),
					json.optString("user", null),
					json.optString("key", null));
		} catch (JSONException e) {
			throw new RemoteDebugException("Invalid message: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new RemoteDebugException("Invalid message: " + e.getMessage());
		}
	}
}
