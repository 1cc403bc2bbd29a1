/*
 * Checks the screen for choosing a new scale's connection. Each connection button closes the
 * screen and starts that connection's devices list. Back starts the main screen only when the
 * intent carries the "BACK TO MAIN" extra. The button cases reach the screen through the splash,
 * which opens it when no scale is saved; the Back cases open it directly with a built intent.
 */
package com.alnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tcp_develop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: choosing the connection opens its list; Back goes to the main screen only when asked. */
@RunWith(RobolectricTestRunner.class)
public class Activity_NewScaleTest extends ScaleTestBase {

	/**
	 * Opens the splash with no scale saved and follows it to this screen, then clicks the given
	 * button. The screen must be finishing, and the class name of the screen it started next is
	 * returned.
	 */
	private String Choose(int button) {
		Activity_NewScale _screen = Follow(Open(Activity_Splashscreen.class, null), Activity_NewScale.class);
		_screen.findViewById(button).performClick();
		assertTrue(_screen.isFinishing());
		return shadowOf(_screen).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void bluetoothAndWifiOpenTheirLists() {
		assertEquals(Activity_DevicesBluetooth.class.getName(), Choose(R.id.btnNewScaleBluetooth_act_new_scale));
		assertEquals(Activity_DevicesTCP.class.getName(), Choose(R.id.btnNewScaleWifi_act_new_scale));
	}

	@Test
	public void backOpensTheMainScreenOnlyWithBackToMain() {
		Intent _intent = new Intent(RuntimeEnvironment.getApplication(), Activity_NewScale.class);
		Activity_NewScale _screen = Open(Activity_NewScale.class, _intent);
		_screen.onBackPressed();
		assertTrue(_screen.isFinishing());
		assertNull(shadowOf(_screen).getNextStartedActivity());

		// Copying the first intent keeps the extra off the original; this second screen must then
		// start the main screen on Back.
		_screen = Open(Activity_NewScale.class, new Intent(_intent).putExtra("BACK TO MAIN", true));
		_screen.onBackPressed();
		assertEquals(Activity_ScaleMain.class.getName(), shadowOf(_screen).getNextStartedActivity().getComponent().getClassName());
	}
}
