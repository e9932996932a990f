package com.calmezo.io.datastore.impl.poom;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.soldetor.pim.Calendar;
import com.soldetor.pim.CalendarBuilder;
import com.soldetor.pim.CalendarBuilderFactory;
import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.calendar.Alarm;
import com.soldetor.pim.calendar.ToDo;
import com.soldetor.pim.impl.DateTime;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.impl.AbstractDataElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

class TaskItem extends AbstractItem {

	/**
	 * COM property names of the native item, passed as-is to Dispatch.get and Dispatch.put.
	 */
	public static final String Subject = "Subject";
	public static final String Categories = "Categories";
	public static final String StartDate = "StartDate";
	public static final String DueDate = "DueDate";
	public static final String DateCompleted = "DateCompleted";
	public static final String Importance = "Importance";
	public static final String Complete = "Complete";
	public static final String IsRecurring = "IsRecurring";
	public static final String Sensitivity = "Sensitivity";
	public static final String TeamTask = "TeamTask";
	public static final String ReminderSet = "ReminderSet";
	public static final String ReminderSoundFile = "ReminderSoundFile";
	public static final String ReminderOptions = "ReminderOptions";
	public static final String ReminderTime = "ReminderTime";
	public static final String Body = "Body";
	public static final String GetRecurrencePattern = "GetRecurrencePattern";
	public static final String ClearRecurrencePattern = "ClearRecurrencePattern";
	public static final String SkipRecurrence = "SkipRecurrence";

	/*----- Declarations -------------------------------------------------------------------------*/

	private CalendarBuilder calendarBuilder;

	/**
	 * Last non-null Subject read by mapItemToVCalendar; reused as the display alarm text and in
	 * the sensitivity warning, and null until such a read has happened.
	 */
	private String subject;
	/**
	 * The to-do being read or built, assigned by parse (first to-do of the input) or by
	 * mapItemToVCalendar; the mapping and alarm methods read this field rather than taking it as a
	 * parameter, so they must run after it is set.
	 */
	private ToDo todo;

	// Variant date value meaning "no date"
	public static final double DATE_NONE = 949998.0;

	/*----- Constructors -------------------------------------------------------------------------*/

	public TaskItem(AbstractFolderConnection dataFolderConnection, Object nativeItem) throws IOException {
		// nativeItem may be null here; parse then creates a new item, and getBytes returns an
		// empty array until then.
		super(dataFolderConnection, nativeItem);

		Vector supportedTypes = new Vector();
		supportedTypes.addElement(new ContentType("text/x-vCalendar", "1.0"));
		supportedTypes.addElement(new ContentType("text/calendar", "2.0"));
		// getBytes picks its output format from defaultContentType, so with this value it produces
		// vCalendar 1.0 text.
		this.defaultContentType = new ContentType("text/x-vCalendar", "1.0");
		
		// If the factory throws, the exception is only printed and calendarBuilder stays null.
		try {
			this.calendarBuilder = CalendarBuilderFactory.getInstance();
		} catch (PIMException pe) {
			pe.printStackTrace();
		}
	}

	/**
	 * The string is passed through unchanged; mapItemToVCalendar supplies a MIME type name here,
	 * while the parse paths pass "2.0" or "1.0" to the builder.
	 */
	private Calendar createCalendar(String version) throws PIMException {
		return this.calendarBuilder.newCalendar(version);
	}

	/*----- Methods ------------------------------------------------------------------------------*/

	public boolean parse(byte[] data) throws DataFolderException {
		// Parse input stream into VCalendar object
		InputStream inStream = new ByteArrayInputStream(data);
		// The input format follows the folder's content type, not defaultContentType; any name
		// other than "text/calendar" is read as vCalendar 1.0.
		if ("text/calendar".equals(this.outlookFolder.getContentType().getName())) {
			return this.mapICalendar20ToItem(inStream);
		} else {
			return this.mapVCalendar10ToItem(inStream);
		}
	}

