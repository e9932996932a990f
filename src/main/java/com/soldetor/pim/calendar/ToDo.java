/*
 * Names a calendar component VTODO and passes the given version to CalendarComponent.
 */
package com.soldetor.pim.calendar;

/**
 * A VTODO.
 */
public class ToDo extends CalendarComponent
{
	public ToDo(String version)
	{
		super("VTODO", version);
	}
}
