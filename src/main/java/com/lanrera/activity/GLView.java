/*
 * Hosts the GoDB runtime on OpenGL ES 2 devices. When the surface is first created, it builds the
 * GoDBWrap from the activity's screen size, app path and device string, makes the activity its
 * host and starts it.
 */
package com.lanrera.activity;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.lanrera.embedbrow.GoDBWrap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The screen on OpenGL ES 2 devices: the GoDB runtime renders into this surface, once it exists.
 */
public class GLView extends GLSurfaceView {

	public GLView(Context context, final GoDBVMActivity activity) {
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(new Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				// The gWrap check means a recreated surface, or a runtime already running, does
				// not start a second one.
				if (GoDBVMActivity.gWrap == null) {
					GoDBWrap wrap = new GoDBWrap(activity.godbW, activity.godbH, activity.appPath, activity.deviceStr, true);
					wrap.setGoDBIfc(activity);
					GoDBVMActivity.gWrap = wrap;
					wrap.startGoDB();
				}
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
				GLES20.glViewport(0, 0, width, height);
			}

			public void onDrawFrame(GL10 gl) {
			}
		});
		// Frames are drawn only when a render is requested.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
}
