/*
 * Groups public string constants whose values spell out their own field names, giving one shared
 * spelling for each recurrence property name.
 */
package com.calmezo.io.datastore.impl.poom;

/**
 * Property names of a recurrence pattern.
 */
public class RecurrencePattern {

	/**
	 * Each value matches its field name exactly, including case, so renaming a field does not
	 * change the string it holds.
	 */
	public static final String DayOfMonth = "DayOfMonth";
	public static final String DayOfWeekMask = "DayOfWeekMask";
	public static final String Instance = "Instance";
	public static final String Interval = "Interval";
	public static final String MonthOfYear = "MonthOfYear";
	public static final String GetOccurrence= "GetOccurrence";
	public static final String Occurrences = "Occurrences";
	public static final String RecurrenceType = "RecurrenceType";
	public static final String PatternEndDate = "PatternEndDate";
	public static final String PatternStartDate = "PatternStartDate";
	public static final String NoEndDate = "NoEndDate";
	public static final String StartTime = "StartTime";
	public static final String Duration = "Duration";
	public static final String EndTime = "EndTime";
	public static final String Exceptions = "Exceptions";

	/**
	 * Private, so the class cannot be instantiated from outside and serves only as a holder of its
	 * static constants.
	 */
	private RecurrencePattern() {
	}
}
