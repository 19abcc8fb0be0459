package com.lanrera.activity;

// TODO placeholder, to be written
public class NativeUploadThread extends Thread {
	public NativeUploadThread(GoDBVMActivity activity, String url, String queryString, String localFile, String fileName, byte[] buffer, String headers) { }
}
