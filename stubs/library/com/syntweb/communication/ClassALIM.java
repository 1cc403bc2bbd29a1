// Stand-in replacement of the outside library com.syntweb.communication: parser of the battery
// reply ALIM,<level> with level 0, 1, 2, 3 or NB (see stubs/README.md).
package com.syntweb.communication;

public class ClassALIM {

	public enum eBatteryLevel { Finish, Low, Medium, MaxPower, NoBattery, Error }

	/** Error when the text is not an ALIM frame with a known level. */
	public eBatteryLevel Level = eBatteryLevel.Error;

	public ClassALIM(String reply) {
		if (reply == null)
			return;

		String[] fields = reply.trim().split(",", -1);
		if (fields.length != 2 || !fields[0].trim().equals("ALIM"))
			return;

		String level = fields[1].trim();
		if (level.equals("0"))
			Level = eBatteryLevel.Finish;
		else if (level.equals("1"))
			Level = eBatteryLevel.Low;
		else if (level.equals("2"))
			Level = eBatteryLevel.Medium;
		else if (level.equals("3"))
			Level = eBatteryLevel.MaxPower;
		else if (level.equals("NB"))
			Level = eBatteryLevel.NoBattery;
	}
}