	private boolean mapICalendar20ToItem(InputStream inStream) {
		try {
			Calendar calendar = this.calendarBuilder.parse(inStream, "2.0");
			ToDo[] todoList = calendar.getToDos();
			// Only the first to-do is used. A calendar without to-dos is not parsed.
			if (todoList.length == 0) {
				return false;
			}
			todo = todoList[0];

			// An attached item is updated in place; otherwise a new item of the folder's type is
			// created with CreateItem, so parsing into an empty element produces a new task.
			if (nativeItem == null) {
				nativeItem = Dispatch.call(this.outlookFolder.getApplication(), "CreateItem", new Variant(this.outlookFolder.getFolderType())).toDispatch();
			}

			/*-----------------*
			 | Alarm data      |
			 *-----------------*/

			Alarm[] alarmList = todo.getAlarms();
			// The presence of any alarm turns the reminder on; only the first alarm's TRIGGER is
			// read.
			if (alarmList.length > 0) {
				Dispatch.put(nativeItem, ReminderSet, new Variant(true));
				Alarm alarm = alarmList[0];
				Property alarmProp = alarm.getProperty("TRIGGER");
				if (alarmProp != null) {
					String trigger = alarmProp.getString();
					String value = alarmProp.getParameterValue("VALUE");
					// Only relative duration triggers before the start are handled
					if (value == null && trigger.startsWith("-P")) {
						int triggerValue = 0;
						int valPos = 2;
						// Example: "-PT15M" starts with "-PT", so the number is read from index 3
						// up to the unit, giving "15"; "-P1D" is read from index 2, giving "1".
						if (trigger.startsWith("-PT")) {
							valPos = 3;
						}
						try {
							// If the text between prefix and unit is not an integer, the exception
							// is printed and the offset stays 0, which puts the reminder at the
							// start time.
							triggerValue = Integer.parseInt(trigger.substring(valPos, trigger.length() - 1));
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}

						// Convert the trigger to minutes
						if (trigger.endsWith("S")) {
							triggerValue /= 60;
						} else if (!trigger.endsWith("M")) {
							if (trigger.endsWith("H")) {
								triggerValue *= 60;
							} else if (trigger.endsWith("D")) {
								triggerValue *= 1440;
							}
						}
						// Without DTSTART there is nothing to subtract from, so no ReminderTime is
						// written. Example: DTSTART 10:00 local with a 15-minute trigger gives
						// 09:45, since 15 * 60000 ms is subtracted.
						Property startProp = todo.getProperty("DTSTART");
						if (startProp != null) {
							long start = DateTime.parseDateTime(startProp.getString(), TimeZone.getDefault());
							Dispatch.put(nativeItem, ReminderTime, new Variant(longToVariantTime(start - triggerValue * 60000L)));
						}
					}
				}
			} else {
				Dispatch.put(nativeItem, ReminderSet, new Variant(false));
			}

			// Here the alarm is written before the other fields; the vCalendar path does the
			// reverse.
			return mapCalendarToItem(calendar, nativeItem);
		} catch (PIMException pe) {
			return false;
		} catch (IOException ioe) {
			return false;
		}
	}

