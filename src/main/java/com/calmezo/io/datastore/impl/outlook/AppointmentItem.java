/*
 * Maps one appointment, a COM object reached through Jacob's Dispatch, to and from a vCalendar 1.0
 * event. parse reads the first event from incoming bytes, creates the native item in the folder
 * when there is none yet, and writes each property that is present onto it. getBytes goes the
 * other way through mapItemToVCalendar10 and renders the calendar for the remote content type when
 * one is known. Both directions share calendarBuilder and the inherited nativeItem, and hand
 * recurrence to RecurrencePattern.
 */
package com.calmezo.io.datastore.impl.outlook;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.soldetor.pim.Calendar;
import com.soldetor.pim.CalendarBuilder;
import com.soldetor.pim.CalendarBuilderFactory;
import com.soldetor.pim.PIMException;
import com.soldetor.pim.Profile;
import com.soldetor.pim.Property;
import com.soldetor.pim.PropertyList;
import com.soldetor.pim.calendar.Event;
import com.soldetor.pim.impl.DateTime;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.impl.AbstractDataElement;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

/**
 * An Outlook appointment as a vCalendar 1.0 event: subject, location, start, end, categories,
 * sensitivity, body and the reminder, the properties the Pocket Outlook store maps too, and the
 * recurrence as TaskItem maps it.
 */
class AppointmentItem extends AbstractOutlookItem
{
	private static final Log LOG = LogManager.getLog("AppointmentItem");

	public static final String Body = "Body";
	public static final String Categories = "Categories";
	public static final String End = "End";
	public static final String IsRecurring = "IsRecurring";
	public static final String Location = "Location";
	public static final String ReminderMinutesBeforeStart = "ReminderMinutesBeforeStart";
	public static final String ReminderOverrideDefault = "ReminderOverrideDefault";
	public static final String ReminderPlaySound = "ReminderPlaySound";
	public static final String ReminderSet = "ReminderSet";
	public static final String ReminderSoundFile = "ReminderSoundFile";
	public static final String Sensitivity = "Sensitivity";
	public static final String Start = "Start";
	public static final String Subject = "Subject";

	/**
	 * Shared by parse and mapItemToVCalendar10. It stays null when the factory fails in the
	 * constructor, since that failure is only logged.
	 */
	private CalendarBuilder calendarBuilder;

	public AppointmentItem(AbstractFolderConnection dataFolderConnection, Object nativeItem) throws IOException
	{
		// The argument is cast to Dispatch and wrapped as a SAFE_APPOINTMENT_ITEM. parse wraps the
		// items it creates the same way, so both paths give the rest of the class the same kind of
		// object.
		super(dataFolderConnection, Redemption.wrap((Dispatch)nativeItem, Redemption.SAFE_APPOINTMENT_ITEM));
		defaultContentType = new ContentType("text/x-vCalendar", "1.0");
		try {
			calendarBuilder = CalendarBuilderFactory.getInstance();
		}
		catch (PIMException pe) {
			LOG.error("Failed to obtain CalendarBuilder", pe);
		}
	}

