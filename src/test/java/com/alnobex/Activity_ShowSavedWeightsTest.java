/*
 * Checks the saved weighings screen on a file of three weighings and one malformed line, which
 * must be left out of the list. The rows are the panel's UcListitemWeight children in file order.
 * A click selects a row; the menu shares or deletes the selected rows after a confirm, and each
 * row has its own delete button. Rewritten lines take the seven-field form, so FIVE gains a net
 * equal to its gross and an empty tare.
 */
package com.alnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.syntweb.communication.Filesystem;
import com.tcp_develop.R;
import com.tcp_develop.UcListitemWeight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Job 11: the saved weighings are listed, selected, deleted and shared. */
@RunWith(RobolectricTestRunner.class)
public class Activity_ShowSavedWeightsTest extends ScaleTestBase {
	private static final String FOUR = "01/02/26;10:00;4.000;7";
	private static final String FIVE = "01/02/26;10:05;Box;5.000;8";
	/**
	 * A gross of 7.500 less a tare of 0.500 gives the net of 7.000 that the third row reports.
	 */
	private static final String SEVEN = "01/02/26;10:07;Bag;7.500;7.000;0.500;9";

	private Activity_ShowSavedWeights screen;

	@Before
	public void SavedFile() {
		App.UpdateApp(null);
		Filesystem.WriteFile(App.SAVE_FILE, FOUR + "\n" + FIVE + "\n" + SEVEN + "\nnot;a;weighing\n");
		screen = Open(Activity_ShowSavedWeights.class, null);
	}

	private UcListitemWeight Item(int index) {
		return (UcListitemWeight) ((LinearLayout) screen.findViewById(R.id.pnlWeights)).getChildAt(index);
	}

	/**
	 * Clicks a menu item, confirms its dialog and runs the posted main-looper work before the file
	 * is read.
	 */
	private void MenuAndYes(int item) {
		shadowOf(screen).clickMenuItem(item);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsTheWeighingsAndSharesTheSelectedOnes() {
		assertEquals(3, ((LinearLayout) screen.findViewById(R.id.pnlWeights)).getChildCount());
		assertEquals("7.000", Item(2).getNet());
		Item(1).performClick();
		assertTrue(Item(1).getSelection());

		shadowOf(screen).clickMenuItem(R.id.action_share);
		// The started activity is a chooser, so the ACTION_SEND intent is read from its
		// EXTRA_INTENT.
		Intent _send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, _send.getAction());
		assertEquals(screen.getString(R.string.activity_saved_weights_share_header) + " \n"
				+ "01/02/26;10:05;Box;5.000;5.000;;8 \n", _send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void deleteKeepsTheUnselectedAnItemsDeleteHidesItAndDeleteAllRemovesTheFile() {
		Item(0).performClick();
		MenuAndYes(R.id.action_delete_weights);
		assertEquals("01/02/26;10:05;Box;5.000;5.000;;8 \n01/02/26;10:07;Bag;7.500;7.000;0.500;9 \n",
				Filesystem.ReadFile(App.SAVE_FILE));

		Item(0).findViewById(R.id.btnDelete_uc_weight).performClick();
		// A row's delete reaches the file only after Back, when the remaining lines are expected
		// to be written.
		screen.onBackPressed();
		// Each rewrite ends the line in one more space, as the screen's writers document
		assertEquals("01/02/26;10:07;Bag;7.500;7.000;0.500;9  \n", Filesystem.ReadFile(App.SAVE_FILE));

		screen = Open(Activity_ShowSavedWeights.class, null);
		// With nothing selected on the reopened screen, the same menu item removes the whole file
		// and shows the no-data label.
		MenuAndYes(R.id.action_delete_weights);
		assertFalse(new File(App.SAVE_FILE).exists());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.lblNoData).getVisibility());
	}
}
