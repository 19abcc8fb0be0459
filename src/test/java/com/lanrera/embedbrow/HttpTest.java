/*
 * Runs a local JDK HttpServer and checks the app's download, upload and background folder upload
 * threads against it. The handler records every request it answers with 200, answers /404 with 404
 * and /bg with 500 while fail is true, and can hold the first accepted /bg request until release.
 * Tests wait for the runtime notifications and then for the worker thread class to leave every
 * stack before the next request, so two transfers never overlap. The JUnit methods start the
 * server after the base class has launched the app and stop it after each test.
 */
package com.lanrera.embedbrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class HttpTest extends GoDBTestCase {
	HttpServer server;
	String url, data;
	/** Each request as "METHOD uri\nheaders\nbody". */
	final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Starts true so /bg is refused until the test switches it; volatile because the server's
	 * threads read it.
	 */
	volatile boolean fail = true;
	/**
	 * entered is counted down by the first accepted /bg request, which then blocks until release
	 * is counted down.
	 */
	final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);

	@Before
	public void startServer() throws Exception {
		// Downloads and uploads by bare file name resolve in this directory, the parent of the
		// files dir.
		data = activity.getFilesDir().getParent() + "/";
		// Port 0 asks the system for a free port, and backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange ex) -> {
			String path = ex.getRequestURI().getPath();
			// The TreeMap gives headers a fixed order; the JDK Headers map stores names with only
			// the first letter upper case, which is why assertions look for "X-token".
			String req = ex.getRequestMethod() + " " + ex.getRequestURI() + "\n" + new TreeMap<String, List<String>>(ex.getRequestHeaders())
					+ "\n" + new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			// /404 is checked first, so it is refused regardless of fail.
			int code = path.equals("/404") ? 404 : path.equals("/bg") && fail ? 500 : 200;
			if (code == 200) {
				requests.add(req);
				// Only the first accepted /bg request waits, because once entered is zero later
				// ones pass straight through.
				if (path.equals("/bg") && entered.getCount() > 0) {
					entered.countDown();
					try {
						release.await();
					} catch (InterruptedException e) {
					}
				}
			}
			// The /wide body is 2000 euro signs of three UTF-8 bytes each, 6000 bytes in all.
			byte[] body = (path.equals("/wide") ? "\u20ac".repeat(2000) : "answer " + path).getBytes("UTF-8");
			ex.sendResponseHeaders(code, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Counting down release first frees any handler still held so stop(0) does not leave it
		// blocked.
		release.countDown();
		server.stop(0);
	}

	/** Waits until no live thread runs code of the class. */
	static void waitForEnd(String cls) throws Exception {
		// Up to 500 polls of 20 ms, about ten seconds.
		for (int i = 0; i < 500; i++) {
			boolean running = false;
			for (StackTraceElement[] st : Thread.getAllStackTraces().values())
				for (StackTraceElement e : st)
					running |= e.getClassName().equals(cls);
			if (!running)
				return;
			Thread.sleep(20);
		}
		throw new AssertionError(cls + " still running");
	}

	/**
	 * Returns the first recorded request containing part, or fails listing them all.
	 */
	String request(String part) {
		for (String r : requests)
			if (r.contains(part))
				return r;
		throw new AssertionError("no request with " + part + " in " + requests);
	}

	@Test
	public void downloadsAndUploads() throws Exception {
		setOsVar("*httpdnldthread", url + "/page");
		waitForNotify(42, 0, "", "");
		waitForNotify(43, 0, "", "");
		// Progress shows 0 of 12 bytes, the length of "answer /page" (7 + 5).
		waitForNotify(44, 0, "httpdownload", "0/12 (0 KBytes/Sec)");
		waitForNotify(41, 0, "httpdownload", "answer /page");
		waitForEnd("com.lanrera.activity.NativeDownThread");

		// three-byte characters, some split between two reads
		setOsVar("*httpdnldthread", url + "/wide");
		waitForNotify(41, 0, "httpdownload", "\u20ac".repeat(2000));
		waitForEnd("com.lanrera.activity.NativeDownThread");

		ShadowLog.clear();
		// Text after the space is a file name: the server sees path /file, the body lands in
		// dl.txt, and the notified data is empty.
		setOsVar("*httpdnldthread", url + "/file dl.txt");
		waitForNotify(41, 0, "httpdownload", "");
		// waitForNotify matches a substring and would accept any data, so the exact line proves
		// the data is empty; the log was cleared just before.
		assertTrue(godbLog().contains("postNotify tbc=0 code=41 status=0 from=httpdownload data="));
		assertEquals("answer /file", new String(GUtils.getFileContent(data + "dl.txt")));
		waitForEnd("com.lanrera.activity.NativeDownThread");

		setOsVar("*httpdnldthread", url + "/404");
		// A refused download is reported under code 40 with the HTTP status code and message.
		waitForNotify(40, 0, "", "HTTP STATUS CODE 404, HTTP STATUS MESSAGE Not Found");
		waitForEnd("com.lanrera.activity.NativeDownThread");

		// The post body "x=1&y=2" is 7 characters, and extra headers are separated by CRLF.
		wrap.nativeDownloadHTTPFileCB(url + "/post", "x=1&y=2", 7, null, 0, 0, "X-Token: abc\r\nX-Host: h:80", 1, null, 0, null, 0);
		waitForNotify(41, 0, "httpdownload", "answer /post");
		String r = request("POST /post");
		// The body ends the recorded request, and each extra header arrives under its normalized
		// name.
		assertTrue(r, r.endsWith("\nx=1&y=2") && r.contains("X-token=[abc]") && r.contains("X-host=[h:80]"));
		waitForEnd("com.lanrera.activity.NativeDownThread");

		// upload of a file beside the .bdb, then of a buffer, then one the server refuses
		GUtils.writeToFile(data + "up.txt", "file content".getBytes());
		// The query string supplies the a and b form fields, and up.txt from the data directory is
		// sent as the part named "doc".
		wrap.nativeUploadHTTPFileCB(url + "/up", "a=1&b=2", "up.txt", "doc", null, 0, 0, 1, "X-Token: abc", null, 0);
		waitForNotify(52, 0, "", "");
		waitForNotify(51, 0, "httpupload", "answer /up");
		r = request("POST /up");
		// Each form field and the file become separate multipart parts, and the file part uses the
		// octet-stream type.
		assertTrue(r, r.contains("X-token=[abc]") && r.contains("Content-type=[multipart/form-data; boundary=")
				&& r.contains("name=\"a\"\r\n\r\n1\r\n") && r.contains("name=\"b\"\r\n\r\n2\r\n")
				&& r.contains("name=\"doc\"; filename=\"doc\"\r\nContent-Type: application/octet-stream\r\n\r\nfile content\r\n--"));
		waitForEnd("com.lanrera.activity.NativeUploadThread");

		// The in-memory upload sends the 12 bytes of "buffer bytes" under the file name mem.bin.
		wrap.nativeUploadHTTPFileCB(url + "/buf", "c=3", null, "mem.bin", "buffer bytes".getBytes(), 12, 0, 1, null, null, 0);
		waitForNotify(51, 0, "httpupload", "answer /buf");
		r = request("POST /buf");
		assertTrue(r, r.contains("name=\"c\"\r\n\r\n3\r\n") && r.contains("filename=\"mem.bin\"") && r.contains("\r\n\r\nbuffer bytes\r\n--"));
		waitForEnd("com.lanrera.activity.NativeUploadThread");

		wrap.nativeUploadHTTPFileCB(url + "/404", "", null, "mem.bin", new byte[1], 1, 0, 1, null, null, 0);
		// A refused upload is reported under code 50, with the response body appended to the
		// status message.
		waitForNotify(50, 0, "", "HTTP STATUS CODE 404, HTTP STATUS MESSAGE Not Found answer /404");
		new File(data + "dl.txt").delete();
		new File(data + "up.txt").delete();
	}

	@Test
	public void backgroundFolderUpload() throws Exception {
		File dir = new File(data + "bg");
		dir.mkdirs();
		for (String n : new String[] { "a.csv", "b.csv", "c.txt" })
			GUtils.writeToFile(dir + "/" + n, n.getBytes());
		File log = new File(data + "bgupld.log");
		try {
			// a file where a folder is meant is passed over until the folder is set
			setOsVar("*bgfoldertomonitor", dir + "/c.txt");
			setOsVar("*bgupldurl", url + "/bg?a=1&b=2");
			setOsVar("*bgfoldermonitorintervalms", "50");
			setOsVar("*bgupldstart", "1");
			// At a 50 ms interval, 300 ms allows several monitor passes while the folder setting
			// still names a file.
			Thread.sleep(300);
			setOsVar("*bgfoldertomonitor", dir + "/*.csv");

			// the server answers 500: the files stay and the error is logged
			for (int i = 0; i < 250 && !(log.exists() && new String(GUtils.getFileContent(log.getPath())).contains("a.csv")); i++)
				Thread.sleep(20);
			String text = new String(GUtils.getFileContent(log.getPath()));
			// The log quotes the error with "|" between the status code and the status message.
			assertTrue(text, text.contains("\"error\" \"HTTP STATUS CODE 500| HTTP STATUS MESSAGE Internal Server Error answer /bg\""));
			assertTrue(new File(dir, "a.csv").exists() && new File(dir, "b.csv").exists());

			// the server accepts, holding the first upload to read *bgcurrentupldfile meanwhile
			fail = false;
			assertTrue(entered.await(15, TimeUnit.SECONDS));
			// Only the two .csv files match the pattern, so the current file reads as its path
			// followed by its position out of 2.
			assertTrue(getOsVar("*bgcurrentupldfile").matches(Pattern.quote(dir + "/") + "[ab]\\.csv\\([12]/2\\)"));
			release.countDown();
			// Successful uploads delete their files; this polls until both are gone.
			for (int i = 0; i < 250 && (new File(dir, "a.csv").exists() || new File(dir, "b.csv").exists()); i++)
				Thread.sleep(20);
			// c.txt does not match *.csv, so it is left alone and is the only file remaining.
			assertTrue(new File(dir, "c.txt").exists() && dir.list().length == 1);
			for (String n : new String[] { "a.csv", "b.csv" }) {
				String r = request("filename=\"" + n + "\"");
				assertTrue(r, r.startsWith("POST /bg\n") && r.contains("name=\"a\"\r\n\r\n1\r\n")
						&& r.contains("name=\"b\"\r\n\r\n2\r\n") && r.contains("\r\n\r\n" + n + "\r\n--"));
				// Each success is logged as the quoted path, a timestamp, "success" twice and a
				// number, ending in CRLF.
				assertTrue(new String(GUtils.getFileContent(log.getPath())).matches("(?s).*" + Pattern.quote("\"" + dir + "/" + n + "\" \"") + "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\" \"success\" \"success\" \"\\d+\"\r\n.*"));
			}

			setOsVar("*bgupldstop", "1");
			// Waits for the upload runnable to leave every thread before the finally block clears
			// the settings.
			waitForEnd("com.lanrera.activity.BgUpldRunnable");
		} finally {
			release.countDown();
			// The settings are reset even after a failure, so that no monitor keeps running into
			// later tests.
			setOsVar("*bgupldstop", "1");
			setOsVar("*bgfoldertomonitor", "");
			setOsVar("*bgupldurl", "");
			setOsVar("*bgfoldermonitorintervalms", "5000");
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
			log.delete();
		}
	}
}
