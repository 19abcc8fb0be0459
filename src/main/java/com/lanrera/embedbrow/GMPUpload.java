package com.lanrera.embedbrow;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * Sends one multipart/form-data POST: the name/value pairs as form fields, then one file part named
 * fileName (also its filename) with the content of file, or of buffer when file is null.
 */
public class GMPUpload {

	/** True on a 2xx answer. sb receives the answer body, or the status and error text. */
	public boolean upload(String url, ArrayList<String> names, ArrayList<String> values,
			String fileName, File file, StringBuffer sb, byte[] buffer) {
		return upload(url, names, values, fileName, file, sb, buffer, null);
	}

	/** As above, with request headers (name to value) set on the connection. */
	public boolean upload(String url, ArrayList<String> names, ArrayList<String> values,
			String fileName, File file, StringBuffer sb, byte[] buffer, Map<String, String> headers) {

		String boundary = "----GMPUpload" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		InputStream in = null;

		try {
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			for (int i = 0; i < names.size(); i++)
				head.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
						+ names.get(i) + "\"\r\n\r\n" + values.get(i) + "\r\n").getBytes("UTF-8"));
			head.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileName
					+ "\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			if (headers != null)
				for (Map.Entry<String, String> h : headers.entrySet())
					conn.setRequestProperty(h.getKey(), h.getValue());
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(head.size()
					+ (file != null ? file.length() : buffer.length) + tail.length);

			OutputStream out = conn.getOutputStream();
			head.writeTo(out);
			if (file != null) {
				InputStream fin = new FileInputStream(file);
				try {
					GUtils.copy(fin, out);
				} finally {
					fin.close();
				}
			} else
				out.write(buffer);
			out.write(tail);
			out.close();

			int code = conn.getResponseCode();
			boolean ok = code >= 200 && code < 300;

			// Error statuses keep their body in the error stream, which may be null.
			in = ok ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null)
				GUtils.copy(in, body);

			if (!ok)
				sb.append("HTTP STATUS CODE " + code + ", HTTP STATUS MESSAGE "
						+ conn.getResponseMessage() + " ");
			sb.append(body.toString("UTF-8"));
			return ok;
		} catch (Exception e) {
			Log.e("GoDB", "upload to " + url + " failed", e);
			sb.append(e.toString());
			return false;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
				}
			if (conn != null)
				conn.disconnect();
		}
	}
}
