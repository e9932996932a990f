package com.calmezo.io.datastore.impl.outlook;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.soldetor.pim.Calendar;
import com.soldetor.pim.CalendarBuilder;
import com.soldetor.pim.CalendarBuilderFactory;
import com.soldetor.pim.PIMException;
import com.soldetor.pim.Profile;
import com.soldetor.pim.Property;
import com.soldetor.pim.calendar.Alarm;
import com.soldetor.pim.calendar.RecurrenceSet;
import com.soldetor.pim.calendar.ToDo;
import com.soldetor.pim.impl.DateTime;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.impl.AbstractDataElement;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

/**
 * Outlook task item; the string constants are task property names, several of which are passed to
 * Dispatch.get and Dispatch.put below.
 */
class TaskItem extends AbstractOutlookItem {

    private static final Log LOG = LogManager.getLog("TaskItem");

    public static final String BillingInformation = "BillingInformation";
    public static final String Body = "Body";
    public static final String Categories = "Categories";
    public static final String Class = "Class";
    public static final String Companies = "Companies";
    public static final String Complete = "Complete";
    public static final String ContactNames = "ContactNames";
    public static final String Contacts = "Contacts";
    public static final String CreationTime = "CreationTime";
    public static final String DateCompleted = "DateCompleted";
    public static final String DueDate = "DueDate";
    public static final String Importance = "Importance";
    public static final String IsRecurring = "IsRecurring";
    public static final String LastModificationTime = "LastModificationTime";
    public static final String MarkComplete = "MarkComplete";
    public static final String Mileage = "Mileage";
    public static final String OutlookInternalVersion = "OutlookInternalVersion";
    public static final String OutlookVersion = "OutlookVersion";
    public static final String Owner = "Owner";
    public static final String Parent = "Parent";
    public static final String PercentComplete = "PercentComplete";
    public static final String Recipients = "Recipients";
    public static final String ReminderOverrideDefault = "ReminderOverrideDefault";
    public static final String ReminderPlaySound = "ReminderPlaySound";
    public static final String ReminderSet = "ReminderSet";
    public static final String ReminderSoundFile = "ReminderSoundFile";
    public static final String ReminderTime = "ReminderTime";
    public static final String ResponseState = "ResponseState";
    public static final String Role = "Role";
    public static final String Sensitivity = "Sensitivity";
    public static final String StartDate = "StartDate";
    public static final String Status = "Status";
    public static final String Subject = "Subject";
    public static final String TeamTask = "TeamTask";
    public static final String TotalWork = "TotalWork";

    /**
     * Used both to parse incoming bytes and to create outgoing calendars; it stays null if the
     * factory failed in the constructor.
     */
    private CalendarBuilder calendarBuilder;

    /**
     * Subject as last read by mapItemToVCalendar; the alarm mapping afterwards uses it as the
     * display text of DALARM entries.
     */
    private String subject;

    /**
     * The to-do being converted. In parse it is the first to-do of the parsed calendar; in
     * getBytes it is the one created by mapItemToVCalendar. mapCalendarToItem and the alarm code
     * read and write this field rather than a parameter.
     */
    private ToDo todo;


    /** Variant date value Outlook uses for an unset date. */
    public static final double DATE_NONE = 949998.;


    /**
     * Wraps the given dispatch before handing it to the superclass and sets vCalendar 1.0 as the
     * default content type, which decides the output format of getBytes.
     */
    public TaskItem(AbstractFolderConnection dataFolderConnection,
                    Object nativeItem) throws IOException {
        super(dataFolderConnection,
               Redemption.wrap((Dispatch) nativeItem, "nxoutlook.nxTaskItem"));

        Vector<ContentType> supportedTypes = new Vector<ContentType>();
        supportedTypes.addElement(new ContentType("text/x-vCalendar", "1.0"));
        supportedTypes.addElement(new ContentType("text/calendar", "2.0"));

        defaultContentType =
            new ContentType("text/x-vCalendar", "1.0");

        // A failure here is only logged, and calendarBuilder then stays null.
        try {
            calendarBuilder = CalendarBuilderFactory.getInstance();
        } catch (PIMException pe) {
            LOG.error("Failed to obtain CalendarBuilder", pe);
        }
    }

