package com.soldetor.pim.calendar;

import com.soldetor.pim.PIMComponent;

/**
 * An iCalendar 2.0 VALARM of an event or to-do (vCalendar 1.0 has AALARM/DALARM properties instead).
 */
public class Alarm extends PIMComponent
{
	/**
	 * Made by CalendarComponent.createComponent with the parent's version.
	 */
	Alarm(String version)
	{
		super("VALARM", version);
	}
}
