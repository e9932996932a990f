/*
 * Part of the stand-in for JACOB (see Dispatch): an in-memory COM automation object. Names are
 * case-insensitive; a property not set yet reads as its typed default (dates 1/1/4501, the value
 * Outlook uses for "none"; numbers and flags 0/false or Outlook's default; text ""), and a value
 * put is converted to the property's type. Subclasses (OutlookModel, PocketOutlookModel) add the
 * methods and computed properties of Outlook's and Pocket Outlook's object models.
 */
package com.jacob.com;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class ComObject
{
	static final double DATE_NONE = 949998d;

	private static final Set<String> DATES = names("Birthday Anniversary StartDate DueDate DateCompleted ReminderTime Start End "
		+ "CreationTime LastModificationTime PatternStartDate PatternEndDate StartTime EndTime");
	private static final Set<String> FLAGS = names("ReminderSet IsRecurring AllDayEvent Complete ReminderPlaySound "
		+ "ReminderOverrideDefault NoEndDate Regenerate TeamTask UnRead");
	private static final Map<String, Integer> NUMBERS = new HashMap<String, Integer>();
	static {
		for (String n : names("Sensitivity Status Gender Duration ReminderOptions MeetingStatus RecurrenceType DayOfWeekMask "
				+ "DayOfMonth MonthOfYear Instance Occurrences PercentComplete Size OID DefaultItemType Class Count"))
			NUMBERS.put(n, 0);
		NUMBERS.put("importance", 1);
		NUMBERS.put("busystatus", 2);
		NUMBERS.put("reminderminutesbeforestart", 15);
		NUMBERS.put("interval", 1);
	}

	private final Map<String, Variant> props = new TreeMap<String, Variant>(String.CASE_INSENSITIVE_ORDER);

	ComObject(int objectClass)
	{
		if (objectClass >= 0)
			props.put("Class", new Variant(objectClass));
	}

	private static Set<String> names(String list)
	{
		return new HashSet<String>(Arrays.asList(list.toLowerCase().split(" ")));
	}

	Variant get(String name)
	{
		return invoke(name, new Variant[0]);
	}

	/** Methods and computed properties are added by overriding this; here every name is a property. */
	Variant invoke(String name, Variant[] args)
	{
		if (args.length > 0)
			throw new ComFailException("Unknown name or wrong number of arguments: " + name);
		Variant v = props.get(name);
		if (v != null)
			return v;
		String key = name.toLowerCase();
		if (DATES.contains(key))
			return Variant.date(DATE_NONE);
		if (FLAGS.contains(key))
			return new Variant(false);
		if (NUMBERS.containsKey(key))
			return new Variant(NUMBERS.get(key).intValue());
		// Unknown names read as empty text here, where real COM fails on them.
		return new Variant(Variant.STRING, "");
	}

	/**
	 * Unknown names are stored here too, where real COM fails on them.
	 */
	void put(String name, Variant value)
	{
		String key = name.toLowerCase();
		if (value.isNull())
			props.remove(name);
		else if (DATES.contains(key))
			props.put(name, Variant.date(value.toDate()));
		else if (FLAGS.contains(key))
			props.put(name, new Variant(value.toBoolean()));
		else if (NUMBERS.containsKey(key))
			props.put(name, new Variant(value.toInt()));
		else if (value.vt == Variant.DISPATCH)
			props.put(name, value);
		else
			props.put(name, new Variant(Variant.STRING, value.toString()));
	}

	void remove(String name)
	{
		props.remove(name);
	}

	static Variant object(ComObject o)
	{
		return o == null ? new Variant() : new Variant(Variant.DISPATCH, o);
	}

	static Variant now()
	{
		return Variant.date(Variant.toOleDate(LocalDateTime.now()));
	}

	static boolean is(String name, String method)
	{
		return name.equalsIgnoreCase(method);
	}
}
