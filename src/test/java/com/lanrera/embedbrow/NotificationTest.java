/*
 * Tests the push notification path: registering and unregistering through *devnotifications
 * against a local HTTP sync server, and pushed messages reaching the runtime as code 230 notifies
 * or the notification tray. Each GCMIntentService run is built by runService and kept in services
 * so reset can destroy it. reset also puts back the GConstants URLs and the GoDBVMActivity
 * notification flags. delivered polls the application for the next started service, which is how
 * the registrar's answer is picked up and then run with runService.
 */
package com.lanrera.embedbrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gcm.GCMRegistrar;
import com.lanrera.activity.GConstants;
import com.lanrera.activity.GoDBVMActivity;
import com.lansavik.apps.qxmobilecrm.GCMIntentService;
import com.lansavik.apps.qxmobilecrm.GMainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class NotificationTest extends GoDBTestCase {
	/**
	 * Captured when the class loads, before any test rewrites them, so reset can restore them.
	 */
	static final String PROJECT_ID = GConstants.GCM_PROJECT_ID_TMPL, SYNC_URL = GConstants.SYNC_SERVER_URL_TMPL;
	List<ServiceController<GCMIntentService>> services = new ArrayList<ServiceController<GCMIntentService>>();

	@After
	public void reset() {
		for (ServiceController<GCMIntentService> s : services)
			s.destroy();
		GConstants.GCM_PROJECT_ID_TMPL = PROJECT_ID;
		GConstants.SYNC_SERVER_URL_TMPL = SYNC_URL;
		GoDBVMActivity.vibrateOnNotification = false;
		GoDBVMActivity.addToNotificationBar = false;
		GoDBVMActivity.launchOnNotification = false;
	}

	/** Runs GCMIntentService on intent as Android would, the service's worker thread doing the work. */
	ServiceController<GCMIntentService> runService(Intent intent) {
		// create then startCommand(0, 1) runs the service for this intent with flags 0 and start
		// id 1.
		ServiceController<GCMIntentService> s = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		services.add(s);
		return s;
	}

	/** The intent the push service delivered to the app's GCMIntentService. */
	static Intent delivered() throws InterruptedException {
		// 750 tries of 20 ms bound the wait at 15 seconds.
		for (int i = 0; i < 750; i++) {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent != null) {
				assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
				return intent;
			}
			Thread.sleep(20);
		}
		// fail throws, so the return is never reached.
		fail("nothing delivered to GCMIntentService");
		return null;
	}

	static Intent message(String payload) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload);
	}

	@Test
	public void registersAndRemovesAtSyncServer() throws Exception {
		final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
		// Port 0 lets the system pick a free port, read back on the URL line below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sync", ex -> {
			// Each posted body is queued so the asserts can take them in arrival order with poll.
			received.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		GConstants.SYNC_SERVER_URL_TMPL = "http://127.0.0.1:" + server.getAddress().getPort() + "/sync";
		// Every post body must end with the package field.
		String form = "&package=" + activity.getPackageName();
		try {
			setOsVar("*devnotifications", "12345");
			// Without the com.google.android.gsf package, registration fails with status 4;
			// installing it lets the later attempts go ahead.
			waitForNotify(230, 4, "notification_registration_error", "Device does not have package com.google.android.gsf");
			PackageInfo gsf = new PackageInfo();
			gsf.packageName = "com.google.android.gsf";
			shadowOf(activity.getPackageManager()).installPackage(gsf);

			setOsVar("*devnotifications", "");
			// Unregistering when nothing is registered also answers status 4.
			waitForNotify(230, 4, "notification_unregistration_error", "Deviced Either Already unregistered or not registered");

			setOsVar("*devnotifications", "12345");
			// Registration starts the service with the new id; the id is read only after that run,
			// once the registrar has stored it.
			runService(delivered());
			String regId = GCMRegistrar.getRegistrationId(activity);
			waitForNotify(230, 2, "notification_registered", regId);
			// mode=1 marks a registration post and mode=0 an unregistration.
			assertEquals("regid=" + regId + "&mode=1" + form, received.poll());
			assertEquals("12345", GUtils.getSharedPref(activity, "godbnotiprojectid"));

			setOsVar("*devnotifications", "");
			runService(delivered());
			waitForNotify(230, 3, "notification_unregistered", regId);
			assertEquals("regid=" + regId + "&mode=0" + form, received.poll());
			// After unregistering the registrar keeps no id, so it reads as empty.
			assertEquals("", GCMRegistrar.getRegistrationId(activity));
		} finally {
			server.stop(0);
		}
		// With the server stopped, registering again cannot post, so the error carries
		// java.net.ConnectException.
		setOsVar("*devnotifications", "12345");
		runService(delivered());
		waitForLog("code=230 status=4 from=notification_registration_error data=java.net.ConnectException");
	}

	@Test
	public void pushedMessagesReachTheRuntimeOrTheTray() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// While the activity is resumed the message goes only to the runtime; a size of 0 shows
		// nothing reached the tray.
		runService(message("{\"n\":1}"));
		waitForNotify(230, 1, "notification_received", "{\"n\":1}");
		assertEquals(0, nm.size());

		// Once paused, the message is still notified and also posted to the tray with the app
		// title and the payload as text.
		controller.pause();
		runService(message("hello"));
		waitForNotify(230, 1, "notification_received", "hello");
		Notification n = nm.getNotification(GUtils.notificationId);
		assertEquals("QX Mobile CRM", shadowOf(n).getContentTitle());
		assertEquals("hello", shadowOf(n).getContentText());

		// no runtime: queued, then posted in order at the next start's init
		controller.stop().destroy();
		// With no activity the two messages, start ids 1 and 2, are queued; the loop waits up to
		// 15 seconds for the shared pref to hold "second".
		runService(message("first")).withIntent(message("second")).startCommand(0, 2);
		for (int i = 0; i < 750 && !GUtils.getSharedPref(app, "pending_notifications").contains("second"); i++)
			Thread.sleep(20);
		// Clearing the log means the waits and godbLog below only see output from the new start.
		ShadowLog.clear();
		controller = Robolectric.buildActivity(GMainActivity.class).setup();
		activity = controller.get();
		// The previous wrapper went with the destroyed activity, so the new one is read again.
		wrap = GoDBVMActivity.gWrap;
		String first = waitForNotify(230, 1, "notification_received", "first");
		String second = waitForNotify(230, 1, "notification_received", "second");
		// Log positions prove the queued messages were posted in arrival order; the pref is empty
		// once they are.
		assertTrue(godbLog().indexOf(first) < godbLog().indexOf(second));
		assertEquals("", GUtils.getSharedPref(app, "pending_notifications"));

		// With these flags set, *addtonotification posts an ongoing notification that vibrates and
		// opens GMainActivity; reset clears the flags afterwards.
		setOsVar("*notificationvibrateon", "1");
		setOsVar("*addtonotificationbar", "1");
		setOsVar("*launchonnotification", "1");
		setOsVar("*addtonotification", "Visit due");
		n = nm.getNotification(GUtils.notificationId);
		assertEquals("QX Mobile CRM", shadowOf(n).getContentTitle());
		assertEquals("Visit due", shadowOf(n).getContentText());
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
		assertTrue(shadowOf(n).isOngoing());
		assertEquals(GMainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
