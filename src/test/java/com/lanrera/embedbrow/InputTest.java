/*
 * Drives key, touch, lifecycle, keyboard, dialog, sound, picker and recording paths of the main
 * activity. The tests check either the GoDB log lines the runtime receives or the Android state
 * the app changes. Input is fed through dispatchKeyEvent and dispatchTouchEvent. Dialogs are
 * answered by clicking the latest AlertDialog, after idling the main looper so the app's posted
 * work runs.
 */
package com.lanrera.embedbrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class InputTest extends GoDBTestCase {

	/**
	 * Sends a full press; the idle lets any handling the app posted to the looper run.
	 */
	void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void touch(int action, float x, float y) {
		// Not idled here, so each test decides when queued touch handling runs.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void keysAndBackReachTheRuntime() {
		// Key codes are translated: KEYCODE_A (29) reaches the runtime as 97, the character code
		// of 'a', DPAD_RIGHT (22) as 21 and DEL (67) as 14.
		key(KeyEvent.KEYCODE_A);
		waitForLog("handleKey key=97");
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		waitForLog("handleKey key=21");
		key(KeyEvent.KEYCODE_DEL);
		waitForLog("handleKey key=14");
		key(KeyEvent.KEYCODE_BACK);
		waitForNotify(210, 1, "skey", "back");

		// With *disablebk set to 1, back is swallowed and nothing is logged.
		setOsVar("*disablebk", "1");
		ShadowLog.clear();
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(godbLog().isEmpty());
	}

	@Test
	public void touchesAreScaledAndLongPressesDetected() {
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		waitForLog("handleTouch x=100 y=300 type=0");
		// After resizeCB to half the display size, touches are scaled by one half, so 100,300
		// becomes 50,150.
		Bitmap screen = wrap.resizeCB(activity.getWindowManager().getDefaultDisplay().getWidth() / 2,
				activity.getWindowManager().getDefaultDisplay().getHeight() / 2);
		assertEquals(wrap.mBitmap, screen);
		touch(MotionEvent.ACTION_UP, 100, 300);
		waitForLog("handleTouch x=50 y=150 type=1");

		// With long-press detection on, a down is held back instead of being reported at once.
		setOsVar("*detectlp", "1");
		ShadowLog.clear();
		touch(MotionEvent.ACTION_DOWN, 40, 40);
		assertTrue(godbLog().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// After 1000 ms of looper time the held down is reported as type 3 at 20,20, and the
		// following up adds no line.
		waitForLog("handleTouch x=20 y=20 type=3");
		touch(MotionEvent.ACTION_UP, 40, 40);
		assertEquals(1, godbLog().size());

		// On a quick tap the down is reported, but the up only after the clock moves 100 ms.
		touch(MotionEvent.ACTION_DOWN, 60, 60);
		touch(MotionEvent.ACTION_UP, 60, 60);
		waitForLog("handleTouch x=30 y=30 type=0");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitForLog("handleTouch x=30 y=30 type=1");
	}

	@Test
	public void lifeCycleAndKeyboard() {
		// Pause posts 250 with status 1 and data "bg"; resume posts status 2 and data "fg".
		controller.pause();
		waitForNotify(250, 1, "app", "bg");
		controller.resume();
		waitForNotify(250, 2, "app", "fg");

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 1 shows the soft keyboard and 0 hides it.
		wrap.keyboardCB(1);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		wrap.keyboardCB(0);
		assertFalse(shadowOf(imm).isSoftInputVisible());

		wrap.closeCB();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void messageBoxesPostTheirButtons() {
		ShadowDialog.reset();
		// An empty title and message show no dialog.
		wrap.messageBoxCB("", "", 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());

		wrap.messageBoxCB("Title", "Saved", 0);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A type 0 box posts 3 when its positive button is clicked; a type 1 box posts 2 for
		// negative and 1 for positive.
		waitForNotify(203, 3, "message_box", "3");

		wrap.messageBoxCB("Title", "Delete?", 1);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForNotify(203, 2, "message_box", "2");
		wrap.messageBoxCB("Title", "Delete?", 1);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForNotify(203, 1, "message_box", "1");
	}

	@Test
	public void soundFromTheAssetsPlays() {
		// Every data source reports a 100 ms duration with no preparation delay, so the shadow
		// player can prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		wrap.playSoundCB("beep.wav");
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the activity's private player field to check its state.
		MediaPlayer player = ReflectionHelpers.getField(activity, "player");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
	}

	/**
	 * Idles before the click so the dialog is shown, and after it so the posted result runs.
	 */
	Dialog clickLatest(int button) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void pickersPostTheChosenValueOrCancel() {
		setOsVar("*pickdate", "sd=20200101&cd=20240315&ed=20301231");
		clickLatest(DialogInterface.BUTTON_POSITIVE);
		// Positive returns the cd date unchanged under code 98; negative posts "cancel pressed"
		// under code 99.
		waitForNotify(98, 1, "pickdate", "20240315");
		// The same date request can also arrive through the dialog URL callback.
		wrap.nativeDialogUrlCB("#pickdate", "cd=20230102");
		clickLatest(DialogInterface.BUTTON_NEGATIVE);
		waitForNotify(99, 1, "pickdate", "cancel pressed");

		setOsVar("*picktime", "0705");
		clickLatest(DialogInterface.BUTTON_POSITIVE);
		// The time picker returns the value as given on positive, with the same 98 and 99 codes as
		// the date picker.
		waitForNotify(98, 1, "picktime", "0705");
		setOsVar("*picktime", "0930");
		clickLatest(DialogInterface.BUTTON_NEGATIVE);
		waitForNotify(99, 1, "picktime", "cancel pressed");
	}

	@Test
	public void recordingPostsItsSteps() {
		// Starting posts two notifications, and the dialog's positive button ends the recording.
		setOsVar("*recordaudio", activity.getFilesDir() + "/note.mp4");
		waitForNotify(204, 1, "recording_audio_about_tostart", "recording about to start");
		waitForNotify(204, 1, "recording_started", "recording started");
		clickLatest(DialogInterface.BUTTON_POSITIVE);
		waitForNotify(204, 1, "recording_ended", "recording ended");
	}
}
