/*
 * Callbacks through which GoDBWrap passes the runtime's requests to its host: setup, painting and
 * exit, OS variables, dialogs, sound, keyboard and screen size, SMS, GPS, URL dialogs, and HTTP
 * uploads and downloads. GoDBVMActivity is installed as the implementation through setGoDBIfc.
 */
package com.lanrera.embedbrow;

/**
 * What the GoDB runtime asks of its host, through the callbacks of GoDBWrap.
 */
public interface GoDBIface {
	public void onGoDBInit();
	public void onGoDBPaint(int tbc, int x, int y, int w, int h);
	public void onGoDBExit();
	public void onGoDBSetOsVar(String name, byte[] rawVal);
	public String onGoDBGetOsVar(String name);
	public void onGoDBMessageBox(String title, String message, int isConfirmBox);
	public void onGoDBPlaySound(String soundFile);
	public void onKeyboardHideShow(int mode);
	public void onResizeScreen(int newWidth, int newHeight);
	public void onSendSmsMessage(String phone, String data, int messageClass);
	public int onGPSListener(int type, String command);
	public void onNativeDialogUrlCB(String url, String data);
	public void onNativeUploadHTTPFileCB(String tPath, String QueryString, String LocalFile, String FileName, byte[] Buffer, String RequestHeaders);
	public void onNativeDownloadHTTPFileCB(String tPath, String QueryString, String LocalFile, String RequestHeaders);
}
