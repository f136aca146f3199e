// Plain stand-in for Google Play services' cloud messaging client (a push server can't be had
// here). register() hands out a local registration id, the same one for a sender each time; no
// message ever arrives from a server. Only the members this app uses.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging sInstance = null;
	private final String mPackageName;

	private GoogleCloudMessaging(Context context) {
		mPackageName = context.getPackageName();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return sInstance;
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		return "local-" + mPackageName + "-" + senderIds[0];
	}

	/**
	 * Any intent gets a type here; the library gives null for a non-GCM intent.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
