/*
 * Builds a modal AlertDialog whose message is the SaveData text and whose view is a single-line
 * EditText. When OK is pressed, the one registered listener gets the trimmed text.
 */
package com.alnobex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.tcp_develop.R;

/**
 * Shows the weighing about to be saved and asks its description. OK hands the text to the
 * listener.
 */
public class Dialog_AskDescription {

	public interface DialogAskDescriptionListener {
		void DialogClosed(String description);
	}

	/**
	 * Only one listener is kept: addListener replaces the previous one.
	 */
	private DialogAskDescriptionListener listener = null;

	public void addListener(DialogAskDescriptionListener listener) {
		this.listener = listener;
	}

	public void showDialog(Activity activity, SaveData saveData) {
		final EditText input = new EditText(activity);
		input.setSingleLine(true);

		AlertDialog.Builder _builder = new AlertDialog.Builder(activity);
		_builder.setTitle(R.string.dialog_ask_description_title);
		_builder.setMessage(saveData.toString());
		_builder.setView(input);
		// Not cancelable and with no negative button, so the dialog closes only through OK,
		// passing a description that may be empty.
		_builder.setCancelable(false);
		_builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.DialogClosed(input.getText().toString().trim());
			}
		});
		_builder.show();
	}
}