    /**
     * Passes the given string to the builder as the calendar version; mapItemToVCalendar passes a
     * MIME type here.
     */
    private Calendar createCalendar(String version) throws PIMException {
        return calendarBuilder.newCalendar(version);
    }

    /**
     * {@inheritDoc}
     */
    public boolean parse(byte[] data) throws DataFolderException {
        // The format is chosen from the folder's content type. Exactly "text/calendar" means
        // iCalendar 2.0, and any other name is treated as vCalendar 1.0. The result is false when
        // the data holds no to-do or cannot be parsed.
        ByteArrayInputStream inStream = new ByteArrayInputStream(data);

        if ("text/calendar".equals(outlookFolder.getContentType().getName())) {
            return mapICalendar20ToItem(inStream);
        } else {
            return mapVCalendar10ToItem(inStream);
        }
    }


    /**
     * Parses iCalendar 2.0 data, writes the reminder from the first alarm of the first to-do, then
     * copies the remaining properties through mapCalendarToItem. Builder and I/O errors become a
     * false result; errors thrown by Dispatch calls are not caught here.
     */
    private boolean mapICalendar20ToItem(InputStream inStream) {
        try {
            Calendar calendar = calendarBuilder.parse(inStream, "2.0");

            ToDo[] todoList = calendar.getToDos();
            // A calendar without to-dos is not parsed.
            if (todoList.length == 0) {
                return false;
            }
            todo = todoList[0];

            // Create the native item if it doesn't exist yet
            if (nativeItem == null) {
                // A new task is added to the folder's Items collection, typed by the folder type,
                // and wrapped the same way as in the constructor.
                Object itemList = Dispatch.get(outlookFolder.getNativeFolder(), "Items").toDispatch();
                nativeItem = Redemption.wrap(Dispatch.call(itemList, "Add", new Variant(outlookFolder.getFolderType())).toDispatch(), "nxoutlook.nxTaskItem");
            }

            Alarm[] alarmList = todo.getAlarms();
            if (alarmList.length > 0) {

                // Set before the trigger is read, so the reminder stays enabled even when the
                // trigger cannot be turned into a time.
                Dispatch.put(nativeItem, "ReminderSet", new Variant(true));

                Alarm alarm = alarmList[0]; // we are only interested in the first alarm right now.
                Property alarmProp = alarm.getProperty("TRIGGER");
                if (alarmProp != null) {
                    String trigger = alarmProp.getString();
                    String  value = alarmProp.getParameterValue("VALUE");
                    // Only relative durations before the start are handled, e.g. "-PT15M". A
                    // trigger carrying a VALUE parameter, or a duration without the leading "-P",
                    // leaves ReminderTime unchanged.
                    if (value == null && trigger.startsWith("-P")) {

                        // We map the RELATED attribute to minutes from reminder time
                        // TODO: what about RELATED=END?

                        int triggerValue = 0;

                        // Remove the '-P' at the beginning and the type at the end of the trigger
                        int valPos = ((trigger.startsWith("-PT")) ? 3 : 2);
                        // For "-PT15M" valPos is 3 and the parsed text is "15"; for "-P2D" it is 2
                        // and the text is "2". A combined duration such as "-PT1H30M" yields
                        // "1H30", which fails to parse, is logged, and leaves the offset at 0.
                        try {
                            triggerValue = Integer.parseInt(trigger.substring(valPos, trigger.length() - 1));
                        } catch (NumberFormatException nfe) {
                            LOG.error("Failed to parse trigger value " + trigger.substring(valPos, trigger.length() - 1), nfe);
                        }

                        // The number is normalized to minutes by the last character: "-PT90S"
                        // gives 90 / 60 = 1 in integer division, "-PT2H" gives 120, and "-P2D"
                        // gives 2880.
                        if (trigger.endsWith("S")) {
                            triggerValue /= 60;
                        } else if (trigger.endsWith("M")) {
                            // do nothing...
                        } else if (trigger.endsWith("H")) {
                            triggerValue *= 60;
                        } else if (trigger.endsWith("D")) {
                            triggerValue *= 1440;
                        }
                        // The reminder time is DTSTART minus the offset, so without DTSTART no
                        // reminder time is written.
                        Property startProp = todo.getProperty("DTSTART");
                        if (startProp != null) {
                            long start = DateTime.parseDateTime(startProp.getString(), TimeZone.getDefault());
                            // Example: DTSTART at 10:00 local time with "-PT15M" gives 09:45,
                            // converted to an Outlook variant date.
                            Dispatch.put(nativeItem, "ReminderTime", new Variant(AbstractOutlookItem.longToVariantTime(start - triggerValue * 60000L)));
                        }
                    }
                }

            } else {
                // An existing native reminder is switched off when the incoming to-do has no
                // alarm.
                Dispatch.put(nativeItem, "ReminderSet", new Variant(false));
            }

            // The alarm fields are already on the native item here; the property copy supplies the
            // return value.
            return mapCalendarToItem(calendar, nativeItem);
        } catch (PIMException pe) {
            return false;
        } catch (IOException ioe) {
            return false;
        }
    }

