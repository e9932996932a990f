package com.soldetor.pim.calendar;

import com.soldetor.pim.PIMComponent;
import com.soldetor.pim.Property;

/**
 * What a VEVENT and a VTODO share: their alarms, and the RRULE read and written as a {@link RecurrenceSet}.
 */
public abstract class CalendarComponent extends PIMComponent
{
	protected CalendarComponent(String name, String version)
	{
		super(name, version);
	}

	public Alarm[] getAlarms()
	{
		// The empty Alarm array gives the result its element type.
		return (Alarm[]) getComponents("VALARM", new Alarm[0]);
	}

	/** The RRULE; empty when there is none or it can't be read. */
	public RecurrenceSet getRecurrenceSet()
	{
		Property rrule = getProperty("RRULE");
		return (rrule == null) ? new RecurrenceSet() : RecurrenceSet.parse(rrule.getString());
	}

	/** Replaces the RRULE; null or an empty set removes it. */
	public void setRecurrenceSet(RecurrenceSet recurrenceSet)
	{
		// The old RRULE is removed before the new one is added, so the rule is replaced rather
		// than joined.
		removeProperty("RRULE");
		if (recurrenceSet != null && !recurrenceSet.isEmpty()) {
			Property rrule = createProperty("RRULE");
			// vCalendar 1.0 form when isLegacy(), otherwise iCalendar 2.0.
			rrule.setString(recurrenceSet.format(isLegacy()));
			addProperty(rrule);
		}
	}

	protected PIMComponent createComponent(String name)
	{
		// VALARM is the only child component known here; any other name gives null.
		return name.equals("VALARM") ? new Alarm(getVersion()) : null;
	}
}
