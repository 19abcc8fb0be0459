/*
 * Hosts a native engine loaded from the ggodb library and serves as its Android side through the
 * GoDBIface callbacks. Device data is returned as strings, and events go back to the engine
 * through the static gWrap with postNotify. Most requests arrive as named variables in
 * onGoDBSetOsVar and onGoDBGetOsVar, whose names fixOsVar normalises first. Setters that need the
 * UI thread pack a Bundle into a Message for GoDBHandler, which picks its action from the keys the
 * Bundle holds. Touch, key, lifecycle, location and activity-result events are turned into engine
 * coordinates and codes. Worker threads carry uploads, downloads, folder monitoring and Bluetooth
 * reads, and onDestroy stops and joins them.
 */
package com.lanrera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.SimpleAdapter;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanrera.embedbrow.GUtils;
import com.lanrera.embedbrow.GoDBIface;
import com.lanrera.embedbrow.GoDBWrap;
import com.lanrera.notifications.GRegisterToSyncServer;
import com.lanrera.security.GPKBS2;
import com.google.android.gcm.GCMRegistrar;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.encode.QRCodeEncoder;
import com.lansavik.apps.qxmobilecrm.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Implements LocationListener so the activity itself can be handed to requestLocationUpdates, both
 * in onResume and in GoDBHandler's START branch.
 */
public class GoDBVMActivity extends Activity implements GoDBIface,LocationListener {
  /**
   * Built with the activity as both context and target. Every UI-bound request from onGoDBSetOsVar
   * and the other callbacks becomes a Message here, so the work runs on the looper of the thread
   * that constructed the activity.
   */
  private GoDBHandler gHandler = new GoDBHandler(this, this);
  /**
   * Holds variables whose names start with "**", stored under the name as fixOsVar left it, with
   * case kept, and read back by onGetProperty.
   */
  private Properties gprops = new Properties();
  /**
   * Static, so GoDBHandler and the dialog listeners can reach it without the activity. It is set
   * outside this class and cleared in onDestroy, and most callers test it for null first.
   */
  public static GoDBWrap gWrap = null;
  final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  /**
   * Returned for *PLATFORM. onCreate sets it to "Android" plus width, "X" and height, for example
   * "Android720X1280", and *deviceresolution can replace it with any non-empty value.
   */
  protected String deviceStr="Android";
  /**
   * Set true in onCreate and onResume, and false in onPause and onDestroy.
   */
  public static boolean isActive = false;
  public static boolean useOpenGL = false;
	/**
	 * Notification options, each set by its own key in onGoDBSetOsVar, where "1" means true and
	 * any other value means false. They are static, so they keep their values after this instance
	 * is gone.
	 */
	public static  boolean launchOnNotification = false;
	public static boolean  bringApptoForeground = false;
	public static boolean  addToNotificationBar = false;
	public static boolean  playSoundOnNotification = false;
	public static boolean  lightsOnNotification = false;
	public static boolean  vibrateOnNotification = false;
	/**
	 * Unlike the flags above, this one changes only for "1" or "0". Any other value leaves it as
	 * it was.
	 */
	public static boolean  useDevelCert = false;
	/**
	 * Background upload settings, set by *bgupldurl and *bgfoldertomonitor. shouldMonitorBgFolder
	 * is the run flag that *bgupldstart, *bgupldstop and onDestroy set or clear around the upload
	 * thread.
	 */
	static String backGroundUploadUrl = "";
	static String backGroundFolderToMonitor = "";
	static boolean shouldMonitorBgFolder = false;
	/**
	 * Milliseconds, 5000 by default. *bgfoldermonitorintervalms replaces it only when its value
	 * parses as a long.
	 */
	static long bgMonitorIntervalMs = 5000;
	/**
	 * Set by *webviewzoom: "1" enables zoom, and any other value disables it.
	 */
	public static boolean webViewZoomEnable = false;
	
  
  /**
   * Engine path from the "bdbname" entry of the bundle in onCreate. *EXEDIR returns its directory
   * with a trailing slash, the QR encoder writes next to it, the list view gets it with ".db"
   * appended, and the web view gets it as is.
   */
  String appPath = "";
  /**
   * Guards godbW, godbH, sx and sy so that onResizeScreen updates all four as one step.
   */
  protected Object lock = new Object();
  /**
   * Engine surface size. It stays -1 until onResizeScreen runs in onCreate.
   */
  int godbW = -1;
  int godbH = -1;
  /**
   * Device pixels per engine pixel. Touch coordinates are divided by these, so a 1440-wide screen
   * with a 720-wide engine gives sx 2.0, and a tap at x 1000 reaches the engine as 500.
   */
  float sx = 1.0f;
  float sy = 1.0f;
  Dialog dialog;
  MediaPlayer player;
  BluetoothAdapter mBluetoothAdapter;
  /**
   * The connected RFCOMM socket, its two streams and the reader thread on its input. A successful
   * connect in GoDBHandler sets them together, and cleanUpBT tears them down together.
   */
  BluetoothSocket btSocket = null;
  OutputStream btOutputStream = null;
  InputStream btInputStream = null;  
  BtThreadReader btReader = null;
  /**
   * Stays false when the native library fails to load. onCreate then shows an error dialog instead
   * of building the view.
   */
  static boolean isLoaded = false;
  
  static {
    // The UnsatisfiedLinkError is caught rather than thrown, so the class still loads when the
    // package lacks the library for the device's processor.
    try {
      System.loadLibrary("ggodb");
      isLoaded = true;
    } catch (UnsatisfiedLinkError e) {
      e.printStackTrace();
    }
  }
  
  
	String packName = null;
	int deviceScrWidth;
	int deviceScrHeight;
	/**
	 * Filled from the default display in onCreate. Its density is also returned for
	 * *SCREENDENSITY.
	 */
	DisplayMetrics dm = new DisplayMetrics();
 	/**
 	 * onCreate creates exactly one of these: mGView when GUtils.detectOpenGLES20 returns true,
 	 * otherwise mView from the layout. useOpenGL records which one exists, and repaint and
 	 * keyboard code choose by it.
 	 */
 	GView mView;
	GLView mGView;
	
	long startTime = SystemClock.uptimeMillis();
	long endTime = SystemClock.uptimeMillis();  
	long dt = 0;
	int ctr = 0;
	int paintCount = 0;
	/**
	 * Set by *disablebk "1" and cleared by "0". Other values leave it unchanged.
	 */
	boolean shouldDisableBackKey = false;
	/**
	 * At most one of each worker runs. A new one is started only when the field is null or its
	 * thread has ended, and onDestroy interrupts and joins whichever is alive.
	 */
	private Thread bgFileUpldThread = null;
	Runnable bgUpldRunnable = new BgUpldRunnable(this);
	private NativeDownThread nativeDnldThread = null;
	
  /**
   * pm also marks whether a wake lock exists. setWakeLock creates both on the first enable and
   * drops both on disable.
   */
  PowerManager pm = null;	
  PowerManager.WakeLock wl = null;
  /**
   * Rows from the last *GETSMSCOUNT query. *GETSMSFROMSTORE indexes into this list, so the count
   * query has to come first.
   */
  ArrayList<String> smsResults = null;
  /**
   * Created by the first START request in GoDBHandler. While it is non-null, onResume re-registers
   * every provider in gpsProviders, and onPause removes them all.
   */
  LocationManager lm = null;
	/**
	 * Fix counter sent as the first field of each location record. onPause resets it to zero.
	 */
	int noOfGPSFixes = 0;
	/**
	 * Replaced by the third and fourth fields of a START command. The new values then apply to
	 * every provider that onResume re-registers.
	 */
	long minTime = 30*1000; //30 seconds
	float minDistance = 10; //10 metres
	ArrayList<String> gpsProviders = new ArrayList<String>();
	/**
	 * Target path for a camera capture, set just before GoDBHandler launches the camera.
	 */
	String gImageSaveName = "";
	/**
	 * Runs the deferred short-press and long-press runnables of onDetectLPTouchEvent.
	 */
	private Handler mPressHandler = new Handler();
	/**
	 * Launches the activities that #launchactivityforresult requests, with component, extra and
	 * result code carried in the message bundle.
	 */
	private ActHandler actHandler = new ActHandler(this);
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
  	
