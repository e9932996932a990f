/*
 * A VEVENT component, with its alarm and RRULE handling inherited from CalendarComponent.
 */
package com.soldetor.pim.calendar;

/**
 * A VEVENT.
 */
public class Event extends CalendarComponent
{
	public Event(String version)
	{
		super("VEVENT", version);
	}
}