	/**
	 * Only the first event is mapped; data without an event, or that fails to parse, gives false.
	 */
	public boolean parse(byte[] data) throws DataFolderException
	{
		try {
			Calendar calendar = calendarBuilder.parse(new ByteArrayInputStream(data), "1.0");
			Event[] events = calendar.getEvents();
			if (events.length == 0)
				return false;
			PropertyList event = events[0];

			// A new element has no native item yet. One is added to the folder's Items collection,
			// with the folder type as the argument, before any field is written.
			if (nativeItem == null) {
				Object itemList = Dispatch.get(outlookFolder.getNativeFolder(), "Items").toDispatch();
				nativeItem = Redemption.wrap(Dispatch.call(itemList, "Add", new Variant(outlookFolder.getFolderType())).toDispatch(), Redemption.SAFE_APPOINTMENT_ITEM);
			}

			// Properties missing from the event are skipped, so the item keeps whatever value it
			// already had for them.
			putString(event, "SUMMARY", Subject);
			putString(event, "LOCATION", Location);
			putString(event, "DESCRIPTION", Body);
			Property start = event.getProperty("DTSTART");
			if (start != null)
				Dispatch.put(nativeItem, Start, new Variant(longToVariantTime(DateTime.parseDateTime(start.getString(), TimeZone.getDefault()))));
			Property end = event.getProperty("DTEND");
			if (end != null)
				Dispatch.put(nativeItem, End, new Variant(longToVariantTime(DateTime.parseDateTime(end.getString(), TimeZone.getDefault()))));

			Property categories = event.getProperty("CATEGORIES");
			if (categories != null)
				Dispatch.put(nativeItem, Categories, new Variant(categories.getString().replace(';', ',')));

			Property classProp = event.getProperty("CLASS");
			if (classProp != null) {
				String sensitivity = classProp.getString();
				// Any CLASS value that matches none of the tests below keeps 0.
				int olSensitivity = 0; // olNormal
				if (sensitivity.equalsIgnoreCase(CLASS_PRIVATE)) olSensitivity = Outlook.OlClassification.olPrivate;
				else if (sensitivity.equalsIgnoreCase(CLASS_PERSONAL)) olSensitivity = Outlook.OlClassification.olPersonal;
				else if (sensitivity.equalsIgnoreCase(CLASS_CONFIDENTIAL)) olSensitivity = Outlook.OlClassification.olOConfidential;
				Dispatch.put(nativeItem, Sensitivity, new Variant(olSensitivity));
			}

			// An audio alarm wins over a display alarm; the reminder is kept as minutes before the
			// start, so it needs a DTSTART.
			Property alarm = event.getProperty("AALARM");
			boolean audio = alarm != null;
			if (alarm == null)
				alarm = event.getProperty("DALARM");
			// Without an alarm, or without DTSTART, the else branch switches the reminder off. An
			// event that drops its alarm therefore also clears a reminder set earlier on the item.
			if (alarm != null && start != null) {
				// Field 0 is the alarm's run time. A start of 10:00 and an alarm at 09:45 differ
				// by 900000 ms, which gives 15 minutes; an alarm after the start gives a negative
				// count.
				long minutes = (DateTime.parseDateTime(start.getString()) - DateTime.parseDateTime(alarm.getField(0))) / 60000;
				Dispatch.put(nativeItem, ReminderSet, new Variant(true));
				Dispatch.put(nativeItem, ReminderMinutesBeforeStart, new Variant((int)minutes));
				Dispatch.put(nativeItem, ReminderOverrideDefault, new Variant(true));
				// Only an AALARM turns the sound on, and only for an AALARM is field 3 taken as
				// the sound file.
				Dispatch.put(nativeItem, ReminderPlaySound, new Variant(audio));
				String sound = alarm.getField(3);
				if (audio && sound != null && sound.length() > 0)
					Dispatch.put(nativeItem, ReminderSoundFile, new Variant(sound));
			}
			else
				Dispatch.put(nativeItem, ReminderSet, new Variant(false));

			// As with tasks, a recurrence is restored only when DTSTART exists.
			if (start != null && !events[0].getRecurrenceSet().isEmpty()) {
				try {
					// A rule that cannot be expressed throws a RuntimeException. It is logged, the
					// rest of the item is kept, and parse still returns true.
					RecurrencePattern.createRecurrencePattern(nativeItem, events[0].getRecurrenceSet());
				}
				catch (RuntimeException e) {
					LOG.error("Failed to interpret recurrence set of appointment", e);
				}
			}
			return true;
		}
		catch (PIMException pe) {
			LOG.error("Failed to parse appointment", pe);
			// PIM parse errors are logged, while an IOException returns false without a log entry.
			return false;
		}
		catch (IOException ioe) {
			return false;
		}
	}

	private void putString(PropertyList event, String propertyName, String itemFieldName)
	{
		Property property = event.getProperty(propertyName);
		if (property != null)
			Dispatch.put(nativeItem, itemFieldName, new Variant(property.getString()));
	}

	public byte[] getBytes() throws DataFolderException, IOException
	{
		// An element with no native item renders as an empty array rather than failing, and so
		// does one that cannot be mapped.
		if (nativeItem == null)
			return AbstractDataElement.EMPTY_BYTE_ARRAY;

		Calendar calendar;
		try {
			calendar = mapItemToVCalendar10(nativeItem);
		}
		catch (PIMException pe) {
			LOG.error("Failed to map appointment", pe);
			return AbstractDataElement.EMPTY_BYTE_ARRAY;
		}

		// The remote side's advertised content type, when known, becomes a profile for rendering;
		// otherwise null is passed to getString.
		DEVINFCTTypeElement remoteContentType = ((AbstractFolderConnection)getDataFolderConnection()).getRemoteContentType();
		Profile profile = null;
		if (remoteContentType != null)
			profile = new CTTypeProfile(remoteContentType);
		return calendar.getString(profile).getBytes();
	}

