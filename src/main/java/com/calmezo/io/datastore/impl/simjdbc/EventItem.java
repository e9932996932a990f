/*
 * Stores one vCalendar event as a row of a JDBC table. getInsertStatement and getUpdateStatement
 * each start by running parseVCalendar over the raw bytes. That parse copies the first event's
 * SUMMARY, DTSTART, DTEND, LOCATION, PRIORITY, DESCRIPTION, CLASS, CATEGORIES, DALARM and AALARM
 * into instance fields. The builders then bind those fields into a prepared INSERT or UPDATE on
 * the folder's table, turning a null or -1 field into SQL NULL. The row is keyed by the element id
 * plus the connection's username, and because parsing writes shared instance state, each statement
 * reflects every parse run on this object so far.
 */
package com.calmezo.io.datastore.impl.simjdbc;

import com.soldetor.pim.Calendar;
import com.soldetor.pim.CalendarBuilderFactory;
import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.PropertyList;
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

/**
 * Identity comes from the inherited id field, which both builders bind as ObjectID.
 */
public class EventItem extends JDBCDataElement
{
	private static final Log LOG = LogManager.getLog ("JDBC-EventItem");

	/**
	 * Several constants are also written verbatim as column names into the SQL below, so changing
	 * a value retargets that column; the ten used are Subject, StartDate, EndDate, Location,
	 * Importance, Description, Classification, Categories, DAlarm and AAlarm.
	 */
	public static final String AllDayEvent				= "AllDayEvent";
	public static final String BillingInformation		= "BillingInformation";
	public static final String Body						= "Body";
	public static final String BusyStatus				= "BusyStatus";
	public static final String Companies				= "Companies";
	public static final String CreationTime				= "CreationTime";
	public static final String Duration					= "Duration";
	public static final String EndDate					= "EndDate";
	public static final String GetRecurrencePattern		= "GetRecurrencePattern";
	public static final String ClearRecurrencePattern	= "ClearRecurrencePattern";
	public static final String Importance				= "Importance";
	public static final String IsOnlineMeeting			= "IsOnlineMeeting";
	public static final String IsRecurring				= "IsRecurring";
	public static final String LastModificationTime		= "LastModificationTime";
	public static final String MeetingStatus			= "MeetingStatus";
	public static final String MessageClass				= "MessageClass";
	public static final String Mileage					= "Mileage";
	public static final String Recipients				= "Recipients";
	public static final String RecurrenceState			= "RecurrenceState";
	public static final String ReminderMinutesBeforeStart	= "ReminderMinutesBeforeStart";
	public static final String ReminderOverrideDefault	= "ReminderOverrideDefault";
	public static final String ReminderPlaySound		= "ReminderPlaySound";
	public static final String ReminderSet				= "ReminderSet";
	public static final String ReminderSoundFile		= "ReminderSoundFile";
	public static final String ReplyTime				= "ReplyTime";
	public static final String RequiredAttendees		= "RequiredAttendees";
	public static final String Resources				= "Resources";
	public static final String ResponseRequested		= "ResponseRequested";
	public static final String ResponseStatus			= "ResponseStatus";
	public static final String Sensitivity				= "Sensitivity";
	public static final String Size						= "Size";
	public static final String Location					= "Location";
	public static final String StartDate				= "StartDate";
	public static final String Subject					= "Subject";
	public static final String Description				= "Description";
	public static final String Classification			= "Classification";
	public static final String Categories				= "Categories";
	public static final String DAlarm					= "DAlarm";
	public static final String AAlarm					= "AAlarm";
	//DALARM --> alarm date.  there's another one:  AALARM --> alarm date (advance)

	private String	m_subject			= null;
	/**
	 * Dates are epoch milliseconds as taken by new Timestamp(long). The value -1 means absent, so
	 * a parsed date of exactly -1 ms would be stored as NULL.
	 */
	private long	m_startDate			= -1;
	private long	m_endDate			= -1;
	private String	m_location			= null;
	/**
	 * The value -1 means no PRIORITY was parsed, so a parsed priority of -1 is stored as NULL too.
	 */
	private int		m_importance		= -1;
	private String	m_description		= null;
	private String	m_classification	= null;
	private String	m_categories		= null;
	private long	m_dAlarm			= -1;
	private long	m_aAlarm			= -1;
	//TODO: Support other fields here

