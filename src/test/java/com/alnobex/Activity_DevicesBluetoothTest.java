/*
 * Robolectric tests of the Bluetooth path. The first goes from the splash screen through the
 * new-scale choice to the device list. It checks which devices are listed across a stop and
 * restart, that a click on an unbonded device bonds it, and that a click on a bonded one saves it
 * and opens Activity_ScaleMain. The second saves a Bluetooth scale, opens the main screen and
 * plays the scale over the shadow socket's pipes, answering each command line.
 */
package com.alnobex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tcp_develop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/** Job 5: the Bluetooth list, and weighing over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class Activity_DevicesBluetoothTest extends ScaleTestBase {
	private static final String PAIRED = "00:11:22:33:44:01";

	/**
	 * Returns the adapter's device for this address, with its bond state set on the shadow.
	 */
	private BluetoothDevice Device(String address, int bondState) {
		BluetoothDevice _device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(_device).setBondState(bondState);
		return _device;
	}

	/**
	 * Clicks each row whose address label shows this address, so the test doesn't depend on row
	 * order.
	 */
	private void Click(LinearLayout list, String address) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.lblAddress_device_item)).getText().toString().equals(address))
				list.getChildAt(i).performClick();
	}

	@Test
	public void listsPairedAndFoundScalesPairsAFoundOneAndSavesAPairedOne() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(
				Device(PAIRED, BluetoothDevice.BOND_BONDED), Device("00:11:22:33:44:02", BluetoothDevice.BOND_BONDED))));
		Activity_NewScale _newScale = Follow(Open(Activity_Splashscreen.class, null), Activity_NewScale.class);
		_newScale.findViewById(R.id.btnNewScaleBluetooth_act_new_scale).performClick();
		Activity_DevicesBluetooth _screen = Follow(_newScale, Activity_DevicesBluetooth.class);
		LinearLayout _list = (LinearLayout) _screen.findViewById(R.id.lstDevices_act_devices_bluetooth);
		// Two rows, because onStart adds both bonded devices.
		WaitFor("the paired devices", () -> _list.getChildCount() == 2);

		// A device found while the user is away is taken, and the paired ones are listed on return
		Lifecycle(_screen).pause().stop().saveInstanceState(new Bundle());
		_screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
				Device("00:11:22:33:44:04", BluetoothDevice.BOND_NONE)));
		// Runs the queued broadcast, so the stopped screen handles ACTION_FOUND and AddDevice
		// commits with state loss allowed.
		shadowOf(Looper.getMainLooper()).idle();
		Lifecycle(_screen).restart().start().resume();
		// onStart rebuilds the list from the bonded devices only, so the device found while the
		// screen was away is not among them.
		WaitFor("the paired devices again", () -> _list.getChildCount() == 2);

		BluetoothDevice _found = Device("00:11:22:33:44:03", BluetoothDevice.BOND_NONE);
		// Makes createBond succeed on the shadow, so the click below leaves the device bonded.
		shadowOf(_found).setCreatedBond(true);
		shadowOf(_screen).clickMenuItem(R.id.action_search);
		_screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, _found));
		// Three rows: the two bonded devices and the found one.
		WaitFor("the found device", () -> _list.getChildCount() == 3);

		// The found device is paired, not saved; the paired one is saved
		Click(_list, _found.getAddress());
		assertEquals(BluetoothDevice.BOND_BONDED, _found.getBondState());
		// Still empty, because a click on an unbonded device only bonds it.
		assertEquals("", App.Settings.IPAddress);
		Click(_list, PAIRED);
		assertEquals(AppSettings.eCommunicationType.Bluetooth, App.Settings.CommunicationType);
		assertEquals(PAIRED, App.Settings.IPAddress);
		// SelectScale starts the main screen from its own thread after a two-second wait, so the
		// test polls for it.
		WaitFor("the main screen", () -> shadowOf(_screen).peekNextStartedActivity() != null);
		assertEquals(Activity_ScaleMain.class.getName(), shadowOf(_screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theMainScreenShowsTheFramesOfABluetoothScaleAndSkipsABadOne() throws Exception {
		AppSettings _settings = new AppSettings(RuntimeEnvironment.getApplication());
		_settings.CommunicationType = AppSettings.eCommunicationType.Bluetooth;
		_settings.IPAddress = PAIRED;
		_settings.SaveSettings();
		Activity_ScaleMain _main = OpenMainScreen();

		// Robolectric hands every device the same socket: the test answers on its pipes
		BluetoothSocket _socket = Device(PAIRED, BluetoothDevice.BOND_BONDED)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		InputStream _sent = shadowOf(_socket).getOutputStreamSink();
		OutputStream _replies = shadowOf(_socket).getInputStreamFeeder();
		TextView _weight = (TextView) _main.findViewById(R.id.lblValue);
		String _waiting = _main.getString(R.string.activity_mobile_wait);
		StringBuilder _line = new StringBuilder();
		// An array, so the lambda can count the GTLD000101 polls.
		int[] _polls = { 0 };

		WaitFor("the weight over Bluetooth", () -> {
			while (_sent.available() > 0) {
				_line.append((char) _sent.read());
				// Commands are read byte by byte and handled once the line ends in CR LF; each
				// gets OK unless it is GTLD000101.
				if (_line.toString().endsWith("\r\n")) {
					String _command = _line.toString().trim();
					_line.setLength(0);
					String _reply = "OK";
					if (_command.equals("GTLD000101")) {
						// By the second poll the first reply has been handled, so the label must
						// still show the waiting text.
						if (_polls[0] == 1) {
							// The bad frame before this poll changed nothing
							shadowOf(Looper.getMainLooper()).idle();
							assertEquals(_waiting, _weight.getText().toString());
						}
						// The first poll gets GTLD,XX,1 and every later one GTLD,ST,0,0,3.500,kg.
						_reply = _polls[0]++ == 0 ? "GTLD,XX,1" : "GTLD,ST,0,0,3.500,kg";
					}
					_replies.write((_reply + "\r\n").getBytes());
				}
			}
			// The weight 3.500 from the good frame is shown with three leading spaces.
			return _weight.getText().toString().equals("   3.500");
		});
	}
}
