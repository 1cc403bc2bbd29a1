/*
 * Checks the main screen's Save button against a ScaleStandIn server, with and without the alibi
 * memory that a setup command switches on. Each test starts from no save file and connects. It
 * waits until the screen has both a reading and the alibi state, then saves and splits the file
 * into lines and ";" fields. A saved line has seven fields, with gross, net and tare from the
 * third to the fifth and an id last. Zero, unstable and failed replies must each show their toast
 * and leave no file.
 */
package com.alnobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.syntweb.communication.Filesystem;
import com.tcp_develop.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import scale.ScaleStandIn;

/** Job 10: Save sends PID or REXT by the ALRD answer and appends the weighing to the file. */
@RunWith(RobolectricTestRunner.class)
public class SaveWeighingTest extends ScaleTestBase {

	private Activity_ScaleMain main;

	@Before
	public void NoSavedFile() {
		new File(App.SAVE_FILE).delete();
	}

	private ScaleStandIn Connect(String... setup) throws Exception {
		ScaleStandIn _scale = StartStandIn("127.0.0.1", 0, "M1");
		// The setup commands are sent before the screen connects, so they are in place for its
		// first readings.
		for (String _line : setup)
			_scale.command(_line);
		SaveTcpScale("127.0.0.1", _scale.getPort());
		main = OpenMainScreen();
		WaitFor("the weight", () -> ((TextView) main.findViewById(R.id.lblValue)).getText().toString().contains("."));
		boolean _alibi = Arrays.asList(setup).contains("alibi on");
		// The screen keeps the alibi state in a private field, read here by reflection. Waiting on
		// it keeps Save from running before the screen has the server's answer.
		WaitFor("the alibi reply", () -> ReflectionHelpers.<Boolean>getField(main, "_alibiMemory") == _alibi);
		return _scale;
	}

	private String[] Lines() {
		String _content = Filesystem.ReadFile(App.SAVE_FILE);
		// "".split("\n") gives one empty string, so an empty file is turned into no lines here.
		return _content.isEmpty() ? new String[0] : _content.split("\n");
	}

	private String[] SaveAndReadLines(int lines) throws Exception {
		main.findViewById(R.id.btnSave).performClick();
		WaitFor("the saved line", () -> Lines().length == lines);
		return Lines();
	}

	private void SaveAndExpectToast(int message) throws Exception {
		// Clearing the toasts first lets only a toast from this Save match.
		ShadowToast.reset();
		main.findViewById(R.id.btnSave).performClick();
		WaitFor("the toast", () -> main.getString(message).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void withoutAlibiMemoryRextSavesALineWithAnEmptyAlibi() throws Exception {
		Connect("load 5");
		String[] _fields = SaveAndReadLines(1)[0].split(";");
		assertEquals(7, _fields.length);
		// Without alibi memory, the description is empty, gross and net are both 5.000, the tare
		// is 0.000 and the id is a single space.
		assertArrayEquals(new String[] { "", "5.000", "5.000", "0.000", " " }, Arrays.copyOfRange(_fields, 2, 7));
	}

	@Test
	public void withAlibiMemoryPidSavesTheGrowingIdAndTheAskedDescription() throws Exception {
		Connect("load 5", "alibi on");
		// With alibi memory, the id of the first save is 1, followed by the trailing space.
		assertEquals("1 ", SaveAndReadLines(1)[0].split(";")[6]);

		App.Settings.askDescriptionWeightsSaved = true;
		main.findViewById(R.id.btnSave).performClick();
		// A ProgressDialog is also an AlertDialog, so it is skipped while waiting for the
		// description dialog.
		WaitFor("the description dialog", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog _dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(_dialog).getView()).setText("Box A");
		_dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WaitFor("the second line", () -> Lines().length == 2);
		String[] _fields = Lines()[1].split(";");
		assertEquals("Box A", _fields[2]);
		assertEquals("2 ", _fields[6]);
	}

	@Test
	public void zeroUnstableAndUnparsableRepliesSaveNothing() throws Exception {
		ScaleStandIn _scale = Connect("alibi on");
		SaveAndExpectToast(R.string.act_main_scale_zero_weight);

		_scale.command("load 5");
		_scale.command("unstable");
		SaveAndExpectToast(R.string.act_main_scale_unstable_weight);

		// PID is answered ERR01 once alibi memory is off
		_scale.command("alibi off");
		SaveAndExpectToast(R.string.connection_error);
		assertFalse(new File(App.SAVE_FILE).exists());
	}
}
