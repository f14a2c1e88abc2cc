// Stand-in for the GCM client (not served, and GCM needs the Play services app): register answers a
// token made once for this install and kept; message types are read from the intent as GCM
// delivers it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final SharedPreferences tokens;

	private GoogleCloudMessaging(Context context) {
		tokens = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String senderId) throws IOException {
		String token = tokens.getString(senderId, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			tokens.edit().putString(senderId, token).commit();
		}
		return token;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
