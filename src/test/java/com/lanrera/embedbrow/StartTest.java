/*
 * Checks the first start of the app. It writes version "1" to _version.txt, extracts app.bdb and
 * has the runtime open and init it. After destroy, gWrap is null and the runtime thread has ended.
 * A restart with the same version extracts nothing, so the deleted app.bdb stays missing and the
 * open fails. The other launcher opens app.bdb at an absolute /data/data path.
 */
package com.lanrera.embedbrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrera.activity.GoDBVMActivity;
import com.lansavik.apps.qxmobilecrm.GMainActivity;
import com.lansavik.apps.qxmobilecrm.QXMobileCRMActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

public class StartTest extends GoDBTestCase {

	@Test
	public void startExtractsTheAppAndRunsTheRuntime() throws Exception {
		String data = activity.getFilesDir().getParent() + "/";
		assertEquals("1", new String(GUtils.getFileContent(data + "_version.txt")));
		assertTrue(new File(data + "app.bdb").exists());
		waitForLog("startGoDB: opened " + data + "app.bdb");
		waitForLog("startGoDB: init");
		// Init has drawn at least once, so the bitmap copy exists.
		assertNotNull(wrap.mBitmapCopy);
		Thread runtime = wrap.runner;

		// the same version again: nothing is extracted
		controller.pause().stop().destroy();
		assertNull(GoDBVMActivity.gWrap);
		// The runtime thread must end with the activity.
		assertFalse(runtime.isAlive());
		new File(data + "app.bdb").delete();
		ShadowLog.clear();
		controller = Robolectric.buildActivity(GMainActivity.class).setup();
		waitForLog("startGoDB: cannot open " + data + "app.bdb");
		assertFalse(new File(data + "app.bdb").exists());
	}

	@Test
	public void otherLauncherOpensAnAbsoluteBdbPath() {
		controller.pause().stop().destroy();
		ShadowLog.clear();
		ActivityController<QXMobileCRMActivity> qx = Robolectric.buildActivity(QXMobileCRMActivity.class).setup();
		try {
			waitForLog("startGoDB: opened /data/data/com.lansavik.apps.qxmobilecrm/app.bdb");
		} finally {
			qx.pause().stop().destroy();
			// That folder lies outside the test's files folder, so its files are deleted here.
			for (File f : new File("/data/data/com.lansavik.apps.qxmobilecrm").listFiles())
				f.delete();
		}
	}
}
