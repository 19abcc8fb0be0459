package com.lanrera.notifications;

import android.content.Context;

// TODO placeholder, to be written
public class GRegisterToSyncServer extends Thread {
	public GRegisterToSyncServer(Context context, String registrationId, int mode) { }
}