    /**
     * Parses vCalendar 1.0 data. Unlike the iCalendar path, properties are copied first and the
     * reminder fields afterwards, taken from the AALARM or DALARM property of the to-do. AALARM
     * wins when both are present.
     */
    private boolean mapVCalendar10ToItem(InputStream inStream) {
        try {
            Calendar calendar = calendarBuilder.parse(inStream, "1.0");

            ToDo[] todoList = calendar.getToDos();
            if (todoList.length == 0) {
                return false;
            }
            todo = todoList[0];

            // We are dealing with a single todo
            // TODO: should always be the case?

            // Create the native item if it doesn't exist yet
            if (nativeItem == null) {
                Object itemList = Dispatch.get(outlookFolder.getNativeFolder(), "Items").toDispatch();
                nativeItem = Redemption.wrap(Dispatch.call(itemList, "Add", new Variant(outlookFolder.getFolderType())).toDispatch(), "nxoutlook.nxTaskItem");
            }

            // The copy result is kept and returned only after the reminder fields have been
            // written.
            boolean result = mapCalendarToItem(calendar, nativeItem);

            Property audioAlarmProp = todo.getProperty("AALARM");
            Property dalarmProp = todo.getProperty("DALARM");
            if(audioAlarmProp != null) {
                Dispatch.put(nativeItem, "ReminderSet", new Variant(true));

                // Field 0 of the alarm is its run time, parsed as an absolute date-time rather
                // than as an offset from the start.
                double reminderTime = AbstractOutlookItem.longToVariantTime(DateTime.parseDateTime(audioAlarmProp.getField(0)));
                Dispatch.put(nativeItem, "ReminderTime", new Variant(reminderTime));
                Dispatch.put(nativeItem, "ReminderOverrideDefault", new Variant(true));
                Dispatch.put(nativeItem, "ReminderPlaySound", new Variant(true));

                // Set the sound file
                String alarmSound = audioAlarmProp.getField(3);
                // Field 3 holds the audio content; an empty or absent value leaves the item's
                // current sound file as it is.
                if (alarmSound != null && alarmSound.length() > 0) {
                    Dispatch.put(nativeItem, "ReminderSoundFile", new Variant(alarmSound));
                }

            } else if (dalarmProp != null) {
                Dispatch.put(nativeItem, "ReminderSet", new Variant(true));

                // A display alarm only sets the reminder time; the override and sound properties
                // are left unchanged.
                double reminderTime = AbstractOutlookItem.longToVariantTime(DateTime.parseDateTime(dalarmProp.getField(0)));
                Dispatch.put(nativeItem, "ReminderTime", new Variant(reminderTime));

            } else {
                // Without either alarm property the reminder is switched off.
                Dispatch.put(nativeItem, "ReminderSet", new Variant(false));
            }

            return result;
        } catch (PIMException pe) {
            return false;
        } catch (IOException ioe) {
            return false;
        }
    }

