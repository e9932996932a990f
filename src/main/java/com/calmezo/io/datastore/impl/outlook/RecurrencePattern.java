/*
 * Translates recurrence both ways between a native recurrence-pattern COM object and a
 * RecurrenceSet. createRecurrenceSet reads the pattern's type, interval, day mask, instance, day
 * of month, month and end into frequency, interval, BYDAY, BYSETPOS, BYMONTHDAY, BYMONTH and COUNT
 * or UNTIL. createRecurrencePattern writes the same values back onto an item's pattern. toDays and
 * toMask convert between the day bit mask and the two-letter codes, and both follow the order of
 * DAYS.
 */
package com.calmezo.io.datastore.impl.outlook;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.soldetor.pim.calendar.RecurrenceSet;

import java.util.Vector;

/**
 * Converts between an Outlook RecurrencePattern (see Outlook.OlRecurrenceType and OlDaysOfWeek)
 * and the RRULE of a calendar component as a RecurrenceSet.
 */
class RecurrencePattern
{
	public static final String DayOfMonth = "DayOfMonth";
	public static final String DayOfWeekMask = "DayOfWeekMask";
	public static final String Instance = "Instance";
	public static final String Interval = "Interval";
	public static final String MonthOfYear = "MonthOfYear";
	public static final String NoEndDate = "NoEndDate";
	public static final String Occurrences = "Occurrences";
	public static final String PatternEndDate = "PatternEndDate";
	public static final String RecurrenceType = "RecurrenceType";

	/** Day codes in the order of the OlDaysOfWeek bits: Sunday is 1, Monday 2 ... Saturday 64. */
	private static final String[] DAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

	/** The Instance of an "nth weekday" pattern that means the last one. */
	private static final int LAST_INSTANCE = 5;

	/**
	 * Holds only static helpers, so no instance is made.
	 */
	private RecurrencePattern()
	{
	}

	/**
	 * Reads the pattern; a pattern with an end date and no occurrence count gets the end as UNTIL.
	 */
	static RecurrenceSet createRecurrenceSet(Dispatch pattern)
	{
		RecurrenceSet set = new RecurrenceSet();
		// An unknown type throws IllegalArgumentException, which AppointmentItem catches as a
		// RuntimeException and logs.
		int type = Dispatch.get(pattern, RecurrenceType).toInt();
		switch (type) {
			case Outlook.OlRecurrenceType.olRecursDaily:
				set.setFrequency("DAILY");
				break;
			case Outlook.OlRecurrenceType.olRecursWeekly:
				set.setFrequency("WEEKLY");
				break;
			case Outlook.OlRecurrenceType.olRecursMonthly:
			case Outlook.OlRecurrenceType.olRecursMonthNth:
				set.setFrequency("MONTHLY");
				break;
			case Outlook.OlRecurrenceType.olRecursYearly:
			case Outlook.OlRecurrenceType.olRecursYearNth:
				set.setFrequency("YEARLY");
				// Both yearly kinds carry the month. The nth kind adds BYDAY and BYSETPOS below,
				// and the plain kind adds BYMONTHDAY.
				set.setByMonth(Dispatch.get(pattern, MonthOfYear).toInt());
				break;
			default:
				throw new IllegalArgumentException("Unknown recurrence type " + type);
		}
		// An interval of 0 or less is raised to 1.
		set.setInterval(Math.max(1, Dispatch.get(pattern, Interval).toInt()));

		// Only weekly and nth patterns read the day mask; a mask of 10 (2 | 8), for example, gives
		// MO and WE.
		if (type == Outlook.OlRecurrenceType.olRecursWeekly || type == Outlook.OlRecurrenceType.olRecursMonthNth
				|| type == Outlook.OlRecurrenceType.olRecursYearNth)
			set.setByDay(toDays(Dispatch.get(pattern, DayOfWeekMask).toInt()));
		if (type == Outlook.OlRecurrenceType.olRecursMonthNth || type == Outlook.OlRecurrenceType.olRecursYearNth) {
			int instance = Dispatch.get(pattern, Instance).toInt();
			set.setBySetPos(instance == LAST_INSTANCE ? -1 : instance);
		}
		if (type == Outlook.OlRecurrenceType.olRecursMonthly || type == Outlook.OlRecurrenceType.olRecursYearly)
			set.setByMonthDay(Dispatch.get(pattern, DayOfMonth).toInt());

		// COUNT wins when occurrences are set. Otherwise the end date becomes UNTIL in
		// milliseconds through variantTimeToLong.
		if (!Dispatch.get(pattern, NoEndDate).toBoolean()) {
			int occurrences = Dispatch.get(pattern, Occurrences).toInt();
			if (occurrences > 0)
				set.setCount(occurrences);
			else
				set.setUntil(AbstractOutlookItem.variantTimeToLong(Dispatch.get(pattern, PatternEndDate).toDate()));
		}
		return set;
	}

