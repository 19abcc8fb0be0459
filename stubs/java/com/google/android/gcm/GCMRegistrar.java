/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which is not served by any
 * registry. It plays the push service on the device: register gives the device a registration id,
 * keeps it and delivers it to the app's GCMIntentService, as the service would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString();
		prefs(context).edit().putString("regId", regId).commit();
		deliver(context, EXTRA_REGISTRATION_ID, regId);
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		prefs(context).edit().remove("regId").commit();
		deliver(context, EXTRA_UNREGISTERED, regId);
	}

	/** Hands the service's answer to the app's GCMIntentService. */
	static void deliver(Context context, String extra, String value) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		intent.putExtra(extra, value);
		context.startService(intent);
	}
}