    //**************************************************************************

    /**
     * {@inheritDoc}
     */
    public byte[] getBytes() throws DataFolderException, IOException {
        // A null native item and a failed mapping both yield the shared empty byte array rather
        // than an exception.
        if (nativeItem == null) {
            return AbstractDataElement.EMPTY_BYTE_ARRAY;
        } else {

            Calendar calendar = null;

            try {
                // The output format follows defaultContentType, which the constructor sets to
                // vCalendar 1.0, not the folder content type that parse uses.
                if ("text/calendar".equals(defaultContentType.getName())) {
                    calendar = mapItemToICalendar20(nativeItem);
                } else {
                    calendar = mapItemToVCalendar10(nativeItem);
                }
            } catch (PIMException pe) {
            }

            if (calendar == null) {
                return AbstractDataElement.EMPTY_BYTE_ARRAY;
            } else {
                // The remote device's content type, when known, becomes the profile passed to
                // getString; otherwise the profile stays null.
                DEVINFCTTypeElement remoteContentType = ((AbstractFolderConnection) getDataFolderConnection()).getRemoteContentType();
                Profile profile = null;
                if (remoteContentType != null) {
                    profile = new CTTypeProfile(remoteContentType);
                }

                if (LOG.isDebugEnabled())
                        LOG.debug("Task: " + calendar.getString());

                if (LOG.isDebugEnabled())
                    LOG.debug("Task with profile applied: " + calendar.getString(profile));

                // String.getBytes() without a charset encodes the text with the platform default
                // charset.
                return calendar.getString(profile).getBytes();
            }
        }
    }

    /**
     * Builds the common properties through mapItemToVCalendar, then adds the reminder as an AALARM
     * or DALARM property chosen by ReminderPlaySound. It also maps the numeric task status to an
     * iCalendar STATUS value.
     */
    protected Calendar mapItemToICalendar20(Object item) throws PIMException {
        Calendar calendar = mapItemToVCalendar(item, "text/calendar");

        Property todoProp = null;

        Variant alarmVariant = Dispatch.get(item, "ReminderSet");

        if (alarmVariant != null && alarmVariant.toBoolean()) {

            double reminderTime = Dispatch.get(item, "ReminderTime").toDate();
            boolean audio = Dispatch.get(item, "ReminderPlaySound").toBoolean();

            // Create an alarm
            Property alarm = todo.createProperty((audio ? "AALARM" : "DALARM"));
            todo.addProperty(alarm);

            // Map trigger
            Property mockProperty = todo.createProperty("DTSTART");
            // This DTSTART property serves only to format the reminder time as a calendar
            // date-time string for field 0.
            mockProperty.setDate(AbstractOutlookItem.variantTimeToLong(reminderTime));
            alarm.setField(0, mockProperty.getString());

            // Add the sound file, or the subject for a display alarm
            if(audio || subject == null) {
                // For an audio alarm, or when there is no subject, field 3 receives the sound file
                // as a file URL with VALUE=URL; a null sound file leaves field 3 unset. A display
                // alarm with a subject gets the subject instead.
                Variant filename = Dispatch.get(item, "ReminderSoundFile");
                if (!filename.isNull()) {
                    alarm.setField(3, "file://" + filename.toString());
                    alarm.setParameter("VALUE", "URL");
                }
            } else {
                alarm.setField(3, subject);
            }
            todo.setProperty(alarm);
        }

        // Set the task status
        if(!Dispatch.get(item, Status).isNull()) {
            todoProp = todo.createProperty("STATUS");

            // Status 0 and 3 both become NEEDS-ACTION, 1 becomes IN-PROCESS, 2 becomes COMPLETED,
            // and 4 becomes the non-standard deferred value. Any other number leaves the STATUS
            // property with no value set here.
            int taskStatus = Dispatch.get(item, Status).toInt();
            switch (taskStatus) {
                case 0:
                    todoProp.setString("NEEDS-ACTION");
                    break;
                case 1:
                    todoProp.setString("IN-PROCESS");
                    break;
                case 2:
                    todoProp.setString("COMPLETED");
                    break;
                case 3:
                    todoProp.setString("NEEDS-ACTION");
                    break;
                case 4:
                    // Non-standard extension value
                    todoProp.setString("X-SOLDETOR-DEFERRED");
                    break;
                default:
            }

            todo.setProperty(todoProp);
        }

        return calendar;
    }

