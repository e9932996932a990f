package com.soldetor.pim.calendar;

import com.soldetor.pim.PIMComponent;

/**
 * A VEVENT.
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

	protected PIMComponent createComponent(String name)
	{
		return name.equals("VALARM") ? new Alarm(getVersion()) : null;
	}
}