	private boolean mapVCalendar10ToItem(InputStream inStream) {
		try {
			Calendar calendar = this.calendarBuilder.parse(inStream, "1.0");
			ToDo[] todoList = calendar.getToDos();
			if (todoList.length == 0) {
				return false;
			}
			todo = todoList[0];

			if (nativeItem == null) {
				nativeItem = Dispatch.call(this.outlookFolder.getApplication(), "CreateItem", new Variant(this.outlookFolder.getFolderType())).toDispatch();
			}

			Dispatch.get(nativeItem, "DueDate").getDate();

			// The fields are mapped first, but the result is returned only after the alarm
			// properties have been written.
			boolean result = mapCalendarToItem(calendar, nativeItem);

			/*-----------------*
			 | Alarm data      |
			 *-----------------*/

			Property aalarmProp = todo.getProperty("AALARM");
			Property dalarmProp = todo.getProperty("DALARM");
			// AALARM takes precedence over DALARM; field 0 holds the alarm run time and, for
			// AALARM, field 3 holds the sound file name.
			if (aalarmProp != null) {
				Dispatch.put(nativeItem, ReminderSet, new Variant(true));
				// This overload is called without a time zone, unlike the DTSTART and DUE parsing,
				// which uses the default zone.
				double reminderTime = longToVariantTime(DateTime.parseDateTime(aalarmProp.getField(0)));
				Dispatch.put(nativeItem, ReminderTime, new Variant(reminderTime));
				String alarmSound = aalarmProp.getField(3);
				if (alarmSound != null && alarmSound.length() > 0) {
					Dispatch.put(nativeItem, ReminderSoundFile, new Variant(alarmSound));
				}
			} else if (dalarmProp != null) {
				// Only the time of a DALARM is copied; its display text is not written to the
				// item.
				Dispatch.put(nativeItem, ReminderSet, new Variant(true));
				double reminderTime = longToVariantTime(DateTime.parseDateTime(dalarmProp.getField(0)));
				Dispatch.put(nativeItem, ReminderTime, new Variant(reminderTime));
			} else {
				Dispatch.put(nativeItem, ReminderSet, new Variant(false));
			}

			return result;
		} catch (PIMException pe) {
			return false;
		} catch (IOException ioe) {
			return false;
		}
	}

	public byte[] getBytes() throws DataFolderException, IOException {

		// If item is empty, no item is assigned to this DataElement
		if (nativeItem == null) {
			return AbstractDataElement.EMPTY_BYTE_ARRAY;
		}

		Calendar calendar = null;
		try {
			// The output format follows defaultContentType, not the folder's content type that
			// parse uses.
			if ("text/calendar".equals(this.defaultContentType.getName())) {
				calendar = mapItemToICalendar20(nativeItem);
			} else {
				calendar = mapItemToVCalendar10(nativeItem);
			}
		} catch (PIMException pe) {
		}

		// A PIMException during mapping leaves calendar null, so the caller gets the empty array
		// instead of an exception.
		if (calendar == null) {
			return AbstractDataElement.EMPTY_BYTE_ARRAY;
		}

		// String.getBytes() encodes with the platform default charset.
		return calendar.getString().getBytes();
	}

	protected Calendar mapItemToICalendar20(Object item) throws PIMException {
		Calendar calendar = mapItemToVCalendar(item, "text/calendar");

		Property todoProp = null;

		/*-----------------*
		 | Alarm data      |
		 *-----------------*/

		Variant alarmVariant = Dispatch.get(item, "ReminderSet");
		
		// A null reminder variant, or false, leaves the calendar without any alarm property.
		if (alarmVariant != null && alarmVariant.toBoolean()) {
			
			double reminderTime = Dispatch.get(item, "ReminderTime").toDate();

			int reminderOptions = Dispatch.get(item, "ReminderOptions").toInt();

			// Bit 8 of ReminderOptions selects an audio alarm. Example: options 9 give AALARM,
			// options 1 give DALARM.
			boolean audio = (reminderOptions & /* OlReminderOptions */8) > 0;

			Property alarm = todo.createProperty(audio ? "AALARM" : "DALARM");
			todo.addProperty(alarm);

			// This property only formats the reminder time as a DTSTART value string; it is never
			// passed to addProperty or setProperty, so the to-do's own start date is untouched.
			Property mockProperty = todo.createProperty("DTSTART");
			mockProperty.setDate(variantTimeToLong(reminderTime));

			alarm.setField(0, mockProperty.getString());

			if (!audio && this.subject != null) {
				alarm.setField(3, this.subject);
			} else {
				Variant filename = Dispatch.get(item, "ReminderSoundFile");

				if (!filename.isNull()) {
					alarm.setField(3, "file://" + filename.toString());
					alarm.setParameter("VALUE", "URL");
				}
			}

			if (todoProp != null) {
				todo.setProperty(todoProp);
			}
		}

		return calendar;
	}

