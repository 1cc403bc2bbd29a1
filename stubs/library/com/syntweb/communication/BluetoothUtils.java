// Stand-in replacement of the outside library com.syntweb.communication: Bluetooth helpers
// (default adapter, radio on/off).
package com.syntweb.communication;

import android.bluetooth.BluetoothAdapter;

public class BluetoothUtils {

	public static BluetoothAdapter getBluetoothAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	/** Turns Bluetooth on or off when it is not so already; nothing without an adapter. */
	public static void Switch(boolean on) {
		BluetoothAdapter adapter = getBluetoothAdapter();
		if (adapter == null || adapter.isEnabled() == on)
			return;
		if (on)
			adapter.enable();
		else
			adapter.disable();
	}
}