  	// When the library did not load, the dialog's Exit button finishes the activity. The setup
  	// below is skipped because it is guarded by the same flag, although super.onCreate still runs.
  	if(!isLoaded) {
  		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  	builder.setCancelable(true);
   		builder.setIcon(R.drawable.icon);
	  	builder.setTitle("GoDB Library Error");
   		builder.setMessage("Critical Error:: GoDB Shared Library module missing in the package for processor type " + System.getProperty("os.arch") + ". Make sure you have included this architecture in Android Loader, while packaging the app.");
   		builder.setInverseBackgroundForced(true);
 	  	builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
	   			public void onClick(DialogInterface dialog, int which) {
	   			dialog.dismiss();
		   		GoDBVMActivity.this.finish();
		   	  	}
	  		});
	  	AlertDialog alert = builder.create();
	  	alert.show();
	  	
	  }
    super.onCreate(savedInstanceState);
   
  if(isLoaded) {
    // The engine path comes from the "bdbname" entry of the bundle passed in.
    appPath = savedInstanceState.getString("bdbname");
  	// The no-title feature must be requested before setContentView, because Android rejects window
  	// features added after content is set.
  	requestWindowFeature(Window.FEATURE_NO_TITLE);    
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    // onResizeScreen has to run after the metrics are read, because it divides the device size by
    // the new size. Passing the screen size itself starts sx and sy at 1.0.
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    deviceScrWidth = dm.widthPixels;
    deviceScrHeight = dm.heightPixels;
    onResizeScreen(deviceScrWidth, deviceScrHeight);
    deviceStr = "Android" + deviceScrWidth + "X" + deviceScrHeight; 
   	GUtils.handleContext(this);
    GUtils.handleGoDBActivity(this);
    if(GUtils.detectOpenGLES20(this)) {
      useOpenGL = true;
      mGView = new  GLView(this, this);
      setContentView(mGView);
    }
    else {
    	setContentView(R.layout.main);
    	mView = findViewById(R.id.gview);
    	mView.setGActivity(this);
    }
     Log.d("GoDB", "onCreate called");
     isActive = true;
   }
  }


	/**
	 * Hands gWrap to GUtils.postPendingNotifications once the engine reports it is ready. Nothing
	 * happens while gWrap is null.
	 */
	public void onGoDBInit() {
      		if(gWrap!=null)
      			GUtils.postPendingNotifications(this,gWrap);
	}
	
	public void onConfigurationChanged(Configuration conf) {
		 super.onConfigurationChanged(conf);
	}
	
	@Override
	public void onBackPressed() {
			// super is not called, so back does not finish the activity here. It is sent to the
			// engine as key "back" under event 210, and the engine decides what to do.
			if(gWrap!=null)
   				gWrap.postNotify(gWrap.tbc,210,1,"skey","back");
	}
	
	
	
	/**
	 * Teardown runs in a fixed order. The engine is stopped first. Then the dialog is dismissed
	 * and queued handler messages are dropped, so none of them run against this instance. The
	 * player, Bluetooth and wake lock are released next. Each join is wrapped so that a failure
	 * does not skip the remaining threads.
	 */
	protected void onDestroy() {
		if(gWrap!=null) {
        	gWrap.stopGoDB();
       	}	
		if (dialog != null && dialog.isShowing())
		    dialog.dismiss();
		if(gHandler!=null)
		      gHandler.removeCallbacksAndMessages(null);
		
		
		cleanUpPlayer();
		cleanUpBT();
		setWakeLock(false);
		 super.onDestroy();
		 isActive = false;
		 gWrap = null;
		 
		 try {
		 	// join waits on the UI thread until each worker has ended, so a worker that ignores
		 	// its interrupt holds up onDestroy.
		 	if(bgFileUpldThread!=null && bgFileUpldThread.isAlive()) {
		 		shouldMonitorBgFolder = false;
		 		bgFileUpldThread.interrupt();
		 		bgFileUpldThread.join();
		 	}
		  }catch(Exception e){}
		
		 try {
		 	if(nativeDnldThread!=null && nativeDnldThread.isAlive()) {
		 		nativeDnldThread.interrupt();
		 		nativeDnldThread.join();
		 	}
		  }catch(Exception e){}		 
		 try {
		 	 if(upldFileThread!=null && upldFileThread.isAlive()) {
		 		upldFileThread.interrupt();
		 		upldFileThread.join();
		 	 }
		 }catch(Exception e){} 
		Log.d("GoDB", "onDestroy called");
	}
	
	/**
	 * Maps D-pad keys and enter to the engine's codes: right 21, left 20, up 23, down 24, and
	 * centre or enter 13. Any other code is returned unchanged, so an unmapped Android key code
	 * reaches the engine as it is.
	 */
	public int translateKey(int key){
			
			switch(key) {
				case KeyEvent.KEYCODE_DPAD_RIGHT: 
					key = 21;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					key = 20;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					key = 23;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					key = 24;
					break;
				
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:   
					key = 13;
					break;
		    }
			return key;
 	}
		
		
	@Override
	public boolean onKeyDown(final int keycode, KeyEvent e) {
		// *disablebk 1 swallows the back key.
		if(shouldDisableBackKey && keycode == KeyEvent.KEYCODE_BACK)
			return true;
		// Starts from the key's Unicode character. Values of 127 or more go to the system only.
		// Lower values, including 0 for keys with no character, are mapped and sent to the engine.
		int chr = Character.toChars(e.getUnicodeChar())[0];
		
		if(chr >= 127) {
			return super.onKeyDown(keycode, e); //let the os handle it;
		} else {
			// Some keys override the character: delete becomes 14, enter 13, home 18 and menu 1.
			// translateKey is consulted only when the character is 0 and the key is none of these.
			if(keycode == KeyEvent.KEYCODE_DEL)
				chr = 14;
			else if(keycode == KeyEvent.KEYCODE_ENTER)
				chr = 13;
			else if(keycode == KeyEvent.KEYCODE_HOME)
				chr = 18;
			else if(keycode == KeyEvent.KEYCODE_MENU)
				chr = 1;
			else if(chr == 0)
				chr = translateKey(e.getKeyCode());
		
			if(gWrap!=null) {
				// Left shift and search are not sent to the engine. Every key that gets this far
				// is still passed on to super afterwards, so system handling is kept.
				if(keycode!=KeyEvent.KEYCODE_SHIFT_LEFT && keycode!=KeyEvent.KEYCODE_SEARCH)
					gWrap.onGoDBKeyDown(chr);
			}
		}
		
		return super.onKeyDown(keycode, e);
			
	}	
	
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		// Key code 0 marks a character-string event. Its last character is turned into a real key
		// code so super can treat it as one key. A space becomes KEYCODE_SPACE, and a letter maps
		// by its place in the alphabet, so "b" gives KEYCODE_A + 1. Any other last character, or a
		// null or empty string, returns false.
		if(keyCode==0) {
			String allCharacters = event.getCharacters();
			if(allCharacters == null)
				return false;
			int numberOfCharacters = allCharacters.length();
			if(numberOfCharacters<1) 
				return false;
			char lastCharacter = allCharacters.charAt(numberOfCharacters-1);
			if(lastCharacter==' ') {
				keyCode = KeyEvent.KEYCODE_SPACE;
			}
			else if(Character.isLetter(lastCharacter)) {
				int positionOfLastCharacterWithinAlphabet = Character.toUpperCase(lastCharacter) - 'A';
				keyCode =  KeyEvent.KEYCODE_A + positionOfLastCharacterWithinAlphabet;
			}
			else
				return false;
		}
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}	
	
 	@Override
	public void onGoDBPaint(int tbc,int x, int y, int w, int h){
		if(gWrap!=null) {
			if(useOpenGL)
				mGView.requestRender();
			else
				mView.postInvalidate();
		}
	}

  @Override
	public void onGoDBExit() {
		finish();
	}

	/**
	 * Routes *list settings to static members of GListViewActivity, so they are stored without
	 * needing an instance. Matching ignores case, and a *list name that matches none of these is
	 * dropped.
	 */
	void handleOsVarForListView(String name,String val) {
		if(name.equalsIgnoreCase("*listtitle"))
			GListViewActivity.title  = val;
			else if(name.equalsIgnoreCase("*listbackgroundcolor"))
			GListViewActivity.setBackGroundColor(val);
			else if(name.equalsIgnoreCase("*listtextalignment"))
			GListViewActivity.setListTextAlignment(val);
			else if(name.equalsIgnoreCase("*listforegroundcolor"))
			GListViewActivity.setForeGroundColor(val);
			else if(name.equalsIgnoreCase("*listhighlightergradientcolors"))
			GListViewActivity.setHighlightGradientColors(val);
			else if(name.equalsIgnoreCase("*listdividergradientcolors"))
			GListViewActivity.setDividerGradientColors(val);
			else if(name.equalsIgnoreCase("*listdividerwidth"))
			GListViewActivity.setDividerWidth(val);
			else if(name.equalsIgnoreCase("*listtitletextalignment"))
			GListViewActivity.setTitleTextAlignment(val);
			else if(name.equalsIgnoreCase("*listtitletextsize"))
			GListViewActivity.setTitleTextSize(val);
			else if(name.equalsIgnoreCase("*listtitleheight"))
			GListViewActivity.setTitleHeight(val);
			else if(name.equalsIgnoreCase("*listtitletextcolor"))
			GListViewActivity.setListTitleTextColor(val);
			
	}

  /**
   * Dispatches one engine setting by its normalised name, and does nothing when the name is null.
   * The value bytes become a String in the platform charset, with null becoming "". Some keys act
   * at once on the calling thread. The rest, and any unknown name, go to gHandler as a Bundle
   * whose marker key selects the branch. Exact matches and "**" are tested before the startsWith
   * prefixes, so the first test that matches wins.
   */
  public void onGoDBSetOsVar(String name,final byte[] rawVal){
   if(name!=null) {
    String s = GoDBVMActivity.fixOsVar(name);
    String val;
    if(rawVal==null)
    	val = "";
    else
    	val = new String(rawVal);
    
    // A value that does not parse keeps the previous interval.
    if(s.equalsIgnoreCase("*bgfoldermonitorintervalms")) {
    	try {
    		bgMonitorIntervalMs = Long.parseLong(val);
    	 }catch(Exception e) {
    	 	e.printStackTrace();
    	 }
    } else if(s.equalsIgnoreCase("*httpdnldthread")) {
    		if(nativeDnldThread==null || !nativeDnldThread.isAlive()) { //there can be only one download at a time
    		 	// The value is split on single spaces: either a URL alone, or a URL followed by
    		 	// one more field, which becomes the thread's second argument. Three or more
    		 	// fields, or a download already running, drop the request with no notice.
    		 	String[]vals = val.split("\\ ");
    		 	if(vals!=null && vals.length <= 2) {
    		 			nativeDnldThread = new NativeDownThread(this,vals[0],vals.length==2?vals[1]:null);
    		 			nativeDnldThread.start();
    		 	}	
    		}		
        } else if(s.equalsIgnoreCase("*bgfoldertomonitor")) {
        	backGroundFolderToMonitor = val;
        } else if(s.equalsIgnoreCase("*bgupldurl")) {
        	backGroundUploadUrl = val;
        } else if(s.equalsIgnoreCase("*bgupldstart")) {
        	// A new uploader starts only when none is alive. The run flag is set before start, so
        	// the new thread sees it as true.
        	if(bgFileUpldThread==null || !bgFileUpldThread.isAlive()) {
        		shouldMonitorBgFolder = true;
        		bgFileUpldThread = new Thread(bgUpldRunnable);
        		bgFileUpldThread.start();
        	}
        } else if(s.equalsIgnoreCase("*bgupldstop")) {
        	// Stopping clears the run flag and interrupts the thread but does not join it, unlike
        	// onDestroy, so the call returns at once.
        	if(bgFileUpldThread!=null && bgFileUpldThread.isAlive()) {
        		shouldMonitorBgFolder = false;
				try {
					bgFileUpldThread.interrupt();
				}catch(Exception e){}        		
        	}
    	} else if(s.equalsIgnoreCase("*disablebk") && val.equals("0")) {
    		shouldDisableBackKey = false;
    	} else if(s.equalsIgnoreCase("*disablebk") && val.equals("1")) {
    		shouldDisableBackKey = true;
    	} else if(s.equalsIgnoreCase("*showstatusbar") 
    										&& val.equals("0")) {
			// "0" shows the status bar by adding FORCE_NOT_FULLSCREEN and clearing FULLSCREEN. "1"
			// reverses both flags, which restores the state onCreate sets.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	} else if(s.equalsIgnoreCase("*showstatusbar") 
    										&& val.equals("1")) {
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	} else if(s.equalsIgnoreCase("*addtonotification")) {
    			// Passes the application's label and the value to GUtils.gCreateNotification.
    			String appLabel =	getPackageManager().getApplicationLabel(
    				getApplicationInfo()).toString();
    			GUtils.gCreateNotification(this,appLabel,val);
        } else if(s.equalsIgnoreCase("*launchintent")) {
				 // *launchintent, *launchactivity, *showlist and *showwebview only package the
				 // value under a fixed key. GoDBHandler opens the target on the UI thread.
				 Bundle b = new Bundle();
				 b.putString("intent","intent");
        		 b.putString("action",val);
				 Message m = Message.obtain();
				 m.setData(b);
				 m.setTarget(gHandler); 
				 m.sendToTarget();
		} else if(s.equalsIgnoreCase("*launchactivity")) {
				 Bundle b = new Bundle();
				 b.putString("launchactivity","launchactivity");
        		 b.putString("action",val);
				 Message m = Message.obtain();
				 m.setData(b);
				 m.setTarget(gHandler); 
				 m.sendToTarget();
		} else if(s.equalsIgnoreCase("*showlist")) {
				Bundle b = new Bundle();
				 b.putString("showlist","showlist");
        		 b.putString("sql",val);
				 Message m = Message.obtain();
				 m.setData(b);
				 m.setTarget(gHandler); 
				 m.sendToTarget();			
		} else if(s.equalsIgnoreCase("*showwebview")) {
				Bundle b = new Bundle();
				 b.putString("showwebview","showwebview");
        		 b.putString("url",val);
				 Message m = Message.obtain();
				 m.setData(b);
				 m.setTarget(gHandler); 
				 m.sendToTarget();			
		} else if(s.equalsIgnoreCase("*webviewzoom")) {
				if(val.equals("1"))
					webViewZoomEnable = true;
				else 	
					webViewZoomEnable = false;
		} else if(s.indexOf("**") == 0) {
				gprops.put(s,val);
		} else if(s.toLowerCase().startsWith("*list")){
				handleOsVarForListView(s,val);
		} else if(s.toLowerCase().startsWith("*set3gstate")) {
				// "1" requests action 1 (enable mobile data) and "0" requests action 2 (disable),
				// as *GET3GSTATE reads 1 for on. Other values do nothing, and the result code is
				// discarded.
				if(val.equals("1"))
					handle3gState(1);
				if(val.equals("0"))
					handle3gState(2);
		} else if(s.toLowerCase().startsWith("*btdevshowpaired")) {
				// The Bluetooth keys do no work here. GoDBHandler finds them by their marker key,
				// with the address or data stored beside it. *btdevsenddata also passes the
				// original bytes, and GoDBHandler sends those instead of the String copy.
				Bundle b = new Bundle();
				 b.putString("btdevshowpaired","");
				 Message m = Message.obtain();
				 m.setData(b);
				 m.setTarget(gHandler); 
				 m.sendToTarget();	
		} else if(s.toLowerCase().startsWith("*btdevconnectpaired")) {
				Bundle b = new Bundle();
				b.putString("btdevconnectpaired","");
				b.putString("btdevaddress",val);
				Message m = Message.obtain();
				m.setData(b);
				m.setTarget(gHandler); 
				m.sendToTarget();	
		} else if(s.toLowerCase().startsWith("*btdevsenddata")) {
				 Bundle b = new Bundle();
				 b.putString("btdevsenddata","");
				 b.putString("data",val);
				 b.putByteArray("rawdata",rawVal);
				 Message m = Message.obtain();
				 m.setData(b);
				 m.setTarget(gHandler); 
				 m.sendToTarget();
		} else if(s.toLowerCase().startsWith("*btdevclose")) {
				Bundle b = new Bundle();
				b.putString("btdevclose","");
				Message m = Message.obtain();
				m.setData(b);
				m.setTarget(gHandler); 
				m.sendToTarget();
		} 
		 else if(s.toLowerCase().startsWith("*qrscan")) {
			 	// *qrscan keys are posted under the generic name and value keys. GoDBHandler acts
			 	// on "*qrscan_all" with value "1" and on "*qrscan_encode".
			 	Bundle b = new Bundle();
				b.putString("name",s);
				b.putString("value",val);
				 Message m = Message.obtain();
				 m.setData(b);
				 m.setTarget(gHandler); 
				 m.sendToTarget();
   		} 
   		else if(s.equalsIgnoreCase("*detectlp")) 
   		{
   				// "1" routes onTouchEvent through onDetectLPTouchEvent. Any other value restores
   				// direct touch forwarding.
   				if(val.equals("1"))
   					shouldEnableLPDetect= true;
   				else
   					shouldEnableLPDetect= false;
   		} 
   		else if(s.equalsIgnoreCase("*addtonotificationbar")) 
   		{
   				if(val.equals("1"))
   					addToNotificationBar = true;
   				else
   					addToNotificationBar= false;
   		}   		
   		else if(s.equalsIgnoreCase("*launchonnotification")) 
   		{
   				if(val.equals("1"))
   					launchOnNotification= true;
   				else
   					launchOnNotification= false;
   		}   		
   		else if(s.equalsIgnoreCase("*bringtofgonnotification")) 
   		{
   				if(val.equals("1"))
   					bringApptoForeground= true;
   				else
   					bringApptoForeground= false;
   		}   		
   		else if(s.equalsIgnoreCase("*notificationsoundon")) 
   		{
   				if(val.equals("1"))
   					playSoundOnNotification= true;
   				else
   					playSoundOnNotification= false;
   		}
   		else if(s.equalsIgnoreCase("*notificationlightson")) 
   		{
   				if(val.equals("1"))
   					lightsOnNotification= true;
   				else
   					lightsOnNotification= false;
   		} 		
   		else if(s.equalsIgnoreCase("*notificationvibrateon")) 
   		{
   				if(val.equals("1"))
   					vibrateOnNotification= true;
   				else
   					vibrateOnNotification= false;
   		}
   		else if(s.equalsIgnoreCase("*deviceresolution"))
   		{
   				// An empty value keeps the current platform string.
   				if(!val.equals(""))
					deviceStr = val;
   		}
   		else if(s.equalsIgnoreCase("*USEDEVELCERTS"))
   		{
   				if(val.equals("1"))
   					useDevelCert = true;
   				if(val.equals("0"))
   					useDevelCert = false;
   		}
   		else  if(s.equalsIgnoreCase("*wakelock")) {
   				// Only "1" and "0" act. setWakeLock does the acquiring and releasing.
   				if(val.equals("1"))
					setWakeLock(true);
   				if(val.equals("0"))
					setWakeLock(false);
   		}
   		else if(s.equalsIgnoreCase("*ezepay")) {
	   			Bundle b = new Bundle();
				 b.putString("ezepay","ezepay");
        		 b.putString("value",val);
				 Message m = Message.obtain();
				 m.setData(b);
				 m.setTarget(gHandler); 
				 m.sendToTarget();
   		}
   		else if(s.equalsIgnoreCase("*mswipepay")) {
	   			Bundle b = new Bundle();
				 b.putString("mswipepay","mswipepay");
        		 b.putString("value",val);
				 Message m = Message.obtain();
				 m.setData(b);
				 m.setTarget(gHandler); 
				 m.sendToTarget();
   		}
   		else if(s.equalsIgnoreCase("*pickdate")) {
	   			Bundle b = new Bundle();
				 b.putString("pickdate","pickdate");
        		 b.putString("date",val);
				 Message m = Message.obtain();
				 m.setData(b);
				 m.setTarget(gHandler); 
				 m.sendToTarget();
   		}   		
   		else if(s.equalsIgnoreCase("*picktime")) {
	   			Bundle b = new Bundle();
				 b.putString("picktime","picktime");
        		 b.putString("time",val);
				 Message m = Message.obtain();
				 m.setData(b);
				 m.setTarget(gHandler); 
				 m.sendToTarget();
   		}   		
   		else if(s.equalsIgnoreCase("*recordaudio")) {
	   			Bundle b = new Bundle();
				 b.putString("recordaudio","recordaudio");
        		 b.putString("file",val);
				 Message m = Message.obtain();
				 m.setData(b);
				 m.setTarget(gHandler); 
				 m.sendToTarget();
   		}   		
   		else if(s.equalsIgnoreCase("*launchmime")) {
	   			// The value must be exactly "file|mimetype". GUtils.csv2Array splits it on "|",
	   			// and any other field count drops the request without posting it.
	   			Bundle b = new Bundle();
				 b.putString("launchmime","launchmime");
				 String parts[] = GUtils.csv2Array(val,"|");
				 if(parts!=null && parts.length==2) {
        			b.putString("file",parts[0]); //filename
        			b.putString("mimetype",parts[1]); //mimetype
        			Message m = Message.obtain();
					m.setData(b);
					m.setTarget(gHandler); 
					m.sendToTarget();
        		 }   			
   		}   		
   		else if(s.equalsIgnoreCase("*playvideo")) {
	   			Bundle b = new Bundle();
				 b.putString("playvideo","playvideo");
        		 b.putString("file",val);
				 Message m = Message.obtain();
				 m.setData(b);
				 m.setTarget(gHandler); 
				 m.sendToTarget();
   		}   		
   		else if(s.equalsIgnoreCase("*playaudio")) {
	   			Bundle b = new Bundle();
				 b.putString("playaudio","playaudio");
        		 b.putString("file",val);
				 Message m = Message.obtain();
				 m.setData(b);
				 m.setTarget(gHandler); 
				 m.sendToTarget();
   		}   		
   		else if(s.equalsIgnoreCase("*installapk")) {
	   			Bundle b = new Bundle();
				 b.putString("installapk","installapk");
        		 b.putString("file",val);
				 Message m = Message.obtain();
				 m.setData(b);
				 m.setTarget(gHandler); 
				 m.sendToTarget();
   		}   		
		else if(s.equalsIgnoreCase("*devnotifications")) {
	   			Bundle b = new Bundle();
				 b.putString("devnotifications","devnotifications");
        		 b.putString("val",val);
				 Message m = Message.obtain();
				 m.setData(b);
				 m.setTarget(gHandler); 
				 m.sendToTarget();
   		}    		

			//ignore afaria props
   		else if(s.toUpperCase().startsWith("*AFARIA_")) {
   		}
		else {				
				 // Any other name is posted with its value under "name" and "value". GoDBHandler
				 // tests these first for the camera and QR keys. Otherwise the message reaches the
				 // message-box branch, where an empty title and message show nothing.
				 Bundle b = new Bundle();
				 b.putString("name",s);
				 b.putString("value",val);
				 Message m = Message.obtain();
				 m.setData(b);
				 m.setTarget(gHandler); 
				 m.sendToTarget();				
		}		
    }
    
  }
	
	/**
	 * Enable creates a screen-dim wake lock on first use and acquires it on every call. Disable
	 * releases it and clears both fields, so the next enable builds a new lock. Disabling when
	 * nothing is held does nothing.
	 */
	private void setWakeLock(boolean enable) {
	
		if(enable==false) {
			if(pm!=null) {
				if(wl!=null)
					wl.release();
				wl = null;
				pm = null;
			}	
		} else {
			if(pm==null) {
				pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager. SCREEN_DIM_WAKE_LOCK, "GoDBTag");
				// Not counted, so one disable releases however many enables came before.
				wl.setReferenceCounted(false);
   			}	
  			wl.acquire();
		}
	}
	
	
	/**
	 * Chooses the reflection path by API level. Level 8 and below use the telephony interface;
	 * higher levels use ConnectivityManager. The result is 1 or 0 for a read, 1 after a switch,
	 * and -1 when a reflected call fails.
	 */
	int handle3gState(int action) {
		if (Build.VERSION.SDK_INT <= 8) { //till 2.2 (froyo)
			return _handle3gStateBelow2dot2(action);
		} else {
			//2.3 gingerbread an above
			return _handle3gStateAbove2dot2(action);
		}
		
	}
	
	// action: 0 reads the state, 1 enables mobile data, 2 disables it
	int _handle3gStateAbove2dot2(int action) {
		int rc = -1;
		try {
			if(action == 0) {
				//now read 
		        ConnectivityManager mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		        Class<? extends ConnectivityManager> mainClassOfConnectivityManager = mConnectivityManager.getClass();
		        // The state is read through the hidden getMobileDataEnabled method, made
		        // accessible by reflection. true gives 1 and false gives 0.
		        Method hiddenConnectivityManagerMethod = mainClassOfConnectivityManager.getDeclaredMethod("getMobileDataEnabled");
		        hiddenConnectivityManagerMethod.setAccessible(true);
		        rc = ((Boolean) hiddenConnectivityManagerMethod.invoke(mConnectivityManager)).booleanValue() ? 1 : 0;
			} else {
			  // Switching goes one level deeper. The manager's private mService field holds the
			  // service object, whose setMobileDataEnabled(boolean) is invoked. rc becomes 1 once
			  // the reflected lookups succeed, even for an action other than 1 or 2, which invokes
			  // nothing.
			  ConnectivityManager conman = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		      Class conmanClass = Class.forName(conman.getClass().getName());
		      Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
		      iConnectivityManagerField.setAccessible(true);
		      Object iConnectivityManager = iConnectivityManagerField.get(conman);
		      Class<?> iConnectivityManagerClass =  Class.forName(iConnectivityManager.getClass().getName());
		      Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
		  	  setMobileDataEnabledMethod.setAccessible(true);
		  	  if(action == 1)
		  			setMobileDataEnabledMethod.invoke(iConnectivityManager, true);
		  	  if(action == 2)
		  			setMobileDataEnabledMethod.invoke(iConnectivityManager, false);
		  	  rc = 1;				
			}
		  
		}catch(Exception e){
			//hidden API prevented 
			rc = -1;	
		}
		return rc;
	}
	
	int _handle3gStateBelow2dot2(int action) {
		 int rc = -1;
		 Object ITelephonyStub;
		 Class<?> ITelephonyClass;
		 Class telephonyManagerClass;
		try { 
			 TelephonyManager telephonyManager = 
				((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
			 // A read takes the live data state. It gives 1 only when TelephonyManager reports
			 // DATA_CONNECTED, so a link that is still connecting or is suspended reads 0.
			 int isEnabled = (telephonyManager.getDataState() == 
						TelephonyManager.DATA_CONNECTED) ? 1 : 0;
			 if(action == 0) { 
					rc = isEnabled;
			} else {
			  	Method getITelephonyMethod;
			  	Method dataConnSwitchmethod;
			  	telephonyManagerClass = 
					Class.forName(telephonyManager.getClass().getName());
				// Switching fetches the telephony stub through the hidden getITelephony method. It
				// then calls enableDataConnectivity for action 1, or disableDataConnectivity for
				// any other action.
				getITelephonyMethod = telephonyManagerClass
					.getDeclaredMethod("getITelephony");
					getITelephonyMethod.setAccessible(true);
				ITelephonyStub = getITelephonyMethod.invoke(telephonyManager);
					ITelephonyClass = Class.forName(ITelephonyStub.getClass()
							.getName());
					if (action == 1) {
						dataConnSwitchmethod = ITelephonyClass
								.getDeclaredMethod("enableDataConnectivity");
					} else {
						dataConnSwitchmethod = ITelephonyClass
								.getDeclaredMethod("disableDataConnectivity");
					}					
					dataConnSwitchmethod.setAccessible(true);
					dataConnSwitchmethod.invoke(ITelephonyStub);
					rc = 1;
		    	}
			 }catch(Exception e){
					rc = -1;	
			 }
		 return rc; 	 	
	}
	
	/**
	 * Tears the link down in order: close the output, stop the reader, then close the input and
	 * the socket. Each close swallows its own failure so the later steps still run. It blocks for
	 * at least 300 ms, or 600 ms with a reader, plus the join. It is called from onDestroy, from
	 * btdevclose, and before and after a connect attempt, so any field may already be null.
	 */
	void cleanUpBT() {
		try {
			Thread.sleep(300);
		} catch (Exception e1) {
		}
		if (btOutputStream != null) {
			try {
				btOutputStream.close();
			} catch (Exception e2) {
			}
		}
		btOutputStream = null;

		if (btReader != null) {
			btReader.shouldRun = false;
		}

		if (btReader != null) {
			btReader.interrupt();
			try {
				Thread.sleep(300);
			} catch (Exception e) {
			}
			try {
				// join has no timeout, so this waits as long as the reader takes to leave its
				// loop.
				btReader.join();
			} catch (Exception e) {
			}
		}

		if (btInputStream != null) {
			try {
				btInputStream.close();
			} catch (Exception e2) {
			}
		}
		btInputStream = null;
		if (btSocket != null) {
			try {
				btSocket.close();
			} catch (Exception e) {
			}
		}
		btSocket = null;
		
	}
	

	/**
	 * Finds val in a lowercased copy of str and replaces everything up to and including the match
	 * with "*", cutting str at the position found in the copy, so any case matches. Callers pass
	 * lowercase prefixes. Example: "*SYSTEM.IMEI" with "*system." gives "*IMEI". The match need
	 * not be at the start, so any text before it is dropped too.
	 */
	static String stripStrIC(String str,String val) {
		try {
			String str1 = str.toLowerCase();
			int pos = str1.indexOf(val);
			if(pos>=0)
				str = "*" + str.substring(pos + val.length());
		} catch(Exception e){
			e.printStackTrace();
		}
		return str;
		
	}
	
	/**
	 * Strips, in order, the *system., *storage., *camera. and one more prefix, then a single
	 * trailing "$". For example, "*SYSTEM.IMEI$" becomes "*IMEI$" and then "*IMEI". Case is
	 * otherwise kept, so callers compare with equalsIgnoreCase.
	 */
	public static String fixOsVar(String name) {
			name = stripStrIC(name,"*system.");	
			name = stripStrIC(name,"*storage.");	
			name = stripStrIC(name,"*camera.");	
			name = stripStrIC(name,"*afaria.");	
			if(name.endsWith("$"))
				name = name.substring(0,name.length()-1);
		return name;	
	}

 
	/**
	 * Answers one engine query by its normalised name. A null or unknown name returns "". Errors
	 * come back as text starting with "*ERROR" or "*Error" rather than as exceptions, so callers
	 * must test the string. Some queries carry arguments inside the name itself, after "|" or a
	 * space, and GUtils.csv2Array splits them out.
	 */
	public String onGoDBGetOsVar(String name){
   String s;
	 if(name==null)
		s = "";
	else {
		s = GoDBVMActivity.fixOsVar(name);
		
	    if(s.equalsIgnoreCase("*externalstoragedirectory"))  
			s = Environment.getExternalStorageDirectory().getAbsolutePath();
		else if(s.equalsIgnoreCase("*EXEDIR")) {
		 		// Starts as an error string. An appPath of "/data/x/app.db" gives "/data/x/". A
		 		// path with no slash after its first character, such as "/app.db", keeps the
		 		// error.
		 		s = "*Error:Unknown Error";
				if(appPath!=null && appPath.lastIndexOf("/")>0)
						s = appPath.substring(0,appPath.lastIndexOf("/")+1);
		} 
		else if(s.equalsIgnoreCase("*PLATFORM"))
 				s = deviceStr;
		 else if(s.equalsIgnoreCase("*GET3GSTATE")){
		 		// Asks for action 0, so the answer is "1", "0", or "-1" when the hidden API is
		 		// unavailable.
		 		s = "" + handle3gState(0);
		} else if(s.equalsIgnoreCase("*USEDEVELCERTS")){
		 		s= useDevelCert?"1":"0";
		}
		else if(s.equalsIgnoreCase("*IMEI")) {
		 			try {
							 TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
							 // A null device id becomes "". Any exception, such as a missing
							 // permission, returns "Error " followed by its text.
							 String deviceid = tm.getDeviceId();
							 if(deviceid == null) deviceid = "";
							 s = deviceid;
					}catch(Exception e) {s = "Error " + e.toString(); }
						
		} 
		else if(s.equalsIgnoreCase("*bgcurrentupldfile"))
			s = BgUpldRunnable.currentUploadingFile;
		else if(s.equalsIgnoreCase("*SCREENDENSITY")) {
			s =  String.valueOf(dm.density); 
		} 
		else if(s.equalsIgnoreCase("*ANDROIDBUILDINT")) {
			s =  String.valueOf(Build.VERSION.SDK_INT); 
		} 
		else if(s.equalsIgnoreCase("*ANDROIDBUILDSTR")) {
			s =  Build.VERSION.RELEASE; 
		} else if(s.toUpperCase().startsWith("*GETSMSCOUNT")) {
				// The syntax is GETSMSCOUNT|box|lastId, and the name alone means the inbox from id
				// 0. "*GETSMSCOUNT|sent|42" queries box "sent" with "_id > 42", stores the rows in
				// smsResults and returns their count. A two-field form returns the syntax message.
				String arr[] = GUtils.csv2Array(s,"|");
				if(arr.length==1)
						arr = new String[]{arr[0],"inbox","0"};
				if(arr.length==3) {
						StringBuffer errorBuf = new StringBuffer();
						if(GUtils.isInteger(arr[2])) {
							String condition = "_id > " + arr[2];				
							smsResults = GUtils.getSMSFromStore(this,arr[1],condition,errorBuf);
							if(smsResults==null)
								s = "*ERROR fetching messages from " + arr[1] + ":" + errorBuf.toString();
							else		
								s =  String.valueOf(smsResults.size()); 
						}
						else {
							s =  "*ERROR invalid id specified " + arr[2];
						}
				}		
				else {
					s = "*ERROR syntax is GETSMSCOUNT|BOXTYPE|IDOFMESSAGETOFETCHFROM";
				}			
		} else if(s.toUpperCase().startsWith("*GETSMSFROMSTORE")) {
				// Returns one row of the last GETSMSCOUNT result, indexed as stored, so
				// "*GETSMSFROMSTORE|0" gives the first row. An index at or beyond the size returns
				// an error.
				String arr[] = GUtils.csv2Array(s,"|");
				if(arr.length==2) {
					if(GUtils.isInteger(arr[1])) {
						int idx = Integer.parseInt(arr[1]);
						if(smsResults==null) 
							s =  "*ERROR GETSMSCOUNT hasnt been called yet";
						else if(idx>=smsResults.size())
							s =  "*ERROR invalid index " + idx + "/" + smsResults.size();
						else	
							s = smsResults.get(idx);
					}	
					else {
						s =  "*ERROR invalid index " + arr[1];
					}
				}	
				else {
					s =  "*ERROR syntax is GETSMSFROMSTORE|INDEX(1,2,...)";
				}
				
		} else if(s.toUpperCase().startsWith("*FINDACTIVITY")) {
					// Two forms are accepted. "*FINDACTIVITY pkg,cls" is split on the space and
					// then the comma; "*FINDACTIVITY|pkg|cls" is split on "|". Either form returns
					// "1" or "0" at once, and any other shape falls through to the syntax message.
					String[] pkgArr = GUtils.csv2Array(s," ");
					if(pkgArr!=null && pkgArr.length==2) {
						String[] arr = GUtils.csv2Array(pkgArr[1],",");
						if(arr!=null && arr.length==2) {
								return isActivityCallable(arr[0],arr[1]) ?  "1" : "0";	
							}	
						} 
						else if(pkgArr.length==1)
						{
							String arr[] = GUtils.csv2Array(s,"|");
								if(arr!=null && arr.length==3) {
									return isActivityCallable(arr[1],arr[2]) ?  "1" : "0";
								 }	
							}		
							s = "*ERROR syntax is getosvar(\"*FINDACTIVITY package,activityname\") or getosvar(\"*FINDACTIVITY|package|activityname\")";		
		} else if(s.equalsIgnoreCase("*secgensalt")) {
			try {
				// Salt, IV and iteration count come from GPKBS2 as text. The *secencrypt and
				// *secdecrypt queries take them back as fields.
				s = GPKBS2.generateSalt();
			}catch(Exception e) {
				s = "*ERROR:" + e.toString();
			}
		} else if(s.equalsIgnoreCase("*secgeniv")) {
			try {
				s = GPKBS2.generateIv();
			}catch(Exception e) {
				s = "*ERROR:" + e.toString();
			}
		} else if(s.equalsIgnoreCase("*secgenranditer")) {
			s = String.valueOf(GPKBS2.genRandIterationCount());
		} else if(s.toLowerCase().startsWith("*secgenkey")) {
			// Creates a fresh AES key with the provider's default size and returns its raw bytes
			// as hex.
			try {
				KeyGenerator keyGen = KeyGenerator.getInstance("AES");
				SecureRandom random = new SecureRandom();
				keyGen.init(random);
				SecretKey secretKey = keyGen.generateKey();
				s = GUtils.bytesToHex(secretKey.getEncoded());
			}catch(Exception e) {
				s = "*ERROR:Couldnt generate secure key " + e.toString();
			}
		} else if(s.toLowerCase().startsWith("*secencryptstr")) {
			try {
				// Fields are read by position from the '|'-split name, after the name itself in
				// vals[0]: password, salt, iv, iteration count, data. A missing field, a
				// non-numeric count or a cipher failure all end in the catch and return "*ERROR:"
				// text.
				String vals[] = GUtils.csv2Array(s,"|");
				String passwd = vals[1];
				String salt = vals[2];
				String iv = vals[3];
				int it = Integer.parseInt(vals[4]); 
				String data = vals[5];
				GPKBS2 g = new GPKBS2(passwd);
				g.setIterations(it);
				// The data is encoded in the platform charset, and the cipher output is returned
				// as upper-case hex, which *secdecryptstr turns back into bytes with hexToBytes.
				byte[] encryptedData = g.encryptData(data.getBytes(),salt,iv);
				//convert to hex
				s = GUtils.bytesToHex(encryptedData).toUpperCase();
			}catch(Exception e) {
				s = "*ERROR:" + e.toString();
			}
		} else if(s.toLowerCase().startsWith("*secdecryptstr")) {
			try {
				String vals[] = GUtils.csv2Array(s,"|");
				String passwd = vals[1];
				String salt = vals[2];
				String iv = vals[3];
				int it = Integer.parseInt(vals[4]); 
				String encryptedData = vals[5];
				GPKBS2 g = new GPKBS2(passwd);
				g.setIterations(it);
				byte[] decryptedData = g.decryptData(GUtils.hexToBytes(encryptedData),salt,iv);
				// The plaintext bytes become a String in the platform charset, the reverse of the
				// encrypt side.
				s = new String(decryptedData);
			}catch(Exception e) {
				e.printStackTrace();
				s = "*ERROR:" + e.toString();
			}
		} else if(s.toLowerCase().startsWith("*secencryptfile")) {
			try {
				// Uses the same positional layout as the string form, with the source and target
				// file paths in fields 5 and 6. The result string comes from GPKBS2.
				String vals[] = GUtils.csv2Array(s,"|");
				String passwd = vals[1];
				String salt = vals[2];
				String iv = vals[3];
				int it = Integer.parseInt(vals[4]); 
				File unEncFile = new File(vals[5]);
				File trgFile = new File(vals[6]);
				GPKBS2 g = new GPKBS2(passwd);
				g.setIterations(it);
				s = g.encryptFile(unEncFile,trgFile,salt,iv);
			}catch(Exception e) {
				s = "*ERROR:" + e.toString();
			}
		} else if(s.toLowerCase().startsWith("*secdecryptfile")) {
			try {
				String vals[] = GUtils.csv2Array(s,"|");
				String passwd = vals[1];
				String salt = vals[2];
				String iv = vals[3];
				int it = Integer.parseInt(vals[4]); 
				File encFile = new File(vals[5]);
				File trgFile = new File(vals[6]);
				GPKBS2 g = new GPKBS2(passwd);
				g.setIterations(it);
				s = g.decryptFile(encFile,trgFile,salt,iv);
			}catch(Exception e) {
				s = "*ERROR:" + e.toString();
			}
		}

		else if(s.equalsIgnoreCase("*gcmprojectid")) {
			// Returns the project id that GoDBHandler last stored: either the *devnotifications
			// value or the one reloaded from shared preferences when unregistering.
			s = GConstants.GCM_PROJECT_ID_TMPL;
		}
		else if(s.equalsIgnoreCase("*networkstate")) {
			// Any active network counts, because only a non-null getActiveNetworkInfo is tested.
			s =  isNetworkAvailable() ?  "1" : "0";
		}
		else if(s.equalsIgnoreCase("*isdevicerooted")) {
			s =  GUtils.isDeviceRooted(getApplicationContext()) ?  "1" : "0";
		}
		else if(s.equalsIgnoreCase("*isrunningonemulator")) {
			// Reports "1" when the manufacturer is "unknown" or the brand or device is "generic",
			// and "0" otherwise.
			if (Build.MANUFACTURER.equals("unknown")) {
				s = "1";
			} else if (Build.BRAND.equalsIgnoreCase("generic")){
				s = "1";
			} else if(Build.DEVICE.equalsIgnoreCase("generic")){
				s = "1";
			} else{
				s = "0";
			}
		}
		else {
			s = "";
		}
		
	}
		return s;
	}
	
  /**
   * Returns null for a key that was never set through a "**" name.
   */
  public String onGetProperty(String key) { return gprops.getProperty(key);}
	
  /**
   * Each step has its own try, so a player in the wrong state to stop is still released. The
   * listener is removed first so the completion callback, which also releases and clears player,
   * does not run on it afterwards.
   */
  void cleanUpPlayer() {
  	try {
  		if(player!=null)
  			player.setOnCompletionListener(null);
  	}catch(Exception e){}
	try  {
 			if(player!=null)
	 			player.stop();
	}catch(Exception e){}		
	
	try  {
 			if(player!=null)
		 		player.release();
 	}catch(Exception e){}
 		
	player = null;	
  	
  }
	
  @Override
  public void onStop() {
    super.onStop();
    Log.d("GoDB", "onStop()");
  }
  
  /**
   * Mode 0 hides the soft keyboard from whichever view onCreate built. Any other mode toggles it
   * with SHOW_FORCED, so a keyboard that is already showing is hidden instead.
   */
  public void onKeyboardHideShow(int mode){
  	InputMethodManager mgr = (InputMethodManager)getSystemService(
  		Context.INPUT_METHOD_SERVICE);
  	if(mode == 0)	{
  	    if(useOpenGL)
   	        mgr.hideSoftInputFromWindow(mGView.getWindowToken(), 0);
   	    else
   	  		mgr.hideSoftInputFromWindow(mView.getWindowToken(), 0);
  	}
  	else
  		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
  			InputMethodManager.HIDE_IMPLICIT_ONLY);
  }
  
  /**
   * Sets the engine size and recomputes both scale factors under lock. A 1080x1920 device with a
   * 540x960 engine gives sx and sy of 2.0. A zero width or height makes the float division give
   * Infinity rather than throw.
   */
  public void onResizeScreen(int newWidth,int newHeight) {
     synchronized(lock) {
  		godbW = newWidth;
  		godbH = newHeight;
  		sx = (float)deviceScrWidth/godbW;
  		sy = (float)deviceScrHeight/godbH;
  	 }	
  }
  /**
   * Sends the number and text to GoDBHandler, which sends the SMS and reports the sent and
   * delivered results through postNotify.
   */
  public void onSendSmsMessage(String phone, String data,int messageClass) {
  		 Bundle b = new Bundle();
		 b.putString("sms","sms");
		 b.putString("number",phone);
  		 b.putString("data",data);
		 Message m = Message.obtain();
		 m.setData(b);
		 m.setTarget(gHandler); 
		 m.sendToTarget();
 
  }
  /**
   * The name is an asset path. GoDBHandler opens it from the package assets and plays it.
   */
  public void onGoDBPlaySound(String soundFile) {
  	Bundle b = new Bundle();
	b.putString("sound",soundFile);
	Message m = Message.obtain();
	m.setData(b);
	m.setTarget(gHandler); 
	m.sendToTarget();
	
  }
 	/**
 	 * The bundle holds only title, message and isConfirmBox, so it passes every marker test in
 	 * GoDBHandler and reaches the dialog branch. A value of 1 shows Yes and No; any other value
 	 * shows Ok.
 	 */
 	public void onGoDBMessageBox(String title,String message,int isConfirmBox) {
  	
	 Bundle b = new Bundle();
	 b.putString("title",title);
	 b.putString("message",message);
	 b.putInt("isConfirmBox",isConfirmBox);
	 Message m = Message.obtain();
	 m.setData(b);
	 m.setTarget(gHandler); 
	 m.sendToTarget();
	 
 }
  
  /**
   * Location updates are requested again for every provider kept in gpsProviders, because onPause
   * removed them. The engine is then told the app is in front (event 250, value 2, "fg").
   */
  protected void onResume() {
  	if(lm!=null) {
	    for(int i=0;i<gpsProviders.size();i++) {
		  	lm.requestLocationUpdates(gpsProviders.get(i),
		 		 minTime,minDistance,this);
		 }   
    }
    super.onResume();
    if(mGView!=null)
        mGView.onResume();
    isActive = true;
	if(gWrap!=null)
		gWrap.postNotify(gWrap.tbc,250,
			2,"app","fg");
    Log.d("GoDB", "onResume called");
  }
  
  /**
   * removeUpdates drops all providers at once, but gpsProviders is kept, which lets onResume
   * restore them.
   */
  protected void onPause() {
  	 if(lm!=null) {
  	 	lm.removeUpdates(this);
  	 	noOfGPSFixes = 0;
  	 }	
    super.onPause();
    if(mGView!=null)
        mGView.onPause();
     isActive = false;
     Log.d("GoDB", "onPause called");
	if(gWrap!=null)
		gWrap.postNotify(gWrap.tbc,250,
			1,"app","bg");

  }
  /**
   * Returns 1 at once. Errors in the command are reported later by GoDBHandler as event 202
   * notifications. Type 1 starts a provider from four colon-separated fields, whose second to
   * fourth are provider, minTime and minDistance. Type 0 stops all providers.
   */
  public int onGPSListener(int type,String command) {
  		Bundle b = new Bundle();
		b.putString("gps","gps");
		b.putInt("type",type);
		b.putString("command",command);
		Message m = Message.obtain();
		m.setData(b);
		m.setTarget(gHandler); 
		m.sendToTarget();
 		return 1; //everything FINE
  }
  
	@Override
	public void onLocationChanged(Location loc) {
		// Builds a record in which every field is followed by "|": count, bearing, speed,
		// longitude, latitude, altitude, accuracy, time and provider. A third fix might read
		// "3|0.0|1.5|20.25|10.5|900.0|20.0|5000|gps|". Longitude comes before latitude.
		StringBuffer sb = new StringBuffer();
		noOfGPSFixes++;
		sb.append(noOfGPSFixes);
		sb.append('|');
		sb.append(loc.getBearing());
		sb.append('|');
		sb.append(loc.getSpeed());
		sb.append('|');
		sb.append(loc.getLongitude());
		sb.append('|');
		sb.append(loc.getLatitude());
		sb.append('|');
		sb.append(loc.getAltitude());
		sb.append('|');
		sb.append(loc.getAccuracy());
		sb.append('|');
		sb.append(loc.getTime());
		sb.append('|');
		sb.append(loc.getProvider());
		sb.append('|');
		
		if(gWrap!=null)
			gWrap.postNotify(gWrap.tbc,202,
			1,"location_changed",sb.toString());
		
	}
	
	/**
	 * Opens a 24-hour time dialog at the current time, or at hhmm when the argument is exactly
	 * four digits, so "0930" opens at 9:30. The chosen time is sent as event 98 in zero-padded
	 * hhmm form.
	 */
	void handleTimePicker(String time) {
		  Calendar c = Calendar.getInstance();
		  int hrs = c.get(Calendar.HOUR_OF_DAY);
		  int mins = c.get(Calendar.MINUTE);
		  if(time!=null && time.length()==4 && GUtils.isInteger(time)) {
		  		//hhmm format
		  		hrs = Integer.parseInt(time.substring(0,2));
		  		mins = Integer.parseInt(time.substring(2,4));
		  }
		  
		  // Cancel reports event 99. The time callback below reads the listener's flag through this
		  // final local.
		  final class MyOnClickListener implements DialogInterface.OnClickListener {
			  	public boolean isCancelPressed = false;
		    	public void onClick(DialogInterface dialog, int which) {
		    		if (which == DialogInterface.BUTTON_NEGATIVE) {
						isCancelPressed = true;
						gWrap.postNotify(gWrap.tbc,99,
				   				1,"picktime","cancel pressed");
		    		}  
		    	}
		    }

		    final MyOnClickListener l  = new MyOnClickListener();			
		  
		  
		   TimePickerDialog.OnTimeSetListener mTimeSetListener =
		            new TimePickerDialog.OnTimeSetListener() {
		                // isTimeAlreadySet limits this listener to one report even if onTimeSet
		                // fires again. The cancel flag stops a report after Cancel has been
		                // pressed.
		                boolean isTimeAlreadySet = false;
		                public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
		              		if(isTimeAlreadySet || l.isCancelPressed)
		              			return;
		              		// Hour 7 and minute 5 become "07" and "05", which are sent as "0705".
		              		String hourText = "" + selectedHour;
		              		if(hourText.length()==1)
		              			hourText = "0" + hourText;
		              		String minuteText = "" + selectedMinute;
		              		if(minuteText.length()==1)
		              			minuteText = "0" + minuteText;
		             		gWrap.postNotify(gWrap.tbc,98,
							1,"picktime",hourText + minuteText);
		                isTimeAlreadySet = true;
		                }
		            };
		  final TimePickerDialog timeDlg = new TimePickerDialog(this,mTimeSetListener, hrs, mins, true);
		  timeDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",l);
		  timeDlg.setTitle("Pick time");
		  timeDlg.setCancelable(false);
		  timeDlg.show();
 }
		/**
		 * Splits an eight-digit yyyyMMdd string into year, month 1 to 12 and day, taken from
		 * digits 1 to 4, 5 to 6 and 7 to 8, without range checks. Any other input gives null.
		 */
		int[] getParsedDateI(String date) {
				if (date != null && date.length() == 8
						&& GUtils.isInteger(date)) {
					return new int[] {
							Integer.parseInt(date.substring(0, 4)),
							Integer.parseInt(date.substring(4, 6)),
							Integer.parseInt(date.substring(6, 8)) };
				}
				return null;
		}

		/**
		 * Parses the same eight-digit form to a Date at local midnight. Other input, or a parse
		 * failure, gives null. SimpleDateFormat is lenient by default, so a month of 13 rolls into
		 * the next year rather than failing.
		 */
		Date getParsedDateD(String date) {
				Date date1 = null;
				if (date != null && date.length() == 8
							&& GUtils.isInteger(date)) {
							try {
									date1 = new SimpleDateFormat("yyyyMMdd",Locale.ENGLISH).parse(date);
							} catch (Exception e) {}
				}
				return date1;
		}
	
		/**
		 * The argument is a query string with sd, cd and ed, each in yyyyMMdd form: start, current
		 * and end. cd sets the date shown, with its month made zero-based. sd and ed, when
		 * present, become the minimum and maximum. The chosen date is sent as event 98 in yyyyMMdd
		 * form.
		 */
		void handleDatePicker(String date) {
		  Calendar c = Calendar.getInstance();
		  
		  int yr = c.get(Calendar.YEAR);
		  int month= c.get(Calendar.MONTH);
		  int dt= c.get(Calendar.DAY_OF_MONTH);
		  // A placeholder URL prefix lets Uri.getQueryParameter parse the name=value pairs. A
		  // missing parameter gives null, which the parsers turn into no limit or the current
		  // date.
		  Uri u = Uri.parse("http://localhost/parse?"+date);
		  long start = 0;
		  long end = 0;
		  String stDate =  u.getQueryParameter("sd");
		  String currDate =  u.getQueryParameter("cd");
		  String endDate =  u.getQueryParameter("ed");
		  Date d = getParsedDateD(stDate);
		  if(d!=null)
			start = d.getTime();
		  d = getParsedDateD(endDate);
		  if(d!=null)
		  	end = d.getTime();		  
		  int i[] = getParsedDateI(currDate);
		  if(i!=null) {
		  		yr = i[0];
		  		month= i[1]-1;
		  		dt = i[2];
		  }
		  
		  
		  final class MyOnClickListener implements DialogInterface.OnClickListener {
			  	public boolean isCancelPressed = false;
		    	public void onClick(DialogInterface dialog, int which) {
		    		if (which == DialogInterface.BUTTON_NEGATIVE) {
		    			isCancelPressed = true;
						gWrap.postNotify(gWrap.tbc,99,
		   				1,"pickdate","cancel pressed");
		    		}  
		    	}
		    }
		    

		    
		    final MyOnClickListener l  = new MyOnClickListener();		  
		    final DatePickerDialog dateDlg = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						boolean isDateAlreadySet = false;

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) 
						{
							if(isDateAlreadySet || l.isCancelPressed)
								return;
							// Time.set takes day, month and year in that order with a zero-based
							// month, the same form the dialog returns, so nothing is adjusted
							// before formatting.
							Time chosenDate = new Time();
							chosenDate.set(dayOfMonth, monthOfYear, year);
							long dtDob = chosenDate.toMillis(true);
							CharSequence strDate = DateFormat.format("yyyyMMdd", dtDob);
							gWrap.postNotify(gWrap.tbc, 98,
											1, "pickdate",
											strDate.toString());
							isDateAlreadySet = true;

							}
			}, yr, month, dt);
		  // The limits are set by reflection on the dialog's private mDatePicker field. If that
		  // field or its methods are missing, the failure is ignored and the dialog opens without
		  // limits.
		  if(start>0||end>0) {
			try {
				Field mDatePickerField = dateDlg.getClass().getDeclaredField("mDatePicker");
				mDatePickerField.setAccessible(true);
				DatePicker mDatePickerInstance = (DatePicker)mDatePickerField.get(dateDlg);
				if(start>0) {
					Method m = mDatePickerInstance.getClass().getMethod("setMinDate", new Class[] {long.class});
					m.invoke(mDatePickerInstance, new Object[]{start});
				}
				if(end>0) {
					Method m = mDatePickerInstance.getClass().getMethod("setMaxDate", new Class[] {long.class});
					m.invoke(mDatePickerInstance,  new Object[]{end});
				}
			}catch(Exception e) {}
		  }
		  dateDlg.setMessage("Pick Date");
		  dateDlg.setCancelable(false);
		  dateDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",l);
		  dateDlg.show();
 }
 
