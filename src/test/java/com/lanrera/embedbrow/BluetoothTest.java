/*
 * Drives the Bluetooth commands of the running activity through setOsVar, with Robolectric shadows
 * standing in for the adapter, devices and socket. Each step checks the event the runtime receives
 * via waitForNotify: connecting posts 220/1, received data posts 220/5, and empty input posts
 * 220/3 or 220/2.
 */
package com.lanrera.embedbrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class BluetoothTest extends GoDBTestCase {

	BluetoothDevice device(String address, String name) {
		BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
		shadowOf(d).setName(name);
		return d;
	}

	AlertDialog waitForDialog() throws InterruptedException {
		// Polls at most 200 times at 20 ms, about 4 s, idling the main looper so that a dialog
		// posted from another thread gets shown; returns null if none appears.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void pairedDeviceConnectsSendsReceivesAndCloses() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> paired = new LinkedHashSet<BluetoothDevice>();
		shadowOf(adapter).setBondedDevices(paired);
		ShadowDialog.reset();
		setOsVar("*btdevshowpaired", "");
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// With no bonded devices, *btdevshowpaired shows no dialog.
		assertNull("no paired devices, no dialog", ShadowDialog.getLatestDialog());

		// a name with a comma is left out of the list
		paired.add(device("CC:CC:CC:CC:CC:CC", "Label, Big"));
		paired.add(device("00:11:22:33:44:55", "Printer"));
		paired.add(device("66:77:88:99:AA:BB", "Scanner"));
		shadowOf(adapter).setBondedDevices(paired);
		setOsVar("*btdevshowpaired", "");
		AlertDialog dialog = waitForDialog();
		// Connect with nothing chosen connects nothing
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Reset so that waitForDialog waits for the new dialog rather than returning the previous
		// one.
		ShadowDialog.reset();
		setOsVar("*btdevshowpaired", "");
		dialog = waitForDialog();
		ListView rows = dialog.getListView();
		// Only two rows, because the name containing a comma is not listed.
		assertEquals(2, rows.getAdapter().getCount());
		// The row order is not assumed, so the Scanner row is found by its name.
		int scanner = "Scanner".equals(((HashMap<?, ?>) rows.getAdapter().getItem(0)).get("pname")) ? 0 : 1;
		HashMap<?, ?> row = (HashMap<?, ?>) rows.getAdapter().getItem(scanner);
		assertEquals("Scanner", row.get("pname"));
		assertEquals("66:77:88:99:AA:BB", row.get("paddr"));
		rows.setItemChecked(scanner, true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitForNotify(220, 1, "DEV0101", "Connected to 66:77:88:99:AA:BB");

		BluetoothSocket socket = ReflectionHelpers.getField(activity, "btSocket");
		// The Java literal is the text AB\x0D, which decodes to 'A', 'B', 13 on the socket.
		setOsVar("*btdevsenddata", "AB\\x0D");
		InputStream sent = shadowOf(socket).getOutputStreamSink();
		assertEquals('A', sent.read());
		assertEquals('B', sent.read());
		assertEquals(13, sent.read());

		// Bytes fed into the socket are read by the reader thread and posted as 220/5 with the
		// text.
		shadowOf(socket).getInputStreamFeeder().write("OK".getBytes());
		waitForNotify(220, 5, "bt_data", "OK");

		Thread reader = ReflectionHelpers.getField(activity, "btReader");
		// Closing disconnects the socket, so the reader's read ends and the thread must finish
		// within 2 s.
		setOsVar("*btdevclose", "");
		assertTrue(!socket.isConnected());
		reader.join(2000);
		assertTrue(!reader.isAlive());
	}

	@Test
	public void emptyAddressOrDataAnswersItsError() {
		// An empty device address is answered with 220/3, and empty send data with 220/2.
		setOsVar("*btdevconnectpaired", "");
		waitForNotify(220, 3, "BE301", "devaddress is null or empty");
		setOsVar("*btdevsenddata", "");
		waitForNotify(220, 2, "BE701", "btdevsenddata is null or empty");
	}
}
