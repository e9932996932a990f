/*
 * Maps a vCalendar event onto the columns of an events table row that sits beside the generic
 * Objects row written by JDBCDataElement.setContent. After setContent has stored the raw bytes and
 * fixed the id, it asks this class for getInsertStatement or getUpdateStatement. Each of these
 * first parses the same bytes into the cached event fields and then binds them, with -1 or null
 * becoming SQL NULL. The fields live on the instance, so a later update whose event lacks, say,
 * LOCATION still writes the location parsed earlier. setContent executes, commits and closes the
 * returned statement.
 */
package com.calmezo.io.datastore.impl.jdbc;

import com.soldetor.pim.Calendar;
import com.soldetor.pim.CalendarBuilderFactory;
import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.calendar.Event;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class EventItem extends JDBCDataElement {

  private static final Log LOG = LogManager.getLog("JDBC-EventItem");

  /**
   * Column names of the events table; only Subject, StartDate, EndDate, Location and Importance
   * appear in the statements built here.
   */
  public static final String AllDayEvent = "AllDayEvent";

  public static final String BillingInformation = "BillingInformation";

  public static final String Body = "Body";

  public static final String BusyStatus = "BusyStatus";

  public static final String Categories = "Categories";

  public static final String Companies = "Companies";

  public static final String ConferenceServerAllowExternal = "ConferenceServerAllowExternal";

  public static final String ConferenceServerPassword = "ConferenceServerPassword";

  public static final String ConversationIndex = "ConversationIndex";

  public static final String ConversationTopic = "ConversationTopic";

  public static final String CreationTime = "CreationTime";

  public static final String Duration = "Duration";

  public static final String EndDate = "EndDate";

  public static final String GetRecurrencePattern = "GetRecurrencePattern";

  public static final String ClearRecurrencePattern = "ClearRecurrencePattern";

  public static final String Importance = "Importance";

  public static final String IsOnlineMeeting = "IsOnlineMeeting";

  public static final String IsRecurring = "IsRecurring";

  public static final String LastModificationTime = "LastModificationTime";

  public static final String Location = "Location";

  public static final String MeetingStatus = "MeetingStatus";

  public static final String MessageClass = "MessageClass";

  public static final String Mileage = "Mileage";

  public static final String OptionalAttendees = "OptionalAttendees";

  public static final String Organizer = "Organizer";

  public static final String Recipients = "Recipients";

  public static final String RecurrenceState = "RecurrenceState";

  public static final String ReminderMinutesBeforeStart = "ReminderMinutesBeforeStart";

  public static final String ReminderOverrideDefault = "ReminderOverrideDefault";

  public static final String ReminderPlaySound = "ReminderPlaySound";

  public static final String ReminderSet = "ReminderSet";

  public static final String ReminderSoundFile = "ReminderSoundFile";

  public static final String ReplyTime = "ReplyTime";

  public static final String RequiredAttendees = "RequiredAttendees";

  public static final String Resources = "Resources";

  public static final String ResponseRequested = "ResponseRequested";

  public static final String ResponseStatus = "ResponseStatus";

  public static final String Sensitivity = "Sensitivity";

  public static final String Size = "Size";

  public static final String StartDate = "StartDate";

  public static final String Subject = "Subject";

  /**
   * Cached parse results; null marks a missing text value and is bound as SQL NULL.
   */
  private String m_subject = null;

  /**
   * Handed unchanged to new Timestamp(long); -1 means unset and is bound as NULL, and the same
   * holds for m_endDate.
   */
  private long m_startDate = -1;

  private long m_endDate = -1;

  private String m_location = null;
  
  /**
   * Bound as NULL while it holds -1, its initial value, and parseVCalendar does not assign it.
   */
  private int m_importance = -1;

  /**
   * Wraps a stored row: the base constructor takes the id from column 1 and the raw content from
   * column 3, while the event fields stay unset until a parse.
   */
  public EventItem(ResultSet resultSet, JDBCDataFolderConnection dataFolderConnection) throws SQLException {
    super(resultSet, dataFolderConnection);
  }

  /**
   * New element with no id; the first setContent inserts it and assigns an id.
   */
  public EventItem(JDBCDataFolderConnection dataFolderConnection) {
    super(dataFolderConnection);
  }

  protected PreparedStatement getInsertStatement(byte[] data) throws IOException, SQLException {
    PreparedStatement result = null;

    String tablename = ((JDBCDataFolder)getDataFolderConnection().getDataFolder()).getTableName();
    Connection connection = ((JDBCDataFolderConnection)getDataFolderConnection()).getConnection();

    // Parsing before any binding means a malformed payload throws IOException here, and setContent
    // answers by rolling back the Objects row it has already written. The MIME type is fixed
    // whatever content type the caller used.
    parseVCalendar(data, null, "text/x-vCalendar"); 

    // Column order must match the seven placeholders: ObjectID and LoginID first, then the five
    // event columns bound at indexes 3 to 7.
    String sql = "INSERT INTO " + tablename
      + " (" + "ObjectID"
      + "," + "LoginID"
      + "," + EventItem.Subject 
      + "," + EventItem.StartDate 
      + "," + EventItem.EndDate 
      + "," + EventItem.Location 
      + "," + EventItem.Importance 
      + " ) VALUES (?, ?, ?, ?, ?, ?, ?)";

    result = connection.prepareStatement(sql);
    
    // id already holds the new value, because setContent assigns it after the Objects insert and
    // before asking for this statement.
    result.setString(  1, id);
    result.setString(  2, ((JDBCDataFolderConnection)getDataFolderConnection()).getUsername());
    
    if (m_subject == null) {
      result.setNull(  3, Types.VARCHAR);
    } else {
      result.setString( 3, m_subject);
    }
    
    // Example: a DTSTART parsed to 0 is stored as the epoch instant, while a missing DTSTART
    // leaves -1 and a NULL column.
    if (m_startDate == -1) {
      result.setNull(  4, Types.TIMESTAMP);
    } else {
      result.setTimestamp(  4, new Timestamp(m_startDate) );
    }
    
    if (m_endDate == -1) {
      result.setNull(  5, Types.TIMESTAMP);
    } else {
      result.setTimestamp(  5, new Timestamp(m_endDate) );
    }
    
    if (m_location == null) {
    	result.setNull(  6, Types.VARCHAR);
    } else {
    	result.setString( 6, m_location);
    }
    
    if (m_importance == -1) {
    	result.setNull(  7, Types.INTEGER);
    } else {
    	result.setInt( 7, m_importance);
    }
    
    // The caller owns the statement: setContent executes it and closes it in its finally block.
    return (result);
  }

  protected PreparedStatement getUpdateStatement(byte[] data) throws IOException, SQLException {
    PreparedStatement result = null;

    String tablename = ((JDBCDataFolder)getDataFolderConnection().getDataFolder()).getTableName();
    Connection connection = ((JDBCDataFolderConnection)getDataFolderConnection()).getConnection();

    parseVCalendar(data, null, "text/x-vCalendar");
    
    // SET values take indexes 1 to 5, and the row is picked by ObjectID and LoginID at 6 and 7, so
    // a row stored under another login is not changed. setContent ignores the update count, so a
    // missing events row is not reported.
    String sql = "UPDATE " + tablename 
      + " SET " + EventItem.Subject + " = ?," 
      + EventItem.StartDate + "= ?," 
      + EventItem.EndDate + "= ?," 
      + EventItem.Location + "= ?,"
      + EventItem.Importance + "= ?"
      + " WHERE " + "ObjectID" + " = ?"
      + " AND " 
      + "LoginID" 
      + "= ?";

    result = connection.prepareStatement(sql);
    
    if (m_subject == null) {
      result.setNull(  1, Types.VARCHAR);
    } else {
      result.setString( 1, m_subject);
    }
    
    if (m_startDate == -1) {
      result.setNull(  2, Types.TIMESTAMP);
    } else {
      result.setTimestamp(  2, new Timestamp(m_startDate) );
    }
    
    if (m_endDate == -1) {
      result.setNull(  3, Types.TIMESTAMP);
    } else {
      result.setTimestamp(  3, new Timestamp(m_endDate) );
    }
    
    if (m_location == null) {
    	result.setNull(  4, Types.VARCHAR);
    } else {
    	result.setString( 4, m_location);
    }
    
    if (m_importance == -1) {
    	result.setNull(  5, Types.INTEGER);
    } else {
    	result.setInt( 5, m_importance);
    }
    
    result.setString( 6, id);
    result.setString( 7, ((JDBCDataFolderConnection)getDataFolderConnection()).getUsername());

    return (result);
  }

  // EventItem methods //
  private void parseVCalendar(byte[] data, String charset, String mimeType) throws IOException {
    // Reads only the first event of the calendar and ignores the rest. A missing property leaves
    // its field unchanged. Parse and read errors are thrown as IOException, so the caller builds
    // no statement.
    Calendar tmpCalendar = null;
    try {
      ByteArrayInputStream tmpStream = new ByteArrayInputStream(data);
      // A null charset leaves the choice to the parser; insert and update always pass null.
      if (charset == null) {
        tmpCalendar = CalendarBuilderFactory.getInstance().parse(tmpStream, mimeType);
      } else {
        tmpCalendar = CalendarBuilderFactory.getInstance().parse(tmpStream, charset, mimeType);
      }

      Event[] events = tmpCalendar.getEvents();
      if (events.length < 1) {
        return;
      }

      Event currentEvent = events[0];
      Property tmpProperty = currentEvent.getProperty("SUMMARY");
      if (tmpProperty != null) {
        m_subject = tmpProperty.getString();
      }

      tmpProperty = currentEvent.getProperty("DTSTART");
      if (tmpProperty != null) {
        m_startDate = tmpProperty.getDate();
      }

      tmpProperty = currentEvent.getProperty("DTEND");
      if (tmpProperty != null) {
        m_endDate = tmpProperty.getDate();
      }

      tmpProperty = currentEvent.getProperty("LOCATION");
      if (tmpProperty != null) {
        m_location = tmpProperty.getString();
      }
    } catch (PIMException pe) {
      throw new IOException("Invalid vCalendar data", pe);
    }
  }

}
