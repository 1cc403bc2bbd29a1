/*
 * Caches scale models in a text file of address;model lines. getModel returns the model on the
 * first line with that address. setModel rewrites the file without that address's old line and
 * appends the new one at the end.
 */
package com.alnobex;

import com.syntweb.communication.Filesystem;

/**
 * Keeps the model of each scale already read, one "address;model" line per scale in
 * App.CACHE_SCALES_FILE.
 */
public class ScalesCacheManager {

	/** The cached model of the scale at this address, or null when there is none. */
	public String getModel(String address) {
		for (String _line : Filesystem.ReadFile(App.CACHE_SCALES_FILE).split("\n")) {
			// Split into at most two parts, so a model containing a semicolon is kept whole.
			String[] _values = _line.trim().split(";", 2);
			if (_values.length == 2 && _values[0].equals(address))
				return _values[1];
		}
		return null;
	}

	/** Stores the model of the scale at this address, in place of any one cached before. */
	public void setModel(String address, String model) {
		// Several device items may read their scale at once
		synchronized (ScalesCacheManager.class) {
			String _content = "";
			for (String _line : Filesystem.ReadFile(App.CACHE_SCALES_FILE).split("\n")) {
				if (_line.trim().length() > 0 && !_line.startsWith(address + ";"))
					_content += _line.trim() + "\n";
			}
			// The new entry always goes last, after the kept lines.
			Filesystem.WriteFile(App.CACHE_SCALES_FILE, _content + address + ";" + model + "\n");
		}
	}

	public void CleanCache() {
		Filesystem.WriteFile(App.CACHE_SCALES_FILE, "");
	}
}
