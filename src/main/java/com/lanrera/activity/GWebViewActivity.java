package com.lanrera.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lansavik.apps.qxmobilecrm.R;

import java.io.File;

/**
 * Shows the "url" extra in a WebView. The page answers the runtime through the JavaScript object
 * GoDB: window.GoDB.notify(status, msgType, message) finishes the screen with RESULT_OK and the
 * extras notifydata, msgType and message (event 206). Back finishes it with RESULT_CANCELED.
 */
public class GWebViewActivity extends Activity {

	protected WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weblayout);
		webView = findViewById(R.id.webview);
		// Links stay in this view instead of opening the browser.
		webView.setWebViewClient(new WebViewClient());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Web databases are kept in the folder of the .bdb named by "dbpath".
		String dbPath = getIntent().getStringExtra("dbpath");
		if (dbPath != null && new File(dbPath).getParent() != null) {
			settings.setDatabaseEnabled(true);
			settings.setDatabasePath(new File(dbPath).getParent());
		}
		// Zoom is offered only after *webviewzoom 1.
		settings.setSupportZoom(GoDBVMActivity.webViewZoomEnable);
		settings.setBuiltInZoomControls(GoDBVMActivity.webViewZoomEnable);
		webView.addJavascriptInterface(new GoDBJs(), "GoDB");
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	/** The page's way back to the runtime, as window.GoDB. */
	public class GoDBJs {
		/** status is a number (notifydata); msgType and message are passed on as they are. */
		@JavascriptInterface
		public void notify(final String status, final String msgType, final String message) {
			// Pages call in on a bridge thread; the result is set on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent();
					intent.putExtra("notifydata", status);
					intent.putExtra("msgType", msgType);
					intent.putExtra("message", message);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
