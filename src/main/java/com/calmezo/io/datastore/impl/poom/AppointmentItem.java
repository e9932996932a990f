/*
 * Converts appointment items reached through JACOB COM Dispatch calls to and from vCalendar 1.0
 * and iCalendar 2.0 text. The parse path reads bytes with the soldetor CalendarBuilder and takes
 * only the first event. If no native item is wrapped, it creates one, writes the reminder settings
 * in a format-specific way, then copies the common fields through mapCalendarToItem. The getBytes
 * path runs the other way: mapItemToVCalendar builds a fresh calendar and stores its event and the
 * item's subject in fields. The format-specific methods then read those fields to add alarms,
 * DURATION or TZ/DAYLIGHT, so that base mapping must run first.
 */
package com.calmezo.io.datastore.impl.poom;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.soldetor.pim.Calendar;
import com.soldetor.pim.CalendarBuilder;
import com.soldetor.pim.CalendarBuilderFactory;
import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.calendar.Alarm;
import com.soldetor.pim.calendar.Event;
import com.soldetor.pim.impl.DateTime;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.impl.AbstractDataElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Wraps one native appointment item. Which text format is read depends on the folder's content
 * type, and which is written depends on defaultContentType.
 */
class AppointmentItem extends AbstractItem implements DataElement {
    /**
     * Calendar fields ordered from coarsest to finest, used by findStart and findEnd to narrow a
     * daylight saving transition one field at a time. Index 0 is MONTH because findDSTStart and
     * findDSTEnd first locate the transition by stepping whole months.
     */
    private static final int[] PROGRESSION = { java.util.Calendar.MONTH,
            java.util.Calendar.DAY_OF_MONTH, java.util.Calendar.HOUR_OF_DAY,
            java.util.Calendar.MINUTE, java.util.Calendar.SECOND };

    /**
     * These strings are passed unchanged to Dispatch.get and Dispatch.put, so each must match the
     * native object's property or method name exactly.
     */
    public static final String Subject = "Subject";

    public static final String Location = "Location";

    public static final String Categories = "Categories";

    public static final String Start = "Start";

    public static final String Duration = "Duration";

    public static final String End = "End";

    public static final String AllDayEvent = "AllDayEvent";

    public static final String IsRecurring = "IsRecurring";

    public static final String MeetingStatus = "MeetingStatus";

    public static final String Sensitivity = "Sensitivity";

    public static final String BusyStatus = "BusyStatus";

    public static final String ReminderSet = "ReminderSet";

    public static final String ReminderSoundFile = "ReminderSoundFile";

    public static final String ReminderOptions = "ReminderOptions";

    public static final String ReminderMinutesBeforeStart = "ReminderMinutesBeforeStart";

    public static final String Recipients = "Recipients";

    public static final String Body = "Body";

    public static final String GetRecurrencePattern = "GetRecurrencePattern";

    public static final String ClearRecurrencePattern = "ClearRecurrencePattern";

    public static final String SkipRecurrence = "SkipRecurrence";

    /**
     * Remains null if the factory throws in the constructor, so parsing and every item-to-calendar
     * mapping depend on construction having obtained a builder.
     */
    private CalendarBuilder calendarBuilder;

    /**
     * State shared between mapping steps: parse sets it to the first parsed event, and
     * mapItemToVCalendar sets it to the newly built event that the alarm code in
     * mapItemToICalendar20 and mapItemToVCalendar10 then extends.
     */
    private Event event;

    /**
     * Set by mapItemToVCalendar, to the empty string when the native Subject is null or empty. It
     * is used as the display text of a DALARM and in the unknown-sensitivity message.
     */
    private String subject;

    private static final int MEETING_RESPONSE_STATUS_OUTLOOK_NOT_RESPONDED = 0;

    private static final int MEETING_RESPONSE_STATUS_SCHEDULEPLUS_NOT_RESPONDED = 1;

    private static final int MEETING_RESPONSE_STATUS_TENTATIVE_ACCEPTANCE = 2;

    private static final int MEETING_RESPONSE_STATUS_FIRM_ACCEPTANCE = 3;

    private static final int MEETING_RESPONSE_STATUS_DECLINED = 4;

