/*
 * Wraps a native engine for Android and relays calls in both directions. The constructor creates
 * two RGB_565 bitmaps of the start size unless OpenGL is used. startGoDB runs the native engine on
 * its own thread, with a 2 MB stack, until the native call returns. Native code calls the *CB
 * methods, and each one forwards to the GoDBIface set by setGoDBIfc, so that interface must be set
 * before starting or events are dropped. Key, touch and notification input goes the other way
 * through the native methods.
 */
package com.lanrera.embedbrow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

public class GoDBWrap implements Runnable{
	/**
	 * Surface handed to the native engine, which draws into it; setScrParams replaces it on each
	 * call, and it stays null in OpenGL mode.
	 */
	public Bitmap mBitmap = null;
	/**
	 * Backing bitmap of canvas; paintCB copies mBitmap into it before telling the listener.
	 */
	public Bitmap mBitmapCopy = null;
	public Canvas canvas = new Canvas();
	/**
	 * Read by notification senders and passed as the first argument of postNotify.
	 */
	public int tbc = 0;
	/**
	 * Start size given to the engine; newWidth and newHeight hold the latest size from resizeCB.
	 */
	int width = 0, height = 0;
	String bdbFullPath = null;
	/**
	 * True only while run is inside the native startGoDB call; stopGoDB also clears it after the
	 * join.
	 */
	boolean isGoDBRunning = false;
	GoDBIface ifc = null;
	String deviceStr = null;
	boolean useOpenGL = false;
	Matrix matrix = new Matrix();
	Paint paint = new Paint();
	Thread runner = null;

	ThreadGroup group = new ThreadGroup("GoDBThreadGroup");
	/**
	 * 2097152 bytes is 2 MB, requested as the engine thread's stack size; the Thread constructor
	 * treats it as a hint.
	 */
	final long STACK_SIZE = 2097152;

	Rect src = new Rect();
	Rect dst = new Rect();
	int newWidth, newHeight;

	public GoDBWrap(int w, int h, String bdbFullPath, String dev, boolean opengl){
		this.width = w;
		this.height = h;
		// Starting equal to the original size keeps the ratios in paintCB at 1:1 until a resize
		// arrives.
		this.newWidth = this.width;
		this.newHeight = this.height;
		this.bdbFullPath = bdbFullPath;
		deviceStr = dev;
		useOpenGL = opengl;

		// Called after useOpenGL is assigned, because setScrParams skips bitmap creation when that
		// flag is set.
		setScrParams(w, h);

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
	}

	/**
	 * Returns the new engine surface, or null in OpenGL mode, and rebinds canvas to the new copy
	 * so later paints land in it.
	 */
	public Bitmap setScrParams(int w, int h){
		// no bitmaps are used when rendering through OpenGL
		if (useOpenGL) return null;
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		mBitmapCopy = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		canvas.setBitmap(mBitmapCopy);
		return mBitmap;
	}

	public void log(String msg){
		Log.i("GoDB", msg);
	}

	/*
			ifcs to be called outside... via activity
	 */

	public void setGoDBIfc(GoDBIface aifc){
		ifc = aifc;
	}

	/**
	 * Does nothing once run has flagged the engine as running; otherwise starts a new thread in
	 * the shared group.
	 */
	public void startGoDB(){
		if (!isGoDBRunning){
			Log.d("GoDB", "Setting Stack size to " + STACK_SIZE);
			runner = new Thread(group, this, "GoDBMainThread", STACK_SIZE);
			runner.start();
			Log.d("GoDB", "Set Stack size to " + STACK_SIZE);
		}
	}

	@Override
	public void run(){
		if (!isGoDBRunning){
			isGoDBRunning = true;
			// Blocks this thread for the engine's whole life; mBitmap is null here in OpenGL mode.
			startGoDB(mBitmap, bdbFullPath, width, height, 0, deviceStr);
			isGoDBRunning = false;
		}
	}
	
	/**
	 * Asks the engine to exit, then joins the runner thread, retrying after an interrupt, and
	 * sleeps 100 ms after every attempt; returns the exitGoDB code.
	 */
	public int stopGoDB(){
		int responseCode = exitGoDB(0);
		boolean retry = true;
		while (retry){
			try {
				log("Waiting for GoDB thread to join ");
				if(runner!=null)
					runner.join();
				runner = null;
				log("GoDB thread joined " );
				retry = false;
			} catch (InterruptedException ignore) {
			}
			try {
				Thread.sleep(100);
			} catch (Exception ignore) {
			}
		}
		isGoDBRunning = false;
		log("GoDB exited successfully ");
		return responseCode;
	}
	
	
	/*
		ifcs to be called from here... and pass on the messages
	 */

	public void onGoDBKeyDown(int k){
		handleKey(k);
	}

	public void onGoDBTouch(int a, int b, int c){
		handleTouch(a, b, c);
	}