	/**
	 * Constructs a DataElement from the current row of
	 * <code>resultSet</code> as a child of the parent folder
	 * specified by <code>dataFolderConnection</code>.
	 *
	 * @param resultSet
	 * @param dataFolderConnection
	 */
	public EventItem (ResultSet resultSet, JDBCDataFolderConnection dataFolderConnection) throws SQLException
	{
		// The event fields stay at their null or -1 defaults until one of the statement builders
		// parses data.
		super (resultSet, dataFolderConnection);
	}

	/**
	 * Constructs a new DataElement that will be created in
	 * the specified parent folder
	 *
	 * @param dataFolderConnection
	 */
	public EventItem (JDBCDataFolderConnection dataFolderConnection)
	{
		// The element is not yet in the table; getInsertStatement supplies its row.
		super (dataFolderConnection);
	}

	/**
	 * The data is parsed before preparing, so malformed vCalendar input throws before any
	 * statement exists. The statement is returned without being executed.
	 */
	protected PreparedStatement getInsertStatement (byte[] data) throws IOException, SQLException
	{
		PreparedStatement pStatement = null;

		// The table name is concatenated into the SQL text rather than bound, because JDBC
		// parameters cannot stand for identifiers. The cast throws ClassCastException if the
		// folder is not a JDBCDataFolder.
		String tableName = ((JDBCDataFolder)getDataFolderConnection().getDataFolder()).getTableName();
		Connection connection = ((JDBCDataFolderConnection)getDataFolderConnection()).getConnection();

		//Parse the contents of the vEvent object
		parseVCalendar (data, null, "text/x-vCalendar");

		//Construct the INSERT statement with as many columns as we care about
		pStatement = connection.prepareStatement (
			new StringBuffer ()
				.append ("INSERT INTO ").append (tableName)
				.append (" (").append ("ObjectID")
				.append (",").append ("LoginID")
				.append (",").append (Subject)
				.append (",").append (StartDate)
				.append (",").append (EndDate)
				.append (",").append (Location)
				.append (",").append (Importance)
				.append (",").append (Description)
				.append (",").append (Classification)
				.append (",").append (Categories)
				.append (",").append (DAlarm)
				.append (",").append (AAlarm)
				.append (" )")
			.append (" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
		.toString());

		//Set the Object ID and Login ID
		pStatement.setString (1, this.id);
		// LoginID is the connection's username, which separates rows per login. Positions 1 and 2
		// match the first two listed columns, and 3 to 12 follow the column order from Subject to
		// AAlarm.
		pStatement.setString (2, ((JDBCDataFolderConnection)getDataFolderConnection()).getUsername());

		//Set any fields that have been parsed from the incoming vEvent
		if (m_subject == null)
			pStatement.setNull (3, Types.VARCHAR);
		else
			pStatement.setString (3, m_subject);

		// Every optional field follows the same rule: a sentinel binds setNull with the column's
		// SQL type, otherwise the value is bound. For example, m_startDate of 0 binds the epoch
		// timestamp, while -1 binds NULL.
		if (m_startDate == -1)
			pStatement.setNull (4, Types.TIMESTAMP);
		else
			pStatement.setTimestamp (4, new Timestamp (m_startDate));

		if (m_endDate == -1)
			pStatement.setNull (5, Types.TIMESTAMP);
		else
			pStatement.setTimestamp (5, new Timestamp (m_endDate));

		if (m_location == null)
			pStatement.setNull (6, Types.VARCHAR);
		else
			pStatement.setString (6, m_location);

		// The priority is bound exactly as parsed, so PRIORITY "2" stores 2.
		if (m_importance == -1)
			pStatement.setNull (7, Types.INTEGER);
		else
			pStatement.setInt (7, m_importance);

		if (m_description == null)
			pStatement.setNull (8, Types.VARCHAR);
		else
			pStatement.setString (8, m_description);

		if (m_classification == null)
			pStatement.setNull (9, Types.VARCHAR);
		else
			pStatement.setString (9, m_classification);

		if (m_categories == null)
			pStatement.setNull (10, Types.VARCHAR);
		else
			pStatement.setString (10, m_categories);

		if (m_dAlarm == -1)
			pStatement.setNull (11, Types.TIMESTAMP);
		else
			pStatement.setTimestamp (11, new Timestamp (m_dAlarm));

		if (m_aAlarm == -1)
			pStatement.setNull (12, Types.TIMESTAMP);
		else
			pStatement.setTimestamp (12, new Timestamp (m_aAlarm));

		//TODO:  Add support for other fields

		return pStatement;
	}

	/**
	 * This uses the same parse-then-bind sequence as the insert, but the ten fields take positions
	 * 1 to 10 and the key takes 11 and 12, because the WHERE clause comes last in the SQL text.
	 */
	protected PreparedStatement getUpdateStatement (byte[] data) throws IOException, SQLException
	{
		PreparedStatement pStatement = null;

		String tableName = ((JDBCDataFolder)getDataFolderConnection().getDataFolder()).getTableName();
		Connection connection = ((JDBCDataFolderConnection)getDataFolderConnection()).getConnection();

		//Parse the contents of the vEvent object
		parseVCalendar (data, null, "text/x-vCalendar");

		//Construct the UPDATE statement with as many columns as we care about
		pStatement = connection.prepareStatement (
			new StringBuffer ()
				.append ("UPDATE ").append (tableName)
				.append (" SET ").append (Subject).append (" = ?,").append (StartDate).append ("= ?,").append (EndDate).append ("= ?,")
				.append (Location).append ("= ?,").append (Importance).append ("= ?,").append (Description).append ("= ?,")
				.append (Classification).append ("= ?,").append (Categories).append ("= ?,").append (DAlarm).append ("= ?,")
				.append (AAlarm).append ("= ?")
				.append (" WHERE ").append ("ObjectID").append (" = ?").append (" AND ").append ("LoginID").append ("= ?")
			.toString());

		//Set the Object ID and Login ID
		pStatement.setString (11, this.id);
		// Matching on both ObjectID and LoginID means a row with the same id under another login
		// is left alone, and a missing row updates zero rows. Every SET column is overwritten, so
		// a property absent from the new data writes NULL unless an earlier parse on this object
		// left a value.
		pStatement.setString (12, ((JDBCDataFolderConnection)getDataFolderConnection()).getUsername());

		//Set any fields that have been parsed from the incoming vEvent
		if (m_subject == null)
			pStatement.setNull (1, Types.VARCHAR);
		else
			pStatement.setString (1, m_subject);

		// The bindings mirror the insert shifted down by two positions; for example, the start
		// date is parameter 4 in the insert but 2 here.
		if (m_startDate == -1)
			pStatement.setNull (2, Types.TIMESTAMP);
		else
			pStatement.setTimestamp (2, new Timestamp (m_startDate));

		if (m_endDate == -1)
			pStatement.setNull (3, Types.TIMESTAMP);
		else
			pStatement.setTimestamp (3, new Timestamp (m_endDate));

		if (m_location == null)
			pStatement.setNull (4, Types.VARCHAR);
		else
			pStatement.setString (4, m_location);

		if (m_importance == -1)
			pStatement.setNull (5, Types.INTEGER);
		else
			pStatement.setInt (5, m_importance);

		if (m_description == null)
			pStatement.setNull (6, Types.VARCHAR);
		else
			pStatement.setString (6, m_description);

		if (m_classification == null)
			pStatement.setNull (7, Types.VARCHAR);
		else
			pStatement.setString (7, m_classification);

		if (m_categories == null)
			pStatement.setNull (8, Types.VARCHAR);
		else
			pStatement.setString (8, m_categories);

		if (m_dAlarm == -1)
			pStatement.setNull (9, Types.TIMESTAMP);
		else
			pStatement.setTimestamp (9, new Timestamp (m_dAlarm));

		if (m_aAlarm == -1)
			pStatement.setNull (10, Types.TIMESTAMP);
		else
			pStatement.setTimestamp (10, new Timestamp (m_aAlarm));

		//TODO:  Add support for other fields

		return pStatement;
	}

	/**
	 * Only the first event is read. With no events the fields keep whatever values they already
	 * had. A PIMException or IOException is thrown as an IOException, so no insert or update is
	 * built.
	 */
	private void parseVCalendar (byte[] data, String charset, String mimeType) throws IOException
	{
		Calendar calendar = null;

		try
		{
			ByteArrayInputStream inStream = new ByteArrayInputStream (data);
			// Both callers pass a null charset and text/x-vCalendar, so only the two-argument
			// parse runs from this class.
			if (charset == null)
				calendar = CalendarBuilderFactory.getInstance().parse (inStream, mimeType);
			else
                calendar = CalendarBuilderFactory.getInstance().parse (inStream, charset, mimeType);

			Event _vEvent[] = calendar.getEvents();
			if ( _vEvent.length < 1 )
				return;

			Event dataObject = _vEvent [0];

			// Properties are read through the event's PropertyList view. A null from getProperty
			// leaves the matching field unchanged, which is how the checks below skip missing
			// properties.
			PropertyList props = (PropertyList) dataObject;

			Property prop = null;

			//Get the subject
			prop = props.getProperty ("SUMMARY");
			if (prop != null)
				m_subject = prop.getString();

			//Get the start date and time
			prop = props.getProperty ("DTSTART");
			if (prop != null)
				m_startDate = prop.getDate();

			//Get the end date and time
			prop = props.getProperty ("DTEND");
			if (prop != null)
				m_endDate = prop.getDate();

			//Get the location
			prop = props.getProperty ("LOCATION");
			if (prop != null)
				m_location = prop.getString();

			//Get the importance
			if (calendar.getEvents()[0].getProperty ("PRIORITY") != null)
			{
				//Parse priority
				Property propPriority = calendar.getEvents()[0].getProperty ("PRIORITY");
				String priorityString = propPriority.getString();
				// PRIORITY text must be a plain decimal integer: "3" gives 3, but " 3" or "high"
				// makes Integer.parseInt throw NumberFormatException. That exception is unchecked
				// and passes the PIMException catch below unwrapped.
				m_importance = Integer.parseInt (priorityString);
			}

			//Get the description
			if (calendar.getEvents()[0].getProperty ("DESCRIPTION") != null)
			{
				Property propPriority = calendar.getEvents()[0].getProperty ("DESCRIPTION");
				m_description = propPriority.getString();
			}

			//Get the classification
			if (calendar.getEvents()[0].getProperty ("CLASS") != null)
			{
				Property propPriority = calendar.getEvents()[0].getProperty ("CLASS");
				m_classification = propPriority.getString();
			}

			//Get the categories
			if (calendar.getEvents()[0].getProperty ("CATEGORIES") != null)
			{
				Property propPriority = calendar.getEvents()[0].getProperty ("CATEGORIES");
				m_categories = propPriority.getString();
			}

			//Get the date for the alarm
			if (calendar.getEvents()[0].getProperty ("DALARM") != null)
			{
				Property propPriority = calendar.getEvents()[0].getProperty ("DALARM");
				// DALARM and AALARM are read with getDate, like DTSTART, so they are stored as
				// timestamps.
				m_dAlarm = propPriority.getDate();
			}

			//Get the date for the advance alarm
			if (calendar.getEvents()[0].getProperty ("AALARM") != null)
			{
				Property propPriority = calendar.getEvents()[0].getProperty ("AALARM");
				m_aAlarm = propPriority.getDate();
			}


		}
		catch (PIMException pe)
		{
			// The PIMException is kept as the cause so the parser's message survives, while
			// callers deal only with IOException.
			throw new IOException ("Invalid vCalendar data", pe);
		}

	}

}