    /**
     * Initializes a wrapper for a native item. If the native item is null, a
     * new native item is created when data is parsed.
     * 
     * @param dataFolderConnection
     *            the data folder connection the item belongs to.
     * @param nativeItem
     *            the native item to wrap, or null.
     */
    public AppointmentItem(AbstractFolderConnection dataFolderConnection,
            Object nativeItem) throws IOException {
        super(dataFolderConnection, nativeItem);
        Vector supportedTypes = new Vector();
        supportedTypes.addElement(new ContentType("text/x-vCalendar", "1.0"));
        supportedTypes.addElement(new ContentType("text/calendar", "2.0"));

        // getBytes picks its output format from this value, so output is vCalendar 1.0 unless it
        // is changed.
        this.defaultContentType = new ContentType("text/x-vCalendar", "1.0");
        try {
            // A failure here is only printed; the constructor still completes.
            calendarBuilder = CalendarBuilderFactory.getInstance();
        } catch (PIMException pe) {
            pe.printStackTrace();
        }
    }

    /**
     * The argument goes to the builder unchanged; the mapping methods in this class pass a MIME
     * type name such as "text/x-vCalendar" here, while parsing passes "1.0" or "2.0" directly.
     */
    private Calendar createCalendar(String version) throws PIMException {
        return calendarBuilder.newCalendar(version);
    }

    /**
     * Parses the byte array and fills in this item's fields. After this method
     * returns successfully, the item's state can be saved by calling
     * <code>save</code>.
     * 
     * @param data
     *            the byte array to be parsed.
     * @return true if successfully parsed, false otherwise.
     * @throws DataFolderException
     *             if another problem occurred.
     * @see setContentType
     * @see save
     */
    public boolean parse(byte[] data) throws DataFolderException {
        ByteArrayInputStream inStream = new ByteArrayInputStream(data);
        // Only a folder content type named exactly "text/calendar" selects the iCalendar 2.0
        // parser; every other name, including "text/x-vCalendar", goes to the vCalendar 1.0
        // parser.
        if ("text/calendar".equals(outlookFolder.getContentType().getName())) {
            return mapICalendar20ToItem(inStream);
        } else {
            return mapVCalendar10ToItem(inStream);
        }

    }

    /**
     * Returns false when the data holds no event or the parser or stream fails. Otherwise it sets
     * the reminder from the first alarm's TRIGGER and finishes with mapCalendarToItem.
     */
    private boolean mapICalendar20ToItem(InputStream inStream) {
        try {
            Calendar calendar = calendarBuilder.parse(inStream, "2.0");
            Event[] eventList = calendar.getEvents();
            // Only the first event is used. A calendar without events is
            // not parsed.
            if (eventList.length == 0) {
                return false;
            }
            // Stores the parsed event in the shared field; any further events in the calendar are
            // ignored.
            this.event = eventList[0];
            // A wrapper built with a null native item gets a new item of the folder's type here,
            // through the application's CreateItem. An existing item is overwritten in place
            // instead.
            if (nativeItem == null) {
                nativeItem = Dispatch.call(this.outlookFolder.getApplication(),
                        "CreateItem", new Variant(outlookFolder.getFolderType()))
                        .toDispatch();
            }

            Alarm[] alarmList = event.getAlarms();
            // Any alarm turns the reminder on, even when its TRIGGER is missing or not converted
            // below; in those cases ReminderMinutesBeforeStart keeps its previous value.
            if (alarmList.length > 0) {
                Dispatch.put(nativeItem, ReminderSet, new Variant(true));
                Alarm alarm = alarmList[0];
                Property alarmProp = alarm
                        .getProperty("TRIGGER");
                if (alarmProp != null) {
                    String trigger = alarmProp.getString();
                    String value = alarmProp.getParameterValue("VALUE");
                    // A TRIGGER carrying a VALUE parameter, such as an absolute DATE-TIME, is not
                    // converted; only durations without that parameter are.
                    if (value == null) {
                        // Only negative durations, meaning before the start, are converted; a
                        // positive trigger is left alone.
                        if (trigger.startsWith("-P")) {
                            int triggerValue = 0;
                            int valPos = 2; // "-P1D" get rid of "-P" in the
                                            // beginning
                            if (trigger.startsWith("-PT")) {
                                valPos = 3; // "-PT20M" get rid of "-PT" in the
                                            // beginning
                            }
                            try {
                                // Strips the prefix and the final unit letter, e.g. "-PT15M" gives
                                // substring(3, 5) = "15" and "-P1D" gives "1". Text that is not a
                                // plain integer, such as "1H30" from "-PT1H30M", leaves
                                // triggerValue at 0.
                                triggerValue = Integer.parseInt(trigger
                                        .substring(valPos, trigger.length() - 1));
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }

                            // Converts to minutes with integer arithmetic: "-PT90S" gives 90 / 60
                            // = 1, "-PT2H" gives 120, and "-P1D" gives 1440. Any other unit letter
                            // leaves the number unchanged.
                            if (trigger.endsWith("S")) {
                                triggerValue /= 60;
                            } else if (trigger.endsWith("M")) {
                                // already in minutes
                            } else if (trigger.endsWith("H")) {
                                triggerValue *= 60;
                            } else if (trigger.endsWith("D")) {
                                triggerValue *= 24 * 60;
                            }
                            Dispatch.put(nativeItem,
                                    ReminderMinutesBeforeStart, new Variant(
                                            triggerValue));
                        }
                    }
                }
            } else {
                Dispatch.put(nativeItem, ReminderSet, new Variant(false));
            }

            // Common fields are copied last, after the native item is known to exist.
            return mapCalendarToItem(calendar, nativeItem);
        } catch (PIMException pe) {
            return false;
        } catch (IOException ioe) {
            return false;
        }
    }