@Override
public void onProviderDisabled(String provider) {
	if(gWrap!=null)
		gWrap.postNotify(gWrap.tbc,202,
		2,"provider_disabled",
			"GPS Provider " + provider 
			+ " is disabled in settings");
		
}

@Override
public void onProviderEnabled(String provider) {
	if(gWrap!=null)
		gWrap.postNotify(gWrap.tbc,202,
		3,"provider_enabled",
			"GPS Provider " + provider 
			+ " is enabled");
}


@Override
public void onStatusChanged(String provider, int status, Bundle extras) {
	// Each status is sent as text under the same value 4. An unrecognised status sends nothing.
	switch(status) {
		case LocationProvider.OUT_OF_SERVICE:
			if(gWrap!=null)
				gWrap.postNotify(gWrap.tbc,202,
					4,"status_changed",
					"GPS Out of Service");
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			if(gWrap!=null)
				gWrap.postNotify(gWrap.tbc,202,
					4,"status_changed",
					"GPS Temporarily Unavailable");
			break;
		case LocationProvider.AVAILABLE:
			if(gWrap!=null)
				gWrap.postNotify(gWrap.tbc,202,
					4,"status_changed",
					"GPS Available");
			break;
	}
}   	
 		
  
   /**
    * Scales raw coordinates by sx and sy and sends down as 0, up as 1 and move as 2. Other actions
    * are ignored. Every path returns false, including the long-press path.
    */
   @Override
 	public boolean onTouchEvent(MotionEvent event) {
 		boolean rc = false;
 		if(gWrap!=null) {
			if(shouldEnableLPDetect)
				rc = onDetectLPTouchEvent(event);
			else {
			  			int x = (int)(event.getX()/sx);
					    int y = (int)(event.getY()/sy);
		      			switch (event.getAction()) {
		                    case MotionEvent.ACTION_DOWN:
		                    		gWrap.onGoDBTouch(x, y, 0);
		                    break;
		                    case MotionEvent.ACTION_UP:
		                    		gWrap.onGoDBTouch(x, y, 1);
		                    break;
		                    case MotionEvent.ACTION_MOVE:
									gWrap.onGoDBTouch(x, y, 2);
		      				break;						
		                }
			}
		}	                
 		return rc;
 	}
	
	
	/**
	 * Long-press state shared by onDetectLPTouchEvent and its two runnables: the last scaled
	 * point, the time of the last DOWN, and the 1000 ms hold that counts as a long press.
	 */
	int lastX = -1;
	int lastY = -1; 
	long lastTouchedMillis = 0;
 	boolean isDownPending = false;  	
 	boolean isLongPressSent = false;
 	long millisToDetectLngTch = 1000;
 	boolean shouldEnableLPDetect = false;
 	 
 	/**
 	 * Sends the deferred up (type 1) at the last point. onDetectLPTouchEvent posts it after
 	 * sending the owed down, so a quick tap reaches the engine as down followed by up.
 	 */
 	public final Runnable mDoShortPress = new Runnable() {
   		public void run() {
   			gWrap.onGoDBTouch(lastX, lastY, 1);
    		mPressHandler.removeCallbacks(mDoShortPress);
     	}
 	};
 	
 	/**
 	 * Fires from mPressHandler after the hold delay. Setting isLongPressSent makes the matching UP and
 	 * any later MOVEs send nothing.
 	 */
 	public final Runnable mDoLongPress = new Runnable() {
    	public void run() {
    		if(gWrap != null) {
    				gWrap.onGoDBTouch(lastX, lastY, 3);
    				mPressHandler.removeCallbacks(mDoLongPress);
    				isLongPressSent = true;
    		}	
    	}
 	};
  	
 	/**
 	 * A press is held back from native. DOWN only arms the long-press timer and records the time.
 	 * The touch-down (type 0) is sent later, on the first MOVE or on UP. isDownPending means that
 	 * deferred down is still owed. isLongPressSent means a long press (type 3) already fired, so the
 	 * UP that ends the gesture is swallowed.
 	 */
 	public boolean onDetectLPTouchEvent(MotionEvent event) {
	    		
 		int x = (int)(event.getX()/sx);
		int y = (int)(event.getY()/sy);

		
	    lastX = x;
	    lastY = y;
		
  		switch (event.getAction()) {
                 case MotionEvent.ACTION_DOWN:
                 	isDownPending = true;
		        	lastTouchedMillis = System.currentTimeMillis();
				    mPressHandler.postDelayed(mDoLongPress, millisToDetectLngTch);
                 break;
                 
                 case MotionEvent.ACTION_UP:
                 	isDownPending = false;
                 	if(isLongPressSent) {
						isLongPressSent = false;
						break; 
					}
                 	long now = System.currentTimeMillis();
                 	// A release within the hold sends the owed down now and schedules the up after
                 	// as long as the finger was down, so a 200 ms tap sends down at once and up
                 	// 200 ms later. A release after the hold, with no long press sent, sends only
                 	// up.
                 	if(now - lastTouchedMillis < millisToDetectLngTch){
	                 	  gWrap.onGoDBTouch(x, y, 0);   
						  mPressHandler.postDelayed(mDoShortPress, 
						              now - lastTouchedMillis); 
                    } else
                    	  gWrap.onGoDBTouch(x, y, 1);     
					  // This removal runs after both branches of the if above, so the long-press
					  // timer is cancelled on every UP that isLongPressSent does not consume.
					  mPressHandler.removeCallbacks(mDoLongPress); 
                 break;
                         
                 case MotionEvent.ACTION_MOVE:
					 // Any move cancels the long-press timer, so a drag never becomes a long
					 // press. The owed down is sent before the first move.
					 mPressHandler.removeCallbacks(mDoLongPress);
					  if(!isLongPressSent) {
                 		 if(isDownPending) {
                 		 	 gWrap.onGoDBTouch(x, y, 0);
							 isDownPending = false;
						 }	 
						 gWrap.onGoDBTouch(x, y, 2);	
					  }	
		        break;                            
        	}		
		return false;
	}
 	
 
	private boolean checkPermission(String permission) {
	    final int res = checkCallingOrSelfPermission(permission);
	    return (res == PackageManager.PERMISSION_GRANTED);
    }
    
    
   
    protected boolean isNetworkAvailable() {
    	boolean isNetworkAvailable = false;
    	try	{
			ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null) {
				isNetworkAvailable = true;
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return isNetworkAvailable;
    }
   
   
   /**
    * Starts the component named by pkg and act, adding gdata as an extra when it is non-empty. A
    * resCode of zero or more uses startActivityForResult, so the result returns to
    * onActivityResult under that code. A negative resCode starts the activity plainly. A launch
    * failure is shown as a message box.
    */
   static class ActHandler extends Handler {
		 	GoDBVMActivity activity;
			 public ActHandler(GoDBVMActivity activity) {
			 	this.activity = activity;
			 }
			 public void handleMessage(Message msg) {
			 		try {
					 	String pkg = msg.getData().getString("pkg");
					 	String act = msg.getData().getString("act");
					 	int resCode = msg.getData().getInt("resCode");
					 	String gdata = msg.getData().getString("gdata");
					 	Intent intent = new Intent();
				 		intent.setComponent(new ComponentName(pkg,act));
				 		if(gdata!=null && gdata.length() > 0)
				 			intent.putExtra("gdata",gdata);					 	
					 	if(resCode>=0)
				 			activity.startActivityForResult(intent,resCode);
					 	else
					 		activity.startActivity(intent);	
		 			}catch(Exception e) {
			 			e.printStackTrace();
			 			activity.onGoDBMessageBox("GBasic Error","Activity could not be launched " + e.toString(),0);
					}
			}
	}	
   
  @Override
  public void onNativeDialogUrlCB(String url,String data) {
     // Handles "#" commands from native dialogs. #pickdate, #picktime and #showwebview are passed
     // to onGoDBSetOsVar with "#" swapped for "*", and empty data becomes "1".
     // #launchactivityforresult takes "&"-joined name=value pairs, such as
     // "pkg=a.b&act=a.b.Main&rescode=7&gdata=x", with names matched regardless of case.
     if(url != null && url.length()!=0) {
     	if(data==null)
     		data = "";
     	String s = url.toLowerCase();
     	if(s.startsWith("#pickdate") || s.startsWith("#picktime") || 
     			s.startsWith("#showwebview")) {
     			if(data.length()==0)
     				data = "1";
     			onGoDBSetOsVar(GUtils.replace(s,"#","*"),data.getBytes());
     	}  else if(s.startsWith("#launchactivityforresult")) {
     		String arr[] = GUtils.csv2Array(data,"&");
     		if(arr!=null) {
     			String pkg = null;
     			String act = null;
     			String gdata = "";
     			// The default of -1 makes ActHandler call startActivity with no result expected.
     			int resCode = -1;
     			for(int i=0;i<arr.length;i++) {
     				String nv[] = GUtils.csv2Array(arr[i],"=");
     				if(nv!=null && nv.length==2) {
     					if(nv[0].toLowerCase().equals("pkg"))
     						pkg = nv[1];
     					else if(nv[0].toLowerCase().equals("act"))
     						act = nv[1];
     					else if(nv[0].toLowerCase().equals("rescode"))
     						resCode = GUtils.toInt(nv[1]);     					
     					else if(nv[0].toLowerCase().equals("gdata"))
     						gdata = nv[1];     					
     				}
     			}
     			if(pkg!=null && act!=null) {
     				// A target that cannot be resolved is reported under the requested result code
     				// with value -2, and nothing is launched.
     				if(!isActivityCallable(pkg,act)) {
     					gWrap.postNotify(gWrap.tbc,resCode,-2,"activity_not_found","Activity " + act + " cannot be launched.Check if it is installed.");					 	
     					return;
     				}
					 		Message m = Message.obtain();
								 Bundle b = new Bundle();
								 b.putString("gdata",gdata);
								 b.putString("pkg",pkg);
								 b.putString("act",act);
								 b.putInt("resCode",resCode);
								 m.setData(b);
								 m.setTarget(actHandler); 
								 m.sendToTarget();
     				return;
     				}	
     				else 
     					onGoDBMessageBox("GBasic Error","package name or activity name cannot be empty",0);
     				return;	 	
     		}
     	}
     }
  }
   
  @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
   		// Turns each request code into an engine event: 0 for the camera (200), 1 for the list
   		// (205), 2 for the web view (206), and 2000 for the QR scan. Any other code is passed
   		// through with its resultCode and the "gdata" extra. Nothing is sent while gWrap is null.
   		super.onActivityResult(requestCode, resultCode, intent);
   		if(gWrap!=null) {
   			switch (requestCode) {
   				case 0: //in case of picture;
		 			if (resultCode == RESULT_OK) {
		 					String notifyData = "success";
		 					gWrap.postNotify(gWrap.tbc,200,
		   					1,"picture_status",notifyData);
		   			} else {
		   					gWrap.postNotify(gWrap.tbc,200,
		   					2,"picture_status"," Status Code " + resultCode);
		   			}
   				break;
   				case 1:
   		   			// A selected item is sent as "sel_item", and RESULT_OK without extras sends
   		   			// nothing. A cancel sends the activity's "error" extra, or "back_pressed" when
   		   			// there is none.
   		   			if(resultCode==RESULT_OK) {
   		   				String name = null;
   		   				if(intent!=null && intent.getExtras()!=null) {
   		   					name = intent.getExtras().getString("name");
	   		   				gWrap.postNotify(gWrap.tbc,205,
	   		   					1,"sel_item",name);
   		   				}	
   		   			} else if(resultCode==RESULT_CANCELED) {
   		   				String	errorMessage = null;
   		   				if(intent!=null && intent.getExtras()!=null) {
   		   					if(intent.getExtras().getString("error") != null) {
   		   						errorMessage = intent.getExtras().getString("error");
   		   						gWrap.postNotify(gWrap.tbc,205,
		   		   				2,"error",errorMessage);
   		   					} else {
  		   						gWrap.postNotify(gWrap.tbc,205,
		   		   					2,"error","back_pressed");
   		   					}		
   		   				} else {
   		   						gWrap.postNotify(gWrap.tbc,205,
   		   					2,"error","back_pressed");
   		   				}
   		   			}	
   				break;
   			case 2:
   					if(resultCode==RESULT_OK) {
   		   				if(intent!=null && intent.getExtras()!=null) {
   		   					String notifyData = intent.getExtras().getString("notifydata");
   		   					// The "notifydata" extra becomes the event value. A missing or
   		   					// non-numeric one leaves it at 0.
   		   					int n = 0;
   		   					try {
   		   						n = Integer.parseInt(notifyData);
   		   					} catch(Exception e) {}
   		   					String msgType = intent.getExtras().getString("msgType");
   		   					if(msgType==null)
   		   						msgType = "";
   		   					String message = intent.getExtras().getString("message");
   		   					if(message==null)
   		   						message = "";
	   		   				gWrap.postNotify(gWrap.tbc,206,
	   		   					n,msgType,message);
   		   				}	
   		   			} else if(resultCode==RESULT_CANCELED) {
   		   				String	errorMessage = null;
   		   				if(intent!=null && intent.getExtras()!=null) {
   		   					if(intent.getExtras().getString("error") != null) {
   		   						errorMessage = intent.getExtras().getString("error");
   		   						gWrap.postNotify(gWrap.tbc,206,
		   		   				2,"error",errorMessage);
   		   					} else {
  		   						gWrap.postNotify(gWrap.tbc,206,
		   		   					2,"error","back_pressed");
   		   					}		
   		   				} else {
   		   						gWrap.postNotify(gWrap.tbc,206,
   		   					2,"error","back_pressed");
   		   				}
   		   			}	
   			break;
   			case 2000: //qrscan
   				if(resultCode==RESULT_OK) {
   					// The scan is sent as "format|contents", with a missing part as "", for
   					// example "QR_CODE|hello".
   					String contents = intent.getStringExtra("SCAN_RESULT");
   					String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
   					if(format==null) format = "";
   					if(contents==null) contents = "";
   					gWrap.postNotify(gWrap.tbc,2000,
		   					1,"qrscan_all",
		   					format + "|" + contents);
   				} else if(resultCode==RESULT_CANCELED) {
   					gWrap.postNotify(gWrap.tbc,2000,
	   					2,"qrscan_all",
	   							"cancelled");
   				}
   			break;
   			
   			
   			default:
   				// The intent may be null when the launched activity returns no data, and gdata
   				// then becomes "".
   				String gdata = intent!=null ? intent.getStringExtra("gdata") : null;
   				if(gdata==null)
   				  	gdata="";
   				gWrap.postNotify(gWrap.tbc,requestCode,resultCode,"gdata",gdata);
   		}
   	}
   		
   }
 
    /**
     * True when the package manager resolves the explicit component to at least one activity with
     * MATCH_DEFAULT_ONLY. A lookup failure counts as not callable.
     */
    private boolean isActivityCallable(String packName,String cls) {
				try {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(packName,cls));
					List<ResolveInfo> list  = getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
					if(list.size() > 0)
					 return true;
				}catch(Exception e) {}
				return false;
	}
	
	
	/**
	 * At most one upload runs at a time. A request that arrives while one is alive is dropped
	 * without notice.
	 */
	Thread upldFileThread = null;
  @Override
	public void onNativeUploadHTTPFileCB(String tPath,
  			String QueryString,
  			String LocalFile, 
  			String FileName,
  			byte[] Buffer,
  			String RequestHeaders) {
  			if(upldFileThread == null || !upldFileThread.isAlive()) {
  				upldFileThread = new NativeUploadThread(this,tPath,QueryString,LocalFile,FileName,Buffer,RequestHeaders);
  				upldFileThread.start();
  			}
  	}
 
 