	protected Calendar mapItemToVCalendar10(Object item) throws PIMException {
		Calendar calendar = mapItemToVCalendar(item, "text/x-vCalendar");
		Property todoProp = null;
		/*-----------------*
		 | Alarm data      |
		 *-----------------*/
		Variant reminderSetVariant = Dispatch.get(item, ReminderSet);
		if ( ! reminderSetVariant.isNull() && reminderSetVariant.toBoolean() ) {

			long alarmTime = variantTimeToLong(Dispatch.get(item, "ReminderTime").toDouble());

			// An alarm is exported only when the built to-do has a DTSTART, which
			// mapItemToVCalendar adds only for a valid start date.
			if (todo.getProperty("DTSTART") != null) {
				int reminderOptions = Dispatch.get(item, "ReminderOptions").toInt();

				// Example: options 8 give AALARM, options 0 give DALARM.
				boolean audio = (reminderOptions & /* OlReminderOptions */8) > 0;

				Property alarm = todo.createProperty(audio ? "AALARM" : "DALARM");
				todo.addProperty(alarm);

				alarm.setField(0, DateTime.toDateTime(alarmTime));

				if (!audio && this.subject != null) {
					alarm.setField(3, this.subject);
				} else {
					String sound = Dispatch.get(item, "ReminderSoundFile").toString();
					if (sound != null && sound.length() > 0) {
						alarm.setField(3, sound);
						// The sound file's extension decides the TYPE parameter. Example:
						// "chime.wav" gets TYPE=WAVE, "tone.aiff" gets AIFF, and other extensions
						// get no TYPE.
						if (sound.substring(sound.length() - 3, sound.length()).equalsIgnoreCase("wav")) {
							// set the type parameter to WAVE
							alarm.setParameter("TYPE", "WAVE");
						} else if (sound.substring(sound.length() - 3, sound.length()).equalsIgnoreCase("pcm")) {
							// set the type parameter to PCM
							alarm.setParameter("TYPE", "PCM");
						} else if (sound.substring(sound.length() - 4, sound.length()).equalsIgnoreCase("aiff")) {
							// set the type parameter to AIFF
							alarm.setParameter("TYPE", "AIFF");
						}

						// When a sound file is set, a second DALARM with the same time and the
						// SUMMARY text is added, so the to-do carries both an audio and a display
						// alarm.
						String displayString = todo.getProperty("SUMMARY").getString();
						if (displayString != null && displayString.length() > 0) {
							// Set a corresponding visual alarm
							Property dalarm = todo.createProperty("DALARM");
							dalarm.setField(0, DateTime.toDateTime(alarmTime));
							dalarm.setField(3, displayString);
							todo.addProperty(dalarm);
						}
					}
				}
			}
		}

		return calendar;
	}