    /**
     * Same flow as the 2.0 path, but reminders come from the event's AALARM or DALARM properties.
     * AALARM wins when both are present.
     */
    private boolean mapVCalendar10ToItem(InputStream inStream) {
        try {
            Calendar calendar = calendarBuilder.parse(inStream, "1.0");
            Event[] eventList = calendar.getEvents();
            if (eventList.length == 0) {
                return false;
            }
            this.event = eventList[0];
            if (nativeItem == null) {
                nativeItem = Dispatch.call(this.outlookFolder.getApplication(),
                        "CreateItem", new Variant(outlookFolder.getFolderType()))
                        .toDispatch();
            }

            Property aalarmProp = event.getProperty("AALARM");
            Property dalarmProp = event.getProperty("DALARM");
            if (aalarmProp != null) {
                Dispatch.put(nativeItem, ReminderSet, new Variant(true));
                // Reminder minutes are (DTSTART − alarm time) / 60000, e.g. start 10:00 and alarm
                // 09:45 give 900000 ms, which is 15 minutes.
                long start = DateTime.parseDateTime(event
                        .getProperty("DTSTART").getString());
                long alarmTime = DateTime.parseDateTime(aalarmProp.getField(0));
                long triggerValue = (int) ((start - alarmTime)) / 60 / 1000;
                Dispatch.put(nativeItem, ReminderMinutesBeforeStart,
                        new Variant(triggerValue));
                // Option bit 8 is the bit the write paths test to choose AALARM, so an audio alarm
                // read here is written back as audio.
                Dispatch.put(nativeItem, ReminderOptions, new Variant(8));
                // Field 3 of AALARM holds the sound reference; an empty or missing field leaves
                // ReminderSoundFile unchanged.
                String alarmSound = aalarmProp.getField(3);
                if (alarmSound != null && alarmSound.length() > 0) {
                    Dispatch.put(nativeItem, ReminderSoundFile, new Variant(
                            alarmSound));
                }
            } else if (dalarmProp != null) {
                // A display alarm sets only the flag and the minutes; options and sound file are
                // not touched.
                Dispatch.put(nativeItem, ReminderSet, new Variant(true));
                long start = DateTime.parseDateTime(event
                        .getProperty("DTSTART").getString());
                long alarmTime = DateTime.parseDateTime(dalarmProp.getField(0));
                long triggerValue = (int) ((start - alarmTime)) / 60 / 1000;
                Dispatch.put(nativeItem, ReminderMinutesBeforeStart,
                        new Variant(triggerValue));
            } else {
                // Without any alarm property the reminder is switched off, so a reminder from
                // earlier item data does not survive.
                Dispatch.put(nativeItem, ReminderSet, new Variant(false));
            }
            return mapCalendarToItem(calendar, nativeItem);
        } catch (PIMException pe) {
            return false;
        } catch (IOException ioe) {
            return false;
        }
    }

