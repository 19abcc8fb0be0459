/*
 * Checks how the app carries out device requests from the runtime: launching intents, starting
 * activities for results, GPS listening, SMS sending, and window and power changes. Each test
 * triggers a request through an os variable or a GoDBWrap callback. It then inspects what Android
 * saw (started intents, window flags, wake locks, sent SMS) or the notifications logged back to
 * the runtime.
 */
package com.lanrera.embedbrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class DeviceRequestsTest extends GoDBTestCase {

	/**
	 * Idles the main looper first because the app posts its starts there; this returns and
	 * consumes the next plain start, not a start for result.
	 */
	Intent started() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launchersStartTheIntentsTheyBuild() throws Exception {
		// An http URL becomes ACTION_VIEW with the URL as data, a tel: URL becomes ACTION_CALL,
		// and a geo: URL keeps its scheme in the data.
		setOsVar("*launchintent", "http://example.com/a");
		Intent i = started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse("http://example.com/a"), i.getData());
		setOsVar("*launchintent", "tel:5551234");
		assertEquals(Intent.ACTION_CALL, started().getAction());
		setOsVar("*launchintent", "geo:0,0?q=59.93,30");
		assertEquals("geo", started().getData().getScheme());

		// Two "|"-separated fields make an explicit component; with three fields the third is used
		// as the action.
		setOsVar("*launchactivity", "com.example|com.example.Main");
		assertEquals(new ComponentName("com.example", "com.example.Main"), started().getComponent());
		setOsVar("*launchactivity", "a|b|android.settings.SETTINGS");
		assertEquals("android.settings.SETTINGS", started().getAction());

		File doc = new File(activity.getFilesDir(), "doc.pdf");
		doc.createNewFile();
		// "path|mime" starts a view of the file Uri with that MIME type, and a missing file only
		// shows a toast naming the path.
		setOsVar("*launchmime", doc.getPath() + "|application/pdf");
		i = started();
		assertEquals(Uri.fromFile(doc), i.getData());
		assertEquals("application/pdf", i.getType());
		setOsVar("*launchmime", "/nowhere/x.pdf|application/pdf");
		assertEquals("File Not found /nowhere/x.pdf", ShadowToast.getTextOfLatestToast());

		// These three requests take only a path and set fixed MIME types; the existing doc.pdf
		// serves for all of them.
		setOsVar("*playvideo", doc.getPath());
		assertEquals("video/*", started().getType());
		setOsVar("*playaudio", doc.getPath());
		assertEquals("audio/*", started().getType());
		setOsVar("*installapk", doc.getPath());
		assertEquals("application/vnd.android.package-archive", started().getType());
	}

	@Test
	public void activityForResultAnswersUnderItsCode() {
		// Parameters come as a query string, and rescode becomes the notification code of the
		// reply.
		wrap.nativeDialogUrlCB("#launchactivityforresult",
				"pkg=com.lansavik.apps.qxmobilecrm&act=com.lansavik.apps.qxmobilecrm.QXMobileCRMActivity&rescode=7&gdata=in");
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("in", i.getStringExtra("gdata"));
		shadowOf(activity).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("gdata", "out"));
		// Status -1 is Activity.RESULT_OK, so the status carries the result code, and the returned
		// gdata extra becomes the data.
		waitForNotify(7, -1, "gdata", "out");

		wrap.nativeDialogUrlCB("#launchactivityforresult", "pkg=com.example&act=com.example.Missing&rescode=8");
		// When the activity cannot be started, the failure is still reported under its rescode
		// (8).
		waitForNotify(8, -2, "activity_not_found", "Activity com.example.Missing cannot be launched.Check if it is installed.");
	}

	@Test
	public void gpsListenerReportsFixes() {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Type 0 stops the listener, so with none running it reports an error.
		wrap.gpsListenerCB(0, "");
		waitForNotify(202, 5, "Error", "Message Listener Not Running.");
		wrap.gpsListenerCB(1, "");
		// Matches any log line containing this part, because this error is checked without the
		// postNotify prefix.
		waitForLog("code=202 status=5 from=Error data=Empty Parameters");
		// The provider field must be gps, network or passive, so wifi is rejected; type 3 is not a
		// known request type at all.
		wrap.gpsListenerCB(1, "START_GPS_LISTENER:wifi:1:1");
		waitForNotify(202, 5, "Error", "GPS Provider can be either gps or network or passive");
		wrap.gpsListenerCB(3, "x");
		waitForNotify(202, 5, "Error", "Invalid type specified 3");

		// A successful start returns 1 and posts status 6.
		assertEquals(1, wrap.gpsListenerCB(1, "START_GPS_LISTENER:gps:30000:10"));
		waitForNotify(202, 6, "Status", "Started Listener for provider gps");
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(20.25);
		loc.setLongitude(10.5);
		loc.setTime(1234);
		shadowOf(lm).simulateLocation(loc);
		// Traced from the fix: longitude 10.5 precedes latitude 20.25, then time 1234 and provider
		// gps, with unset fields as 0.0.
		waitForNotify(202, 1, "location_changed", "1|0.0|0.0|10.5|20.25|0.0|0.0|1234|gps|");

		// Fixes must still arrive after a pause and resume cycle.
		controller.pause().resume();
		ShadowLog.clear();
		shadowOf(lm).simulateLocation(loc);
		waitForLog("location_changed data=1|");

		// After a stop, a new fix must produce no GoDB log line at all.
		wrap.gpsListenerCB(0, "");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowLog.clear();
		shadowOf(lm).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(godbLog().isEmpty());
	}

	@Test
	public void smsIsSentAndItsResultPosted() {
		wrap.sendMessageCB("5551234", "hello", 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// The ordered SMS_SENT broadcast with RESULT_OK plays the radio's answer to the send.
		activity.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
		waitForNotify(201, 1, "sms_status_success", "SMS Message sent");
		// a second request is answered once: the first one's receiver is gone
		wrap.sendMessageCB("5551234", "again", 0);
		shadowOf(Looper.getMainLooper()).idle();
		// RESULT_ERROR_NO_SERVICE is reported as failed under the same code 201.
		activity.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
		waitForNotify(201, 2, "sms_status_failed", "SMS Message Failed");
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly two code=201 lines in total shows that the second broadcast was answered once,
		// not twice.
		assertEquals(2, godbLog().stream().filter(l -> l.contains("code=201")).count());
	}

	@Test
	public void windowAndPowerRequests() {
		// A value of 1 sets FLAG_FULLSCREEN on the window and 0 clears it.
		setOsVar("*showstatusbar", "0");
		int flags = activity.getWindow().getAttributes().flags;
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setOsVar("*showstatusbar", "1");
		flags = activity.getWindow().getAttributes().flags;
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setOsVar("*wakelock", "1");
		// The wake lock created by the "1" request is held until "0" releases it.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		setOsVar("*wakelock", "0");
		assertFalse(lock.isHeld());

		// Names starting with "**" are stored and read back through onGetProperty.
		setOsVar("**color", "red");
		assertEquals("red", activity.onGetProperty("**color"));
	}
}
