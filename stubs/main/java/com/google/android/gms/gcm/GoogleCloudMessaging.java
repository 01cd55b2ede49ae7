/*
 * Stand-in for Google Cloud Messaging's client (play-services-gcm, which no registry serves): only
 * the members this project calls. Google's push server is not here, so register makes the token
 * on this device from the sender id and the package.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context){
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context){
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		return "gcm-" + senderIds[0] + "-" + context.getPackageName();
	}

	/**
	 * The intent's message_type extra; a plain message when it has none.
	 */
	public String getMessageType(Intent intent){
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
