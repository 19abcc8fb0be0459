package com.lanrera.embedbrow;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanrera.activity.GoDBVMActivity;
import com.lansavik.apps.qxmobilecrm.GMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Launches the app as Android does (GMainActivity, the runtime stand-in running) and reads what
 * reaches the runtime from the "GoDB" log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GoDBTestCase {
	protected ActivityController<GMainActivity> controller;
	protected GMainActivity activity;
	protected GoDBWrap wrap;

	@Before
	public void launch() {
		ShadowLog.clear();
		controller = Robolectric.buildActivity(GMainActivity.class).setup();
		activity = controller.get();
		wrap = GoDBVMActivity.gWrap;
		waitForLog("startGoDB: paint");
	}

	@After
	public void close() {
		if (GoDBVMActivity.gWrap != null)
			controller.pause().stop().destroy();
	}

	protected static List<String> godbLog() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoDB"))
			lines.add(item.msg);
		return lines;
	}

	/** Runs the main looper until a "GoDB" log line contains part, and returns that line. */
	protected static String waitForLog(String part) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String line : godbLog())
				if (line.contains(part))
					return line;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		fail("no GoDB log line with " + part + " in " + godbLog());
		return null;
	}

	/** What the runtime was told through postNotify, as the stand-in logs it. */
	protected static String waitForNotify(int code, int status, String from, String data) {
		return waitForLog("postNotify tbc=0 code=" + code + " status=" + status + " from=" + from + " data=" + data);
	}

	protected String getOsVar(String name) {
		return wrap.getOsVarCB(name);
	}

	protected void setOsVar(String name, String value) {
		wrap.setOsVarCB(name, value.getBytes());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
