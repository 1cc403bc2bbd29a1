// Stand-in replacement of the outside library com.syntweb.communication: builders of command
// strings (see stubs/README.md).
package com.syntweb.communication;

import java.util.Locale;

public class Commands {

	/** Manual tare: "TMAN" and the value with that many decimals and '.', e.g. TMAN2.500. */
	public static String CMD_TMAN(float value, int decimals) {
		return "TMAN" + String.format(Locale.US, "%." + Math.max(0, decimals) + "f", value);
	}
}
