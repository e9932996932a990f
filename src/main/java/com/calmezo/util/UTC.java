/*
 * Formats a millisecond time as a GMT stamp by reading the calendar fields and zero-padding each
 * one to a fixed width.
 */
package com.calmezo.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * UTC time stamps in the fixed-width form <code>yyyyMMdd'T'HHmmss'Z'</code>.
 */
public class UTC {
	private UTC() {}

	public static String toUTCString(long time) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(time);
		StringBuffer sb = new StringBuffer(16);
		append(sb, c.get(Calendar.YEAR), 4);
		// Calendar counts months from 0, hence the +1.
		append(sb, c.get(Calendar.MONTH) + 1, 2);
		append(sb, c.get(Calendar.DAY_OF_MONTH), 2);
		sb.append('T');
		append(sb, c.get(Calendar.HOUR_OF_DAY), 2);
		append(sb, c.get(Calendar.MINUTE), 2);
		append(sb, c.get(Calendar.SECOND), 2);
		return sb.append('Z').toString();
	}

	/**
	 * Pads on the left up to width, so 5 becomes "05". Longer values are kept whole, so a
	 * five-digit year widens the stamp.
	 */
	private static void append(StringBuffer sb, int value, int width) {
		String s = Integer.toString(value);
		for (int i = s.length(); i < width; i++) {
			sb.append('0');
		}
		sb.append(s);
	}
}
