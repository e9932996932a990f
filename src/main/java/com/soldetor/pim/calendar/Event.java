package com.soldetor.pim.calendar;

import com.soldetor.pim.PIMComponent;
import com.soldetor.pim.Property;

/**
 * A VEVENT; its RRULE is read and written as a {@link RecurrenceSet}.
 */
public class Event extends PIMComponent
{
	public Event(String version)
	{
		super("VEVENT", version);
	}

	public Alarm[] getAlarms()
	{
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
		removeProperty("RRULE");
		if (recurrenceSet != null && !recurrenceSet.isEmpty()) {
			Property rrule = createProperty("RRULE");
			rrule.setString(recurrenceSet.format(isLegacy()));
			addProperty(rrule);
		}
	}

	protected PIMComponent createComponent(String name)
	{
		return name.equals("VALARM") ? new Alarm(getVersion()) : null;
	}
}
