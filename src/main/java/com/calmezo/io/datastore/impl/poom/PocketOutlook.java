/*
 * Collects the COM method and property names and the integer enumeration values that the
 * connection and item classes pass to the Pocket Outlook application object through Jacob Dispatch
 * calls. Names are sent as strings to Dispatch.call, Dispatch.get and Dispatch.callSub, and
 * enumeration values are wrapped in a Variant as call arguments. The nested interfaces group
 * constants by enumeration. Only their values reach the COM side, so the order of declarations
 * within a group has no effect.
 */
package com.calmezo.io.datastore.impl.poom;

/**
 * Pocket Outlook Object Model names and enumerations.
 */
public interface PocketOutlook
{
	
	
	
	
  /*---*--------------------------------
    Application object Methods 
   *-------------------------------------*/
    
   public static final String Logon = "Logon";
   
   /**
    * Called through Dispatch.callSub when the connection closes; any ComException it raises is
    * ignored there.
    */
   public static final String Logoff = "Logoff";
   
   /**
    * Takes one of the OlDefaultFolders values as its single argument and returns the folder
    * object.
    */
   public static final String GetDefaultFolder = "GetDefaultFolder";
   
   /**
    * Used by a journal item that has no native item yet when it parses data; the folder type is
    * passed as the argument.
    */
   public static final String CreateItem = "CreateItem";
   
   /**
    * Read as a property right after Logon, only for debug logging.
    */
   public static final String Version = "Version";   
   
   public static final String GetItemFromOid = "GetItemFromOid";  
   
  /*---*--------------------------------
    Default Folder Enumerations 
   *--- ----------------------------------*/   
   public interface OlDefaultFolders {
      /**
       * Passed as the Variant argument of GetDefaultFolder; for example a lookup of "./calendar"
       * sends 9.
       */
      public static final int olFolderCalendar = 9;
      public static final int olFolderContacts = 10;
      public static final int olFolderTasks = 13;
      public static final int olFolderCities = 101;
      public static final int olFolderInfrared = 102;   
   }
   
  /*---*--------------------------------
    Item Type Enumerations 
   *--- ----------------------------------*/      
   public interface OlItemType {
      /**
       * Keys of the content-type table in PocketOutlookConnection: 1 and 3 map to vCalendar 1.0, 2
       * to vCard 2.1 and 4 to text/plain.
       */
      public static final int olAppointmentItem = 1;
      public static final int olContactItem = 2;
      public static final int olTaskItem = 3;
      public static final int olJournalItem = 4;
      public static final int olCityItem = 102;
   }
    
   /*---*--------------------------------
    Busy Status Enumerations 
   *--- ----------------------------------*/    
   public interface OlBusyStatus {
      /**
       * Values do not follow declaration order: tentative is 1 and busy is 2.
       */
      public static final int olFree = 0;
      public static final int olBusy = 2;
      public static final int olTentative = 1;
      public static final int olOutOfOffice = 3;
   }
      
   /*---*--------------------------------
    Day Of Week Enumerations 
   *--- ----------------------------------*/       
   public interface OlDaysOfWeek{
      /**
       * Each day is a distinct power of two, so several days combine into one mask; Monday with
       * Wednesday gives 2 | 8 = 10.
       */
      public static final int olSunday = 1;
      public static final int olMonday = 2;
      /**
       * Only the values are used: Tuesday is 4 and Thursday is 16, even though the order of the
       * names looks out of sequence.
       */
      public static final int olThursday = 16;
      public static final int olWednesday = 8;
      public static final int olTuesday = 4;
      public static final int olFriday = 32;
      public static final int olSaturday = 64;
   }
   
   /*---*--------------------------------
    Sensitivity Enumerations 
   *--- ----------------------------------*/         
   public interface OlSensitivity {
      public static final int olNormal = 0;
      public static final int olPrivate = 2;
   }
   
   /*---*--------------------------------
    Recurrence Type Enumerations 
   *--- ----------------------------------*/      
   public interface OlRecurrenceType {
      /**
       * Declared out of value order: weekly is 1, and 4 is not assigned in this group.
       */
      public static final int olRecursDaily = 0;
      public static final int olRecursMonthly = 2;
      public static final int olRecursMonthNth = 3;
      public static final int olRecursYearly = 5;
      public static final int olRecursWeekly = 1;
      public static final int olRecursYearNth = 6;
   }
   
   /*---*--------------------------------
    Meeting Status Enumerations 
   *--- ----------------------------------*/    
   public interface OlMeetingStatus {
      public static final int olMeetingAccepted = 3;
      public static final int olMeeting = 1;
      public static final int olNonMeeting = 0;
   }
   
   /*---*--------------------------------
    Current City Enumerations 
   *--- ----------------------------------*/     
   public interface OlCurrentCity {
      public static final int olHomeCity = 0;
      public static final int olVisitingCity = 1;
   }
   
   /*---*--------------------------------
    Importance Enumerations 
   *--- ----------------------------------*/     
   public interface OlImportance {
      public static final int olImportanceLow = 0;
      public static final int olImportanceNormal = 1;
      public static final int olImportanceHigh = 2;
   }
   
   /*---*--------------------------------
    ReminderOptions Enumerations 
   *--- ----------------------------------*/      
   public interface OlReminderOptions {
      /**
       * These are also powers of two, so options combine as a mask; LED with sound is 1 | 8 = 9.
       */
      public static final int olLED = 1;
      public static final int olVibrate = 2;
      public static final int olDialog = 4;
      public static final int olSound = 8;
      public static final int olRepeat = 16;
   }
   
   
   
}
