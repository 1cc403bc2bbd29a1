/*
 * Shows the manual tares in a dialog. LoadTares parses TARES_FILE into Tare objects, and the list
 * adapter wraps that same ArrayList. The Add button appends to the list, rewrites the whole file
 * through SaveTares and refreshes the adapter. Clicking a row dismisses the dialog and passes that
 * Tare to the single listener.
 */
package com.alnobex;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.syntweb.communication.Filesystem;
import com.tcp_develop.R;
import com.tcp_develop.Tare;

import java.util.ArrayList;

/**
 * Lists the stored manual tares, adds new ones and hands the chosen one to the listener. The
 * tares are kept one value per line in TARES_FILE.
 */
public class Dialog_ManualTares {
	public static final String TARES_FILE = App.APP_FOLDER + "/tares.txt";

	public interface DialogManualTareListener {
		void SendTare(Tare t);
	}

	private DialogManualTareListener listener = null;

	public void addListener(DialogManualTareListener listener) {
		this.listener = listener;
	}

	/**
	 * Lines that are blank or don't parse as a float are dropped, so a trailing newline or a junk
	 * line is skipped, and an empty file gives an empty list.
	 */
	private ArrayList<Tare> LoadTares() {
		ArrayList<Tare> _tares = new ArrayList<Tare>();
		for (String _line : Filesystem.ReadFile(TARES_FILE).split("\n")) {
			try {
				_tares.add(new Tare(Float.parseFloat(_line.trim())));
			} catch (NumberFormatException e) {
				// Riga vuota o non valida
			}
		}
		return _tares;
	}

	private void SaveTares(ArrayList<Tare> tares) {
		// The whole list is rewritten each time, one value per line in Float's text form; e.g. a
		// tare of 2.5 is written as 2.5 and a tare of 3 as 3.0.
		String _content = "";
		for (Tare t : tares)
			_content += t.getValue() + "\n";
		Filesystem.WriteFile(TARES_FILE, _content);
	}

	public void showDialog(Activity activity) {
		View _view = activity.getLayoutInflater().inflate(R.layout.dialog_manual_tares, null);
		ListView lstTares = (ListView) _view.findViewById(R.id.lstTares_dialog_manual_tares);
		final EditText txtTare = (EditText) _view.findViewById(R.id.txtTare_dialog_manual_tares);
		Button btnAdd = (Button) _view.findViewById(R.id.btnAdd_dialog_manual_tares);

		final ArrayList<Tare> _tares = LoadTares();
		// The click handlers share this list: adding to _tares and then calling
		// notifyDataSetChanged is what makes a new tare appear.
		final ArrayAdapter<Tare> _adapter = new ArrayAdapter<Tare>(activity, android.R.layout.simple_list_item_1, _tares);
		lstTares.setAdapter(_adapter);

		AlertDialog.Builder _builder = new AlertDialog.Builder(activity);
		_builder.setTitle(R.string.dialog_manual_tares_title);
		_builder.setView(_view);
		_builder.setNegativeButton(R.string.cancel, null);
		// The dialog is kept so the row click handler below can dismiss it.
		final AlertDialog _dialog = _builder.show();

		// Aggiungo la tara inserita alla lista
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String _text = txtTare.getText().toString().trim();
				if (_text.length() == 0)
					return;
				try {
					_tares.add(new Tare(Float.parseFloat(_text)));
				} catch (NumberFormatException e) {
					return;
				}
				SaveTares(_tares);
				_adapter.notifyDataSetChanged();
				txtTare.setText("");
			}
		});

		// La tara scelta viene passata al chiamante
		lstTares.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				_dialog.dismiss();
				if (listener != null)
					listener.SendTare(_tares.get(position));
			}
		});
	}
}
