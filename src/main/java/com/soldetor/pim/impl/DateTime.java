package com.soldetor.pim.impl;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Dates and times of the content format: yyyyMMdd, yyyyMMdd'T'HHmmss with a trailing Z for UTC.
 * Reading also takes the extended forms (2024-03-01T10:00:00Z), HHmm times, fractions of seconds
 * and +hh:mm offsets. Bad text gives an IllegalArgumentException.
 */
public final class DateTime
{
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private DateTime()
	{
	}

	/** The local date, yyyyMMdd. */
	public static String toDate(long time)
	{
		// Uses the default zone, so one instant can give different dates on different machines.
		return format(time, TimeZone.getDefault(), false);
	}

	/** The time in UTC, yyyyMMdd'T'HHmmss'Z'. */
	public static String toDateTime(long time)
	{
		return format(time, UTC, true) + "Z";
	}

	/** The time in the zone, yyyyMMdd'T'HHmmss without Z. */
	public static String toDateTime(long time, TimeZone zone)
	{
		return format(time, zone, true);
	}

	private static String format(long time, TimeZone zone, boolean withTime)
	{
		GregorianCalendar cal = new GregorianCalendar(zone);
		cal.setTimeInMillis(time);
		String date = String.format("%04d%02d%02d", cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH) + 1,
			cal.get(GregorianCalendar.DAY_OF_MONTH));
		if (!withTime)
			return date;
		return date + String.format("T%02d%02d%02d", cal.get(GregorianCalendar.HOUR_OF_DAY), cal.get(GregorianCalendar.MINUTE),
			cal.get(GregorianCalendar.SECOND));
	}

	/** Midnight of the date in the default zone; a time part is ignored. */
	public static long parseDate(String text)
	{
		return parse(text, TimeZone.getDefault(), false);
	}

	public static long parseDate(String text, TimeZone zone)
	{
		return parse(text, zone, false);
	}

	/** A date or date-time: UTC with a trailing Z, else the default zone. */
	public static long parseDateTime(String text)
	{
		return parse(text, TimeZone.getDefault(), true);
	}

	public static long parseDateTime(String text, TimeZone zone)
	{
		return parse(text, zone, true);
	}

	private static long parse(String text, TimeZone zone, boolean withTime)
	{
		String s = text.trim();
		// A trailing Z overrides the zone that was passed in.
		if (s.endsWith("Z") || s.endsWith("z")) {
			zone = UTC;
			s = s.substring(0, s.length() - 1);
		}
		int t = s.indexOf('T');
		// Extended forms are reduced to basic ones: "2024-03-01T10:00:00+01:00" gives date
		// 20240301, time 100000 and zone GMT+0100, which is 09:00 UTC.
		String date = ((t < 0) ? s : s.substring(0, t)).replace("-", "");
		// Without withTime, the time and any offset are ignored, giving midnight of the date.
		String time = (t < 0 || !withTime) ? "" : s.substring(t + 1).replace(":", "");
		int offset = Math.max(time.indexOf('+'), time.indexOf('-'));
		if (offset >= 0) {
			zone = TimeZone.getTimeZone("GMT" + time.substring(offset));
			time = time.substring(0, offset);
		}
		// Fractions are cut, not rounded: "100000.9" is 10:00:00.
		if (time.indexOf('.') >= 0)
			time = time.substring(0, time.indexOf('.'));
		if (!date.matches("\\d{8}") || !time.matches("(\\d{4}(\\d{2})?)?"))
			throw new IllegalArgumentException("Not a date: " + text);
		GregorianCalendar cal = new GregorianCalendar(zone);
		// clear() zeroes the milliseconds; non-lenient mode makes a date like 20240230 throw
		// IllegalArgumentException instead of rolling over.
		cal.clear();
		cal.setLenient(false);
		cal.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)),
			(time.length() > 0) ? Integer.parseInt(time.substring(0, 2)) : 0, (time.length() > 0) ? Integer.parseInt(time.substring(2, 4)) : 0,
			(time.length() > 4) ? Integer.parseInt(time.substring(4, 6)) : 0);
		return cal.getTimeInMillis();
	}
}
