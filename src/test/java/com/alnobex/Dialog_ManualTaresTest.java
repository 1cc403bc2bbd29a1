/*
 * Checks the manual tares dialog opened from the main screen. Typed tares are stored when added,
 * but an empty entry is not. Picking a tare from the list sends it to the scale as its tare. The
 * stored tares file is deleted first, so the list holds only what this test adds.
 */
package com.alnobex;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tcp_develop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import scale.ScaleStandIn;

/** Job 9: the stored manual tares are listed, and the chosen one is sent to the scale. */
@RunWith(RobolectricTestRunner.class)
public class Dialog_ManualTaresTest extends ScaleTestBase {

	private AlertDialog OpenTares(Activity_ScaleMain main) {
		main.findViewById(R.id.btnManualTares).performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void addedTaresAreKeptAndTheChosenOneIsSent() throws Exception {
		new File(Dialog_ManualTares.TARES_FILE).delete();
		ScaleStandIn _scale = StartStandIn("127.0.0.1", 0, "M1");
		_scale.command("load 10");
		SaveTcpScale("127.0.0.1", _scale.getPort());
		Activity_ScaleMain _main = OpenMainScreen();
		WaitFor("the weight", () -> ((TextView) _main.findViewById(R.id.lblValue)).getText().toString().equals("  10.000"));

		AlertDialog _dialog = OpenTares(_main);
		for (String _value : new String[] { "1.5", "", "3.25" }) {
			((EditText) _dialog.findViewById(R.id.txtTare_dialog_manual_tares)).setText(_value);
			_dialog.findViewById(R.id.btnAdd_dialog_manual_tares).performClick();
		}
		// Closing and reopening the dialog checks that the added tares are kept, not just shown.
		_dialog.dismiss();

		ListView _list = (ListView) OpenTares(_main).findViewById(R.id.lstTares_dialog_manual_tares);
		assertEquals(2, _list.getAdapter().getCount());
		// Position 1 is the second tare kept, 3.25, so the load of 10 shows a net of 10 - 3.25 =
		// 6.750.
		_list.performItemClick(null, 1, 1);
		WaitFor("the chosen tare", () -> ((TextView) _main.findViewById(R.id.lblValue)).getText().toString().equals("   6.750"));
		assertEquals(3.25f, _scale.getTare(), 0.0001);
	}
}
