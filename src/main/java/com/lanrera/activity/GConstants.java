package com.lanrera.activity;

/**
 * Event numbers, status codes and the packager's settings shared with the GoDB runtime.
 */
public class GConstants {
	public static final int GO_EVENT_APPID_SMS = 201;
	public static final int GO_EVENT_APPID_MSG_BOX = 203;
	public static final int GO_EVENT_APPID_BTCLIENT = 220;

	public static final int GO_BUTTON_RESULT_CODE_YES_PRESSED = 1;
	public static final int GO_BUTTON_RESULT_CODE_NO_PRESSED = 2;
	public static final int GO_BUTTON_RESULT_CODE_OK_PRESSED = 3;

	public static final int GO_SMS_RESULT_CODE_SUCCESS = 1;
	public static final int GO_SMS_RESULT_CODE_FAILED = 2;

	// 2 and 3 are the Bluetooth send and address errors already posted under 220
	public static final int DEVICE_SUCCESS_DEV_CONNECT = 1;
	public static final int DEVICE_ERROR_DEV_CONNECT = 4;
	public static final int DEVICE_DATA_RECEIVED = 5;

	// Filled in by the packager; *devnotifications replaces the project id at run time.
	public static String GCM_PROJECT_ID_TMPL = "GCM_PROJECT_ID_TMPL";
	// The sync server that keeps the devices' push registrations.
	public static String SYNC_SERVER_URL_TMPL = "SYNC_SERVER_URL_TMPL";
}
