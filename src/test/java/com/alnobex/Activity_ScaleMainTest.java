/*
 * Drives the main weighing screen against a ScaleStandIn server on the local host. Each test
 * starts the server, saves its port as the TCP scale and opens the screen through the splash. It
 * then sends text commands to the server and runs the main looper until the screen catches up. The
 * checks read the weight label, the LCD flag views and the battery drawable, and compare the
 * server's tare and gross after each button.
 */
package com.alnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tcp_develop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import scale.ScaleStandIn;

/** Jobs 6, 7, 8: weighing, the scale's commands and the manual tare, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Activity_ScaleMainTest extends ScaleTestBase {

	private Activity_ScaleMain main;

	private String Text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private int Visibility(int id) {
		return main.findViewById(id).getVisibility();
	}

	/**
	 * Robolectric records the resource a drawable was created from, so each battery level can be
	 * matched to its image.
	 */
	private int BatteryImage() {
		ImageView _battery = (ImageView) main.findViewById(R.id.lblLCD_Battery);
		return shadowOf(_battery.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Port 0 lets the server take any free port, and that real port is saved before the splash
	 * reads the saved scale.
	 */
	private ScaleStandIn Connect() throws Exception {
		ScaleStandIn _scale = StartStandIn("127.0.0.1", 0, "M1");
		SaveTcpScale("127.0.0.1", _scale.getPort());
		main = OpenMainScreen();
		return _scale;
	}

	@Test
	public void showsTheWeightAndTheFlags() throws Exception {
		ScaleStandIn _scale = Connect();
		_scale.command("load 12.345");

		// The label right-aligns the reading in eight characters, so 12.345 shows as two spaces
		// followed by "12.345".
		WaitFor("the weight", () -> Text(R.id.lblValue).equals("  12.345"));
		assertEquals("kg", Text(R.id.lblUM_manual_tares));
		assertEquals(View.INVISIBLE, Visibility(R.id.lblLCD_Unstable));
		assertEquals(View.VISIBLE, Visibility(R.id.lblLCD_Gross));
		assertEquals(View.INVISIBLE, Visibility(R.id.lblLCD_Net));
		assertEquals(3, App.Settings.DecimalsScale);

		_scale.command("unstable");
		WaitFor("the unstable flag", () -> Visibility(R.id.lblLCD_Unstable) == View.VISIBLE);
		_scale.command("over");
		WaitFor("OVER", () -> Text(R.id.lblValue).equals(main.getString(R.string.activity_mobile_over)));
		_scale.command("under");
		WaitFor("UNDER", () -> Text(R.id.lblValue).equals(main.getString(R.string.activity_mobile_under)));
		_scale.command("tilt");
		WaitFor("TILT", () -> Text(R.id.lblValue).equals(main.getString(R.string.activity_mobile_tilt)));
	}

	@Test
	public void eachBatteryLevelHasItsImageAndNoBatteryHidesIt() throws Exception {
		ScaleStandIn _scale = Connect();
		int[] _images = { R.drawable.lcd_batt0, R.drawable.lcd_batt1, R.drawable.lcd_batt2, R.drawable.lcd_batt3 };
		for (int level = 0; level < 4; level++) {
			_scale.command("battery " + level);
			// The loop variable changes on each pass, so the lambda captures this per-pass copy of
			// the expected image instead.
			final int _image = _images[level];
			WaitFor("battery image " + level, () -> Visibility(R.id.lblLCD_Battery) == View.VISIBLE && BatteryImage() == _image
					&& Text(R.id.lblValue).trim().equals("0.000"));
		}
		_scale.command("battery none");
		WaitFor("no battery", () -> Visibility(R.id.lblLCD_Battery) == View.INVISIBLE);
	}

	@Test
	@Config(qualifiers = "land")
	public void zeroTareAndClearChangeTheScale() throws Exception {
		ScaleStandIn _scale = Connect();
		_scale.command("load 5");
		WaitFor("the weight", () -> Text(R.id.lblValue).equals("   5.000"));

		main.findViewById(R.id.btnTare).performClick();
		// Each button first shows its word on the label and then the next reading. After taring a
		// load of 5, the net is 5 - 5 = 0 with the Net flag set.
		WaitFor("-TARE-", () -> Text(R.id.lblValue).equals("-TARE-"));
		WaitFor("net 0 with the Net flag", () -> Text(R.id.lblValue).equals("   0.000") && Visibility(R.id.lblLCD_Net) == View.VISIBLE);
		assertEquals(5f, _scale.getTare(), 0.0001);

		main.findViewById(R.id.btnClear).performClick();
		WaitFor("-CLEAR-", () -> Text(R.id.lblValue).equals("-CLEAR-"));
		WaitFor("gross again", () -> Text(R.id.lblValue).equals("   5.000") && Visibility(R.id.lblLCD_Gross) == View.VISIBLE);

		main.findViewById(R.id.btnZero).performClick();
		WaitFor("-ZERO-", () -> Text(R.id.lblValue).equals("-ZERO-"));
		WaitFor("zero with its flag", () -> Text(R.id.lblValue).equals("   0.000") && Visibility(R.id.lblLCD_Zero) == View.VISIBLE);
		assertEquals(0f, _scale.getGross(), 0.0001);
	}

	private void AskManualTare(String value) {
		// A long click on Tare opens a dialog whose set view is the text field, and the positive
		// button confirms the value.
		main.findViewById(R.id.btnTare).performLongClick();
		AlertDialog _dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(_dialog).getView()).setText(value);
		_dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aManualTareIsSentWithTheNextFrameAndAnEmptyOrSignOnlyOneIsNot() throws Exception {
		ScaleStandIn _scale = Connect();
		_scale.command("load 5");
		WaitFor("the weight", () -> Text(R.id.lblValue).equals("   5.000"));

		// The empty and sign-only entries must send nothing. Only 2.5 reaches the server, so the
		// load of 5 shows a net of 5 - 2.5 = 2.500.
		AskManualTare("");
		AskManualTare("-");
		AskManualTare("2.5");
		WaitFor("the manual tare", () -> Text(R.id.lblValue).equals("   2.500"));
		assertEquals(2.5f, _scale.getTare(), 0.0001);
	}

	@Test
	public void aFailedConnectionAndFiveErrorsAskToReconnect() throws Exception {
		// Binding to port 0 and closing the socket at once yields a port with no listener, so the
		// first connection fails.
		ServerSocket _free = new ServerSocket(0);
		int _port = _free.getLocalPort();
		_free.close();
		SaveTcpScale("127.0.0.1", _port);
		main = OpenMainScreen();
		WaitFor("the reconnect dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(main.getString(R.string.activity_mobile_no_connection), Text(R.id.lblValue));

		// The server now listens on that same port, so the dialog's Retry (neutral) button can
		// connect and read the load of 1.
		ScaleStandIn _scale = StartStandIn("127.0.0.1", _port, "M1");
		_scale.command("load 1");
		AlertDialog _dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		_dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		WaitFor("the weight after Retry", () -> Text(R.id.lblValue).equals("   1.000"));

		_scale.stop();
		// After the server stops, the same dialog object is expected to show again once five
		// errors have been counted.
		WaitFor("the dialog after 5 errors", () -> _dialog.isShowing());
		_dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the positive button. The screen must then have started one with
		// BACK TO MAIN, which makes Back in Activity_NewScale return to the main screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("BACK TO MAIN", false));
		assertTrue(main.isFinishing());
	}
}
