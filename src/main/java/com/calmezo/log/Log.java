/*
 * Compares each message's level with the level fixed at construction. Each message that passes is
 * printed as one line of level name, bracketed log name and message, followed by the stack trace
 * if one is given.
 */
package com.calmezo.log;

import java.io.PrintStream;

/**
 * A named log. Messages at or above the level that LogManager gives for the
 * name are printed, with the name, to the log's stream.
 */
public class Log {
	public static final int DEBUG = 0;
	public static final int INFO = 1;
	public static final int WARN = 2;
	public static final int ERROR = 3;
	/**
	 * Indexed by the level constants, so DEBUG through ERROR must stay 0 to 3 in this order.
	 */
	private static final String[] LEVELS = { "DEBUG", "INFO", "WARN", "ERROR" };

	private final String name;
	private final int level;
	private final PrintStream out;

	/**
	 * Package-private, so only code in com.calmezo.log can create a Log.
	 */
	Log(String name, int level, PrintStream out) {
		this.name = name;
		this.level = level;
		this.out = out;
	}

	public boolean isDebugEnabled() {
		return level <= DEBUG;
	}

	public boolean isInfoEnabled() {
		return level <= INFO;
	}

	public void debug(Object message) {
		log(DEBUG, message, null);
	}

	public void debug(Object message, Throwable t) {
		log(DEBUG, message, t);
	}

	public void info(Object message) {
		log(INFO, message, null);
	}

	public void warn(Object message) {
		log(WARN, message, null);
	}

	public void error(Object message) {
		log(ERROR, message, null);
	}

	public void error(Object message, Throwable t) {
		log(ERROR, message, t);
	}

	private void log(int messageLevel, Object message, Throwable t) {
		// With level WARN (2), debug (0) and info (1) return here, while warn and error print.
		if (messageLevel < level) {
			return;
		}
		// Locking on the shared stream keeps a message line and its stack trace together when
		// several threads or logs write to it.
		synchronized (out) {
			out.println(LEVELS[messageLevel] + " [" + name + "] " + message);
			if (t != null) {
				t.printStackTrace(out);
			}
		}
	}
}
