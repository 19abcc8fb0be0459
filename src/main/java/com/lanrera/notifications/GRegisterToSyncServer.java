package com.lanrera.notifications;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.lanrera.activity.GConstants;
import com.lanrera.activity.GoDBVMActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Registers (mode 1) or removes (mode 0) the device's push registration id at the app's sync
 * server (GConstants.SYNC_SERVER_URL_TMPL) with a form POST of regid, mode and package. A
 * registration is posted as 230/2; a removal unregisters from GCM, whose onUnregistered posts
 * 230/3; a failure is posted as 230/4 with the reason.
 */
public class GRegisterToSyncServer extends Thread {
	Context context;
	String registrationId;
	int mode;

	public GRegisterToSyncServer(Context context, String registrationId, int mode) {
		this.context = context;
		this.registrationId = registrationId;
		this.mode = mode;
	}

	public void run() {
		String error = null;
		try {
			String form = "regid=" + URLEncoder.encode(registrationId, "UTF-8") + "&mode=" + mode
					+ "&package=" + URLEncoder.encode(context.getPackageName(), "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(GConstants.SYNC_SERVER_URL_TMPL).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			conn.disconnect();
			if (code != HttpURLConnection.HTTP_OK)
				error = "Sync server answered HTTP " + code;
		} catch (Exception e) {
			error = e.toString();
		}
		if (error != null) {
			Log.e("GoDB", "sync server: " + error);
			if (GoDBVMActivity.gWrap != null)
				GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 230, 4,
						mode == 1 ? "notification_registration_error" : "notification_unregistration_error", error);
		} else if (mode == 1) {
			if (GoDBVMActivity.gWrap != null)
				GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 230, 2, "notification_registered", registrationId);
		} else
			GCMRegistrar.unregister(context);
	}
}