    /**
     * Returns this item as a byte array in the previously set content type. If
     * the wrapped native item is null, an array of zero length is returned.
     * 
     * @return this item as a byte array in the previously set content type.
     * @throws DataFolderException
     *             if an error occurred.
     * @throws IOException
     *             if another problem occurred.
     * @see setContentType
     */
    public byte[] getBytes() throws DataFolderException, IOException {
        if (this.nativeItem == null) {
            return AbstractDataElement.EMPTY_BYTE_ARRAY;
        }

        Calendar calendar = null;
        try {
            // Chooses the format from defaultContentType, not from the folder's content type that
            // parse uses.
            if ("text/calendar".equals(this.defaultContentType.getName())) {
                calendar = mapItemToICalendar20(nativeItem);
            } else {
                calendar = mapItemToVCalendar10(nativeItem);
            }
        } catch (PIMException pe) {
            // A mapping failure is printed and ends up as the empty array below.
            pe.printStackTrace();
        }

        if (calendar == null) {
            return AbstractDataElement.EMPTY_BYTE_ARRAY;
        }

        String calString = calendar.getString();
        // Encodes with the platform default charset.
        return calString.getBytes();

    }

    /**
     * Builds the base iCalendar (including DURATION) and then adds the reminder as an AALARM or
     * DALARM property on the shared event, with its run time in field 0.
     */
    protected Calendar mapItemToICalendar20(Object item) throws PIMException {
        Calendar calendar = mapItemToICalendar(item, "text/calendar");

        int minutesBeforeStart = Dispatch.get(item,
                ReminderMinutesBeforeStart).toInt();
        // The event field is assigned by mapItemToICalendar through mapItemToVCalendar, so this
        // reads the event of the returned calendar.
        if (event.getProperty("DTSTART") != null) {
            // get the time the first reminder is set to run, which is minutes
            // before
            // the appointment starts
            long timeForFirstReminder = event.getProperty(
                    "DTSTART").getDate()
                    - minutesBeforeStart * 60 * 1000;
            int reminderOptions = Dispatch.get(item, ReminderOptions).toInt();
            // Bit 8 of ReminderOptions selects an audio alarm, e.g. 9 or 8 give AALARM and 0 gives
            // DALARM.
            boolean audio = ((reminderOptions & 8) > 0);
            Property alarm = event.createProperty(audio ? "AALARM" : "DALARM");
            event.addProperty(alarm);

            // format the reminder time through a temporary DTSTART property
            Property mockProperty = event.createProperty("DTSTART");
            // The temporary DTSTART property is never added to the event; it only formats the run
            // time as a DATE-TIME string in the same way DTSTART is formatted, for use in alarm
            // field 0.
            mockProperty.setDate(timeForFirstReminder, "DATE-TIME");
            alarm.setField(0, mockProperty.getString());

            // The subject field is set by mapItemToVCalendar; a display alarm shows it.
            if (!audio && subject != null) {
                alarm.setField(3, subject);

            } else {
                Variant filename = Dispatch.get(item, ReminderSoundFile);
                if (!filename.isNull()) {
                    alarm.setField(3, "file://" + filename.toString());
                    alarm.setParameter("VALUE", "URL");
                }
            }
        }
        return calendar;
    }

