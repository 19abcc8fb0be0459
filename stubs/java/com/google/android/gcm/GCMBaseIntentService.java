/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which is not served by any
 * registry. The app's GCMIntentService extends it: the push service's intents (registration,
 * unregistration, error, message) become calls of the callbacks below.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(context, intent);
			return;
		}
		if (!GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction()))
			return;
		String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
		if (intent.hasExtra(GCMRegistrar.EXTRA_REGISTRATION_ID))
			onRegistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
		else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED))
			onUnregistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
		else if ("SERVICE_NOT_AVAILABLE".equals(error))
			onRecoverableError(context, error);
		else if (error != null)
			onError(context, error);
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	/** The service is not reachable for now; true asks for another try (this stand-in makes none). */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
