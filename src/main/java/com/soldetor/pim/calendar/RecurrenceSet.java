package com.soldetor.pim.calendar;

import com.soldetor.pim.impl.DateTime;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The recurrence rule (RRULE) of an event or a to-do, the same for both formats:
 * <ul>
 * <li>frequency: "DAILY", "WEEKLY", "MONTHLY" or "YEARLY"; null means no recurrence (isEmpty())</li>
 * <li>interval: every n-th day, week, month or year (1 by default)</li>
 * <li>count: number of occurrences, 0 when not limited by a count</li>
 * <li>until: the end as epoch ms, -1 when none (count 0 and until -1: no end)</li>
 * <li>byDay: two-letter day codes SU, MO, TU, WE, TH, FR, SA (never null, empty for none); an
 * ordinal read with them ("2MO", "-1FR") goes into bySetPos when all days share it</li>
 * <li>byMonthDay: day of the month, -1 the last one, 0 for none</li>
 * <li>byMonth: month 1..12, 0 for none</li>
 * <li>bySetPos: which of the byDay days in the month, 1..5 or -1 the last, 0 for none</li>
 * </ul>
 * Examples: every 2 weeks on Monday and Tuesday, 10 times = WEEKLY, 2, {MO, TU}, count 10;
 * the second Friday of every month = MONTHLY, 1, {FR}, bySetPos 2; the 15th of each month =
 * MONTHLY, byMonthDay 15; every June = YEARLY, byMonth 6. {@link ToDo#setRecurrenceSet} writes
 * vCalendar 1.0 "W2 MO TU #10", "MP1 2+ FR #0", "MD1 15 #0", "YM1 6 #0" (#0: no end), or
 * iCalendar 2.0 "FREQ=WEEKLY;INTERVAL=2;COUNT=10;BYDAY=MO,TU".
 */
public class RecurrenceSet
{
	/**
	 * Space-separated, so the only two-letter substrings without a space are the seven codes.
	 */
	private static final String DAYS = "SU MO TU WE TH FR SA";

	private String frequency;
	private int interval = 1;
	private int count;
	private long until = -1;
	private String[] byDay = new String[0];
	private int byMonthDay;
	private int byMonth;
	private int bySetPos;

	public boolean isEmpty()
	{
		return frequency == null;
	}

	public String getFrequency()
	{
		return frequency;
	}

	public void setFrequency(String frequency)
	{
		this.frequency = frequency;
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public long getUntil()
	{
		return until;
	}

	public void setUntil(long until)
	{
		this.until = until;
	}

	public String[] getByDay()
	{
		return byDay;
	}

	public void setByDay(String[] byDay)
	{
		this.byDay = (byDay == null) ? new String[0] : byDay;
	}

	public int getByMonthDay()
	{
		return byMonthDay;
	}

	public void setByMonthDay(int byMonthDay)
	{
		this.byMonthDay = byMonthDay;
	}

	public int getByMonth()
	{
		return byMonth;
	}

	public void setByMonth(int byMonth)
	{
		this.byMonth = byMonth;
	}

	public int getBySetPos()
	{
		return bySetPos;
	}

	public void setBySetPos(int bySetPos)
	{
		this.bySetPos = bySetPos;
	}

	/** The RRULE value in vCalendar 1.0 (legacy) or iCalendar 2.0 form. */
	String format(boolean legacy)
	{
		// Expects a frequency; setRecurrenceSet calls this only for a non-empty set.
		StringBuffer sb = new StringBuffer();
		if (legacy) {
			if (frequency.equals("WEEKLY")) {
				// join puts the separator before every value: interval 2 with {MO, TU} gives "W2
				// MO TU".
				sb.append('W').append(interval).append(join(" ", byDay));
			} else if (frequency.equals("MONTHLY") && byDay.length > 0) {
				// Without bySetPos the first week is written; -1 becomes "1-" and 2 becomes "2+".
				int pos = (bySetPos == 0) ? 1 : bySetPos;
				sb.append("MP").append(interval).append(' ').append(Math.abs(pos)).append(pos < 0 ? '-' : '+').append(join(" ", byDay));
			} else if (frequency.equals("MONTHLY")) {
				sb.append("MD").append(interval);
				if (byMonthDay != 0)
					sb.append(' ').append(Math.abs(byMonthDay)).append(byMonthDay < 0 ? "-" : "");
			} else if (frequency.equals("YEARLY")) {
				sb.append("YM").append(interval);
				if (byMonth != 0)
					sb.append(' ').append(byMonth);
			} else {
				// Every other frequency, DAILY included, is written as daily.
				sb.append('D').append(interval);
			}
			// A count wins over until; until is written in UTC, e.g. "20061231T000000Z", and "#0"
			// means no end.
			sb.append((count > 0) ? " #" + count : (until != -1) ? " " + DateTime.toDateTime(until) : " #0");
			return sb.toString();
		}
		sb.append("FREQ=").append(frequency);
		// INTERVAL=1 is the default and is left out.
		if (interval != 1)
			sb.append(";INTERVAL=").append(interval);
		if (count > 0)
			sb.append(";COUNT=").append(count);
		else if (until != -1)
			sb.append(";UNTIL=").append(DateTime.toDateTime(until));
		if (byDay.length > 0)
			sb.append(";BYDAY=").append(join(",", byDay).substring(1));
		if (byMonthDay != 0)
			sb.append(";BYMONTHDAY=").append(byMonthDay);
		if (byMonth != 0)
			sb.append(";BYMONTH=").append(byMonth);
		if (bySetPos != 0)
			sb.append(";BYSETPOS=").append(bySetPos);
		return sb.toString();
	}

	private static String join(String separator, String[] values)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++)
			sb.append(separator).append(values[i]);
		return sb.toString();
	}

	/** Reads a 1.0 or 2.0 RRULE value; one it can't read gives an empty set. */
	static RecurrenceSet parse(String rule)
	{
		RecurrenceSet set = new RecurrenceSet();
		try {
			// An '=' marks the 2.0 key=value form; upper-casing lets "freq=weekly" read too.
			if (rule.indexOf('=') >= 0)
				set.parseRule(rule.toUpperCase());
			else
				set.parseLegacyRule(rule.toUpperCase());
		} catch (RuntimeException e) {
			// Number, date and substring errors all end here, so a half-read rule is never
			// returned.
			return new RecurrenceSet();
		}
		return set;
	}

	private void parseRule(String rule)
	{
		// Empty parts are skipped, so a trailing ';' is harmless; a part without '=' throws and
		// empties the whole rule.
		StringTokenizer parts = new StringTokenizer(rule, ";");
		while (parts.hasMoreTokens()) {
			String part = parts.nextToken().trim();
			String key = part.substring(0, part.indexOf('='));
			String value = part.substring(part.indexOf('=') + 1);
			// Only BYDAY keeps a list: BYMONTHDAY=1,15 keeps 1. Unknown keys such as WKST are
			// ignored.
			String first = value.split(",")[0];
			if (key.equals("FREQ"))
				frequency = value;
			else if (key.equals("INTERVAL"))
				interval = Integer.parseInt(value);
			else if (key.equals("COUNT"))
				count = Integer.parseInt(value);
			else if (key.equals("UNTIL"))
				until = DateTime.parseDateTime(value);
			else if (key.equals("BYDAY"))
				setDays(value.split(","));
			else if (key.equals("BYMONTHDAY"))
				byMonthDay = Integer.parseInt(first);
			else if (key.equals("BYMONTH"))
				byMonth = Integer.parseInt(first);
			else if (key.equals("BYSETPOS"))
				bySetPos = Integer.parseInt(first);
		}
	}

	private void setDays(String[] days)
	{
		// The ordinal is whatever precedes the two-letter code: "-1FR" gives "-1", "MO" gives "".
		String ordinal = days[0].substring(0, days[0].length() - 2);
		for (int i = 1; i < days.length; i++) {
			if (!days[i].substring(0, days[i].length() - 2).equals(ordinal))
				ordinal = "";
		}
		// Only an ordinal shared by all days moves, and only if BYSETPOS wasn't read first:
		// "2MO,2TU" gives bySetPos 2 and {MO, TU}, while "1MO,2TU" stays as given.
		if (ordinal.length() > 0 && bySetPos == 0) {
			bySetPos = Integer.parseInt(ordinal.startsWith("+") ? ordinal.substring(1) : ordinal);
			for (int i = 0; i < days.length; i++)
				days[i] = days[i].substring(days[i].length() - 2);
		}
		byDay = days;
	}

	/** 1.0: D, W, MP, MD, YM or YD with the interval, then days, numbers ("2+", "1-"), #count or the end. */
	private void parseLegacyRule(String rule)
	{
		StringTokenizer tokens = new StringTokenizer(rule);
		// "MP1" splits into kind "MP" and interval 1; with no digits the interval stays 1.
		String first = tokens.nextToken();
		int digits = 0;
		while (digits < first.length() && !Character.isDigit(first.charAt(digits)))
			digits++;
		String kind = first.substring(0, digits);
		if (digits < first.length())
			interval = Integer.parseInt(first.substring(digits));
		if (kind.equals("D"))
			frequency = "DAILY";
		else if (kind.equals("W"))
			frequency = "WEEKLY";
		else if (kind.equals("MP") || kind.equals("MD"))
			frequency = "MONTHLY";
		else if (kind.equals("YM") || kind.equals("YD"))
			frequency = "YEARLY";
		else
			throw new IllegalArgumentException("Unknown rule " + rule);
		Vector days = new Vector();
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			if (token.startsWith("#")) {
				count = Integer.parseInt(token.substring(1));
			} else if (token.length() >= 8 && Character.isDigit(token.charAt(0))) {
				until = DateTime.parseDateTime(token);
			} else if (token.length() == 2 && DAYS.indexOf(token) >= 0) {
				days.add(token);
			} else if (token.matches("\\d+[+-]?")) {
				int n = Integer.parseInt(token.replaceAll("[+-]", ""));
				n = token.endsWith("-") ? -n : n;
				if (kind.equals("MP") && bySetPos == 0)
					bySetPos = n;
				else if (kind.equals("MD") && byMonthDay == 0)
					byMonthDay = n;
				else if (kind.equals("YM") && byMonth == 0)
					byMonth = n;
			}
		}
		byDay = (String[]) days.toArray(new String[days.size()]);
	}
}
