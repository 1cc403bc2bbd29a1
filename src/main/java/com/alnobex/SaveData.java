/*
 * Turns a REXT or PID reply into one weighing record. Parse splits the reply on commas and checks
 * the header and field count. It keeps gross, net and tare only if each parses as a float, and
 * stamps the record with the current date and time in the device's locale formats. The description
 * is added later with setDescription; SaveOnFile then appends the record, and toString gives the
 * text shown when asking for the description.
 */
package com.alnobex;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * One weighing to save, read from the scale's REXT or PID reply, with the date and time it was
 * read at.
 */
public class SaveData {
	private String date = "";
	private String time = "";
	private String description = "";
	private boolean stable = false;
	private String gross = "";
	private String net = "";
	private String tare = "";
	private String um = "";
	private String alibi = "";

	/** Reply to REXT: REXT,state,gross,net,tare,unit. Null when it can't be parsed. */
	public static SaveData ParseREXT(Context context, String reply) {
		return Parse(context, reply, "REXT", 6);
	}

	/** Reply to PID: PID,state,gross,net,tare,unit,alibi id. Null when it can't be parsed. */
	public static SaveData ParsePID(Context context, String reply) {
		return Parse(context, reply, "PID", 7);
	}

	private static SaveData Parse(Context context, String reply, String header, int fields) {
		String[] _values = reply.trim().split(",");
		// E.g. PID,ST,1.000,0.800,0.200,kg,12 has seven fields and is accepted by ParsePID; the
		// same text with a REXT header or a missing field gives null.
		if (_values.length != fields || !_values[0].equals(header))
			return null;

		SaveData _data = new SaveData();
		try {
			// Any state other than ST counts as unstable.
			_data.stable = _values[1].equals("ST");
			_data.gross = _values[2].trim();
			_data.net = _values[3].trim();
			_data.tare = _values[4].trim();
			// Numbers only: a value that isn't one makes the reply unusable
			Float.parseFloat(_data.gross);
			Float.parseFloat(_data.net);
			Float.parseFloat(_data.tare);
		} catch (NumberFormatException e) {
			return null;
		}
		_data.um = _values[5].trim();
		// Only the PID form has the alibi; for REXT it stays empty.
		if (fields == 7)
			_data.alibi = _values[6].trim();

		Date _now = new Date();
		_data.date = DateFormat.getDateFormat(context).format(_now);
		_data.time = DateFormat.getTimeFormat(context).format(_now);
		return _data;
	}

	public boolean isStable() {
		return stable;
	}

	public float getGross() {
		// Parse has already checked gross, so this parse succeeds for any record built there.
		return Float.parseFloat(gross);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Appends the line date;time;description;gross;net;tare;alibi to the file, making it when
	 * missing. Like the list of saved weighings, the line ends in a space, so that an empty alibi
	 * is still read back as the seventh field.
	 */
	public boolean SaveOnFile(String path) {
		try {
			FileWriter _writer = new FileWriter(path, true);
			_writer.write(String.format("%s;%s;%s;%s;%s;%s;%s \n", date, time, description, gross, net, tare, alibi));
			_writer.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		String _text = String.format("%s %s\nG %s %s  N %s %s  T %s %s", date, time, gross, um, net, um, tare, um);
		if (alibi.length() > 0)
			_text += "  ID " + alibi;
		if (description.length() > 0)
			_text += "\n" + description;
		return _text;
	}
}
