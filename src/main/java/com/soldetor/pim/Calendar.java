/*
 * Wraps a VCALENDAR component. Every event and to-do it creates gets the calendar's version, and
 * the existing children are returned as typed arrays filtered by component name.
 */
package com.soldetor.pim;

import com.soldetor.pim.calendar.Event;
import com.soldetor.pim.calendar.ToDo;

/**
 * A vCalendar 1.0 or iCalendar 2.0 with its events and to-dos.
 */
public class Calendar extends PIMComponent
{
	Calendar(String version)
	{
		super("VCALENDAR", version);
	}

	public Event[] getEvents()
	{
		return (Event[]) getComponents("VEVENT", new Event[0]);
	}

	public ToDo[] getToDos()
	{
		return (ToDo[]) getComponents("VTODO", new ToDo[0]);
	}

	/** A new event in this calendar's format; it isn't added. */
	public Event createEvent()
	{
		return new Event(getVersion());
	}

	public ToDo createToDo()
	{
		return new ToDo(getVersion());
	}

	public void addEvent(Event event)
	{
		addComponent(event);
	}

	public void addToDo(ToDo todo)
	{
		addComponent(todo);
	}

	public void setProductId(String productId)
	{
		Property property = createProperty("PRODID");
		property.setString(productId);
		setProperty(property);
	}

	/**
	 * ContentParser calls this for each nested BEGIN. Names other than VEVENT and VTODO give null,
	 * and the parser then drops every line of that block.
	 */
	protected PIMComponent createComponent(String name)
	{
		if (name.equals("VEVENT"))
			return createEvent();
		if (name.equals("VTODO"))
			return createToDo();
		return null;
	}
}
