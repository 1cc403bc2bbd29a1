/*
 * Shows the weighings stored as semicolon-separated lines in the save file, one UcListitemWeight
 * per line, and lets the user select, hide, share or delete them. onStart loads the file into
 * pnlWeights through CaricaPesate, and from then on the panel is the working copy. SalvaPesate,
 * CancellaPesateSelezionate and CondividiPesate all rebuild text from the panel's items in the
 * seven-field order date;time;description;gross;net;tare;alibi. When the list is empty, lblNoData
 * is placed inside pnlWeights, so other code checks whether child 0 is that label before casting
 * children. The back key saves any changes and then returns to the main scale screen.
 */
package com.alnobex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tcp_develop.ClassDebug;
import com.tcp_develop.R;
import com.tcp_develop.UcListitemWeight;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class Activity_ShowSavedWeights extends Activity {

	/**
	 * Static path shared by every instance; its existence gates loading, both delete flows and
	 * CheckChanges.
	 */
	private static File txtFile = new File(App.SAVE_FILE); 
	private ClassDebug debug = new ClassDebug();

	private Handler _handler = null;
	/**
	 * Built once in onCreate and reused for the loading and deleting messages, so it must exist
	 * before onStart calls CaricaPesate.
	 */
	private AlertDialog _messageDialog = null;
	private ProgressDialog _dialog = null;
	
	private boolean _loading = false;
	private boolean _deleting = false;
	/**
	 * Written by the save thread and polled by the UI thread in SalvaPesate; volatile makes the
	 * thread's final false visible to that loop.
	 */
	private volatile boolean _saving = false;

	// Controlli designer
	private TextView lblNoData = null;
	private LinearLayout pnlWeights = null;
	private ScrollView scroll = null;
	
	// ++++++++++++++++++++ Inizia Codice +++++++++++++++++++++++++++++++

	private void InizializzaOggetti() {
		// Must run after setContentView, which onCreate guarantees, or these lookups find nothing.
		lblNoData = (TextView)findViewById(R.id.lblNoData);
		pnlWeights = (LinearLayout)findViewById(R.id.pnlWeights);
		scroll = (ScrollView)findViewById(R.id.scroll_act_show_weights);
	}
	
	/**
	 * Rebuilds the whole list from the save file on the UI thread and shows lblNoData when nothing
	 * was added.
	 */
	private void CaricaPesate() {
		_messageDialog.setMessage(getString(R.string.activity_saved_weights_loading_data));
		_messageDialog.show();

		_loading = true;

		// Cleared first so that reloading after a delete does not append duplicates.
		if (pnlWeights.getChildCount() > 0)
			pnlWeights.removeAllViews();
		
		if (txtFile.exists())
		{
			try {
				FileInputStream _stream = new FileInputStream(App.SAVE_FILE);
				DataInputStream _streamIn = new DataInputStream(_stream);
				BufferedReader _reader = new BufferedReader(new InputStreamReader(_streamIn));
				String _line;
				
				while ((_line = _reader.readLine()) != null) {
					// Lines written here end with a space before the newline, so the last field
					// keeps that space and split never drops it as a trailing empty string.
					String[] _values = _line.split(";");
					
					// Three layouts are accepted and any other field count is skipped: 4 fields
					// are date;time;net;alibi, 5 add a description at index 2, and 7 are the full
					// layout with gross at 3, net at 4 and tare at 5.
					if (_values.length == 4 || _values.length == 5 || _values.length == 7) {
						UcListitemWeight uc = new UcListitemWeight(getApplicationContext());
						uc.setDate(_values[0]);
						uc.setTime(_values[1]);
						
						switch (_values.length) {
						case 4:
							// The short layouts have no gross or tare, so gross copies net and
							// tare stays blank.
							uc.setDescription("");
							uc.setNet(_values[2]);
							uc.setGross(uc.getNet());
							uc.setTare("");
							uc.setAlibi(_values[3]);
							break;
						case 5:
							uc.setDescription(_values[2]);
							uc.setNet(_values[3]);
							uc.setGross(uc.getNet());
							uc.setTare("");
							uc.setAlibi(_values[4]);
							break;
						case 7:
							uc.setDescription(_values[2]);
							uc.setNet(_values[4]);
							uc.setGross(_values[3]);
							uc.setTare(_values[5]);
							uc.setAlibi(_values[6]);
							break;
						}
						
						// Each item gets its own listener: delete only hides the item, and the
						// file changes later because the writers skip items that are not visible;
						// a click toggles selection.
						UcListitemWeight.UcListitemListener _itemListener = new UcListitemWeight.UcListitemListener() {
							
							@Override
							public void onSelectionChanged(UcListitemWeight item, boolean Selected) {
								
							}							
							
							@Override
							public void onDeleteItem(UcListitemWeight item) {
								item.setVisibility(View.GONE);							}
							
							@Override
							public void onClickItem(UcListitemWeight item) {
								onListItemClickItem(item);
							}
						};						
						uc.setListener(_itemListener);
						pnlWeights.addView(uc);						
						
						debug.WriteLog(_line);
					}
				}
				
				_reader.close();
			}
			catch (IOException e) {
				// Items read before the error stay in the panel.
				debug.WriteLog("Errore lettura file: " + e.getMessage());
				lblNoData.setVisibility(View.VISIBLE);
			}
		}
		
		_loading = false;
		
		// With no items, the label itself becomes child 0 of the panel, which is the case the id
		// checks elsewhere detect.
		if (pnlWeights.getChildCount() > 0) {
			lblNoData.setVisibility(View.GONE);
		}
		else {
			pnlWeights.addView(lblNoData);
			lblNoData.setVisibility(View.VISIBLE);
		}
		
		// Posted with a 100 ms delay so the newly added items can be laid out before scrolling to
		// the bottom, where the last lines of the file appear.
		_handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				scroll.fullScroll(View.FOCUS_DOWN);
				
			}
		}, 100);
		
		_messageDialog.cancel();
	}
	/**
	 * Does nothing when the file is missing. On "yes" it removes the whole file and reloads, which
	 * leaves only lblNoData in the panel.
	 */
	private void CancellaTuttePesate() {
		if (txtFile.exists()) {
			AlertDialog.Builder _builder = new AlertDialog.Builder(this);
			_builder.setIcon(R.drawable.icon);
			_builder.setMessage(getString(R.string.activity_saved_weights_ask_delete_all));
			_builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_messageDialog.setMessage(getString(R.string.activity_saved_weights_deleting));
					_messageDialog.show();
					
					txtFile.delete();
					
					_messageDialog.cancel();
					
					Toast.makeText(getApplicationContext(), getString(R.string.activity_saved_weights_deleted), Toast.LENGTH_SHORT).show();
					
					CaricaPesate();
				}
			});
			_builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
						
				}
			});
			_builder.show();
		}
	}
	/**
	 * On "yes" it deletes the file and writes it again from the visible, unselected items, then
	 * reloads. If the panel holds only the label, the file stays deleted.
	 */
	private void CancellaPesateSelezionate() {
		if (txtFile.exists()) {
			AlertDialog.Builder _builder = new AlertDialog.Builder(this);
			_builder.setIcon(R.drawable.icon);
			_builder.setMessage(getString(R.string.activity_saved_weights_ask_delete_selected));
			_builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_messageDialog.setMessage(getString(R.string.activity_saved_weights_deleting));
					_messageDialog.show();
					
					txtFile.delete();

					// Salva pesate
					if (pnlWeights.getChildCount() > 0 && pnlWeights.getChildAt(0).getId() != lblNoData.getId()) {
						try {
							FileWriter fw = new FileWriter(txtFile);
							
							for (int i=0; i<pnlWeights.getChildCount(); i++) {
								try {
									UcListitemWeight uc = (UcListitemWeight)pnlWeights.getChildAt(i);
									
									// Selected items and hidden items are both left out of the
									// rewritten file.
									if (uc.getVisibility() == View.VISIBLE && !uc.getSelection()) {
										// Always the seven-field layout, so older 4- or 5-field
										// lines become 7-field lines when they are rewritten.
										String _line = String.format("%s;%s;%s;%s;%s;%s;%s", 
												uc.getDate(),
												uc.getTime(),
												uc.getDescription(),
												uc.getGross(),
												uc.getNet(),
												uc.getTare(),
												uc.getAlibi());
										
										fw.write(String.format("%s \n", _line));
										
										debug.WriteLog("Scritta riga: " + _line);
									}
								}
								catch (IOException e) {
									// Per-item catch: a failed write is logged and the loop moves
									// on; a failure to open the writer falls to the outer catch.
									debug.WriteLog("Errore salvataggio file: " + e.getMessage());
								}
							}
							
							fw.close();
						}
						catch (Exception e) {
							debug.WriteLog("Errore salvataggio: " + e.getMessage());
						}
					}
					
					Toast.makeText(getApplicationContext(), getString(R.string.activity_saved_weights_deleted), Toast.LENGTH_SHORT).show();
					
					CaricaPesate();
				}
			});
			_builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
						
				}
			});
			_builder.show();
		}
	}
	
	/**
	 * Writes only when the panel has real items and CheckChanges reports a difference. The write
	 * runs on a new thread, but the caller polls _saving every 10 ms, so the method returns only
	 * after the file is closed; onBackPressed and CondividiPesate rely on that.
	 */
	private void SalvaPesate() {
		if (pnlWeights.getChildCount() > 0 && pnlWeights.getChildAt(0).getId() != lblNoData.getId() && CheckChanges()) {
			
			// Set before start(), so the wait loop below cannot see false and return before the
			// thread has begun.
			_saving = true;
			new Thread(new Runnable() {					
				@Override
				public void run() {
					_saving = true;
					if (pnlWeights.getChildCount() > 0 && pnlWeights.getChildAt(0).getId() != lblNoData.getId()) {
						try {
							FileWriter fw = new FileWriter(txtFile);
							
							for (int i=0; i<pnlWeights.getChildCount(); i++) {
								try {
									UcListitemWeight uc = (UcListitemWeight)pnlWeights.getChildAt(i);
									
									// Only visible items are kept, so rows hidden through
									// onDeleteItem leave the file here.
									if (uc.getVisibility() == View.VISIBLE) {
										String _line = String.format("%s;%s;%s;%s;%s;%s;%s", 
												uc.getDate(),
												uc.getTime(),
												uc.getDescription(),
												uc.getGross(),
												uc.getNet(),
												uc.getTare(),
												uc.getAlibi());
										
										fw.write(String.format("%s \n", _line));
										
										debug.WriteLog("Scritta riga: " + _line);
									}
								}
								catch (IOException e) {
									debug.WriteLog("Errore salvataggio file: " + e.getMessage());
								}
							}
							
							fw.close();
						}
						catch (Exception e) {
							debug.WriteLog("Errore salvataggio: " + e.getMessage());
						}
					}
					_saving = false;
				}
			}).start();

			while (_saving) {
				try {
					Thread.sleep(10);
				} 
				catch (InterruptedException e) {					
				}
			}
		}
	}
	
	/**
	 * Saves first, then shares a header line plus one seven-field line per item. If any visible
	 * item is selected, only those are sent; otherwise every visible item is sent. For example,
	 * with 3 visible items and 1 selected, only that one goes out.
	 */
	private void CondividiPesate() {
		SalvaPesate();
		
		String _message = String.format(getString(R.string.activity_saved_weights_share_header) + " \n");
		
		// Se ho dei valori selezionati passo quelli, altrimenti passo tutti
		int _selecteditems = 0;
		// First pass only counts selected visible items to choose which of the two loops below
		// builds the message.
		for (int i=0; i<pnlWeights.getChildCount(); i++) {
			try {
				UcListitemWeight uc = (UcListitemWeight)pnlWeights.getChildAt(i);
				
				if (uc.getVisibility() == View.VISIBLE && uc.getSelection())
					_selecteditems++;
			}
			catch (Exception e) {				
			}
		}
		
		if (_selecteditems > 0) {
			for (int i=0; i<pnlWeights.getChildCount(); i++) {
				try {
					UcListitemWeight uc = (UcListitemWeight)pnlWeights.getChildAt(i);
					
					if (uc.getVisibility() == View.VISIBLE && uc.getSelection()) {
						String _item = String.format("%s;%s;%s;%s;%s;%s;%s",
								uc.getDate(),
								uc.getTime(),
								uc.getDescription(),
								uc.getGross(),
								uc.getNet(),
								uc.getTare(),
								uc.getAlibi());
						_message += String.format("%s \n", _item);
					}
				}
				catch (Exception e) {				
				}
			}
		}
		else {
			for (int i=0; i<pnlWeights.getChildCount(); i++) {
				try {
					UcListitemWeight uc = (UcListitemWeight)pnlWeights.getChildAt(i);
					
					if (uc.getVisibility() == View.VISIBLE) {
						String _item = String.format("%s;%s;%s;%s;%s;%s;%s",
								uc.getDate(),
								uc.getTime(),
								uc.getDescription(),
								uc.getGross(),
								uc.getNet(),
								uc.getTare(),
								uc.getAlibi());
						_message += String.format("%s \n", _item);
					}
				}
				catch (Exception e) {				
				}
			}			
		}
	      
		// Plain-text ACTION_SEND inside a chooser, so the user picks the receiving app.
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, _message);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.activity_saved_weights_share_data) ));

		debug.WriteLog("Share text: " + _message);
	}
	
	/**
	 * Compares the file, with each line trimmed, against the visible items formatted as
	 * date;time;description;gross;net;tare;alibi, as SalvaPesate writes them, also trimmed. Returns
	 * false when the file is missing or cannot be read, and in that case SalvaPesate writes nothing.
	 */
	private boolean CheckChanges() {
		boolean changed = false;
		
		String _original = "";
		String _current = "";
		
		if (txtFile.exists()) {
			try {
				FileInputStream _stream = new FileInputStream(App.SAVE_FILE);
				DataInputStream _streamIn = new DataInputStream(_stream);
				BufferedReader _reader = new BufferedReader(new InputStreamReader(_streamIn));
				String _line;
				
				while ((_line = _reader.readLine()) != null) {
					// Trimming removes the trailing space that SalvaPesate writes, so
					// "a;b;c;d;e;f;g \n" in the file compares equal to "a;b;c;d;e;f;g\n" built
					// from the panel.
					_original += String.format("%s\n", _line.trim());
				}
				_reader.close();
				
			}
			catch (Exception e) {
				return false;
			}
			
			// Controllo gli elementi ora presenti
			for (int i=0; i<pnlWeights.getChildCount(); i++) {
				try {
					UcListitemWeight uc = (UcListitemWeight)pnlWeights.getChildAt(i);
					
					if (uc.getVisibility() == View.VISIBLE) {
						String _line = String.format("%s;%s;%s;%s;%s;%s;%s", 
								uc.getDate(),
								uc.getTime(),
								uc.getDescription(),
								uc.getGross(),
								uc.getNet(),
								uc.getTare(),
								uc.getAlibi());
						
						_current += String.format("%s\n", _line.trim());
					}
				}
				catch (Exception e) { }
			}
			
			// Older 4- or 5-field lines never equal the seven-field text built from the panel, so
			// such a file always counts as changed and gets rewritten.
			if (!_current.trim().equals(_original.trim()))
				changed = true;
			else
				changed = false;
			
		}
		
		return changed;
	}
	
	/**
	 * Opens the main scale screen and closes this one.
	 */
	private void CloseActivity() {
		startActivity(new Intent(getApplicationContext(), Activity_ScaleMain.class));
		finish();
	}
	private void HideVirtualKeyboard() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	// ++++++++++++++++++++ Finisce Codice +++++++++++++++++++++++++++++++
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_saved_weights);
		
		// Created on the UI thread, so the delayed scroll in CaricaPesate runs there.
		_handler = new Handler();
		InizializzaOggetti();

		_dialog = new ProgressDialog(this);
		_dialog.setIcon(R.drawable.icon);
		_dialog.setCancelable(false);
		_dialog.setCanceledOnTouchOutside(false);
		_dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);		
		_dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		
		// Non-cancelable by touch or back; the code closes it only by calling cancel, which the
		// listener turns into dismiss.
		AlertDialog.Builder _builder = new AlertDialog.Builder(this);
		_messageDialog = _builder.create();
		_messageDialog.setIcon(R.drawable.icon);
		_messageDialog.setCancelable(false);
		_messageDialog.setCanceledOnTouchOutside(false);
		_messageDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);		
		_messageDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		_messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Reloads on every start, so hides and selections that were not saved are replaced by the
		// file contents.
		CaricaPesate();
		
		HideVirtualKeyboard();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// super finishes the activity, but the panel can still be read until it is destroyed, so
		// SalvaPesate still sees the items.
		super.onBackPressed();
		
		SalvaPesate();
		CloseActivity();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_show_saved_weights, menu);
		
		return super.onCreateOptionsMenu(menu);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.action_share:
			CondividiPesate();
			return true;
		case R.id.action_delete_weights:
			// Any selected item routes to the selective delete; with none selected, the user is
			// offered deletion of everything.
			int _countSelected = 0;
			if (pnlWeights.getChildCount() > 0)
				for (int i=0; i<pnlWeights.getChildCount(); i++) {
					// Tests child 0 so the panel is not cast when it holds only lblNoData.
					if (pnlWeights.getChildAt(0).getId() != lblNoData.getId()) {
						UcListitemWeight uc = (UcListitemWeight)pnlWeights.getChildAt(i);
						if (uc.getSelection())
							_countSelected++;
					}
				}
			if (_countSelected > 0)
				CancellaPesateSelezionate();
			else
				CancellaTuttePesate();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
		
	}
	
	/**
	 * Called from each item's click listener; the selection drives sharing and deleting.
	 */
	public void onListItemClickItem(UcListitemWeight item) {
		item.setSelection(!item.getSelection());
	}
	
}
