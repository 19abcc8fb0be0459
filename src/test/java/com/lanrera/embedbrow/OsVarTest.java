/*
 * Checks getOsVar's device facts, its SMS reading and its activity lookup. Variable names are
 * tried with different dotted prefixes and letter cases and still resolve to the same value.
 * SmsStore, registered under the authority "sms", returns three inbox rows and records the query
 * it got; LockedSmsStore throws SecurityException instead. GETSMSCOUNT fetches and keeps rows that
 * GETSMSFROMSTORE then reads by index. resetStatics puts back the two statics the tests change.
 */
package com.lanrera.embedbrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.lanrera.activity.BgUpldRunnable;
import com.lanrera.activity.GoDBVMActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

public class OsVarTest extends GoDBTestCase {

	/** The device's SMS store: three inbox messages; a query records what it was asked. */
	public static class SmsStore extends ContentProvider {
		/**
		 * Static so the test can read it after the runtime's query; it holds the uri, selection
		 * and sort order.
		 */
		static String asked;

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			asked = uri + " " + sel + " " + order;
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "address", "body" });
			c.addRow(new Object[] { 1, "+100", "first" });
			c.addRow(new Object[] { 2, "+200", "second" });
			// The null body shows up as an empty last field, "3|+300|".
			c.addRow(new Object[] { 3, "+300", null });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	public static class LockedSmsStore extends SmsStore {
		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			throw new SecurityException("no READ_SMS");
		}
	}

	@After
	public void resetStatics() {
		GoDBVMActivity.useDevelCert = false;
		BgUpldRunnable.currentUploadingFile = "";
	}

	@Test
	public void deviceFactsAnyPrefixOrCase() {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		String exeDir = activity.getFilesDir().getParent() + "/";
		// EXEDIR is the files folder's parent with a trailing slash.
		assertEquals(exeDir, getOsVar("*storage.EXEDIR$"));
		assertEquals("356938035643809", getOsVar("*SYSTEM.IMEI"));
		// Built from the display size, for example 480 by 800 pixels gives "Android480X800"; once
		// *deviceresolution is set, *PLATFORM answers the set value.
		assertEquals("Android" + dm.widthPixels + "X" + dm.heightPixels, getOsVar("*AFARIA.Platform"));
		setOsVar("*deviceresolution", "Android480X800");
		assertEquals("Android480X800", getOsVar("*PLATFORM"));
		assertEquals(String.valueOf(dm.density), getOsVar("*Camera.SCREENDENSITY"));
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), getOsVar("*ANDROIDBUILDINT"));
		assertEquals(Build.VERSION.RELEASE, getOsVar("*androidbuildstr"));
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), getOsVar("*externalstoragedirectory"));
		// The project id answers the GConstants template value as it stands.
		assertEquals("GCM_PROJECT_ID_TMPL", getOsVar("*GCMPROJECTID"));
		assertEquals("0", getOsVar("*USEDEVELCERTS"));
		setOsVar("*USEDEVELCERTS", "1");
		assertEquals("1", getOsVar("*system.usedevelcerts"));
		BgUpldRunnable.currentUploadingFile = "a.jpg(1/2)";
		assertEquals("a.jpg(1/2)", getOsVar("*BGCURRENTUPLDFILE"));
		// An unknown name answers an empty string rather than an error.
		assertEquals("", getOsVar("*nosuchvar"));

		assertEquals("1", getOsVar("*networkstate"));
		// With no active network the state drops from 1 to 0.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("0", getOsVar("*networkstate"));
		assertEquals("0", getOsVar("*isdevicerooted"));
		// A "test-keys" tag marks the device rooted; a manufacturer of "unknown" marks it an
		// emulator.
		ShadowBuild.setTags("release-keys,test-keys");
		assertEquals("1", getOsVar("*ISDEVICEROOTED"));
		assertEquals("0", getOsVar("*isrunningonemulator"));
		ShadowBuild.setManufacturer("unknown");
		assertEquals("1", getOsVar("*isrunningonemulator"));

		// no data subscription: the platform's getMobileDataEnabled fails, so -1
		assertEquals("-1", getOsVar("*GET3GSTATE"));
		// Registering the manager for the default data subscription lets the data-enabled state be
		// read, so the answer becomes 1 or 0 instead of -1.
		shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
		shadowOf(tm).setDataEnabled(true);
		assertEquals("1", getOsVar("*get3gstate"));
		shadowOf(tm).setDataEnabled(false);
		assertEquals("0", getOsVar("*GET3GSTATE"));
	}

	@Test
	public void smsStoreCountThenFetch() {
		// FROMSTORE needs an earlier COUNT; COUNT needs box and id, and the id must be a plain
		// number, so "1 or 1=1" is rejected.
		assertEquals("*ERROR GETSMSCOUNT hasnt been called yet", getOsVar("*GETSMSFROMSTORE|0"));
		assertEquals("*ERROR fetching messages from inbox:no SMS store for inbox", getOsVar("*GETSMSCOUNT|inbox|0"));
		assertEquals("*ERROR invalid id specified 1 or 1=1", getOsVar("*GETSMSCOUNT|inbox|1 or 1=1"));
		assertEquals("*ERROR syntax is GETSMSCOUNT|BOXTYPE|IDOFMESSAGETOFETCHFROM", getOsVar("*GETSMSCOUNT|inbox"));

		Robolectric.buildContentProvider(SmsStore.class).create("sms");
		// The count fetches rows with _id above the given id, sorted by _id, as the recorded query
		// shows.
		assertEquals("3", getOsVar("*GETSMSCOUNT|inbox|0"));
		assertEquals("content://sms/inbox _id > 0 _id", SmsStore.asked);
		// Indexes count from 0 into the fetched rows, so 1 is the second row; 3 of 3 rows is out
		// of range, and a non-number is rejected.
		assertEquals("2|+200|second", getOsVar("*GETSMSFROMSTORE|1"));
		assertEquals("3|+300|", getOsVar("*getsmsfromstore|2"));
		assertEquals("*ERROR invalid index 3/3", getOsVar("*GETSMSFROMSTORE|3"));
		assertEquals("*ERROR invalid index x", getOsVar("*GETSMSFROMSTORE|x"));
		assertEquals("*ERROR syntax is GETSMSFROMSTORE|INDEX(1,2,...)", getOsVar("*GETSMSFROMSTORE"));
		// A bare GETSMSCOUNT still answers 3, and the recorded query is unchanged.
		assertEquals("3", getOsVar("*GETSMSCOUNT"));
		assertEquals("content://sms/inbox _id > 0 _id", SmsStore.asked);

		// A failed fetch reports the exception text and drops the earlier rows, so FROMSTORE again
		// errors as if COUNT never ran.
		Robolectric.buildContentProvider(LockedSmsStore.class).create("sms");
		assertEquals("*ERROR fetching messages from inbox:java.lang.SecurityException: no READ_SMS",
				getOsVar("*GETSMSCOUNT|inbox|0"));
		assertEquals("*ERROR GETSMSCOUNT hasnt been called yet", getOsVar("*GETSMSFROMSTORE|0"));
	}

	@Test
	public void findActivityBothForms() {
		String pkg = "com.lansavik.apps.qxmobilecrm";
		// The package and activity are given either after a space and comma or between pipes; the
		// activity name must be fully qualified; without one the syntax error comes back.
		assertEquals("1", getOsVar("*FINDACTIVITY " + pkg + "," + pkg + ".GMainActivity"));
		assertEquals("0", getOsVar("*FINDACTIVITY " + pkg + "," + pkg + ".NoSuchActivity"));
		assertEquals("1", getOsVar("*FINDACTIVITY|" + pkg + "|com.lanrera.activity.GWebViewActivity"));
		assertEquals("0", getOsVar("*FINDACTIVITY|" + pkg + "|com.lanrera.activity.NoSuchActivity"));
		assertTrue(getOsVar("*FINDACTIVITY " + pkg).startsWith("*ERROR syntax is getosvar(\"*FINDACTIVITY package,"));
		assertTrue(getOsVar("*FINDACTIVITY|" + pkg).startsWith("*ERROR syntax is getosvar(\"*FINDACTIVITY package,"));
	}
}
