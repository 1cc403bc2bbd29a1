// Stand-in replacement of the outside library com.syntweb.communication: parser of the reply
// READ,<net>,<unit> (see stubs/README.md).
package com.syntweb.communication;

public class ClassREAD {

	private float net = Float.NaN;

	public ClassREAD(String reply) {
		if (reply == null)
			return;

		String[] fields = reply.trim().split(",", -1);
		if (fields.length != 3 || !fields[0].trim().equals("READ") || fields[2].trim().length() == 0)
			return;

		String value = fields[1].trim();
		if (value.matches("[-+]?\\d+(\\.\\d*)?"))
			net = Float.parseFloat(value);
	}

	/** The net weight, or Float.NaN when the text is not a READ frame. */
	public float getNet() {
		return net;
	}
}
