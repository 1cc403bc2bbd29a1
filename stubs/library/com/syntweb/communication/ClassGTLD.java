// Stand-in replacement of the outside library com.syntweb.communication: parser of the weight
// reply GTLD,<st>,<zero 0/1>,<tare 0/1>,<net>,<unit> (see stubs/README.md).
package com.syntweb.communication;

import java.nio.charset.StandardCharsets;

public class ClassGTLD {

	/** True when the buffer is not a GTLD frame; the getters then give 0, "", Unstable, false. */
	public boolean ParseError = true;

	private float weightValue = 0;
	private int weightDecimals = 0;
	private String weightUM = "";
	private Enums.eWeigthState weightState = Enums.eWeigthState.Unstable;
	private boolean ledZero = false;
	private boolean ledTare = false;

	public ClassGTLD(byte[] buffer) {
		if (buffer == null)
			return;

		String[] fields = new String(buffer, StandardCharsets.US_ASCII).trim().split(",", -1);
		if (fields.length != 6 || !fields[0].trim().equals("GTLD"))
			return;

		Enums.eWeigthState state = ParseState(fields[1].trim());
		String zero = fields[2].trim();
		String tare = fields[3].trim();
		String net = fields[4].trim();
		String um = fields[5].trim();
		if (state == null || !IsFlag(zero) || !IsFlag(tare) || !net.matches("[-+]?\\d+(\\.\\d*)?") || um.length() == 0)
			return;

		weightState = state;
		ledZero = zero.equals("1");
		ledTare = tare.equals("1");
		weightValue = Float.parseFloat(net);
		int point = net.indexOf('.');
		weightDecimals = point < 0 ? 0 : net.length() - point - 1;
		weightUM = um;
		ParseError = false;
	}

	private static boolean IsFlag(String s) {
		return s.equals("0") || s.equals("1");
	}

	private static Enums.eWeigthState ParseState(String s) {
		if (s.equals("ST"))
			return Enums.eWeigthState.Stable;
		if (s.equals("US"))
			return Enums.eWeigthState.Unstable;
		if (s.equals("OL"))
			return Enums.eWeigthState.Overload;
		if (s.equals("UL"))
			return Enums.eWeigthState.Underload;
		if (s.equals("TL"))
			return Enums.eWeigthState.Tilt;
		return null;
	}

	public float getWeightValue() {
		return weightValue;
	}

	public int getWeigthDecimals() {
		return weightDecimals;
	}

	public String getWeigthUM() {
		return weightUM;
	}

	public Enums.eWeigthState getWeigthState() {
		return weightState;
	}

	public boolean isLedON_Zero() {
		return ledZero;
	}

	public boolean isLedON_Tare() {
		return ledTare;
	}
}
