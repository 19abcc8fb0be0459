/*
 * Tests the web screen. serve starts a local HTTP server whose page calls GoDB.notify. Setting
 * *showwebview starts GWebViewActivity for result with request code 2, and openWebScreen checks
 * that start and builds the screen. handBack routes the finished screen's result to the main
 * activity, which turns it into a code 206 notify from the runtime. stopServer closes the server
 * and clears the zoom flag after each test.
 */
package com.lanrera.embedbrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanrera.activity.GWebViewActivity;
import com.lanrera.activity.GoDBVMActivity;
import com.lansavik.apps.qxmobilecrm.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;

public class WebViewTest extends GoDBTestCase {
	/**
	 * The script's arguments are the values the bridge call and the notify check use.
	 */
	static final String PAGE = "<html><body><script>GoDB.notify('7', 'order', 'saved');</script></body></html>";
	HttpServer server;
	String url;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, which goes into url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/page.html", ex -> {
			byte[] b = PAGE.getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
	}

	@After
	public void stopServer() {
		server.stop(0);
		GoDBVMActivity.webViewZoomEnable = false;
	}

	/** Android's part: the started GWebViewActivity, checked and built, showing url. */
	Intent started;

	/**
	 * Keeps the start intent in started for handBack, checks the target class, request code 2 and
	 * url extra, then builds the screen and checks it loaded url.
	 */
	GWebViewActivity openWebScreen() {
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		started = next.intent;
		assertEquals(GWebViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(2, next.requestCode);
		assertEquals(url, started.getStringExtra("url"));
		GWebViewActivity web = Robolectric.buildActivity(GWebViewActivity.class, started).setup().get();
		assertEquals(url, shadowOf(webView(web)).getLastLoadedUrl());
		return web;
	}

	static WebView webView(Activity web) {
		return (WebView) web.findViewById(R.id.webview);
	}

	void handBack(Activity web) {
		assertTrue(web.isFinishing());
		shadowOf(activity).receiveResult(started, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
	}

	@Test
	public void pageAnswersThroughTheInterfaceAndBackCancels() throws Exception {
		setOsVar("*showwebview", url);
		GWebViewActivity web = openWebScreen();
		WebSettings settings = webView(web).getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		// Scripts are on and the database path is the files folder's parent; zoom is off while the
		// zoom flag is unset.
		assertEquals(activity.getFilesDir().getParent(), settings.getDatabasePath());
		assertFalse(settings.getBuiltInZoomControls() || settings.supportZoom());

		// the page as the WebView gets it, and its call through the bridge
		String page;
		// The page is fetched directly to check its script, and the call is then made by
		// reflection on the object registered as GoDB, as the script would make it.
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes());
		}
		assertTrue(page.contains("GoDB.notify('7', 'order', 'saved')"));
		Object js = shadowOf(webView(web)).getJavascriptInterface("GoDB");
		Method notify = js.getClass().getMethod("notify", String.class, String.class, String.class);
		// The method must carry @JavascriptInterface to be reachable from page script.
		assertNotNull(notify.getAnnotation(JavascriptInterface.class));
		notify.invoke(js, "7", "order", "saved");
		handBack(web);
		// notify('7', 'order', 'saved') becomes status 7 from "order" with data "saved".
		waitForNotify(206, 7, "order", "saved");

		setOsVar("*showwebview", url);
		web = openWebScreen();
		web.onBackPressed();
		handBack(web);
		// Backing out answers status 2 from "error" with "back_pressed".
		waitForNotify(206, 2, "error", "back_pressed");
	}

	@Test
	public void hashShowWebViewOpensItWithZoom() {
		setOsVar("*webviewzoom", "1");
		// The "#showwebview" callback opens the screen like *showwebview; idling the main looper
		// runs what it queued before the start is read.
		wrap.nativeDialogUrlCB("#showwebview", url);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		WebSettings settings = webView(openWebScreen()).getSettings();
		assertTrue(settings.getBuiltInZoomControls());
		assertTrue(settings.supportZoom());
	}
}