    /**
     * vCalendar 1.0 variant of the export. It uses that format's space-separated status words,
     * keeps status 3 as a distinct extension value, and writes reminders as AALARM and DALARM with
     * an absolute time in field 0.
     */
    protected Calendar mapItemToVCalendar10(Object item) throws PIMException {
        Calendar calendar = mapItemToVCalendar(item, "text/x-vCalendar");

        Property todoProp = null;

        // Set the task status
        Variant statusVariant = Dispatch.get(item, "Status");
        if (statusVariant != null) {
            todoProp = todo.createProperty("STATUS");

            // Example: status 1 becomes "IN PROGRESS" here, against "IN-PROCESS" in the iCalendar
            // path, and 3 becomes the waiting extension instead of a needs-action value.
            switch (statusVariant.toInt()) {
                case 0:
                    todoProp.setString("NEEDS ACTION");
                    break;
                case 1:
                    todoProp.setString("IN PROGRESS");
                    break;
                case 2:
                    todoProp.setString("COMPLETED");
                    break;
                case 3:
                    todoProp.setString("X-SOLDETOR-WAITING");
                    break;
                case 4:
                    // Non-standard extension value
                    todoProp.setString("X-SOLDETOR-DEFERRED");
                    break;
                default:
            }
            todo.setProperty(todoProp);
        }

        Variant reminderSetVariant = Dispatch.get(item, "ReminderSet");
        if (!reminderSetVariant.isNull() && reminderSetVariant.toBoolean()) {
            // ReminderTime is read as a variant date, converted to milliseconds, and formatted in
            // the default time zone for each alarm written below.
            long alarmTime = AbstractOutlookItem.variantTimeToLong(Dispatch.get(item, "ReminderTime").toDouble());
            Property alarm = null;
            // Alarms are written only when mapItemToVCalendar produced a DTSTART, that is, when
            // the task has a start date that passed isValidDate.
            if(todo.getProperty("DTSTART") != null) {
                boolean overrideDefault = Dispatch.get(item, "ReminderOverrideDefault").toBoolean();

                // Check whether an audio alarm is required, otherwise create a display alarm
                boolean audio = (overrideDefault) ? Dispatch.get(item, "ReminderPlaySound").toBoolean() : true;
                // Without ReminderOverrideDefault the alarm is always audio; with it,
                // ReminderPlaySound decides between AALARM and DALARM.
                alarm = todo.createProperty((audio ? "AALARM" : "DALARM"));
                todo.addProperty(alarm);

                // Add the alarm time
                alarm.setField(0, DateTime.toDateTime(alarmTime, TimeZone.getDefault()));

                // A display alarm gets the subject as its text only when the subject is non-empty.
                if(!audio) {
                    if(subject != null && subject.length() > 0) alarm.setField(3, subject);
                } else {
                    if(overrideDefault) {
                        // With an override and a sound file, field 3 holds the file path and TYPE
                        // is set from the extension. "chime.wav" gives WAVE, "tone.pcm" gives PCM,
                        // and "bell.aiff" gives AIFF once the three-letter checks fail on "iff".
                        String sound = Dispatch.get(item, "ReminderSoundFile").toString();
                        if(sound != null && sound.length() > 0) {
                            alarm.setField(3, sound);

                            if(sound.substring(sound.length() - 3, sound.length()).equalsIgnoreCase("wav"))
                                alarm.setParameter("TYPE", "WAVE");
                            else if(sound.substring(sound.length() - 3, sound.length()).equalsIgnoreCase("pcm"))
                                alarm.setParameter("TYPE", "PCM");
                            else if(sound.substring(sound.length() - 4, sound.length()).equalsIgnoreCase("aiff"))
                                alarm.setParameter("TYPE", "AIFF");

                            // Provide an additional display alarm with the subject as the description
                            if(subject != null && subject.length() > 0) {
                                Property dalarm = todo.createProperty("DALARM");
                                dalarm.setField(0, DateTime.toDateTime(alarmTime, TimeZone.getDefault()));
                                dalarm.setField(3, subject);
                                todo.addProperty(dalarm);
                            }
                        }
                    } else {
                        // A default reminder keeps an AALARM without sound data and adds a DALARM
                        // carrying the subject when there is one.
                        if(subject != null && subject.length() > 0) {
                            Property dalarm = todo.createProperty("DALARM");
                            dalarm.setField(0, DateTime.toDateTime(alarmTime, TimeZone.getDefault()));
                            dalarm.setField(3, subject);
                            todo.addProperty(dalarm);
                        }
                    }
                }
            }
        }

        return calendar;
    }