	public void paintCB(final int tbc, final int x, final int y, final int w, final int h){ //callback
		if (ifc == null){
			Log.e("GoDB", "GoDBWrap's setGoDBIfc not set, so ignoring onGoDBPaint");
			return;
		}
		if (useOpenGL) {
			// OpenGL mode does no bitmap work and only forwards the region.
			ifc.onGoDBPaint(tbc, x, y, w, h);
		}else{
			//scale content to updated canvas sizes
			dst.left = (width*x)/newWidth;
			dst.top = (height*y)/newHeight;
			dst.right = (width*(x+w))/newWidth;
			dst.bottom = (height*(y+h))/newHeight;
			src.set(x, y, x+w, y+h);
			// Copies the whole engine bitmap into the copy through matrix, which is never changed
			// here, before the listener is told.
			canvas.drawBitmap(mBitmap, matrix, paint);
			ifc.onGoDBPaint(tbc, x, y, w, h);
		}
	}

	protected void initCB(){
		if (ifc == null){
			Log.e("GoDB", "GoDBWrap's initCB not set, so ignoring initCB");
			return;
		}
		ifc.onGoDBInit();
	}

	protected void closeCB(){
		if (ifc == null){
			Log.e("GoDB", "GoDBWrap's closeCB not set, so ignoring closeCB");
			return;
		}
		ifc.onGoDBExit();
	}

	protected void setOsVarCB(String vname, byte[] vval){
		if (ifc == null){
			Log.e("GoDB", "GoDBWrap's setOsVarCB not set, so ignoring setOsVarCB");
			return;
		}
		ifc.onGoDBSetOsVar(vname, vval);
	}

	protected String getOsVarCB(String vname){
		if (ifc == null){
			Log.e("GoDB", "GoDBWrap's getOsVarCB not set, so ignoring getOsVarCB");
			// Gives an empty string instead of null when no listener is set.
			return "";
		}
		return ifc.onGoDBGetOsVar(vname);
	}

	protected void messageBoxCB(String title, String message, int isConfirmBox){
		if (ifc == null){
			Log.e("GoDB", "GoDBWrap's messageBoxCB not set, so ignoring messageBoxCB");
			return;
		}
		ifc.onGoDBMessageBox(title, message, isConfirmBox);
	}

	protected void playSoundCB(String vval){
		if (ifc == null){
			Log.e("GoDB", "GoDBWrap's playSoundCB not set, so ignoring playSoundCB");
			return;
		}
		ifc.onGoDBPlaySound(vval);
	}
	
	protected void keyboardCB(final int hideShow){
		if (ifc == null){
			Log.e("GoDB", "GoDBWrap's onKeyboardHideShow not set, so ignoring onKeyboardHideShow");
			return;
		}
		ifc.onKeyboardHideShow(hideShow);
	}
	
	protected Bitmap resizeCB(int w, int h){
		if (ifc == null){
			Log.e("GoDB", "GoDBWrap's resizeCB not set, so ignoring resizeCB");
			return null;
		}
		//create new orig mBitmap and mBitmapCopy
		newWidth = w;
		newHeight = h;
		Bitmap rBmp = setScrParams(w, h);
		ifc.onResizeScreen(w, h);
		return rBmp;
	}
	
	protected void sendMessageCB(String vname, String vval, int phase){
		if (ifc == null){
			Log.e("GoDB", "GoDBWrap's sendMessageCB not set, so ignoring sendMessageCB");
			return;
		}
		ifc.onSendSmsMessage(vname, vval, phase);
	}
	
	protected int gpsListenerCB(int action, String vval){
		if (ifc == null){
			Log.e("GoDB", "GoDBWrap's gpsListenerCB not set, so ignoring gpsListenerCB");
			// Reports 0 when no listener is set.
			return 0;
		}
		return ifc.onGPSListener(action, vval);
	}
	
	protected void nativeDialogUrlCB(String vname, String vval){
		if (ifc == null){
			// Dropped without logging, unlike the other callbacks.
			return;
		}
		ifc.onNativeDialogUrlCB(vname, vval);
	}
	
	protected void nativeUploadHTTPFileCB(String tPath, String QueryString, String LocalFile, String FileName, byte[] Buffer, int BufSize, int ExternalFile, int UseThread, String RequestHeaders, String ResponseHeader, int ResponseHeaderSize){
		if (ifc == null){
			return;
		}
		// The buffer is forwarded only when LocalFile is null.
		ifc.onNativeUploadHTTPFileCB(tPath, QueryString, LocalFile, FileName, (LocalFile != null ? null: Buffer), RequestHeaders);
	}
	
	protected void nativeDownloadHTTPFileCB(String tPath, String QueryString, int QueryStringLen, String LocalFile, int SaveLocation, int SupressUI, String RequestHeaders, int UseThread, String ResponseHeader, int ResponseHeaderSize, byte[] RetBuf, int RetBufSize){
		if (ifc == null){
			return;
		}
		// Only the path, query, local file and request headers are forwarded.
		ifc.onNativeDownloadHTTPFileCB(tPath, QueryString, LocalFile, RequestHeaders);
	}
	/////////////////////////////////////////////////////
	//JNI stubs to be pointed to GoDB Library
	////////////////////////////////////////////////////
	//iFaces for event notifications
	public native void postNotify(int TBC, int code, int subCode, String from, String data);
	public native String getConfigVar(int code, int subCode);
	protected native int startGoDB(Bitmap surface, String BDBName, int width, int height, int openGL, String deviceStr);
	protected native int exitGoDB(int flag);
	//handlers...
	protected native void handleKey(int k);
	protected native void handleTouch(int a, int b, int c);
}