	protected Calendar mapItemToVCalendar(Object item,String mimeType) throws PIMException {

		Calendar calendar = createCalendar(mimeType);
		// Every exported calendar carries this fixed product id.
		calendar.setProductId("POOM 1.0 (20060320-1422)");

		// Replaces any to-do left from an earlier parse, so the alarm methods that follow work on
		// this fresh one.
		todo = calendar.createToDo();

		Property todoProp = null;

		/*-----------------*
		 | UID             |
		 *-----------------*/

		todoProp = todo.createProperty("UID");
		// The item is cast to Dispatch here, so callers must pass a Dispatch.
		todoProp.setString(getId((Dispatch) item));
		todo.setProperty(todoProp);

		/*-----------------*
		 | Subject         |
		 *-----------------*/

		if (!Dispatch.get(item, "Subject").isNull()) {
			Property summaryProp = todo.createProperty("SUMMARY");
			this.subject = Dispatch.get(item, "Subject").toString();
			summaryProp.setString(this.subject);
			todo.setProperty(summaryProp);
		}

		/*-----------------*
		 | Importance      |
		 *-----------------*/

		if (!Dispatch.get(item, "Importance").isNull()) {
			Property importanceProp = todo.createProperty("PRIORITY");
			int importance = Dispatch.get(item, "Importance").toInt();
			// Importance 0, 1 and 2 become PRIORITY 3, 2 and 1; mapCalendarToItem reverses this,
			// so for example importance 2 is exported as PRIORITY 1 and read back as 2.
			switch (importance) {
				case 0 :
					importanceProp.setString(Integer.toString(3));
					break;
				case 1 :
					importanceProp.setString(Integer.toString(2));
					break;
				case 2 :
					importanceProp.setString(Integer.toString(1));
					break;
			}
			todo.setProperty(importanceProp);
		}

		/*-----------------*
		 | Completion date |
		 *-----------------*/

		Variant dateCompletedVariant = Dispatch.get(item, "DateCompleted");
		// A completion date is exported only if it passes isValidDate and is not exactly
		// DATE_NONE.
		if (!dateCompletedVariant.isNull() && isValidDate(dateCompletedVariant.toDate())) {
			double dateCompletedDouble = dateCompletedVariant.toDate();
			if (dateCompletedDouble != DATE_NONE) {
				Property dateCompletedProp = todo.createProperty("COMPLETED");
				dateCompletedProp.setString(DateTime.toDateTime(variantTimeToLong(dateCompletedDouble)));
				todo.setProperty(dateCompletedProp);
			}
		}

		/*-----------------*
		 | Start Date      |
		 *-----------------*/

		Variant startDateVariant = Dispatch.get(item, "StartDate");
		if (!startDateVariant.isNull() && isValidDate(startDateVariant.toDate())) {
			// Variant time is converted to milliseconds, then formatted as date-time text.
			long dtstart = variantTimeToLong(startDateVariant.toDate());
			Property dtstartProp = todo.createProperty("DTSTART");
			dtstartProp.setString(DateTime.toDateTime(dtstart));
			todo.setProperty(dtstartProp);
		}

		/*-----------------*
		 | Due Date        |
		 *-----------------*/

		Variant dueDateVariant = Dispatch.get(item, "DueDate");
		if (!dueDateVariant.isNull() && isValidDate(dueDateVariant.toDate())) {
			long due = variantTimeToLong(dueDateVariant.toDate());

			Property dueProp = todo.createProperty("DUE");
			dueProp.setString(DateTime.toDateTime(due));
			todo.setProperty(dueProp);
		}

		/*-----------------*
		 | Categories      |
		 *-----------------*/

		if (!Dispatch.get(item, "Categories").isNull() && Dispatch.get(item, "Categories").toString().length() > 0) {

			Property categoriesProperty = todo.createProperty("CATEGORIES");
			String categories = Dispatch.get(item, "Categories").toString();

			// The comma-separated list becomes a semicolon-separated one with each entry trimmed;
			// StringTokenizer skips empty entries. Example: "Work, Home" becomes "Work;Home", and
			// "A,,B" becomes "A;B".
			StringTokenizer st = new StringTokenizer(categories, ",");
			StringBuffer sb = new StringBuffer(categories.length());
			while (st.hasMoreElements()) {
				String category = st.nextToken();
				sb.append(category.trim());
				if (st.hasMoreTokens()) {
					sb.append(';');
				}
			}

			categoriesProperty.setString(sb.toString());
			todo.setProperty(categoriesProperty);
		}

		/*-----------------*
		 | Sensitivity     |
		 *-----------------*/

		if (!Dispatch.get(item, "Sensitivity").isNull()) {
			Property classProperty = todo.createProperty("CLASS");
			// Sensitivity 0 maps to PUBLIC and 1 or 2 to PRIVATE; 3 and any other value are logged
			// to stderr and exported as PUBLIC. Reading back turns PRIVATE into 2, so personal (1)
			// comes back as private.
			switch (Dispatch.get(item, "Sensitivity").toInt()) {
				case 0 : // olNormal
					classProperty.setString("PUBLIC"); 
					break;
				case 1 : // olPersonal
				case 2 : // olPrivate
					classProperty.setString("PRIVATE"); 
					break;
				case 3 : // olConfidential
				default :
					System.err.println("Unknown sensitivity for task " + subject + ": " + Dispatch.get(item, "Sensitivity").toInt());
					classProperty.setString("PUBLIC"); 
			}
			todo.setProperty(classProperty);
		}

		/*-----------------*
		 | Body            |
		 *-----------------*/

		if (!Dispatch.get(item, "Body").isNull()) {
			Property descriptionProp = todo.createProperty("DESCRIPTION");
			descriptionProp.setString(Dispatch.get(item, "Body").toString());
			todo.setProperty(descriptionProp);
		}

		// The to-do is added only after all its properties are set.
		calendar.addToDo(todo);

		return calendar;
	}