    /**
     * Builds the base event, adds TZ and DAYLIGHT calendar properties for the default time zone,
     * and adds alarms only when the native reminder is switched on.
     */
    protected Calendar mapItemToVCalendar10(Object item) throws PIMException {
        Calendar calendar = mapItemToVCalendar(item, "text/x-vCalendar");

        // The raw offset excludes daylight saving, e.g. a zone at UTC+1 gives 3600000 ms and TZ
        // "+01".
        int timezoneOffsetMS = TimeZone.getDefault().getRawOffset();
        String tzString = timeZoneOffsetToString(timezoneOffsetMS);

        Property tz = calendar.createProperty("TZ");
        tz.setString(tzString);
        calendar.addProperty(tz);

        // A zone with no daylight saving gets DAYLIGHT:FALSE. Otherwise a full DAYLIGHT property
        // is written only when an event year can be found.
        if (!TimeZone.getDefault().useDaylightTime())
        {
            Property daylight = calendar.createProperty("DAYLIGHT");
            daylight.setString("FALSE");
            calendar.addProperty(daylight);
        }
        else
        {
            // The year for the daylight saving rules comes from DTSTART, falling back to DTEND and
            // then DUE. If all three give -1, no DAYLIGHT property is written.
            int year = getYear(calendar, "DTSTART"); 
            if (year == -1)
            {
                year = getYear(calendar, "DTEND");
            }
            if (year == -1)
            {
                year = getYear(calendar, "DUE");
            }

            if (year != -1)
            {
                // find the start of daylight saving time
                long dstStart = findDSTStart(TimeZone.getDefault(), year).getTime().getTime();
                // format the start and the end of daylight saving time
                String startTime = DateTime.toDateTime(dstStart, TimeZone.getDefault());
                String endTime = DateTime.toDateTime(findDSTEnd(
                        TimeZone.getDefault(), year).getTime().getTime(), 
                        TimeZone.getDefault());

                // find the offset during daylight saving time
                GregorianCalendar offsetCal = new GregorianCalendar(TimeZone.getDefault());
                // The offset is sampled two days after the transition so the instant lies well
                // inside daylight time. A UTC+1 zone with a one-hour shift gives 7200000 ms,
                // written as "+02".
                offsetCal.setTime(new Date(dstStart));
                offsetCal.add(java.util.Calendar.DAY_OF_MONTH, 2);
                
                tzString = timeZoneOffsetToString(TimeZone.getDefault().getOffset(
                        offsetCal.get(java.util.Calendar.ERA), 
                        offsetCal.get(java.util.Calendar.YEAR), 
                        offsetCal.get(java.util.Calendar.MONTH), 
                        offsetCal.get(java.util.Calendar.DAY_OF_MONTH),
                        offsetCal.get(java.util.Calendar.DAY_OF_WEEK), 0));
                
                // write out to a DAYLIGHT vCalendar property 
                Property daylight = calendar.createProperty("DAYLIGHT");
                // Fields in order: TRUE, the daylight offset, the start and end of daylight time,
                // then the short standard and daylight names of the zone.
                daylight.setField(0, "TRUE");
                daylight.setField(1, tzString);
                daylight.setField(2, startTime);
                daylight.setField(3, endTime);
                daylight.setField(4, TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
                daylight.setField(5, TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT));
            
                calendar.addProperty(daylight);

                System.err.println(TimeZone.getDefault());
                System.err.println(daylight);
            }
        }

        Variant reminderSetVariant = Dispatch.get(item, "ReminderSet");
        // A null ReminderSet is treated as off.
        if (!reminderSetVariant.isNull() && reminderSetVariant.toBoolean()) {
            // do we need to set an alarm?
            int minutesBeforeStart = Dispatch.get(item,
                    ReminderMinutesBeforeStart).toInt();
            // DTSTART exists only when mapItemToVCalendar found a valid Start; without it no alarm
            // is written.
            if (event.getProperty("DTSTART") != null) {
                // get the time the first reminder is set to run, which is
                // minutes before
                // the appointment starts
                int reminderOptions = Dispatch.get(item, ReminderOptions)
                        .toInt();
                boolean audio = ((reminderOptions & 8) > 0);
                Property alarm = event.createProperty(
                        audio ? "AALARM" : "DALARM");
                event.addProperty(alarm);

                // The run time is DTSTART minus the reminder minutes, e.g. 10:00 with 15 minutes
                // gives 09:45.
                long runTime = event.getProperty("DTSTART")
                        .getDate() - minutesBeforeStart * 60 * 1000;
                alarm.setField(0, DateTime.toDateTime(runTime));
                if (!audio && subject != null) {
                    alarm.setField(3, subject);

                } else {
                    // For an audio alarm the sound path goes in field 3, and TYPE comes from the
                    // last three or four characters: "chime.wav" gives WAVE, ".pcm" gives PCM,
                    // ".aiff" gives AIFF, and other endings get no TYPE.
                    String sound = Dispatch.get(item, ReminderSoundFile)
                            .toString();
                    if (sound != null && sound.length() > 0) {
                        alarm.setField(3, sound);
                        if (sound.substring(sound.length() - 3, sound.length())
                                .equalsIgnoreCase("wav")) {
                            alarm.setParameter("TYPE", "WAVE");
                        } else if (sound.substring(sound.length() - 3,
                                sound.length()).equalsIgnoreCase("pcm")) {
                            alarm.setParameter("TYPE", "PCM");
                        } else if (sound.substring(sound.length() - 4,
                                sound.length()).equalsIgnoreCase("aiff")) {
                            alarm.setParameter("TYPE", "AIFF");
                        }

                        // also add a display alarm showing the summary
                        Property summaryProp = event
                                .getProperty("SUMMARY");
                        // A second DALARM with the same run time carries the SUMMARY text, written
                        // only when the summary is non-empty.
                        String displayString = summaryProp != null ? summaryProp
                                .getString() : null;
                        if (displayString != null && displayString.length() > 0) {
                            Property dalarm = event
                                    .createProperty("DALARM");
                            dalarm.setField(0, DateTime.toDateTime(runTime));
                            dalarm.setField(3, displayString);
                            event.addProperty(dalarm);
                        }
                    }
                }
            }
        }

        return calendar;
    }

