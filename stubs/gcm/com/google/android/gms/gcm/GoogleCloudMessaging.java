/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which no package registry here serves.
 * It is not the real client: register() makes up a new registration id on this device and talks to
 * no GCM server, and getMessageType() reads the intents that a GCM receive broadcast would carry.
 * Only the members that the library calls are here.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	private static GoogleCloudMessaging mInstance;

	public static synchronized GoogleCloudMessaging getInstance(Context pContext) {
		if (mInstance == null) {
			mInstance = new GoogleCloudMessaging();
		}
		return mInstance;
	}

	/**
	 * @return null for an intent that is not a GCM receive intent; else its message_type extra, or
	 *         MESSAGE_TYPE_MESSAGE when it has none
	 */
	public String getMessageType(Intent pIntent) {
		if (!RECEIVE_ACTION.equals(pIntent.getAction())) {
			return null;
		}
		String lMessageType = pIntent.getStringExtra("message_type");
		return lMessageType == null ? MESSAGE_TYPE_MESSAGE : lMessageType;
	}

	/**
	 * @return A new registration id for the given sender ids
	 */
	public String register(String... pSenderIds) throws IOException {
		if (pSenderIds == null || pSenderIds.length == 0) {
			throw new IOException("No sender id");
		}
		return UUID.randomUUID().toString();
	}
}
