package com.google.android.gcm;

import android.content.Context;

// TODO placeholder, to be written
public class GCMRegistrar {
	public static void register(Context context, String... senderIds) { throw new UnsupportedOperationException("TODO"); }
	public static String getRegistrationId(Context context) { throw new UnsupportedOperationException("TODO"); }
	public static void unregister(Context context) { throw new UnsupportedOperationException("TODO"); }
}