    protected Calendar mapItemToVCalendar(Object item, String mimeType) throws PIMException {
        // Create the new Calendar
        Calendar calendar = createCalendar(mimeType);

        calendar.setProductId("Outlook 1.0 (20060320-1422)");

        todo = calendar.createToDo();

        Property todoProp = null;

        // Set the UID
        todoProp = todo.createProperty("UID");
        todoProp.setString(AbstractOutlookItem.getId((Dispatch) item));
        todo.setProperty(todoProp);

        // Set the subject
        if (!Dispatch.get(item, Subject).isNull()) {
            Property summaryProp = todo.createProperty("SUMMARY");
            // The subject is kept in the field as well as in SUMMARY because the alarm mapping
            // uses it afterwards as display text.
            subject = Dispatch.get(item, Subject).toString();
            summaryProp.setString(subject);
            todo.setProperty(summaryProp);
        }

        if (!Dispatch.get(item, Body).isNull()) {
            Property descriptionProp = todo.createProperty("DESCRIPTION");
            descriptionProp.setString(Dispatch.get(item, Body).toString());
            todo.setProperty(descriptionProp);
        }

        if (!Dispatch.get(item, Importance).isNull()) {
            Property importanceProp = todo.createProperty("PRIORITY");

            // Importance is inverted into a priority: 0 gives 3, 1 gives 2, and 2 gives 1. Any
            // other value leaves PRIORITY with no value set here.
            int importance = Dispatch.get(item, Importance).toInt();
            switch(importance) {
                case 0:
                    importanceProp.setString(Integer.toString(3));
                    break;
                case 1:
                    importanceProp.setString(Integer.toString(2));
                    break;
                case 2:
                    importanceProp.setString(Integer.toString(1));
                default:
            }

            todo.setProperty(importanceProp);
        }

        // Set the start date
        Variant startDateVariant = Dispatch.get(item, StartDate);
        // A date is written only when present and accepted by isValidDate; it is converted to a
        // local calendar value before being set.
        if (!startDateVariant.isNull() && AbstractOutlookItem.isValidDate(startDateVariant.toDate())) {

            Property dtstartProp = todo.createProperty("DTSTART");

            dtstartProp.setDate(AbstractOutlookItem.variantToLocalCalendar(startDateVariant));
            todo.setProperty(dtstartProp);
        }

        // Set the due date
        Variant dueDateVariant = Dispatch.get(item, DueDate);
        if (!dueDateVariant.isNull() && AbstractOutlookItem.isValidDate(dueDateVariant.toDate())) {
            Property dueProp = todo.createProperty("DUE");
            dueProp.setDate(AbstractOutlookItem.variantToLocalCalendar(dueDateVariant));
            todo.setProperty(dueProp);
        }

        Variant dateCompletedVariant = Dispatch.get(item, DateCompleted);
        if (!dateCompletedVariant.isNull() && AbstractOutlookItem.isValidDate(dateCompletedVariant.toDate())) {
            // Skip Outlook's placeholder for an unset date
            double dateCompletedDouble = dateCompletedVariant.toDate();
            // DATE_NONE is compared exactly against the raw variant double, so only that exact
            // value is skipped.
            if( dateCompletedDouble != DATE_NONE) {
                Property dateCompletedProp = todo.createProperty("COMPLETED");
                dateCompletedProp.setDate(AbstractOutlookItem.variantToLocalCalendar(dateCompletedVariant));
                todo.setProperty(dateCompletedProp);
            }
        }

        if (!Dispatch.get(item, Sensitivity).isNull()) {
            Property classProperty = todo.createProperty("CLASS");
            // Sensitivity 1 and 2 both become PRIVATE, so a personal task is read back as 2 by
            // mapCalendarToItem. An unknown value is reported on standard error and exported as
            // PUBLIC.
            switch(Dispatch.get(item, Sensitivity).toInt()) {
                case 0: // olNormal:
                    classProperty.setString("PUBLIC");
                    break;
                case 1: // olPersonal:
                case 2: // olPrivate:
                    classProperty.setString("PRIVATE");
                    break;
                case 3: // olConfidential:
                    classProperty.setString("CONFIDENTIAL");
                    break;
                default:
                    System.err.println("Unknown sensitivity for task " + subject + ": " + Dispatch.get(item, Sensitivity).toInt());
                    classProperty.setString("PUBLIC");
            }
            todo.setProperty(classProperty);
        }

        if (!Dispatch.get(item, Categories).isNull() &&
            Dispatch.get(item, Categories).toString().length() > 0) {
            Property categoriesProperty = todo.createProperty("CATEGORIES");
            String categories = Dispatch.get(item, Categories).toString();
            // Outlook's comma list is trimmed and rejoined with semicolons, e.g. "Work, Home
            // ,Misc" becomes "Work;Home;Misc". StringTokenizer skips empty tokens between adjacent
            // commas.
            StringTokenizer st = new StringTokenizer(categories, ",");
            StringBuffer sb = new StringBuffer(categories.length());
            while (st.hasMoreElements()) {
                String category = st.nextToken();
                sb.append(category.trim());
                if (st.hasMoreTokens()) {
                    // Specification prescribes that categories are separated by ';'
                    sb.append(';');
                }
            }
            categoriesProperty.setString(sb.toString());
            todo.setProperty(categoriesProperty);
        }

        // Recurrence sets
        Variant isRecurringVariant = Dispatch.get(item, IsRecurring);
        if (!isRecurringVariant.isNull() && isRecurringVariant.toBoolean()) {
                // The recurrence pattern is fetched as a property. A task whose pattern
                // regenerates gets no recurrence set, and a failure while building the set is
                // logged so the to-do is still exported without one.
                Dispatch recurrencePattern = Dispatch.get(item, "GetRecurrencePattern").toDispatch();
                if (!Dispatch.get(recurrencePattern, "Regenerate").toBoolean()) {
                try {
                    RecurrenceSet recurrenceSet = RecurrencePattern.createRecurrenceSet(recurrencePattern);
                    todo.setRecurrenceSet(recurrenceSet);
                } catch (Exception e) {
                    LOG.error("Failed to set recurrence set.", e);
                }
            }
            // If the item is only a regenerating task, leave out the recurrence set
        }

        calendar.addToDo(todo);

        return calendar;
    }