	private Calendar mapItemToVCalendar10(Dispatch item) throws PIMException
	{
		Calendar calendar = calendarBuilder.newCalendar("text/x-vCalendar");
		calendar.setProductId("Outlook 1.0 (20060320-1422)");
		Event event = calendar.createEvent();
		PropertyList props = event;

		Property prop = event.createProperty("UID");
		prop.setString(getId(item));
		props.setProperty(prop);

		// The subject is kept because a display alarm uses it as its text.
		String subject = addString(item, Subject, event, "SUMMARY");
		addString(item, Location, event, "LOCATION");

		Variant startVariant = Dispatch.get(item, Start);
		// start stays null when the item has no usable start, and the reminder block below then
		// writes no alarm.
		Property start = null;
		// isValidDate screens the raw date before it is converted to a local calendar time.
		if (!startVariant.isNull() && isValidDate(startVariant.toDate())) {
			start = event.createProperty("DTSTART");
			start.setDate(variantToLocalCalendar(startVariant));
			props.setProperty(start);
		}
		Variant endVariant = Dispatch.get(item, End);
		if (!endVariant.isNull() && isValidDate(endVariant.toDate())) {
			prop = event.createProperty("DTEND");
			prop.setDate(variantToLocalCalendar(endVariant));
			props.setProperty(prop);
		}

		Variant categoriesVariant = Dispatch.get(item, Categories);
		if (!categoriesVariant.isNull() && categoriesVariant.toString().length() > 0) {
			// Outlook separates categories with commas, vCalendar with ';'.
			StringTokenizer st = new StringTokenizer(categoriesVariant.toString(), ",");
			// Each token is trimmed and no trailing ';' is added, so "Work, Home" becomes
			// "Work;Home".
			StringBuffer sb = new StringBuffer();
			while (st.hasMoreTokens()) {
				sb.append(st.nextToken().trim());
				if (st.hasMoreTokens())
					sb.append(';');
			}
			prop = event.createProperty("CATEGORIES");
			prop.setString(sb.toString());
			props.setProperty(prop);
		}

		Variant sensitivity = Dispatch.get(item, Sensitivity);
		if (!sensitivity.isNull()) {
			prop = event.createProperty("CLASS");
			// Personal and private both map to the private class, so a personal item that comes
			// back through parse becomes private. Values that match no case become public.
			switch (sensitivity.toInt()) {
				case Outlook.OlClassification.olPersonal:
				case Outlook.OlClassification.olPrivate:
					prop.setString(CLASS_PRIVATE);
					break;
				case Outlook.OlClassification.olOConfidential:
					prop.setString(CLASS_CONFIDENTIAL);
					break;
				default:
					prop.setString(CLASS_PUBLIC);
			}
			props.setProperty(prop);
		}

		addString(item, Body, event, "DESCRIPTION");

		Variant reminderSet = Dispatch.get(item, ReminderSet);
		if (start != null && !reminderSet.isNull() && reminderSet.toBoolean()) {
			// The run time is the start minus the reminder lead in ms, and the L keeps the product
			// in long arithmetic. For example, 15 minutes before 10:00 gives 09:45.
			long runTime = start.getDate() - Dispatch.get(item, ReminderMinutesBeforeStart).toInt() * 60000L;
			// The alarm is audio when the item does not override the default reminder, or when it
			// plays a sound. Only an explicit override without sound gives a display alarm.
			boolean audio = !Dispatch.get(item, ReminderOverrideDefault).toBoolean() || Dispatch.get(item, ReminderPlaySound).toBoolean();
			Property alarm = event.createProperty(audio ? "AALARM" : "DALARM");
			alarm.setField(0, DateTime.toDateTime(runTime, TimeZone.getDefault()));
			// Field 3 holds the sound file for an audio alarm and the subject for a display alarm.
			// An empty or null text leaves field 3 unset.
			String text = audio ? Dispatch.get(item, ReminderSoundFile).toString() : subject;
			if (text != null && text.length() > 0)
				alarm.setField(3, text);
			props.addProperty(alarm);
		}

		Variant isRecurring = Dispatch.get(item, IsRecurring);
		if (!isRecurring.isNull() && isRecurring.toBoolean()) {
			try {
				// The pattern comes from the item's GetRecurrencePattern. If it cannot be read,
				// the failure is logged and the event goes out without a rule.
				event.setRecurrenceSet(RecurrencePattern.createRecurrenceSet(Dispatch.call(item, "GetRecurrencePattern").toDispatch()));
			}
			catch (RuntimeException e) {
				LOG.error("Failed to set recurrence set", e);
			}
		}

		calendar.addEvent(event);
		return calendar;
	}

	/**
	 * Adds the item's field as the named property unless it is empty; returns the value or null.
	 */
	private String addString(Dispatch item, String itemFieldName, Event event, String propertyName)
	{
		Variant value = Dispatch.get(item, itemFieldName);
		if (value.isNull() || value.toString().length() == 0)
			return null;
		Property prop = event.createProperty(propertyName);
		prop.setString(value.toString());
		event.setProperty(prop);
		return value.toString();
	}
}