	private boolean mapCalendarToItem(Calendar calendar, Object calendarItem) {
		/*-----------------*
		 | Summary         |
		 *-----------------*/

		Property summaryProp = todo.getProperty("SUMMARY");
		if (summaryProp != null) {
			Dispatch.put(calendarItem, Subject, new Variant(summaryProp.getString()));
		}

		/*-----------------*
		 | Priority        |
		 *-----------------*/

		Property priorityProp = todo.getProperty("PRIORITY");
		if (priorityProp != null) {

			try {
				int vcalImportance = Integer.parseInt(priorityProp.getString());

				// Example: PRIORITY 1 gives importance 2, PRIORITY 0 or 2 gives 1, and any other
				// number, such as 3 or 5, gives 0; non-numeric text is printed and leaves
				// Importance unchanged.
				switch (vcalImportance) {
					case 0 :
						Dispatch.put(calendarItem, Importance, new Variant(1));
						break;
					case 1 :
						Dispatch.put(calendarItem, Importance, new Variant(2));
						break;
					case 2 :
						Dispatch.put(calendarItem, Importance, new Variant(1));
						break;
					default :
						Dispatch.put(calendarItem, Importance, new Variant(0));
						break;
				}

			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}

		/*-----------------*
		 | Completed       |
		 *-----------------*/

		Property completedProp = todo.getProperty("COMPLETED");
		// COMPLETED only sets Complete to true; its date is not copied, and its absence does not
		// clear the flag.
		if (completedProp != null) {
			Dispatch.put(calendarItem, Complete, new Variant(true));
		}

		/*-----------------*
		 | Start/Due Date  |
		 *-----------------*/

		Property dtstartProp = todo.getProperty("DTSTART");
		if (dtstartProp != null) {
			// Start and due dates are parsed in the default time zone before conversion to variant
			// time.
			long start = DateTime.parseDateTime(dtstartProp.getString(), TimeZone.getDefault());
			Dispatch.put(calendarItem, StartDate, new Variant(longToVariantTime(start)));
		}

		Property dueProp = todo.getProperty("DUE");
		if (dueProp != null) {
			long due = DateTime.parseDateTime(dueProp.getString(), TimeZone.getDefault());
			Dispatch.put(calendarItem, DueDate, new Variant(longToVariantTime(due)));
		}

		/*-----------------*
		 | Categories      |
		 *-----------------*/

		Property categoriesProp = todo.getProperty("CATEGORIES");
		if (categoriesProp != null) {
			// Semicolons go back to commas without re-adding spaces. Example: "Work;Home" becomes
			// "Work,Home".
			Dispatch.put(calendarItem, Categories, new Variant(categoriesProp.getString().replace(';', ',')));
		}

		/*-----------------*
		 | Class/Sensitiv. |
		 *-----------------*/

		Property classProp = todo.getProperty("CLASS");
		if (classProp != null) {
			String sensitivity = classProp.getString();
			int olSensitivity = 0; // Normal
			// Only PRIVATE (any case) maps to 2; every other class value, including CONFIDENTIAL,
			// maps to 0.
			if (sensitivity.equalsIgnoreCase("PRIVATE")) {
				olSensitivity = 2; // Private
			}

			Dispatch.put(calendarItem, Sensitivity, new Variant(olSensitivity));
		}

		/*-----------------*
		 | Description     |
		 *-----------------*/

		Property descriptionProp = todo.getProperty("DESCRIPTION");
		if (descriptionProp != null) {
			Dispatch.put(calendarItem, Body, new Variant(descriptionProp.getString()));
		}

		// Always true once the to-do has been read; field-level problems are printed or skipped
		// rather than reported.
		return true;
	}

}
