/*
 * Static helpers for the GoDB host: asset and file copying, literal splitting and escape decoding,
 * hex conversion, SMS store reads, status-bar notifications, shared preferences and capability
 * checks. context and godbActivity are process-wide references set by handleContext and
 * handleGoDBActivity, which other classes read. Notifications take their shape from the flags of
 * GoDBVMActivity. Push messages that arrive while no runtime runs wait in the GoDBPrefs
 * preferences until postPendingNotifications hands them to a GoDBWrap.
 */
package com.lanrera.embedbrow;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.lanrera.activity.GoDBVMActivity;
import com.lansavik.apps.qxmobilecrm.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Helpers shared by the activities, threads and services of the GoDB host.
 */
public class GUtils {
	/**
	 * Shared by every caller in the process, so the last handleContext call wins.
	 */
	public static Context context = null;
	public static GoDBVMActivity godbActivity = null;
	/**
	 * Raised before each post, so the first notification gets id 1 and each later one gets a new
	 * id instead of replacing the previous one.
	 */
	static int notificationId = 0;

	public static void handleContext(Context ctx) {
		context = ctx;
	}

	public static void handleGoDBActivity(GoDBVMActivity activity) {
		godbActivity = activity;
	}

	public static boolean detectOpenGLES20(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is ES 2.0 and
		// any later version passes too.
		return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
	}

	/**
	 * Copies every asset file into folder and returns the name of the .bdb among them, or null.
	 */
	public static String extractResources(AssetManager assets, String folder) {
		String bdbName = null;
		try {
			new File(folder).mkdirs();
			// Only the top level of the assets is listed; subfolders are not walked.
			String[] names = assets.list("");
			for (int i = 0; i < names.length; i++) {
				InputStream in;
				try {
					in = assets.open(names[i]);
				} catch (Exception e) {
					continue; // a folder
				}
				File file = new File(folder, names[i]);
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				copy(in, out);
				in.close();
				out.close();
				// The match ignores case, and when several .bdb files are listed the last one
				// wins.
				if (names[i].toLowerCase().endsWith(".bdb"))
					bdbName = names[i];
			}
		} catch (Exception e) {
			// A failure ends the copy; files already written stay, and the .bdb found so far is
			// returned.
			e.printStackTrace();
		}
		return bdbName;
	}