@Override
 public void onNativeDownloadHTTPFileCB(String tPath,String QueryString,String LocalFile,String RequestHeaders) {
 		if(nativeDnldThread==null || !nativeDnldThread.isAlive()) { //there can be only one download at a time
 			// The fifth argument is 1 when a query string is given and 0 otherwise. As with
 			// *httpdnldthread, a request made while a download is alive is dropped.
 			nativeDnldThread = new NativeDownThread(this,tPath,LocalFile,QueryString,(QueryString!=null && QueryString.length()!=0)?1:0,RequestHeaders); 			
 			nativeDnldThread.start();
 		}	
 	
 }


/**
 * Records microphone audio in MPEG-4 to fileName under a modal spinner whose button stops the
 * recording. Events go out as 204: value 1 for about to start, started and ended, 2 for a prepare
 * failure, and 3 for cancel. A null name does nothing.
 */
public void recordAudio(String fileName) {
		if(fileName!=null) {
			gWrap.postNotify(gWrap.tbc,204,
	         	1,"recording_audio_about_tostart","recording about to start");
	        final ProgressDialog  mProgressDialog;
			
			final MediaRecorder recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		 	recorder.setOutputFile(fileName);

			try {
				// When prepare fails, the failure is reported and the recorder released before
				// returning, so no dialog appears.
				recorder.prepare();
			} catch (Exception e) {
				e.printStackTrace();
	        	gWrap.postNotify(gWrap.tbc,204,
	         			2,"recording_failed","recording failed::" + e.toString());
				recorder.release();
				return;
			}

			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle("Record Audio");
			mProgressDialog
				.setCancelable(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setButton("Stop recording",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mProgressDialog.dismiss();
							recorder.stop();

							recorder.release();
							gWrap.postNotify(gWrap.tbc,204,
	         				1,"recording_ended","recording ended");
						}
					});
			mProgressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						recorder.stop();
						recorder.release();
	        			gWrap.postNotify(gWrap.tbc,204,
	         				3,"recording_cancelled","recording cancelled");
					}
				});
			recorder.start();
			gWrap.postNotify(gWrap.tbc,204,
	     	1,"recording_started","recording started");
			
 			mProgressDialog.show();
		}	

}
 
	/**
	 * Runs each request on the UI thread and chooses the action by which keys the bundle holds.
	 * The name/value tests for QR and camera come first. SMS, sound and launchactivity return on
	 * success, while intent and gps fall through to a final if-else chain whose last branch shows
	 * a message box. Test order therefore decides which branch acts.
	 */
	static class GoDBHandler extends Handler {
		 GoDBVMActivity activity;
		 Context context;
		 GoDBHandler(Context context,GoDBVMActivity activity) {
		 		this.context = context;
		 		this.activity = activity;
		 }
 		 
		 public void handleMessage(Message msg) {
		 			String name = msg.getData().getString("name");
		 			if(name==null)
		 				name = "";
		 			String  value = msg.getData().getString("value");
		 			if(value==null)
		 				value = "";

		 			if(name.equalsIgnoreCase("*qrscan_all") && value.equals("1")) { //start qrscan
		 				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		 				intent.setClass(activity,CaptureActivity.class);
		 				activity.startActivityForResult(intent,2000); //scanner
	 				} else if(name.equalsIgnoreCase("*qrscan_encode")) {
	 					try {
	 						// The QR image is written as "_scan.png" next to appPath, replacing
	 						// any earlier file. Failures are only logged.
	 						String file = activity.appPath.substring(0,activity.appPath.lastIndexOf("/")+1) + "_scan.png";
	 						File f = new File(file);
	 						if(f!=null && f.exists())
	 								f.delete();
	 						QRCodeEncoder.encodeQRCodeAsBitmap(value,f);
	 					}catch(Exception e) {
	 						e.printStackTrace();
	 					}
	 				} 
	 				else if(name!=null && name.startsWith("*showcamerapreviewint") && value !=null ) {
	 					activity.gImageSaveName = value;
			 			final Intent i = new Intent();
						i.setClass(activity,GCameraActivity.class);
						activity.startActivityForResult(i,0);
		 			} else if(name!=null && name.startsWith("*showcamerapreview") && value !=null ) {
		  				final Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
		  				// The system camera writes straight to gImageSaveName through
		  				// EXTRA_OUTPUT, after the file's parent folders are created. A device with
		  				// no capture app gets a status 2 event instead.
		  				if (i.resolveActivity(activity.getPackageManager()) == null) {
							gWrap.postNotify(gWrap.tbc,200,
							2,"picture_status"," This device does not support this feature");
					} else {
			 			 	activity.gImageSaveName = value;
		 			 	 	File image = new File(activity.gImageSaveName);
		 			 	 	image.getParentFile().mkdirs();
		 			 	 	Uri imageFile = Uri.fromFile(image);
		 			 	 	i.putExtra(MediaStore.EXTRA_OUTPUT, imageFile);
				 			activity.startActivityForResult(i, 0);
					}
				} 
				else {
				
			 			String number=null;
			 			String data=null;
			 			//do sms stuff here
			 			if(msg.getData().getString("sms")!=null) {
				 			try {
					 			 number = msg.getData().getString("number");
					 			 data= msg.getData().getString("data");
					 			 if(number!=null && data!=null) {
					 			 	// The sent PendingIntent uses request code 0 and flags 0, so
					 			 	// every send reuses the same sent broadcast. Results come back
					 			 	// under the SMS app id with the success or failure codes from
					 			 	// GConstants.
					 			 	String SENT = "SMS_SENT";
   									String DELIVERED = "SMS_DELIVERED";
   									PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,new Intent(SENT), 0);
									context.registerReceiver(new BroadcastReceiver(){
									    @Override
									    public void onReceive(Context receiverContext, Intent result) {
										// One result a request: the receiver goes once it has it.
										context.unregisterReceiver(this);
										switch (getResultCode())
										{
										    case Activity.RESULT_OK:
										    gWrap.postNotify(gWrap.tbc,GConstants.GO_EVENT_APPID_SMS,
						   					GConstants.GO_SMS_RESULT_CODE_SUCCESS,"sms_status_success","SMS Message sent");
									        break;
									    default:
									    gWrap.postNotify(gWrap.tbc,GConstants.GO_EVENT_APPID_SMS,
						   					GConstants.GO_SMS_RESULT_CODE_FAILED,"sms_status_failed","SMS Message Failed");
									        break;
										}
									    }
									}, new IntentFilter(SENT));

									context.registerReceiver(new BroadcastReceiver(){
									    @Override
									    public void onReceive(Context receiverContext, Intent result) {
									        context.unregisterReceiver(this);
									        switch (getResultCode())
									        {
									            case Activity.RESULT_OK:
									                gWrap.postNotify(gWrap.tbc,GConstants.GO_EVENT_APPID_SMS,
						   			   					GConstants.GO_SMS_RESULT_CODE_SUCCESS,"sms_status_success","SMS Delivered");
									                break;
									            default:
									                gWrap.postNotify(gWrap.tbc,GConstants.GO_EVENT_APPID_SMS,
									                 GConstants.GO_SMS_RESULT_CODE_FAILED,"sms_status_failed","SMS Not Delivered");
									                break;
									        }
									    }
									}, new IntentFilter(DELIVERED));
					 			 	SmsManager.getDefault().sendTextMessage(number, null, data, sentPI, null);
					 			 }
					 			 // This returns whether or not number and data were both present,
					 			 // so an SMS request never reaches the later branches unless
					 			 // sending throws.
					 			 return;
					 		}catch(Exception e) {
					 		Log.e("GoDB","Exception Trying to send SMS -> " +  data + " to " + number + ":" + e.toString());
					 		e.printStackTrace();
					 		}
		 		 		}
		 		 		//Play sound here
		 		 		String sound = msg.getData().getString("sound");
		 		 		if(sound!=null) {
						try {
							// Any playing sound is stopped and released first, so only one plays
							// at a time. The descriptor's offset and length are needed because an
							// asset is a slice of the package file. A failure is not reported, and
							// the message falls through to the later tests.
							activity.cleanUpPlayer();
							AssetFileDescriptor afd = activity.getAssets().openFd(sound);
				 		 	if(afd!=null) {
				 		 		activity.player = new MediaPlayer();
				 		 		activity.player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
				 		 		afd.close();
				 		 		activity.player.prepare();
				 		 		activity.player.start();
				 		 		// The listener is set after start. On completion it releases and
				 		 		// clears activity.player, which cleanUpPlayer then finds null.
				 		 		activity.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										public void onCompletion(MediaPlayer mp) {
												 try  {
												 	  activity.player.release();
												 }catch(Exception e){}
												 activity.player = null;
											}
								});
				 		 	}
				 		 	return;
				 		 }catch(Exception e) {
				 		 }
		 		 	}		
		 	
						//intent stuff
						if(msg.getData().getString("launchactivity")!=null) {
							try {
								 String pNames = msg.getData().getString("action");
								 if(pNames==null)
								 		throw new Exception("Activity info not specified");
								 // The action is "package|class", or, with a third field, an
								 // intent action string that replaces the component;
								 // "a.b|a.b.Main" starts that class. A single field throws
								 // ArrayIndexOutOfBoundsException, which is shown as an error box
								 // with an Ok button.
								 String[] arr = pNames.split("\\|");
								 if(arr==null)
								 		throw new Exception("Package and class should be of format package|classname, for example com.example|com.example.MyExampleActivity");
								 Intent intent;
								 if(arr.length>2) {
								 	intent = new Intent(arr[2]);
								 } else {
					 				intent = new Intent();
					 				intent.setComponent(new ComponentName(arr[0],arr[1]));
					 			 }
				 				 context.startActivity(intent);
				 				 return;
							 } catch(Exception e) {
							 	activity.onGoDBMessageBox("Error",e.toString(),3);
							 }	
						}			 				
		 			
		 			
		 				if(msg.getData().getString("intent")!=null) {
		 					try {
		 						String s1 = msg.getData().getString("action");
		 						if(s1==null)
		 							return;
		 						String s2 = s1.toLowerCase();
		 						 // Values starting with "tel" use ACTION_CALL, which places the
		 						 // call directly. Every other value, including http, geo and
		 						 // street view, opens with ACTION_VIEW.
		 						 if(s2.startsWith("http")) {
		 							final Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(s1));
									context.startActivity(i); 
							  } else if(s2.startsWith("tel")) {
										 Intent intent = new Intent(Intent.ACTION_CALL);
										 intent.setData(Uri.parse(s1));
										 context.startActivity(intent);
							   } else if(s2.startsWith("geo")) {//geo:0,0?q=59.93,30
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse(s1));
										context.startActivity(intent);
							  } else if(s2.startsWith("google.streetview")) {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse(s1));
										context.startActivity(intent);
							  } else {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(s1));
									context.startActivity(intent);
							   }							
		 					}catch(Exception e) {
		 						activity.onGoDBMessageBox("Error",e.toString(),3);
		 					}
		 				}
		 				
		 		if(msg.getData().getString("gps")!=null) {
		 			try {
		 					int type = msg.getData().getInt("type");
		 					String command = msg.getData().getString("command");
		 					// Type 1 parses "X:provider:minTime:minDistance" and does not check
		 					// the first field. "START_GPS_LISTENER:gps:60000:25" registers GPS
		 					// updates at 60 s or 25 m. Each provider is kept once in gpsProviders,
		 					// and the new times also apply to the other providers at the next
		 					// resume.
		 					if(type==1) {
		 							if(command==null || command.length()==0) {
		 								GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc,202,
										5,"Error","Empty Parameters specified. Command should be START_GPS_LISTENER:provider:minTime:minDistance");
		 								return;
					 				} else {
					 								String temp[] = command.split("\\:");
					 								if(temp.length!=4) {
					 										GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc,202,
					 										5,"Error","Empty Parameters specified. Command should be START_GPS_LISTENER:provider:minTime:minDistance");
					 										return;
					 								} else {
					 										String gpsProvider = null;
					 										if(activity.lm==null)
					 												activity.lm	= (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
					 												if(temp[1].equalsIgnoreCase("gps"))
					 													gpsProvider = LocationManager.GPS_PROVIDER;
					 												else if(temp[1].equalsIgnoreCase("network"))
					 													gpsProvider = LocationManager.NETWORK_PROVIDER;
					 												else if(temp[1].equalsIgnoreCase("passive"))	
					 													gpsProvider = LocationManager.PASSIVE_PROVIDER;
					 												else {
					 														GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc,202,
											 								5,"Error","GPS Provider can be either gps or network or passive");
										 									return;
										 							}		
										 							
										 							try {
										 								activity.minTime	= Long.parseLong(temp[2]);
										 								activity.minDistance = Float.parseFloat(temp[3]);
									 								}catch(Exception e) {
										 									GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc,202,
										 									5,"Error","START_GPS_LISTENER:" + e.toString());
										 									return;
									 								}	
									 								if(!activity.gpsProviders.contains(gpsProvider)) {
									 								 activity.gpsProviders.add(gpsProvider);
									 								}		
									 								activity.lm.requestLocationUpdates(gpsProvider,
									 										activity.minTime,activity.minDistance,activity);
									  								GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc,202,
									 												6,"Status","Started Listener for provider " + gpsProvider);
									  								return;
					 										}
					 								}
				 					} else if (type == 0)  {
			 						// Type 0 removes every provider at once and forgets them all,
			 						// so onResume restores none. lm itself is kept.
			 						if(activity.lm==null) {
			 								GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc,202,
								 			5,"Error","Message Listener Not Running.");
								 			return;
								 	}		
								 	//remove all messages
								 	activity.gpsProviders.clear();
								 	activity.lm.removeUpdates(activity);
								 	return;
			 				} else {
			 					GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc,202,
			 					5,"Error","Invalid type specified " + type);
			 					return;
			 				}
				} catch(Exception e) {  e.printStackTrace();}
		 		}		
		 		
		 		
						//now launch others
					if(msg.getData().getString("showlist")!=null) {
							final Intent i = new Intent();
							i.setClass(activity,GListViewActivity.class);
							String sql  = msg.getData().getString("sql");
							i.putExtra("sql",sql);
							// The list activity gets the SQL text and appPath + ".db" as the
							// database. Its selection comes back as request 1.
							i.putExtra("db",activity.appPath + ".db");
							activity.startActivityForResult(i,1); //1 for list
						} else 	if(msg.getData().getString("showwebview")!=null) {
							final Intent i = new Intent();
							i.setClass(activity,GWebViewActivity.class);
							String url  = msg.getData().getString("url");
							i.putExtra("url",url);
							i.putExtra("dbpath",activity.appPath);
							activity.startActivityForResult(i,2); 
						} else if(msg.getData().getString("btdevshowpaired")!=null) {
								//show bluetooth controls
												activity.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	   					// Paired devices are listed on a worker thread. Any error is passed to
    	   					// onGoDBSetOsVar as *bterror. Otherwise the chooser is built on the UI
    	   					// thread from "name,address" strings.
    	   					new Thread(new Runnable() {
    	   					public void run() {
    	   						String errorString = null;
    	   						final List<String> bluetoothDevices = new ArrayList<String>();
				   					try {
    	   							if(activity.mBluetoothAdapter==null) {
    	   								errorString = "No Bluetooth Device Available.";
				   						} else if(activity.mBluetoothAdapter.isEnabled()==false) {
				   							errorString = "Bluetooth not enabled";
				   						} else {
					   						Set<BluetoothDevice> pairedDevices = activity.mBluetoothAdapter.getBondedDevices();
					   						if(pairedDevices.size() == 0) {
    	   										errorString = "No paired devices";
				   							} else {
					   							for (BluetoothDevice device : pairedDevices) {
					   								bluetoothDevices.add(device.getName() +","+ device.getAddress());
					   							}
					   						}
				   						}	
				   					}catch(Exception e) { errorString = "Error:" + e.toString(); } 		
				   					if(errorString!=null) {
	    	   							activity.onGoDBSetOsVar("*bterror",errorString.getBytes());
	    	   						} else {
	    	   							activity.runOnUiThread(new Runnable() {
    	   								public void run() {
   						   					int listLen = bluetoothDevices.size();
    	   									final String DEVICE_ID = "paddr";
    	   									final String DEVICE_NAME = "pname";
			  								ArrayList<HashMap<String, String>> list = 
							   					new ArrayList<HashMap<String, String>>();
							   				for(int i=0;i<listLen;i++) {
							   						HashMap<String,String> hmap = new HashMap<String,String>();
				   									String idName = bluetoothDevices.get(i);
				   									String id[] = idName.split("\\,");
				   									// A device name containing a comma splits into more
				   									// than two parts, and that device is skipped.
				   									if(id==null||id.length!=2) continue;
				   									hmap.put(DEVICE_ID,id[1]);
				   									hmap.put(DEVICE_NAME,id[0]);				   									
		   											list.add(hmap);
							   				}
							   				int[] ids = new int[] {R.id.paddr,R.id.pname};
 							   				String[] keys = new String[] { DEVICE_ID, DEVICE_NAME };
							   				SimpleAdapter myListAdapter = 
		   										new SimpleAdapter(activity, list,R.layout.btglayout,
		   									keys,ids);
		   									new AlertDialog.Builder(activity)
						    						.setTitle("Select paired device to connect")
						    						.setSingleChoiceItems(myListAdapter,-1, null)
						  							.setPositiveButton("Connect", new DialogInterface.OnClickListener() { 
						        					public void onClick(DialogInterface dialog, int whichButton) { 
													int index = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
														// Nothing chosen connects nothing. The address is read
														// from the shown row, as entries may have been left out.
														if(index < 0) return;
														String address = list.get(index).get(DEVICE_ID);
														// Connect calls onGoDBSetOsVar with
														// *btdevconnectpaired, so a connection chosen here
														// follows the same path as an engine request.
														activity.onGoDBSetOsVar("*btdevconnectpaired",address.getBytes());
						        					} 
						    						})
						    						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
						        					public void onClick(DialogInterface dialog, int whichButton) { 
   						     					}})
		   									.create().show();

							   			}
				   					});
				   			   }	
			   	 			} 
			   	 		 }).start();
				} else if(msg.getData().getString("btdevconnectpaired")!=null) {
						final String btdevaddress  = msg.getData().getString("btdevaddress");
						if(btdevaddress==null || btdevaddress.length()==0)
								gWrap.postNotify(gWrap.tbc,GConstants.GO_EVENT_APPID_BTCLIENT,
				   					3,"BE301","devaddress is null or empty");
						else {
							new Thread(new Runnable() {
								public void run() {
			   			
			   							try {
			   									// Any previous link is torn down first.
			   									// mBluetoothAdapter is set only by the paired-device
			   									// listing, so a connect made before that listing has
			   									// run ends in the catch. The socket comes from the
			   									// hidden createRfcommSocket(int) on channel 1.
			   									// Success starts a BtThreadReader on the input;
			   									// failure cleans up again and reports BE401.
			   									activity.cleanUpBT();
    	   								activity.btSocket = null;
    	   								BluetoothDevice device= activity.mBluetoothAdapter.getRemoteDevice(btdevaddress);
    	   								Method m = device.getClass().getMethod("createRfcommSocket",new Class[] { int.class });
    	   								activity.btSocket = (BluetoothSocket) m.invoke(device,1);
    	   								if(activity.btSocket!=null) {
		     				   						activity.btSocket.connect();    	   									
    	   											activity.btOutputStream = activity.btSocket.getOutputStream();
    	   											activity.btInputStream = activity.btSocket.getInputStream();
    	   											activity.btReader = new BtThreadReader(activity.btInputStream);
     				   							activity.btReader.start();
		     				   						gWrap.postNotify(gWrap.tbc,GConstants.GO_EVENT_APPID_BTCLIENT,
				   									GConstants.DEVICE_SUCCESS_DEV_CONNECT,"DEV0101","Connected to " + btdevaddress);
    	   									} else {
	    	   									gWrap.postNotify(gWrap.tbc,GConstants.GO_EVENT_APPID_BTCLIENT,
	    	   								GConstants.DEVICE_ERROR_DEV_CONNECT,"BE401","Cannot connect to Device Socket is Null");	
    	   									
    	   											}
		     				   			} catch(Exception e) {
		     				   								activity.cleanUpBT();
		     				   								gWrap.postNotify(gWrap.tbc,GConstants.GO_EVENT_APPID_BTCLIENT,
				   									GConstants.DEVICE_ERROR_DEV_CONNECT,"BE401","Cannot connect to Device " + e.toString());
						        				}

			   						}
								}).start();
				}	 			
		} else if(msg.getData().getString("btdevsenddata")!=null) {
						final byte[] btdata  = msg.getData().getByteArray("rawdata");
							if(btdata == null || btdata.length == 0) {
								//datastring is empty
								gWrap.postNotify(gWrap.tbc,GConstants.GO_EVENT_APPID_BTCLIENT,
				   				2,"BE701","btdevsenddata is null or empty");
							} else {
   								// The bytes pass through GUtils.getDescapedStringData before
   								// writing. With no socket, the data is dropped without an event.
   								// The write runs on the UI thread after a 100 ms pause.
   								byte[] b = GUtils.getDescapedStringData(btdata);
								if(activity.btSocket!=null && b!=null) {
		 				   			try {
		 				   				Thread.sleep(100);
		 				   			}catch(Exception e){}
   		  	 						try {   								   				
   										activity.btOutputStream.write(b);
		   							} catch(Exception e) {
		   									gWrap.postNotify(gWrap.tbc,GConstants.GO_EVENT_APPID_BTCLIENT,
				   									2,"BE802","BtOutputStream writing failed " + e.toString());
						   					}
				   			}	
						}
				   			
	   	} else if(msg.getData().getString("btdevclose")!=null) {
	   		activity.cleanUpBT();
	   	} 
	   	else if(msg.getData().getString("ezepay")!=null || msg.getData().getString("mswipepay")!=null) { //do nothing!
	   	} 
	   	else if(msg.getData().getString("pickdate")!=null) {
		   			String date  = msg.getData().getString("date");
		   			activity.handleDatePicker(date);
		   	} 
		   	else if(msg.getData().getString("picktime")!=null) {
		   			String time  = msg.getData().getString("time");
		   			activity.handleTimePicker(time);
		   	} 
		   	else if(msg.getData().getString("recordaudio")!=null) {
		   			String file  = msg.getData().getString("file");
		   			activity.recordAudio(file);
		   	} 
		   	else if(msg.getData().getString("launchmime")!=null) {
			   		final Intent i = new Intent(Intent.ACTION_VIEW);
			   		String file  = msg.getData().getString("file");
			   		String mimeType  = msg.getData().getString("mimetype");
			   		try {
			   			// A missing file raises FileNotFoundException, which is shown as a toast
			   			// just like a missing viewer app, so the engine gets no event in either
			   			// case.
			   			File tFile = new File(file);
			   			if(!tFile.exists())
			   				throw new FileNotFoundException("File not found " + file);
						i.setDataAndType(Uri.fromFile(tFile),mimeType);
						activity.startActivity(i); 
			   		} catch(ActivityNotFoundException e) {
			   				Toast.makeText(context,
			   					"There is no application/activity to handle type " + mimeType + ". You may need to install one from PlayStore.", 
			   					Toast.LENGTH_SHORT).show();
			   		} catch(FileNotFoundException e) {
			   				Toast.makeText(context,
			   					"File Not found " + file, 
			   					Toast.LENGTH_SHORT).show();
			   		} catch(Exception e) {
			   				Toast.makeText(context,
			   					"Error Launching : " + e.toString(), 
			   					Toast.LENGTH_SHORT).show();
			   		}			   			
				}
				else if(msg.getData().getString("playvideo")!=null) {
					// The video, audio and APK branches hand the file to whichever app views the
					// given MIME type. A failure is sent as event 205 with value 1 and the error
					// text.
					try {
							String filePath = msg.getData().getString("file");
							Intent intent = new Intent();
					  		intent.setAction(android.content.Intent.ACTION_VIEW);
					  		intent.setDataAndType(
					  			Uri.fromFile(new File(filePath)),"video/*");
					  		activity.startActivity(intent);
					 }catch(Exception e) {
					 	gWrap.postNotify(gWrap.tbc,205,
			   					1,"video_play_error","Error::" + e.toString());					 	
					 	e.printStackTrace();
					 }
				}
				else if(msg.getData().getString("playaudio")!=null) {
					try {
							String filePath = msg.getData().getString("file");
							Intent intent = new Intent();
					  		intent.setAction(android.content.Intent.ACTION_VIEW);
					  		intent.setDataAndType(
					  			Uri.fromFile(new File(filePath)),"audio/*");
					  		activity.startActivity(intent);
					 }catch(Exception e) {
					 	gWrap.postNotify(gWrap.tbc,205,
			   					1,"audio_play_error","Error::" + e.toString());					 	
					 	e.printStackTrace();
					 }
				}
				else if(msg.getData().getString("installapk")!=null) {
					try {
							String filePath = msg.getData().getString("file");
							Intent intent = new Intent();
					  		intent.setAction(android.content.Intent.ACTION_VIEW);
					  		intent.setDataAndType(
					  			Uri.fromFile(new File(filePath)),"application/vnd.android.package-archive"); 
					  		activity.startActivity(intent);
					 }catch(Exception e) {
					 	gWrap.postNotify(gWrap.tbc,205,
			   					1,"app_install_error","Error::" + e.toString());					 	
					 	e.printStackTrace();
					 }
				}
				else if(msg.getData().getString("devnotifications")!=null) {
					// A non-empty value is a project id. It is stored in GConstants and checked
					// with GUtils.checkForGCMCapability, which reports failures as event 230 with
					// value 4. It is then registered with GCMRegistrar and saved in shared
					// preferences. An empty value reloads the saved id and starts
					// GRegisterToSyncServer when a registration id exists; otherwise it reports an
					// error.
					final String val = msg.getData().getString("val");
					String regId = GCMRegistrar.getRegistrationId(activity);
					if(!val.equals("")) {
						GConstants.GCM_PROJECT_ID_TMPL = val;
						StringBuffer sb = new StringBuffer("");
						if(!GUtils.checkForGCMCapability(activity,sb)) //check for capability
						{
						 	 if(gWrap!=null)
							   gWrap.postNotify(gWrap.tbc,230,4,
							   "notification_registration_error",sb.toString());
						} else {	
							GCMRegistrar.register(activity, GConstants.GCM_PROJECT_ID_TMPL);
							//Save projectid to SharedPref
							GUtils.handleSharedPref(context,"godbnotiprojectid",val);
						 }	 			
					} else {
						GConstants.GCM_PROJECT_ID_TMPL = GUtils.getSharedPref(context,"godbnotiprojectid");
						if(regId.equals("")) {
							 if(gWrap!=null)
							  			gWrap.postNotify(gWrap.tbc,230,
							   				4,
							   				"notification_unregistration_error","Deviced Either Already unregistered or not registered");
						}				
						else
							(new GRegisterToSyncServer(context,regId,0)).start();
							
					}
					
					
				}
				else {	
			   			String title  = msg.getData().getString("title");
					 	String message = msg.getData().getString("message");
					 	int isConfirmBox = msg.getData().getInt("isConfirmBox");
					 	if(title==null)
					 		title = "";
					 	if(message==null)
					 		message = "";
					 	// A message with neither a title nor a message shows and sends nothing,
					 	// which is how generic name/value messages end. The dialog is kept in
					 	// activity.dialog so onDestroy can dismiss it. Each button reports under
					 	// the message-box app id with a yes, no or ok code and "1", "2" or "3".
					 	if(title.length()>0 || message.length() >0) {
					 			AlertDialog.Builder alert = new AlertDialog.Builder(activity);    
			    				alert.setTitle(title);
			    				alert.setMessage(message);
			    				alert.setCancelable(false);
			    				if(isConfirmBox==1) {
									 alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														if(gWrap!=null)
							  								gWrap.postNotify(gWrap.tbc,GConstants.GO_EVENT_APPID_MSG_BOX,
							   								GConstants.GO_BUTTON_RESULT_CODE_YES_PRESSED,"message_box","1");
													 }
												 });
				    				alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														if(gWrap!=null)
							  								gWrap.postNotify(gWrap.tbc,GConstants.GO_EVENT_APPID_MSG_BOX,
							   								GConstants.GO_BUTTON_RESULT_CODE_NO_PRESSED,"message_box","2");
														}
												 });
										activity.dialog = alert.create();
			    				} else {
			    					 alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											 if(gWrap!=null)
														gWrap.postNotify(gWrap.tbc,GConstants.GO_EVENT_APPID_MSG_BOX,
						   								GConstants.GO_BUTTON_RESULT_CODE_OK_PRESSED,"message_box","3");
									     }
									 });        			
									activity.dialog = alert.create();
			    				}

			    				activity.dialog.show();
			    			}
			    	}	
 			}
		 }
	}    
 	
	/**
	 * One queued touch: engine coordinates and a type using the same codes that onGoDBTouch takes.
	 */
	class GTouchPoint {
		int x;
		int y;
		int type;
		GTouchPoint(int x,int y,int type) {
			this.x = x;
			this.y = y;
			this.type = type;
		}
	}

	/**
	 * Starts itself in its constructor and forwards queued touches to the engine one at a time. It
	 * ends when interrupted or when it takes a null point.
	 */
	class TouchWorker extends Thread {
		WorkQueue q;
		TouchWorker(WorkQueue q) {
			this.q = q;
			start();
		}
		public void run() {
			try {
				while(true) {
					GTouchPoint p = q.getWork();
					if(p==null)
						return;
					if(gWrap!=null)
						gWrap.onGoDBTouch(p.x,p.y,p.type);
				}
			}catch(InterruptedException e) {}
		}
	}

	/**
	 * A blocking FIFO. addWork appends an item and wakes one waiter; getWork waits while the queue
	 * is empty and then takes the oldest item. Both run under the queue's own monitor, and the
	 * while loop checks again after each wakeup, which also covers spurious wakeups.
	 */
	class WorkQueue {
		LinkedList<GTouchPoint> queue = new LinkedList<GTouchPoint>();

		public synchronized void addWork(GTouchPoint o) {
			queue.addLast(o);
			notify();
		}

		public synchronized GTouchPoint getWork() throws InterruptedException {
			while(queue.isEmpty())
				wait();
			return queue.removeFirst();
		}
	}
     
}
