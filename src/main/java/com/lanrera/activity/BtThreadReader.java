package com.lanrera.activity;

import java.io.InputStream;

/**
 * Reads the connected Bluetooth device's stream and posts what arrives to the runtime as
 * GO_EVENT_APPID_BTCLIENT; ends when stopped, interrupted or when the stream closes.
 */
public class BtThreadReader extends Thread {
	public volatile boolean shouldRun = true;
	InputStream in;

	public BtThreadReader(InputStream in) {
		this.in = in;
	}

	public void run() {
		byte[] buf = new byte[1024];
		try {
			int rd;
			while (shouldRun && !isInterrupted() && (rd = in.read(buf)) > 0) {
				if (GoDBVMActivity.gWrap != null)
					GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, GConstants.GO_EVENT_APPID_BTCLIENT,
							GConstants.DEVICE_DATA_RECEIVED, "bt_data", new String(buf, 0, rd));
			}
		} catch (Exception e) {
		}
	}
}