    private boolean mapCalendarToItem(Calendar calendar, Dispatch calendarItem) {

        Property summaryProp = todo.getProperty("SUMMARY");
        if (summaryProp != null) {
            Dispatch.put(calendarItem, Subject, new Variant(summaryProp.getString()));
        }

        Property descriptionProp = todo.getProperty("DESCRIPTION");
        if (descriptionProp != null) {
            Dispatch.put(calendarItem, Body, new Variant(descriptionProp.getString()));
        }

        Property dtstartProp = todo.getProperty("DTSTART");
        if(dtstartProp != null) {
            // Start and due dates are parsed in the default time zone and stored as variant dates.
            long start = DateTime.parseDateTime(dtstartProp.getString(), TimeZone.getDefault());
            Dispatch.put(calendarItem, StartDate, new Variant(AbstractOutlookItem.longToVariantTime(start)));
        }

        Property dueProp = todo.getProperty("DUE");
        if(dueProp != null) {
            long due = DateTime.parseDateTime(dueProp.getString(), TimeZone.getDefault());
            Dispatch.put(calendarItem, DueDate, new Variant(AbstractOutlookItem.longToVariantTime(due)));
        }

        Property classProp = todo.getProperty("CLASS");
        if (classProp != null) {
            String sensitivity = classProp.getString();
            // CLASS maps back case-insensitively: PRIVATE gives 2, PERSONAL gives 1, CONFIDENTIAL
            // gives 3, and PUBLIC or any unknown value gives 0.
            int olSensitivity = 0; // olNormal
            if(sensitivity.equalsIgnoreCase("PRIVATE")) olSensitivity = 2; // olPrivate
            else if(sensitivity.equalsIgnoreCase("PERSONAL")) olSensitivity = 1; // olPersonal
            else if(sensitivity.equalsIgnoreCase("CONFIDENTIAL")) olSensitivity = 3; // olConfidential
            Dispatch.put(calendarItem, Sensitivity, new Variant(olSensitivity));
        }

        Property completedProp = todo.getProperty("COMPLETED");
        if(completedProp != null) {
            // A COMPLETED date marks the task as done: the completion date, the Complete flag, 100
            // percent and status 2 are written together.
            long completed = completedProp.getDate();
            Dispatch.put(calendarItem, DateCompleted, new Variant(AbstractOutlookItem.longToVariantTime(completed)));
            Dispatch.put(calendarItem, Complete, new Variant(true));
            Dispatch.put(calendarItem, PercentComplete, new Variant(100.));
            Dispatch.put(calendarItem, Status, new Variant(2));
        }

        Property statusProp = todo.getProperty("STATUS");
        if(statusProp != null) {
            // STATUS is applied after COMPLETED, so a mappable STATUS overrides the status 2 set
            // above; a value mapped to -1 is ignored.
            int olTaskStatus = AbstractOutlookItem.calStatusToOutlookStatus(statusProp.getString());
            if(olTaskStatus > -1) Dispatch.put(calendarItem, Status, new Variant(olTaskStatus));
        }

        Property categoriesProp = todo.getProperty("CATEGORIES");
        if(categoriesProp != null) {
            // Semicolons are turned back into Outlook's comma separator, the reverse of the export
            // step.
            Dispatch.put(calendarItem, Categories, new Variant(categoriesProp.getString().replace(';', ',')));
        }

        Property priorityProp = todo.getProperty("PRIORITY");
        if (priorityProp != null) {
            try {
                // A non-numeric PRIORITY is logged and leaves Importance unchanged.
                int importance = AbstractOutlookItem.priorityToImportance(Integer.parseInt(priorityProp.getString()));
                Dispatch.put(calendarItem, Importance, new Variant(importance));
            } catch (NumberFormatException nfe) {
                LOG.error("Failed to parse importance/priority " + priorityProp.getString(), nfe);
            }
        }

        // The native recurrence pattern is rebuilt only for a to-do with DTSTART and a non-empty
        // recurrence set. Runtime errors while doing so are logged and do not change the result.
        if(todo.getProperty("DTSTART") != null) {
            RecurrenceSet recurrenceSet = todo.getRecurrenceSet();
            if (!recurrenceSet.isEmpty()) {
                // Restore the RecurrencePattern from RecurrenceSet
                try {
                    RecurrencePattern.createRecurrencePattern(calendarItem, recurrenceSet);
                } catch (RuntimeException e) {
                    LOG.error("Failed to interpret recurrence set of event:"
                              + System.getProperty("line.separator")
                              + calendar, e);
                }
            }
       }

        return true;
    }
}