    /**
     * Returns the year of the named property of the first event, or -1 when there is no event, no
     * such property, or the first four characters are not a number.
     */
    private static int getYear(Calendar calendar, String propertyName)
    {
        int year = -1;
        try
        {
            Event[] events = calendar.getEvents();
            Property timeProperty = events.length > 0
                    ? events[0].getProperty(propertyName) : null;
            if (timeProperty != null)
            {
                String time = timeProperty.getString();
                // A UTC value ending in "Z" is converted to the default zone first, since an
                // instant late on 31 December in UTC can already be in the next year locally.
                // Otherwise the year is read from the text, e.g. "20070315T100000" gives 2007.
                if (time.endsWith("Z"))
                {
                    GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
                    cal.setTime(new Date(timeProperty.getDate()));
                    year = cal.get(java.util.Calendar.YEAR);
                }
                else
                {
                    year = Integer.parseInt(time.substring(0, 4));
                }
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }

        return year;
    }

    /**
     * Formats a millisecond offset as ±HH, or ±HH:MM when minutes remain: -18000000 gives "-05",
     * 19800000 gives "+05:30", and 0 gives "+00".
     */
    private static String timeZoneOffsetToString(int timezoneOffsetMS)
    {
        boolean negative = (timezoneOffsetMS < 0);
        timezoneOffsetMS = Math.abs(timezoneOffsetMS);

        int hours = timezoneOffsetMS / (60 * 60 * 1000);
        String tzString = null;
        
        if (negative)
        {
            tzString = "-";
        }
        else
        {
            tzString = "+";
        }

        if (hours < 10)
        {
            tzString += "0";
        }
        tzString += hours;

        // Minutes left after removing whole hours, e.g. 19800000 − 5·3600000 = 1800000 ms gives
        // 30.
        int min = (timezoneOffsetMS - (hours * 60 * 60 * 1000)) / (60 * 1000);
        if (min != 0)
        {
            tzString += ":";
            if (min < 10)
            {
                tzString += "0";
            }
            tzString += min;
        }

        return tzString;
    }

    /**
     * This method returns a <code>java.util.Calendar</code> that represents
     * the start of Daylight Saving Time for the specified
     * <code>TimeZone</code> for the specified year.
     */
    private static java.util.Calendar findDSTStart(TimeZone timeZone, int year) {

        // step month by month from January 1 until daylight saving time
        // begins

        GregorianCalendar calendar = new GregorianCalendar(timeZone);
        // Starts at local midnight on 1 January with milliseconds cleared, so the monthly samples
        // fall on the first of each month.
        calendar.set(year, java.util.Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        Date date = calendar.getTime();
        // A zone whose year begins inside daylight time must first leave it; the start found is
        // then the next entry into daylight time after that.
        boolean startInDaylightTime = timeZone.inDaylightTime(date);
        while (true) {
            calendar.add(java.util.Calendar.MONTH, 1);
            boolean currentInDaylightTime = timeZone.inDaylightTime(calendar
                    .getTime());
            if (currentInDaylightTime) {
                if (!startInDaylightTime) {
                    // we found a switch from non-DST to DST within
                    // the previous month so now we have to get more precise
                    // results by narrowing down field by field, the
                    // most precise field being seconds
                    findStart(0, calendar);
                    return calendar;
                }
            } else if (startInDaylightTime) {
                // left the DST period the year started in
                startInDaylightTime = false;
            }
        }
    }

    /**
     * Steps the current field back by one so the calendar sits before the transition, then
     * advances the next finer field until daylight time is reached, and recurses. After the SECOND
     * level it only steps back one second, so the result is the last second of standard time, e.g.
     * 01:59:59 when clocks jump at 02:00.
     */
    private static void findStart(int progression, java.util.Calendar calendar) {
        calendar.add(PROGRESSION[progression++], -1);
        if (progression == PROGRESSION.length)
            return;
        do {
            calendar.add(PROGRESSION[progression], 1);
        } while (!calendar.getTimeZone().inDaylightTime(calendar.getTime()));
        findStart(progression, calendar);
    }

    /**
     * Mirror of findDSTStart: looks for the first monthly sample outside daylight time after
     * daylight time has been seen. A year that begins outside daylight time must first enter it.
     */
    private static java.util.Calendar findDSTEnd(TimeZone timeZone, int year) {
        GregorianCalendar calendar = new GregorianCalendar(timeZone);
        calendar.set(year, java.util.Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        Date date = calendar.getTime();
        boolean startInDaylightTime = timeZone.inDaylightTime(date);
        while (true) {
            calendar.add(java.util.Calendar.MONTH, 1);
            boolean currentInDaylightTime = timeZone.inDaylightTime(calendar
                    .getTime());
            if (!currentInDaylightTime) {
                if (startInDaylightTime) {
                    findEnd(0, calendar);
                    return calendar;
                }
            } else if (!startInDaylightTime) {
                startInDaylightTime = true;
            }
        }
    }

    /**
     * Mirror of findStart, advancing while still in daylight time, so the result is the last
     * second of daylight time.
     */
    private static void findEnd(int progression, java.util.Calendar calendar) {
        calendar.add(PROGRESSION[progression++], -1);
        if (progression == PROGRESSION.length)
            return;
        do {
            calendar.add(PROGRESSION[progression], 1);
        } while (calendar.getTimeZone().inDaylightTime(calendar.getTime()));
        findEnd(progression, calendar);
    }

    /**
     * Builds a new calendar with a single event from the native properties and sets the shared
     * event and subject fields. Each property is written only when the native value is non-null
     * and non-empty, or a valid date for Start and End.
     */
    protected Calendar mapItemToVCalendar(Object item, String mimeType)
            throws PIMException {
        Calendar calendar = createCalendar(mimeType);
        calendar.setProductId("POOM 1.0 (20060320-1422)");

        this.event = calendar.createEvent();
        Property eventProp = null;
        eventProp = event.createProperty("UID");
        // The UID comes from the native item's id, so the item passed in must be a Dispatch.
        eventProp.setString(AbstractItem.getId((Dispatch) item));
        event.setProperty(eventProp);

        // subject / summary
        subject = "";
        // The subject is reset to the empty string first, so a value from an earlier item does not
        // stay in this field.
        Variant summaryVariant = Dispatch.get(item, Subject);
        if (!summaryVariant.isNull() && summaryVariant.toString().length() > 0) {
            subject = summaryVariant.toString();
            eventProp = event.createProperty("SUMMARY");
            eventProp.setString(summaryVariant.toString());
            event.setProperty(eventProp);
        }

        // location
        Variant locationVariant = Dispatch.get(item, Location);
        if (!locationVariant.isNull()
                && locationVariant.toString().length() > 0) {
            eventProp = event.createProperty("LOCATION");
            eventProp.setString(locationVariant.toString());
            event.setProperty(eventProp);
        }

        // start date
        Variant dtstartVariant = Dispatch.get(item, Start);
        // When Start is null or fails isValidDate, no DTSTART is written; alarms are then skipped
        // and the daylight saving year falls back to DTEND.
        if (!dtstartVariant.isNull()
                && AbstractItem.isValidDate(dtstartVariant.toDate())) {
            long dtstart = AbstractItem.variantTimeToLong(dtstartVariant
                    .toDate());
            eventProp = event.createProperty("DTSTART");
            eventProp.setString(DateTime.toDateTime(dtstart));
            event.setProperty(eventProp);
        }

        // end date
        Variant dtendVariant = Dispatch.get(item, End);
        if (!dtendVariant.isNull()
                && AbstractItem.isValidDate(dtendVariant.toDate())) {
            long dtend = AbstractItem.variantTimeToLong(dtendVariant.toDate());
            eventProp = event.createProperty("DTEND");
            eventProp.setString(DateTime.toDateTime(dtend));
            event.setProperty(eventProp);
        }

        // is recurring
        Variant isRecurringVariant = Dispatch.get(item, IsRecurring);
        if (!isRecurringVariant.isNull()) {
            if (isRecurringVariant.toBoolean()) {
                // recurrence is not mapped
            }
        }

        // categories
        Variant categoriesVariant = Dispatch.get(item, Categories);
        if (!categoriesVariant.isNull()
                && categoriesVariant.toString().length() > 0) {
            Property categoriesProperty = event
                    .createProperty("CATEGORIES");
            String categories = categoriesVariant.toString();
            // Turns the native comma-separated list into a semicolon-separated one with trimmed
            // names, e.g. "Work, Travel" gives "Work;Travel". StringTokenizer drops empty entries,
            // so "a,,b" gives "a;b".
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
            event.setProperty(categoriesProperty);
        }

        // class
        Variant classVariant = Dispatch.get(item, Sensitivity);
        if (!classVariant.isNull()) {
            Property classProperty = event.createProperty("CLASS");
            // Sensitivity 0 maps to PUBLIC and 1 or 2 to PRIVATE; other values are logged and
            // written as PUBLIC. Reading back turns PRIVATE into 2, so 1 comes back as 2.
            switch (classVariant.toInt()) {
            case 0:
                classProperty.setString("PUBLIC");
                break;
            case 1:
            case 2:
                classProperty.setString("PRIVATE");
                break;
            default:
                System.err.println("Unknown Sensitivity for appointment "
                                + subject
                                + ": "
                                + Dispatch.get(item, Sensitivity).toInt());
                classProperty.setString("PUBLIC");
                break;
            }
            event.setProperty(classProperty);
        }

        // description
        Variant noteVariant = Dispatch.get(item, Body);
        if (!noteVariant.isNull() && noteVariant.toString().length() > 0) {
            eventProp = event
                    .createProperty("DESCRIPTION");
            eventProp.setString(noteVariant.toString());
            event.setProperty(eventProp);
        }

        // The event is added only after all its properties are set.
        calendar.addEvent(event);
        return calendar;
    }

    /**
     * Runs the vCalendar mapping with the given MIME type and then adds DURATION, copied from the
     * native Duration as text.
     */
    protected Calendar mapItemToICalendar(Object item, String mimeType)
            throws PIMException {
        Calendar calendar = mapItemToVCalendar(item, mimeType);
        calendar.setProductId("POOM 1.0 (20060320-1422)");

        // The base mapping has already added this event to the returned calendar, so DURATION
        // appears in the output.
        Event event = this.event;
        Property eventProp = null;

        // duration
        Variant durationVariant = Dispatch.get(item, Duration);
        if (!durationVariant.isNull()
                && durationVariant.toString().length() > 0) {
            eventProp = event.createProperty("DURATION");
            eventProp.setString(durationVariant.toString());
            event.setProperty(eventProp);
        }

        return calendar;
    }

    /**
     * Copies SUMMARY, LOCATION, DTSTART, DTEND, CLASS and DESCRIPTION from the first event onto
     * the native item, and always returns true. Properties absent from the event leave the native
     * values unchanged. Callers check that at least one event exists before calling.
     */
    private boolean mapCalendarToItem(Calendar calendar, Object calendarItem) {
        Event[] eventList = calendar.getEvents();
        Event event = eventList[0];

        Property summaryProp = event.getProperty("SUMMARY");
        if (summaryProp != null) {
            Dispatch.put(calendarItem, Subject, new Variant(summaryProp
                    .getString()));
        }
        Property locationProp = event
                .getProperty("LOCATION");
        if (locationProp != null) {
            Dispatch.put(calendarItem, Location, new Variant(locationProp
                    .getString()));
        }

        Property dtstartProp = event.getProperty("DTSTART");
        if (dtstartProp != null) {
            // Dates are parsed in the default time zone and then converted to the native date form
            // by longToVariantTime.
            long start = DateTime.parseDateTime(dtstartProp.getString(),
                    TimeZone.getDefault());
            Dispatch.put(calendarItem, Start, new Variant(AbstractItem
                    .longToVariantTime(start)));
        }
        Property dtendProp = event.getProperty("DTEND");
        if (dtendProp != null) {
            long end = DateTime.parseDateTime(dtendProp.getString(),
                    TimeZone.getDefault());
            Dispatch.put(calendarItem, End, new Variant(AbstractItem
                    .longToVariantTime(end)));
        }

        if (event.getProperties("ATTENDEE") != null) {
            Property props[] = event.getProperties("ATTENDEE");
            StringBuffer attendees = new StringBuffer();
            boolean semi = false;
            for (int i = 0; i < props.length; i++) {
                Property attendee = props[i];
                if (semi)
                    attendees.append(";");
                attendees.append(attendee.getString());
                if (props.length > 1)
                    semi = true;
            }
        }

        Property classProp = event.getProperty("CLASS");
        if (classProp != null) {
            String classification = classProp.getString();
            // CLASS PRIVATE in any letter case becomes Sensitivity 2; any other class value
            // becomes 0.
            if (classification.equalsIgnoreCase("PRIVATE")) {
                Dispatch.put(calendarItem, Sensitivity, new Variant(2));
            } else {
                Dispatch.put(calendarItem, Sensitivity, new Variant(0));
            }
        }

        Property descriptionProp = event
                .getProperty("DESCRIPTION");
        if (descriptionProp != null) {
            Dispatch.put(calendarItem, Body, new Variant(descriptionProp
                    .getString()));
        }

        return true;
    }
}
