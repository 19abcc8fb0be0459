// Stand-in for ZXing's Barcode Scanner CaptureActivity (com.google.zxing.client.android), which is
// not served by any registry. It has no camera: its frame is the image file named by the system
// property "zxing.frame" (default: capture_frame.png in the app's files folder). It hands the QR
// work to the served com.google.zxing:core and answers as the scanner does: RESULT_OK with the
// extras SCAN_RESULT and SCAN_RESULT_FORMAT, or RESULT_CANCELED when there is no frame or no code.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

public class CaptureActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String frame = System.getProperty("zxing.frame", new File(getFilesDir(), "capture_frame.png").getPath());
		Bitmap bitmap = BitmapFactory.decodeFile(frame);
		setResult(RESULT_CANCELED);
		if (bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			try {
				Result result = new MultiFormatReader().decode(
						new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
				Intent intent = new Intent();
				intent.putExtra("SCAN_RESULT", result.getText());
				intent.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
				setResult(RESULT_OK, intent);
			} catch (ReaderException e) {
				Log.i("GoDB", "CaptureActivity: no code in " + frame);
			}
		} else
			Log.i("GoDB", "CaptureActivity: no frame at " + frame);
		finish();
	}
}