	/**
	 * Makes the item recurring with the given rule. The type is written first, since Outlook resets
	 * the other pattern properties when it changes.
	 */
	static void createRecurrencePattern(Dispatch item, RecurrenceSet set)
	{
		Dispatch pattern = Dispatch.call(item, "GetRecurrencePattern").toDispatch();
		try {
			String frequency = set.getFrequency();
			// BYDAY is what separates the nth monthly and yearly kinds from the plain ones;
			// MONTHLY with BYDAY=TU, for example, gives olRecursMonthNth.
			boolean byDay = set.getByDay().length > 0;
			int type;
			if ("DAILY".equals(frequency))
				type = Outlook.OlRecurrenceType.olRecursDaily;
			else if ("WEEKLY".equals(frequency))
				type = Outlook.OlRecurrenceType.olRecursWeekly;
			else if ("MONTHLY".equals(frequency))
				type = byDay ? Outlook.OlRecurrenceType.olRecursMonthNth : Outlook.OlRecurrenceType.olRecursMonthly;
			else if ("YEARLY".equals(frequency))
				type = byDay ? Outlook.OlRecurrenceType.olRecursYearNth : Outlook.OlRecurrenceType.olRecursYearly;
			else
				throw new IllegalArgumentException("Unsupported frequency " + frequency);

			Dispatch.put(pattern, RecurrenceType, new Variant(type));
			Dispatch.put(pattern, Interval, new Variant(set.getInterval()));
			if (byDay)
				Dispatch.put(pattern, DayOfWeekMask, new Variant(toMask(set.getByDay())));
			if (byDay && type != Outlook.OlRecurrenceType.olRecursWeekly) {
				int position = set.getBySetPos();
				// BYSETPOS -1 becomes the last instance 5, 2 stays 2, and 0 becomes 1.
				Dispatch.put(pattern, Instance, new Variant(position < 0 ? LAST_INSTANCE : Math.max(1, position)));
			}
			// A BYMONTHDAY of 0 writes nothing, and any negative day is written as 31.
			if (set.getByMonthDay() != 0)
				// Outlook moves day 31 to the last day of shorter months, which is what -1 means.
				Dispatch.put(pattern, DayOfMonth, new Variant(set.getByMonthDay() < 0 ? 31 : set.getByMonthDay()));
			if (set.getByMonth() != 0)
				Dispatch.put(pattern, MonthOfYear, new Variant(set.getByMonth()));

			// COUNT wins over UNTIL. With neither set, an until of -1 marks an open end and
			// NoEndDate is written.
			if (set.getCount() > 0)
				Dispatch.put(pattern, Occurrences, new Variant(set.getCount()));
			else if (set.getUntil() != -1)
				Dispatch.put(pattern, PatternEndDate, new Variant(AbstractOutlookItem.longToVariantTime(set.getUntil())));
			else
				Dispatch.put(pattern, NoEndDate, new Variant(true));
		}
		finally {
			// Runs even when an exception leaves the method, so the pattern handle is not kept.
			pattern.release();
		}
	}

	private static String[] toDays(int mask)
	{
		// Bit i maps to DAYS[i], so mask 65 gives SU and SA; bits from 128 up are ignored.
		Vector days = new Vector();
		for (int i = 0; i < DAYS.length; i++)
			if ((mask & (1 << i)) != 0)
				days.addElement(DAYS[i]);
		return (String[])days.toArray(new String[days.size()]);
	}

	private static int toMask(String[] days)
	{
		// The inverse of toDays, ignoring case: {"mo", "FR"} gives 2 | 32 = 34. Unknown codes add
		// nothing, and duplicates change nothing.
		int mask = 0;
		for (int i = 0; i < days.length; i++)
			for (int j = 0; j < DAYS.length; j++)
				if (DAYS[j].equalsIgnoreCase(days[i]))
					mask |= 1 << j;
		return mask;
	}
}
