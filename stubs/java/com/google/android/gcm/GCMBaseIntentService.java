package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

// TODO placeholder, to be written
public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService(String... senderIds) { super("GCM"); }
	protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException("TODO"); }
	protected abstract void onRegistered(Context context, String registrationId);
	protected abstract void onUnregistered(Context context, String registrationId);
	protected abstract void onMessage(Context context, Intent intent);
	protected abstract void onError(Context context, String errorId);
	protected boolean onRecoverableError(Context context, String errorId) { return true; }
}
