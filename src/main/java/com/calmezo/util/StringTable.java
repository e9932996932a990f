package com.calmezo.util;

import com.soldetor.uia.util.LineReader;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * A table of strings read from <code>key=value</code> lines. Blank lines and
 * lines starting with '#' are skipped; keys and values are trimmed.
 */
public class StringTable {
	private Hashtable table = new Hashtable();

	public StringTable() {}

	public StringTable(Reader reader) throws IOException {
		LineReader lines = new LineReader(reader);
		try {
			String line;
			while ((line = lines.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				// Lines without '=' are skipped as well; a later duplicate key replaces the
				// earlier value.
				if (line.length() == 0 || line.startsWith("#") || eq < 0) {
					continue;
				}
				// Only the first '=' splits, so a value may contain '='.
				table.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		} finally {
			lines.close();
		}
	}

	/**
	 * @return the value of the key, or null when absent.
	 */
	public String get(String key) {
		return (String) table.get(key);
	}
}
