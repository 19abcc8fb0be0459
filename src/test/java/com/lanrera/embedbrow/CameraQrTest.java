/*
 * Exercises the app's QR and camera requests under Robolectric. Each test sets an os variable
 * through the runtime bridge and checks which activity the app asked to start for a result. It
 * then builds that activity, lets it finish, feeds its result back to the main activity, and waits
 * for the notification the app posts in reply. started and play are used as a pair: started takes
 * the pending start request, and play runs that activity and returns its result.
 */
package com.lanrera.embedbrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.client.android.CaptureActivity;
import com.lanrera.activity.GCameraActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;

public class CameraQrTest extends GoDBTestCase {

	/** The next activity the app started for result, with its code and class checked. */
	Intent started(int requestCode, Class<?> cls) {
		// Each call consumes the oldest pending request, so a second call sees the next start
		// rather than the same one.
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, next.requestCode);
		// A null cls skips the class check for implicit intents, such as the camera capture
		// intent, which have no component to compare.
		if (cls != null)
			assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		return next.intent;
	}

	/** Builds the started activity as Android would, lets act finish it, hands its result back. */
	<T extends Activity> void play(Class<T> cls, Intent intent, java.util.function.Consumer<T> act) {
		// setup() runs the whole create, start and resume sequence, so the activity does its work
		// just as it would when launched.
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		if (act != null)
			act.accept(a);
		// The activity must finish itself during setup or during act; otherwise no result is set
		// and the main activity would never be answered.
		assertTrue(a.isFinishing());
		// Passing the same intent lets the shadow match it to its request code and call the main
		// activity's onActivityResult with the code and data the finished activity set.
		shadowOf(activity).receiveResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	@Test
	public void qrEncodeThenScanOrBlankFrame() throws Exception {
		// The encode request is expected to write a QR image of "hello" to _scan.png in the app's
		// data directory, and the first scan reads that image.
		setOsVar("*qrscan_encode", "hello");
		File png = new File(activity.getFilesDir().getParent(), "_scan.png");
		File blank = new File(activity.getCacheDir(), "blank.png");
		try (FileOutputStream out = new FileOutputStream(blank)) {
			// createBitmap starts every pixel at zero, so this PNG holds no code for the scanner
			// to find.
			Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try {
			// the scanner's frame: the encoded image, then a blank one
			System.setProperty("zxing.frame", png.getPath());
			setOsVar("*qrscan_all", "1");
			// No act is needed because the capture activity decodes its frame and finishes on its
			// own, answering request code 2000.
			play(CaptureActivity.class, started(2000, CaptureActivity.class), null);
			// The decoded result arrives as format and text joined by "|".
			waitForNotify(2000, 1, "qrscan_all", "QR_CODE|hello");

			System.setProperty("zxing.frame", blank.getPath());
			setOsVar("*qrscan_all", "1");
			play(CaptureActivity.class, started(2000, CaptureActivity.class), null);
			// A frame with nothing to decode is reported as "cancelled" instead of as a result.
			waitForNotify(2000, 2, "qrscan_all", "cancelled");
		} finally {
			// Cleared in finally so the frame path cannot leak into later tests running in the
			// same JVM.
			System.clearProperty("zxing.frame");
		}
	}

	@Test
	public void ownCameraTakesThePictureOrBackCancels() {
		File photo = new File(activity.getCacheDir(), "photo.jpg");
		// The path set here is where the app's own camera activity must write the photo; it
		// answers request code 0.
		setOsVar("*showcamerapreviewint", photo.getPath());
		play(GCameraActivity.class, started(0, GCameraActivity.class), cam -> {
			// The preview is the first child of the activity's content view.
			SurfaceView preview = (SurfaceView) ((ViewGroup) cam.findViewById(android.R.id.content)).getChildAt(0);
			// the device creates the preview surface, then the user taps it
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
			// Robolectric's fake holder never creates a surface by itself, so each registered
			// callback is called by hand before a 640x480 size change is sent.
			for (SurfaceHolder.Callback cb : holder.getCallbacks())
				cb.surfaceCreated(holder);
			holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 480);
			// Nothing may be written before the tap; the tap is what takes the picture and
			// finishes the activity.
			assertFalse(photo.exists());
			preview.performClick();
		});
		assertTrue(photo.exists());
		waitForNotify(200, 1, "picture_status", "success");

		setOsVar("*showcamerapreviewint", photo.getPath());
		// Back finishes without a picture, so the result code is RESULT_CANCELED (0), which the
		// app reports as " Status Code 0".
		play(GCameraActivity.class, started(0, GCameraActivity.class), cam -> cam.onBackPressed());
		waitForNotify(200, 2, "picture_status", " Status Code 0");
	}

	@Test
	public void cameraAppTakesThePictureWhenInstalled() throws Exception {
		File photo = new File(activity.getCacheDir(), "shots/photo.jpg");
		setOsVar("*showcamerapreview", photo.getPath());
		// Until some activity resolves ACTION_IMAGE_CAPTURE, the request starts nothing and only
		// posts the unsupported-feature notice.
		waitForNotify(200, 2, "picture_status", " This device does not support this feature");

		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		// Implicit starts resolve only through filters that carry CATEGORY_DEFAULT, so without
		// this category the fake camera would not be found.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
		// Android 11+ has the media store scan the file: output of an app targeting < 30 and passes its Uri on
		final Uri stored = Uri.parse("content://media/external/images/media/1");
		final String[] scanned = new String[1];
		// The fake media store records the path handed to call() and returns a content Uri under
		// EXTRA_STREAM, which is what the app is expected to pass to the camera.
		ContentProvider media = new ContentProvider() {
			public Bundle call(String method, String arg, Bundle extras) {
				scanned[0] = arg;
				Bundle b = new Bundle();
				b.putParcelable(Intent.EXTRA_STREAM, stored);
				return b;
			}
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		// attachInfo binds the provider to the media authority before the resolver registration
		// below routes calls to it.
		media.attachInfo(activity, info);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
		setOsVar("*showcamerapreview", photo.getPath());
		// The capture intent is implicit, so no class is checked.
		Intent capture = started(0, null);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertEquals(photo.getPath(), scanned[0]);
		// The output target is the content Uri from the media store, not a file Uri of the photo
		// path.
		assertEquals(stored, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The app has to create the missing "shots" directory before launching the camera.
		assertTrue(photo.getParentFile().isDirectory());
		// The camera returns RESULT_OK with no data intent, and the app still reports success
		// because the picture went to EXTRA_OUTPUT.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		waitForNotify(200, 1, "picture_status", "success");
	}
}
