/*
 * Returns a new, stateless CalendarBuilder on every call.
 */
package com.soldetor.pim;

/**
 * Gives the calendar builder.
 */
public class CalendarBuilderFactory
{
	private CalendarBuilderFactory()
	{
	}

	public static CalendarBuilder getInstance() throws PIMException
	{
		return new CalendarBuilder();
	}
}
