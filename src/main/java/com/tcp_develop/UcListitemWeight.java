/*
 * A list row for one saved weighing: it inflates uc_listitem_weight into itself and holds the
 * record's fields as strings. Each setter stores its value and calls Refresh, which rebuilds the
 * three labels, so fields can be set in any order. Clicks on the row and on the delete button, and
 * every selection change, go to the one listener set with setListener.
 */
package com.tcp_develop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One saved weighing in the list: date, time, description, gross, net, tare and alibi. A click
 * is reported to the listener, the delete button asks to delete the item, and the selection is
 * shown by the background colour.
 */
public class UcListitemWeight extends LinearLayout {

	public interface UcListitemListener {
		void onSelectionChanged(UcListitemWeight item, boolean Selected);

		void onDeleteItem(UcListitemWeight item);

		void onClickItem(UcListitemWeight item);
	}

	private String date = "";
	private String time = "";
	private String description = "";
	private String gross = "";
	private String net = "";
	private String tare = "";
	private String alibi = "";
	private boolean selection = false;
	/**
	 * Null until setListener is called, so the constructor's setSelection(false) notifies no one.
	 */
	private UcListitemListener listener = null;

	private TextView lblDateTime = null;
	private TextView lblDescription = null;
	private TextView lblWeights = null;

	public UcListitemWeight(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.uc_listitem_weight, this, true);

		lblDateTime = (TextView) findViewById(R.id.lblDateTime_uc_weight);
		lblDescription = (TextView) findViewById(R.id.lblDescription_uc_weight);
		lblWeights = (TextView) findViewById(R.id.lblWeights_uc_weight);
		View _btnDelete = findViewById(R.id.btnDelete_uc_weight);

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClickItem(UcListitemWeight.this);
			}
		});
		_btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onDeleteItem(UcListitemWeight.this);
			}
		});
		setSelection(false);
	}

	// Riscrive i testi con i valori attuali
	private void Refresh() {
		lblDateTime.setText(date + "  " + time);
		lblDescription.setText(description);
		// An empty or blank description hides its label rather than leaving a blank line.
		lblDescription.setVisibility(description.trim().length() > 0 ? View.VISIBLE : View.GONE);
		// E.g. gross 1.000, net 0.800, tare 0.200 and no alibi give G 1.000  N 0.800  T 0.200; a
		// blank tare or alibi drops its part.
		String _weights = "G " + gross + "  N " + net;
		if (tare.trim().length() > 0)
			_weights += "  T " + tare;
		if (alibi.trim().length() > 0)
			_weights += "  ID " + alibi;
		lblWeights.setText(_weights);
	}

	public void setListener(UcListitemListener listener) {
		this.listener = listener;
	}

	public boolean getSelection() {
		return selection;
	}

	/**
	 * The listener is told on every call, even when the value doesn't change.
	 */
	public void setSelection(boolean selected) {
		selection = selected;
		setBackgroundResource(selected ? R.color.item_selected : R.color.item_normal);
		if (listener != null)
			listener.onSelectionChanged(this, selected);
	}

	public String getDate() { return date; }
	/**
	 * Each setter refreshes all the labels, so setting all seven fields rebuilds the texts seven
	 * times.
	 */
	public void setDate(String value) { date = value; Refresh(); }

	public String getTime() { return time; }
	public void setTime(String value) { time = value; Refresh(); }

	public String getDescription() { return description; }
	public void setDescription(String value) { description = value; Refresh(); }

	public String getGross() { return gross; }
	public void setGross(String value) { gross = value; Refresh(); }

	public String getNet() { return net; }
	public void setNet(String value) { net = value; Refresh(); }

	public String getTare() { return tare; }
	public void setTare(String value) { tare = value; Refresh(); }

	public String getAlibi() { return alibi; }
	public void setAlibi(String value) { alibi = value; Refresh(); }
}
