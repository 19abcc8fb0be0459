package com.lanrera.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.lanrera.embedbrow.GUtils;

/**
 * The app's own camera screen (*showcamerapreviewint): a full-screen preview; a tap takes a JPEG
 * into the file named by gImageSaveName of the running GoDBVMActivity and finishes with RESULT_OK.
 * Back, or a camera that fails, finishes with RESULT_CANCELED.
 */
public class GCameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {

	protected Camera camera;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		// Needed by the camera preview before Android 3.0.
		preview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		preview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (camera != null)
					camera.takePicture(null, null, GCameraActivity.this);
			}
		});
		setContentView(preview);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			Log.e("GoDB", "GCameraActivity: camera " + e);
			releaseCamera();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null)
			camera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	public void onPictureTaken(byte[] data, Camera cam) {
		setResult(GUtils.writeToFile(GUtils.godbActivity.gImageSaveName, data) ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
