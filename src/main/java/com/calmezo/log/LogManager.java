package com.calmezo.log;

import java.util.Hashtable;

/**
 * Gives the log of a name, never null. The level is read from the system
 * property <code>calmezo.log.&lt;name&gt;</code>, else <code>calmezo.log</code>
 * (DEBUG, INFO, WARN or ERROR; WARN when unset). Logs print to System.err.
 */
public class LogManager {
	/**
	 * One Log per name, created on first use; later changes to the properties don't reach an
	 * existing log.
	 */
	private static Hashtable logs = new Hashtable();

	private LogManager() {}

	public static synchronized Log getLog(String name) {
		Log log = (Log) logs.get(name);
		if (log == null) {
			String level = System.getProperty("calmezo.log." + name, System.getProperty("calmezo.log", "WARN"));
			log = new Log(name, parseLevel(level), System.err);
			logs.put(name, log);
		}
		return log;
	}

	private static int parseLevel(String level) {
		// Matching ignores case, so "debug" works as DEBUG.
		level = level.toUpperCase();
		if (level.equals("DEBUG")) return Log.DEBUG;
		if (level.equals("INFO")) return Log.INFO;
		if (level.equals("ERROR")) return Log.ERROR;
		// Any unrecognised text, as well as WARN itself, gives WARN.
		return Log.WARN;
	}
}
