package com.soldetor.pim;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses and creates calendars. A type is a content type (text/x-vcalendar: 1.0, text/calendar:
 * 2.0, in any case) or a version; parsing takes the version from the content and the type as a
 * default.
 */
public class CalendarBuilder
{
	CalendarBuilder()
	{
	}

	/** The first calendar of the stream, read as UTF-8. */
	public Calendar parse(InputStream in, String type) throws PIMException, IOException
	{
		return parse(in, null, type);
	}

	public Calendar parse(InputStream in, String charset, String type) throws PIMException, IOException
	{
		// The cast holds: when calendar is true, the parser's root is always a Calendar.
		return (Calendar) ContentParser.parse(in, charset, type, true);
	}

	public Calendar newCalendar(String type) throws PIMException
	{
		// Unlike parsing, an unknown type has no default here and fails.
		String version = ContentParser.version(type, true);
		if (version == null)
			throw new PIMException("Unsupported calendar type " + type);
		return new Calendar(version);
	}
}
