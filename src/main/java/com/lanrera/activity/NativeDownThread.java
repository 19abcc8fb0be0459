/*
 * Runs one HTTP or HTTPS request on its own thread, as a GET or a POST. The response body goes
 * either to a file or into an in-memory buffer. While it runs, it posts notifications through the
 * static GoDBVMActivity.gWrap: connecting, start, progress about every two seconds with speed,
 * then success with the body text or failure with the HTTP status. Callers may call dontFormNotify
 * before start to silence these notifications, and can read getOutput once the thread ends.
 */
package com.lanrera.activity;

import com.lanrera.embedbrow.GUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class NativeDownThread extends Thread {

	/**
	 * Event codes passed as the second argument of postNotify.
	 */
	static final int GNOTIFY_HTTP_DNLD_FAILURE = 40;
	static final int GNOTIFY_HTTP_DNLD_SUCCESS = 41;
	static final int GNOTIFY_HTTP_DNLD_CONNECTING = 42;
	static final int GNOTIFY_HTTP_DNLD_START = 43;
	static final int GNOTIFY_HTTP_DNLD_PROGRESS = 44;
	static final int GNOTIFY_HTTP_DNLD_ABORTED = 45;

	public static final int GET = 0;
	public static final int POST = 1;

	String url;

	String file;

	public NativeDownThread(GoDBVMActivity activity, String _url, String _file) {
		this.activity = activity;
		url = _url;
		this.file = _file;
	}

	/**
	 * Decides whether queryString is added to the URL (GET) or written as the request body (POST).
	 */
	int type = GET;

	String queryString;

	String headers;

	public NativeDownThread(GoDBVMActivity activity, String _url,
			String _file, String _queryString, int _type, String _headers) {
		this(activity, _url, _file);

		type = _type;
		queryString = _queryString;
		headers = _headers;
	}

	StringBuffer buffer = new StringBuffer("");

	GoDBVMActivity activity;

	/**
	 * start and duration bound the current speed window; total counts the bytes read so far.
	 */
	long start;
	long total = 0;
	long duration = 0;

	int statCode = 0;
	String statMessage = "";

	public void dontFormNotify() {
		shouldFrmNtfy = false;
	}

	boolean shouldFrmNtfy = true;

	public void run() {

		// Without the notifier, the thread ends without sending any request.
		if (GoDBVMActivity.gWrap == null)
			return;

		if (file != null) {
			// A relative name is placed in appPath's directory: "out.bin" with
			// "/sdcard/app/main.x" gives "/sdcard/app/out.bin". A null or empty name keeps the
			// body in memory.
			if (file.length() > 0 && !file.startsWith("/"))
				file = activity.appPath.substring(0,
						activity.appPath.lastIndexOf("/") + 1) + file;
		}

		buffer.setLength(0);

		BufferedInputStream inStream = null;
		FileOutputStream fos = null;

		try {

			if (shouldFrmNtfy)
				GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_DNLD_CONNECTING,
					0, "", "");

			if (file != null && file.length() > 0) {
				fos = new FileOutputStream(file);
			}

			URL _url;

			if (type == GET && queryString != null && queryString.length() > 0)
				_url = new URL(url + "?" + queryString);
			else
				_url = new URL(url);

			URLConnection urlConn = _url.openConnection();

			HttpURLConnection conn;

			if (url.toLowerCase().startsWith("https")) {
				conn = (HttpsURLConnection) urlConn;
			} else {
				conn = (HttpURLConnection) urlConn;
			}

			// set headers
			String[] requestHeaderArr = null;
			// Headers are separated by CRLF and written as "Name: value". A line whose colon is
			// missing or at index 0 is skipped.
			if (headers != null)
				requestHeaderArr = GUtils.csv2Array(headers, "\r\n");

			if (requestHeaderArr != null && requestHeaderArr.length > 0) {
				String[] nv = new String[2];
				int idx;

				for (int i = 0; i < requestHeaderArr.length; i++) {
					idx = requestHeaderArr[i].indexOf(":");
					if (idx > 0) {
						nv[0] = requestHeaderArr[i].substring(0, idx).trim();

						nv[1] = requestHeaderArr[i].substring(idx + 1).trim();
						conn.setRequestProperty(nv[0], nv[1]);
					}
				}
			}

			// POST is set only when queryString is non-empty, and "NULL" in any case sends a POST
			// with no body; otherwise the default method is used.
			if (type == POST && queryString != null && queryString.length() > 0) {
				conn.setRequestMethod("POST");

				if (!queryString.equalsIgnoreCase("NULL")) {
					conn.setDoOutput(true);
					DataOutputStream wr = new DataOutputStream(conn
							.getOutputStream());

					wr.writeBytes(queryString);
					wr.flush();
					wr.close();
				}
			}

			// Stored before reading, so the failure notice can report it. getInputStream throws
			// for 4xx and 5xx statuses, which sends those cases to the catch.
			statCode = conn.getResponseCode();
			statMessage = conn.getResponseMessage();

			inStream = new BufferedInputStream(conn.getInputStream());

			if (shouldFrmNtfy)
				GoDBVMActivity.gWrap
						.postNotify(0, GNOTIFY_HTTP_DNLD_START, 0, "",
								"");

			int rd;
			// -1 when the server sends no length, and shown as such in the progress text.
			int cLen = urlConn.getContentLength();

			byte[] buf = new byte[1024 * 5];
			// The buffered body is decoded once at the end, so a character split across two reads
			// stays whole.
			ByteArrayOutputStream body = new ByteArrayOutputStream();

			start = System.currentTimeMillis();

			total = 0;

			if (shouldFrmNtfy)
				GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_DNLD_PROGRESS,
						0, "httpdownload", total + "/" + cLen + " (0 KBytes/Sec)");
			while (true) {

				// Once a read window passes 2000 ms, the speed for that window is posted and the
				// window restarts.
				if (duration > 2000) {
					if (shouldFrmNtfy)
						GoDBVMActivity.gWrap.postNotify(0,
								GNOTIFY_HTTP_DNLD_PROGRESS, 0, "httpdownload", total
										+ "/" + cLen + " ("
										+ (int) getBWSpeed(1)
										+ " KBytes/Sec)");
					start = System.currentTimeMillis();
					duration = 0;
				}
				if ((rd = inStream.read(buf)) <= 0)
					break;
				// When the body goes to a file, the memory body stays empty, so success reports
				// "".
				if (fos == null)
					body.write(buf, 0, rd);
				else
					fos.write(buf, 0, rd);
				total = total + rd;

				duration = System.currentTimeMillis() - start;

			}
			// Decoded with the platform default charset.
			buffer.append(body.toString());

			if (shouldFrmNtfy)
				if (buffer.length() > 0)
					GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_DNLD_SUCCESS,
						0, "httpdownload", buffer.toString());
				else
					GoDBVMActivity.gWrap
							.postNotify(0, GNOTIFY_HTTP_DNLD_SUCCESS,
									0, "httpdownload", "");

		} catch (Exception e) {
			// statCode stays 0 when the failure happens before any response arrives.
			if (shouldFrmNtfy)
				GoDBVMActivity.gWrap
						.postNotify(0, GNOTIFY_HTTP_DNLD_FAILURE,
								0, "", "HTTP STATUS CODE " + statCode
										+ ", HTTP STATUS MESSAGE "
										+ statMessage);

			e.printStackTrace();
		} finally {
			if (inStream != null)
				try {
					inStream.close();
				} catch (Exception e1) {
				}
			if (fos != null)
				try {
					fos.close();
				} catch (Exception e) {
				}

		}
		System.out.println("NativeDownThread Thread has exited Thread has exited ");
	}

	public String getOutput() {
		return this.buffer.toString();
	}

	// format 1 gives KBytes/sec, anything else KBits/sec
	public double getBWSpeed(int format) {

		double t = format == 1 ? 1.0 : 8.0;

		// 20480 bytes in 2000 ms gives 1000 * 20480 / 1024 / 2000 = 10 with format 1, or 80
		// otherwise. With no bytes or no elapsed time, the result is 0.
		return (total == 0 || duration == 0) ? 0 : (1000.0 * t
				* total / 1024.0 / duration);

	}

}