	static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buf = new byte[8192];
		int rd;
		// read returns -1 at end of stream, which ends the loop; neither stream is closed here.
		while ((rd = in.read(buf)) > 0)
			out.write(buf, 0, rd);
	}

	public static String locateExtractedFileByType(String folder, String ending) {
		File[] files = new File(folder).listFiles();
		// listFiles gives null when folder is missing or is not a directory, which leads to the
		// null return.
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// The first regular file whose name ends with ending wins, case ignored; listFiles
				// order is not sorted, so with several matches the one picked can vary.
				if (files[i].isFile() && files[i].getName().toLowerCase().endsWith(ending.toLowerCase()))
					return files[i].getAbsolutePath();
			}
		}
		return null;
	}

	public static byte[] getFileContent(String path) {
		try {
			InputStream in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			// Any read failure, including a missing file, gives null instead of an exception.
			return null;
		}
	}

	/**
	 * Overwrites path; false when the file can't be opened or written.
	 */
	public static boolean writeToFile(String path, byte[] data) {
		try {
			OutputStream out = new FileOutputStream(path);
			out.write(data);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Splits text on the literal delimiter, keeping every field: "*GETSMSCOUNT|inbox|120" gives
	 * "*GETSMSCOUNT", "inbox", "120".
	 */
	public static String[] csv2Array(String text, String delimiter) {
		// Quoting makes the delimiter literal, so "|" is not a regex alternation; limit -1 keeps
		// trailing empty fields, so "a||" gives "a", "", "" and "" gives one empty field.
		return text.split(Pattern.quote(delimiter), -1);
	}

	public static String replace(String text, String from, String to) {
		return text.replace(from, to);
	}

	public static boolean isInteger(String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static int toInt(String text) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			// -1 for null or non-numeric text, which callers can't tell apart from a real -1.
			return -1;
		}
	}

	public static boolean isDeviceRooted(Context ctx) {
		// Builds signed with test keys count as rooted without checking any file.
		if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
			return true;
		String[] places = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
				"/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk" };
		for (int i = 0; i < places.length; i++) {
			if (new File(places[i]).exists())
				return true;
		}
		return false;
	}

	/**
	 * Messages of content://sms/box that match condition, in _id order, each as its fields joined
	 * by '|'; null with the reason in errorBuf when the store can't be read.
	 */
	public static ArrayList<String> getSMSFromStore(Context ctx, String box, String condition, StringBuffer errorBuf) {
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(Uri.parse("content://sms/" + box), null, condition, null, "_id");
			if (c == null) {
				errorBuf.append("no SMS store for " + box);
				return null;
			}
			ArrayList<String> list = new ArrayList<String>();
			while (c.moveToNext()) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < c.getColumnCount(); i++) {
					if (i > 0)
						sb.append('|');
					String v = c.getString(i);
					// Null columns become empty fields, so each row keeps one field per column.
					sb.append(v == null ? "" : v);
				}
				list.add(sb.toString());
			}
			return list;
		} catch (Exception e) {
			errorBuf.append(e.toString());
			return null;
		} finally {
			// The cursor is closed on every path, the error returns included.
			if (c != null)
				c.close();
		}
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
			sb.append(String.format("%02x", bytes[i] & 0xff));
		return sb.toString();
	}

	public static byte[] hexToBytes(String hex) {
		// Two characters per byte: an odd last character is dropped, and a non-hex pair throws
		// NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/**
	 * Turns the escapes \n, \r, \t, \\ and \xHH of the runtime's text into the bytes they stand
	 * for; any other byte stays as it is.
	 */
	public static byte[] getDescapedStringData(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i++) {
			// Any byte that isn't a backslash, and a backslash in last place, is copied as it is.
			if (data[i] != '\\' || i + 1 >= data.length) {
				out.write(data[i]);
				continue;
			}
			byte n = data[i + 1];
			if (n == 'n' || n == 'r' || n == 't' || n == '\\') {
				out.write(n == 'n' ? '\n' : n == 'r' ? '\r' : n == 't' ? '\t' : '\\');
				i++;
			} else if ((n == 'x' || n == 'X') && i + 3 < data.length && toHex(data[i + 2], data[i + 3]) >= 0) {
				out.write(toHex(data[i + 2], data[i + 3]));
				// Skips the x and both digits; the loop's own i++ moves past the backslash.
				i += 3;
			} else
				out.write(data[i]);
		}
		return out.toByteArray();
	}

	static int toHex(byte hi, byte lo) {
		int h = Character.digit(hi, 16), l = Character.digit(lo, 16);
		// Character.digit accepts either case; -1 marks a non-hex pair so that the caller copies
		// the backslash instead.
		return (h < 0 || l < 0) ? -1 : h * 16 + l;
	}

	public static String convertDateTime(Date date) {
		// Locale.ENGLISH keeps the digits ASCII whatever the device locale, and HH gives 24-hour
		// time.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date);
	}

	/**
	 * A status-bar notification with the app's icon, shaped by the notification flags of
	 * GoDBVMActivity.
	 */
	public static void gCreateNotification(Context ctx, String title, String message) {
		Intent intent = new Intent();
		// Without either flag the content intent stays an empty Intent.
		if (GoDBVMActivity.launchOnNotification || GoDBVMActivity.bringApptoForeground) {
			intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (GoDBVMActivity.bringApptoForeground)
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		// Each enabled flag ORs in one system default; with none set, the notification has no
		// sound, lights or vibration.
		int defaults = 0;
		if (GoDBVMActivity.playSoundOnNotification)
			defaults |= Notification.DEFAULT_SOUND;
		if (GoDBVMActivity.lightsOnNotification)
			defaults |= Notification.DEFAULT_LIGHTS;
		if (GoDBVMActivity.vibrateOnNotification)
			defaults |= Notification.DEFAULT_VIBRATE;
		Notification n = new Notification.Builder(ctx)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(title)
				.setContentText(message)
				.setTicker(message)
				.setWhen(System.currentTimeMillis())
				.setDefaults(defaults)
				.setContentIntent(PendingIntent.getActivity(ctx, 0, intent, 0))
				.setAutoCancel(!GoDBVMActivity.addToNotificationBar)
				.setOngoing(GoDBVMActivity.addToNotificationBar)
				.build();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(++notificationId, n);
	}

	static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences("GoDBPrefs", Context.MODE_PRIVATE);
	}

	public static void handleSharedPref(Context ctx, String key, String value) {
		// commit writes synchronously, so a getSharedPref that follows sees the value.
		prefs(ctx).edit().putString(key, value).commit();
	}

	public static String getSharedPref(Context ctx, String key) {
		// Missing keys read as "", never null, which postPendingNotifications relies on.
		return prefs(ctx).getString(key, "");
	}

	/**
	 * Posts the messages that arrived while no runtime ran, in order, as 230/1, then clears them.
	 */
	public static void postPendingNotifications(Context ctx, GoDBWrap gWrap) {
		String pending = getSharedPref(ctx, "pending_notifications");
		if (pending.length() == 0)
			return;
		// Cleared before posting, so a second call does not post the same messages again.
		handleSharedPref(ctx, "pending_notifications", "");
		String[] msgs = csv2Array(pending, "\u00fe");
		for (int i = 0; i < msgs.length; i++) {
			// Empty fields, such as the one after a trailing delimiter, are skipped.
			if (msgs[i].length() > 0)
				gWrap.postNotify(gWrap.tbc, 230, 1, "notification_received", msgs[i]);
		}
	}

	public static boolean isValidJSON(String text) {
		try {
			// The object form is tried first, then the array form; plain values such as "1" give
			// false.
			new JSONObject(text);
			return true;
		} catch (Exception e) {
		}
		try {
			new JSONArray(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Push registration needs Android 2.2 and the Google services framework on the device.
	 */
	public static boolean checkForGCMCapability(Activity activity, StringBuffer sb) {
		// SDK_INT 8 is Android 2.2.
		if (Build.VERSION.SDK_INT < 8) {
			sb.append("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
			return false;
		}
		try {
			// getPackageInfo throws when the package is not installed.
			activity.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
		} catch (Exception e) {
			sb.append("Device does not have package com.google.android.gsf");
			return false;
		}
		return true;
	}
}
