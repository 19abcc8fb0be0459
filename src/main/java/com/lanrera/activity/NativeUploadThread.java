package com.lanrera.activity;

import android.util.Log;

import com.lanrera.embedbrow.GMPUpload;
import com.lanrera.embedbrow.GUtils;
import com.lanrera.embedbrow.GoDBWrap;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Runs one multipart upload for nativeUploadHTTPFileCB: the local file, or the buffer when there is
 * no local file, with the query string's name=value pairs as form fields. It reports to the runtime
 * through gWrap.postNotify: connecting, then success with the server's answer or failure with the
 * error text.
 */
public class NativeUploadThread extends Thread {

	static final int GNOTIFY_HTTP_UPLD_FAILURE = 50;
	static final int GNOTIFY_HTTP_UPLD_SUCCESS = 51;
	static final int GNOTIFY_HTTP_UPLD_CONNECTING = 52;

	GoDBVMActivity activity;

	String url;
	String queryString;
	String localFile;
	String fileName;
	byte[] buffer;
	String headers;

	public NativeUploadThread(GoDBVMActivity activity, String url, String queryString,
			String localFile, String fileName, byte[] buffer, String headers) {
		this.activity = activity;
		this.url = url;
		this.queryString = queryString;
		this.localFile = localFile;
		this.fileName = fileName;
		this.buffer = buffer;
		this.headers = headers;
	}

	public void run() {

		if (GoDBVMActivity.gWrap == null)
			return;

		File file = null;
		if (localFile != null && localFile.length() > 0) {
			// A relative file name resolves against the app file's directory.
			if (!localFile.startsWith("/"))
				localFile = activity.appPath.substring(0,
						activity.appPath.lastIndexOf("/") + 1) + localFile;
			file = new File(localFile);
		}

		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		if (queryString != null && queryString.length() > 0) {
			String[] nv = GUtils.csv2Array(queryString, "&");
			for (int i = 0; i < nv.length; i++) {
				// Split at the first '=', so "a=" gives an empty value. Pairs with no '=' are dropped.
				String[] _nv = nv[i].split("=", 2);
				if (_nv.length == 2) {
					names.add(_nv[0]);
					values.add(_nv[1]);
				} else
					Log.d("GoDB", "upload name val pair without '=' dropped: " + nv[i]);
			}
		}

		// "Name: value" lines separated by CRLF, split at the first colon as NativeDownThread does.
		LinkedHashMap<String, String> requestHeaders = new LinkedHashMap<String, String>();
		if (headers != null) {
			String[] lines = GUtils.csv2Array(headers, "\r\n");
			for (int i = 0; i < lines.length; i++) {
				int idx = lines[i].indexOf(":");
				if (idx > 0)
					requestHeaders.put(lines[i].substring(0, idx).trim(),
							lines[i].substring(idx + 1).trim());
			}
		}

		GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_UPLD_CONNECTING, 0, "", "");

		StringBuffer sb = new StringBuffer("");
		boolean ok = new GMPUpload().upload(url, names, values, fileName, file, sb, buffer,
				requestHeaders);

		// The activity clears gWrap when it is destroyed, and then waits for this thread.
		GoDBWrap wrap = GoDBVMActivity.gWrap;
		if (wrap == null)
			return;
		if (ok)
			wrap.postNotify(0, GNOTIFY_HTTP_UPLD_SUCCESS, 0, "httpupload", sb.toString());
		else
			wrap.postNotify(0, GNOTIFY_HTTP_UPLD_FAILURE, 0, "", sb.toString());
	}
}
