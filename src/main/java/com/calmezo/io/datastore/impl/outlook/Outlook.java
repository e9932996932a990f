/*
 * Groups integer constants into nested interfaces, one per Outlook enumeration, so code can
 * compare COM property values against named ints instead of literals. OutlookConnection uses
 * OlItemType values as the keys of its supported content types.
 */
package com.calmezo.io.datastore.impl.outlook;

/**
 * Mirrors default Outlook enums.
 */
public interface Outlook
{
	public interface OlBusyStatus
	{
		int olFree = 0;
		int olTentative = 1;
		int olBusy = 2;
		int olOutOfOffice = 3;
	}

	public interface OlClassification
	{
		int olPublic = 0;
		int olPersonal =  1;
		int olPrivate = 2;
		int olOConfidential = 3;
	}

	/**
	 * Each day is a distinct power of two, so a set of days combines with bitwise OR, e.g.
	 * olMonday|olFriday = 2|32 = 34, and one day is tested with (mask & olMonday) != 0.
	 */
	public interface OlDaysOfWeek
	{
		int olSunday = 1;
		int olMonday = 2;
		int olTuesday = 4;
		int olWednesday = 8;
		int olThursday = 16;
		int olFriday = 32;
		int olSaturday = 64;
	}

	public interface OlDefaultFolder
	{
		int olFolderCalendar = 9;
		int olFolderContacts = 10;
		int olFolderDeletedItems = 3;
		int olFolderDrafts = 16;
		int olFolderInbox = 6;
		int olFolderJournal = 11;
		int olFolderNotes = 12;
		int olFolderOutbox = 4;
		int olFolderSentMail = 5;
		int olFolderTasks = 13;
	}

	public interface OlGender
	{
		int olUnspecified = 0;
		int olFemale = 1;
		int olMale = 2;
	}

	/**
	 * The values rise with importance, so high (2) compares greater than normal (1) and low (0).
	 */
	public interface OlImportance
	{
		int olImportanceHigh = 2;
		int olImportanceNormal = 1;
		int olImportanceLow = 0;
	}

	/**
	 * These are the values read from a folder's DefaultItemType; OutlookConnection maps only 1, 2,
	 * 3 and 5 to content types.
	 */
	public interface OlItemType
	{
		int olMailItem = 0;
		int olAppointmentItem = 1;
		int olContactItem = 2;
		int olTaskItem = 3;
		int olJournalItem = 4;
		int olNoteItem = 5;
		int olPostItem = 6;
		int olDistributionListItem = 7;
	}

	public interface OlMailingAddress
	{
		int olNone = 0;
		int olHome = 1;
		int olBusiness = 2;
		int olOther = 3;
	}

	public interface OlObjectClass
	{
		int olFolder = 2;
		int olAppointment = 26;
		int olContact = 40;
		int olJournal = 42;
		int olMail = 43;
		int olNote = 44;
		int olTask = 48;
	}

	public interface OlRecurrenceState
	{
		int olApptNotRecurring = 0;
		int olApptMaster = 1;
		int olApptOccurrence = 2;
		int olApptException = 3;
	}

	/**
	 * The declaration order is not the numeric order, and no constant has the value 4, so compare
	 * against the names rather than positions.
	 */
	public interface OlRecurrenceType
	{
		int olRecursDaily = 0;
		int olRecursMonthly = 2;
		int olRecursMonthNth = 3;
		int olRecursWeekly = 1;
		int olRecursYearly = 5;
		int olRecursYearNth = 6;
	}

	public interface OlResponseStatus
	{
		int olResponseNone = 0;
		int olResponseOrganized = 1;
		int olResponseTentative = 2;
		int olResponseAccepted = 3;
		int olResponseDeclined = 4;
		int olResponseNotResponded = 5;
	}

	public interface OlTaskStatus
	{
		int olTaskNotStarted = 0;
		int olTaskInProgress = 1;
		int olTaskComplete = 2;
		int olTaskWaiting = 3;
		int olTaskDeferred = 4;
	}

	
}
