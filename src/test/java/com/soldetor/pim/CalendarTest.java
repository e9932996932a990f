/*
 * Tests reading and writing of vCalendar 1.0 and iCalendar 2.0 through CalendarBuilderFactory,
 * plus the DateTime helpers. Each test runs with New York as the JVM default zone, which fixes how
 * dates without Z or TZID become epoch milliseconds. Early March is UTC-5 there; mid-April and
 * later is UTC-4. at turns an ISO instant into those milliseconds for comparison. parse feeds text
 * as ISO-8859-1 bytes with the vCalendar type. The write test parses its own output back, so it
 * depends on both directions agreeing.
 */
package com.soldetor.pim;

import static org.junit.jupiter.api.Assertions.*;

import com.soldetor.pim.calendar.Alarm;
import com.soldetor.pim.calendar.Event;
import com.soldetor.pim.calendar.RecurrenceSet;
import com.soldetor.pim.calendar.ToDo;
import com.soldetor.pim.impl.DateTime;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CalendarTest
{
	private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");
	/**
	 * Holds the default zone found before each test so restore can put it back, since
	 * TimeZone.setDefault changes it for the whole JVM.
	 */
	private TimeZone saved;

	@BeforeEach
	void zone()
	{
		saved = TimeZone.getDefault();
		TimeZone.setDefault(NEW_YORK);
	}

	@AfterEach
	void restore()
	{
		TimeZone.setDefault(saved);
	}

	static long at(String instant)
	{
		return Instant.parse(instant).toEpochMilli();
	}

	static Calendar parse(String text) throws Exception
	{
		// the stores pass "text/x-vCalendar" for both versions
		return CalendarBuilderFactory.getInstance().parse(new ByteArrayInputStream(text.getBytes("ISO-8859-1")), "ISO-8859-1", "text/x-vCalendar");
	}

	/** vCalendar 1.0 event and todo, as EventItem and TaskItem read them. */
	@Test
	void readsVCalendar10() throws Exception
	{
		// In 1.0, DALARM and AALARM are plain properties with semicolon-separated fields: field 0
		// is the date and field 3 the sound reference. So no alarm objects are expected.
		Calendar calendar = parse("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:Review\r\nLOCATION:Room 1\r\n"
			+ "DTSTART:20240301T090000Z\r\nDTEND:20240301T100000\r\nDALARM:20240301T084500Z;PT5M;2;Review\r\n"
			+ "AALARM;TYPE=WAVE:20240301T085000Z;;0;file:///beep.wav\r\nDESCRIPTION;ENCODING=QUOTED-PRINTABLE:Caf=E9\r\n"
			+ "END:VEVENT\r\nBEGIN:VTODO\r\nSUMMARY:Report\r\nDUE:20240305T170000Z\r\nDTSTART:20240304\r\nPRIORITY:1\r\n"
			+ "RRULE:W1 MO TU #10\r\nEND:VTODO\r\nEND:VCALENDAR\r\n");
		Event event = calendar.getEvents()[0];
		assertEquals("Review", event.getProperty("SUMMARY").getString());
		assertEquals(at("2024-03-01T09:00:00Z"), event.getProperty("DTSTART").getDate());
		// DTEND has no Z, so it is read in New York time: 10:00 at UTC-5 is 15:00Z.
		assertEquals(at("2024-03-01T15:00:00Z"), event.getProperty("DTEND").getDate());
		assertEquals(at("2024-03-01T08:45:00Z"), event.getProperty("DALARM").getDate());
		assertEquals(at("2024-03-01T08:50:00Z"), event.getProperty("AALARM").getDate());
		assertEquals("file:///beep.wav", event.getProperty("AALARM").getField(3));
		assertTrue(event.getProperty("AALARM").containsParameter("TYPE", "WAVE"));
		// ENCODING=QUOTED-PRINTABLE is decoded with the ISO-8859-1 charset passed to parse, giving
		// the asserted "Café".
		assertEquals("Café", event.getProperty("DESCRIPTION").getString());
		assertEquals(0, event.getAlarms().length);

		ToDo todo = calendar.getToDos()[0];
		assertEquals(at("2024-03-05T17:00:00Z"), todo.getProperty("DUE").getDate());
		// A date-only DTSTART means midnight in the default zone: 2024-03-04 00:00 at UTC-5 is
		// 05:00Z.
		assertEquals(at("2024-03-04T05:00:00Z"), todo.getProperty("DTSTART").getDate());
		assertEquals(1, Integer.parseInt(todo.getProperty("PRIORITY").getString()));
		RecurrenceSet rule = todo.getRecurrenceSet();
		// The 1.0 rule "W1 MO TU #10" reads as weekly, interval 1, count 10, on MO and TU.
		assertEquals("WEEKLY 1 10 MO,TU", rule.getFrequency() + " " + rule.getInterval() + " " + rule.getCount() + " " + String.join(",", rule.getByDay()));
	}

	/** iCalendar 2.0 with a VALARM, TZID, VALUE=DATE and a 2.0 RRULE; VTIMEZONE is skipped. */
	@Test
	void readsICalendar20() throws Exception
	{
		// The input uses bare LF line ends, while the output checked below uses CRLF.
		Calendar calendar = parse("BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//Test//EN\nBEGIN:VTIMEZONE\nTZID:Europe/Berlin\n"
			+ "BEGIN:STANDARD\nDTSTART:19701025T030000\nTZOFFSETTO:+0100\nEND:STANDARD\nEND:VTIMEZONE\n"
			+ "BEGIN:VEVENT\nSUMMARY:Stand\\, up\nDTSTART;TZID=Europe/Berlin:20240301T090000\nDTEND:2024-03-01T08:30:00Z\n"
			+ "BEGIN:VALARM\nACTION:DISPLAY\nTRIGGER;RELATED=START:-PT15M\nEND:VALARM\nEND:VEVENT\n"
			+ "BEGIN:VTODO\nSUMMARY:Taxes\nDUE;VALUE=DATE:20240415\nRRULE:FREQ=MONTHLY;BYDAY=2FR;UNTIL=20241231T235959Z\n"
			+ "END:VTODO\nEND:VCALENDAR\n");
		assertEquals(1, calendar.getEvents().length);
		Event event = calendar.getEvents()[0];
		assertEquals("Stand, up", event.getProperty("SUMMARY").getString());
		// TZID=Europe/Berlin applies UTC+1 in March, so 09:00 local is 08:00Z.
		assertEquals(at("2024-03-01T08:00:00Z"), event.getProperty("DTSTART").getDate());
		// A DTEND in extended form, with dashes and colons, is accepted too.
		assertEquals(at("2024-03-01T08:30:00Z"), event.getProperty("DTEND").getDate());
		Alarm[] alarms = event.getAlarms();
		assertEquals("-PT15M", alarms[0].getProperty("TRIGGER").getString());
		// No VALUE parameter is added to TRIGGER when the input has none.
		assertNull(alarms[0].getProperty("TRIGGER").getParameterValue("VALUE"));

		ToDo todo = calendar.getToDos()[0];
		// VALUE=DATE gives midnight New York time. By April 15 daylight time is UTC-4, hence
		// 04:00Z.
		assertEquals(at("2024-04-15T04:00:00Z"), todo.getProperty("DUE").getDate());
		assertEquals(0, todo.getAlarms().length);
		RecurrenceSet rule = todo.getRecurrenceSet();
		// "2FR" is split into BYDAY FR and a set position of 2. UNTIL comes back as epoch
		// milliseconds.
		assertEquals("MONTHLY FR 2 " + at("2024-12-31T23:59:59Z"),
			rule.getFrequency() + " " + String.join(",", rule.getByDay()) + " " + rule.getBySetPos() + " " + rule.getUntil());
		// The VTIMEZONE is left out on output, so VEVENT follows PRODID directly. The summary
		// comma is written without its backslash.
		assertTrue(calendar.toString().startsWith("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\nBEGIN:VEVENT\r\n"));
		assertTrue(calendar.toString().contains("\r\nSUMMARY:Stand, up\r\n"));
	}

	/** The TaskItems' way of writing a to-do, in both versions. */
	@Test
	void writesToDosLikeTheTaskItems() throws Exception
	{
		// Builds the same to-do for each type. The text must match except for the version line,
		// the AALARM parameter form and the RRULE syntax.
		for (String type : new String[] {"text/x-vCalendar", "text/calendar"}) {
			Calendar calendar = CalendarBuilderFactory.getInstance().newCalendar(type);
			calendar.setProductId("Test 1.0");
			ToDo todo = calendar.createToDo();
			Property summary = todo.createProperty("SUMMARY");
			summary.setString("Plan");
			todo.setProperty(summary);
			calendar.addToDo(todo);
			java.util.Calendar start = new GregorianCalendar(NEW_YORK);
			start.setTimeInMillis(at("2024-03-04T14:00:00Z"));
			Property dtstart = todo.createProperty("DTSTART");
			// setDate writes the instant as New York local time without Z: 14:00Z at UTC-5 is
			// 09:00.
			dtstart.setDate(start);
			todo.setProperty(dtstart);
			Property alarm = todo.createProperty("AALARM");
			// The alarm date goes into field 0 as local text, so 13:45Z becomes 08:45. Field 3
			// holds the sound and fields 1 and 2 stay empty, which gives ";;;beep.wav".
			alarm.setField(0, DateTime.toDateTime(at("2024-03-04T13:45:00Z"), NEW_YORK));
			alarm.setField(3, "beep.wav");
			alarm.setParameter("TYPE", "WAVE");
			todo.addProperty(alarm);
			RecurrenceSet rule = new RecurrenceSet();
			rule.setFrequency("WEEKLY");
			rule.setInterval(2);
			rule.setByDay(new String[] {"MO", "TU"});
			rule.setCount(10);
			todo.setRecurrenceSet(rule);
			// TZ is a calendar-level property and is written after PRODID, before the to-do.
			Property tz = calendar.createProperty("TZ");
			tz.setString("-05");
			calendar.addProperty(tz);

			boolean v1 = type.equals("text/x-vCalendar");
			// In 1.0 the TYPE parameter is written as its bare value and the rule in the compact
			// "W2 MO TU #10" form.
			assertEquals("BEGIN:VCALENDAR\r\nVERSION:" + (v1 ? "1.0" : "2.0") + "\r\nPRODID:Test 1.0\r\nTZ:-05\r\nBEGIN:VTODO\r\n"
				+ "SUMMARY:Plan\r\nDTSTART:20240304T090000\r\n" + (v1 ? "AALARM;WAVE" : "AALARM;TYPE=WAVE") + ":20240304T084500;;;beep.wav\r\n"
				+ "RRULE:" + (v1 ? "W2 MO TU #10" : "FREQ=WEEKLY;INTERVAL=2;COUNT=10;BYDAY=MO,TU") + "\r\nEND:VTODO\r\nEND:VCALENDAR\r\n",
				calendar.getString());

			ToDo back = parse(calendar.getString()).getToDos()[0];
			assertEquals(at("2024-03-04T13:45:00Z"), back.getProperty("AALARM").getDate());
			RecurrenceSet backRule = back.getRecurrenceSet();
			// With no UNTIL set, getUntil reports -1.
			assertEquals("WEEKLY 2 10 MO,TU -1", backRule.getFrequency() + " " + backRule.getInterval() + " " + backRule.getCount() + " "
				+ String.join(",", backRule.getByDay()) + " " + backRule.getUntil());
			// Passing null removes the RRULE property. getRecurrenceSet then returns an empty set
			// rather than null.
			back.setRecurrenceSet(null);
			assertNull(back.getProperty("RRULE"));
			assertTrue(back.getRecurrenceSet().isEmpty());
		}
	}

	@Test
	void datesAcrossZones()
	{
		TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
		TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
		// toDateTime without a zone writes UTC with Z. With Tokyo, UTC+9, epoch 0 is 09:00 local
		// and has no Z.
		assertEquals("19700101T000000Z", DateTime.toDateTime(0));
		assertEquals("19700101T090000", DateTime.toDateTime(0, tokyo));
		// toDate uses the default zone, where epoch 0 is still 31 December 1969.
		assertEquals("19691231", DateTime.toDate(0));
		long nine = at("2024-03-01T09:00:00Z");
		// A Z suffix overrides the zone argument, and an explicit offset is honoured: 10:00+01:00
		// is 09:00Z.
		assertEquals(nine, DateTime.parseDateTime("20240301T090000Z", tokyo));
		assertEquals(nine, DateTime.parseDateTime("2024-03-01T10:00:00.000+01:00"));
		// Without Z or a zone the default zone applies, so 04:00 New York time is 09:00Z.
		assertEquals(nine, DateTime.parseDateTime("20240301T040000"));
		// Seconds may be left out: 10:00 in Berlin in March is 09:00Z.
		assertEquals(nine, DateTime.parseDateTime("20240301T1000", berlin));
		// In July Berlin is UTC+2, so 10:00 local is 08:00Z.
		assertEquals(at("2024-07-01T08:00:00Z"), DateTime.parseDateTime("20240701T100000", berlin));
		// parseDate gives midnight of the date in the zone: 1 March in Tokyo starts at 15:00Z on
		// 29 February. A time part is ignored, as the next line shows.
		assertEquals(at("2024-02-29T15:00:00Z"), DateTime.parseDate("2024-03-01", tokyo));
		assertEquals(at("2024-03-01T05:00:00Z"), DateTime.parseDate("20240301T230000"));
		// A date alone given to parseDateTime also means midnight in the default zone.
		assertEquals(at("2024-03-01T05:00:00Z"), DateTime.parseDateTime("20240301"));
		// Month 13, a seven-digit date, hour 25 and non-digits must each throw.
		for (String bad : new String[] {"20241301", "2024030", "20240301T25", "x"})
			assertThrows(IllegalArgumentException.class, () -> DateTime.parseDateTime(bad), bad);
	}
}
