/*
 * Stores a task as a row whose columns are filled from the first to-do of a vCalendar payload.
 * getInsertStatement and getUpdateStatement both call parseVCalendar first, which fills the shared
 * m_ fields and the failure flag. They then bind those fields, turning the -1 and null markers
 * into SQL NULL. Status text is converted by the jdbc package's TaskItem.toStatus, and rows are
 * matched by ObjectID together with the connection's user name in LoginID.
 */
package com.calmezo.io.datastore.impl.simjdbc;

import com.soldetor.pim.Calendar;
import com.soldetor.pim.CalendarBuilderFactory;
import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.calendar.ToDo;
import com.calmezo.io.datastore.DataFolderConnection;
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

public class TaskItem extends JDBCDataElement {

   private static final Log LOG = LogManager.getLog("TaskItem");
	
	/**
	 * Creates a new instance of a TaskItem in the given DataFolder, using data from the given ResultSet
	 */
	public TaskItem(ResultSet resultSet, JDBCDataFolderConnection dataFolderConnection) throws SQLException
	{
		super(resultSet, dataFolderConnection);
	}

	/**
	 * Constructor used to create a NEW data element. 
	 */
	public TaskItem(DataFolderConnection dataFolderConnection)
	{
		super(dataFolderConnection);
	}

	/**
	 * Builds, without running it, a seven-column INSERT for this element's id and user.
	 */
	protected PreparedStatement getInsertStatement(byte[] data) throws IOException, SQLException {
		PreparedStatement statement = null;
		
		String tablename = ((JDBCDataFolder)getDataFolderConnection().getDataFolder()).getTableName();
	      Connection connection = ((JDBCDataFolderConnection)getDataFolderConnection()).getConnection();
	      // This must run before any binding, because it fills the m_ fields that the parameters
	      // below read. A parse error ends here with an IOException, so no statement is built
	      // from the fields.
	      parseVCalendar( data, null, "text/x-vCalendar" );
	      if (m_parseFailed)
	         throw new IOException( "Task data could not be parsed" );
	      // The placeholders follow the column list: ObjectID, LoginID, Subject, DueDate,
	      // StartDate, Importance, Status.
	      statement = connection.prepareStatement(
	        new StringBuffer()
	        .append( "INSERT INTO " ).append( tablename ).append( " (" )
	        .append( "ObjectID" ).append( "," )
	        .append( "LoginID" ).append( "," )
	        .append( TaskItem.Subject ).append( "," )
	        .append( TaskItem.DueDate ).append( "," )
	        .append( TaskItem.StartDate ).append( "," )
	        .append( TaskItem.Importance ).append( "," )
	        .append( TaskItem.Status ).append(" )" )
	        .append( " VALUES (?, ?, ?, ?, ?, ?, ?)" ).toString() );

	      statement.setString( 1, id );
	      // LoginID is the connection's user name, which the update later matches on.
	      statement.setString( 2, ((JDBCDataFolderConnection)getDataFolderConnection()).getUsername() );
	      if (m_subject  == null)
	      {
	         // A to-do without SUMMARY stores NULL rather than an empty string.
	         statement.setNull( 3, Types.VARCHAR );
	      }
	      else
	      {
	         statement.setString( 3, m_subject );
	      }

	      if (m_dueDate  == -1)
	      {
	         // -1 marks a missing date, so a to-do without DUE stores NULL; otherwise the
	         // milliseconds become a Timestamp.
	         statement.setNull( 4, Types.TIMESTAMP );
	      }
	      else
	      {
	         statement.setTimestamp( 4, new Timestamp( m_dueDate ) );
	      }

	      if (m_startDate  == -1)
	      {
	         statement.setNull( 5, Types.TIMESTAMP );
	      }
	      else
	      {
	         statement.setTimestamp( 5, new Timestamp( m_startDate ) );
	      }

	      if (m_importance  == -1)
	      {
	         // Importance stays -1 and stores NULL both when PRIORITY is absent and when it is not
	         // a whole number.
	         statement.setNull( 6, Types.INTEGER );
	      }
	      else
	      {
	         statement.setInt( 6, m_importance );
	      }

	      if (m_status  == -1)
	      {
	         statement.setNull( 7, Types.INTEGER );
	      }
	      else
	      {
	         statement.setInt( 7, m_status );
	      }
	      
		return statement;
	}

	
	/**
	 * Uses the same parse-then-bind order as the insert, with the five value columns first and the
	 * two key columns last.
	 */
	protected PreparedStatement getUpdateStatement(byte[] data) throws IOException, SQLException {
		PreparedStatement statement = null;
		
		   String tablename = ((JDBCDataFolder)getDataFolderConnection().getDataFolder()).getTableName();
		      Connection connection = ((JDBCDataFolderConnection)getDataFolderConnection()).getConnection();
		      parseVCalendar( data, null, "text/x-vCalendar" );
		      if (m_parseFailed)
		         throw new IOException( "Task data could not be parsed" );
		      // The WHERE clause needs both ObjectID and LoginID, so only this user's row with
		      // this id is changed, and a missing row changes nothing.
		      statement = connection.prepareStatement(
		        new StringBuffer()
		        .append( "UPDATE " ).append( tablename ).append( " SET " )
		        .append( TaskItem.Subject ).append( " = ?," )
		        .append( TaskItem.DueDate ).append( "= ?," )
		        .append( TaskItem.StartDate ).append( "= ?," )
		        .append( TaskItem.Importance ).append( "= ?," )
		        .append( TaskItem.Status ).append( "= ?" )
		        .append( " WHERE " ).append( "ObjectID" ).append( " = ?" )
		        .append( " AND " ).append( "LoginID" ).append( "= ?" ).toString() );

		      if (m_subject  == null)
		      {
		         statement.setNull( 1, Types.VARCHAR );
		      }
		      else
		      {
		         statement.setString( 1, m_subject );
		      }

		      if (m_dueDate  == -1)
		      {
		         statement.setNull( 2, Types.TIMESTAMP );
		      }
		      else
		      {
		         statement.setTimestamp( 2, new Timestamp( m_dueDate ) );
		      }

		      if (m_startDate  == -1)
		      {
		         statement.setNull( 3, Types.TIMESTAMP );
		      }
		      else
		      {
		         statement.setTimestamp( 3, new Timestamp( m_startDate ) );
		      }

		      if (m_importance  == -1)
		      {
		         statement.setNull( 4, Types.INTEGER );
		      }
		      else
		      {
		         statement.setInt( 4, m_importance );
		      }

		      if (m_status  == -1)
		      {
		         statement.setNull( 5, Types.INTEGER );
		      }
		      else
		      {
		         statement.setInt( 5, m_status );
		      }
		      
		      // Parameters 6 and 7 are the keys and come after the five SET values.
		      statement.setString( 6, id );
		      statement.setString( 7, ((JDBCDataFolderConnection)getDataFolderConnection()).getUsername() );
		return statement;
	}

	
	  /**
	   * Fills the m_ fields from the first to-do. Both callers pass a null charset, so only the
	   * two-argument parse is reached from this class.
	   */
	  private void parseVCalendar(byte[] data, String charset, String mimeType)
	   {
	      Calendar res = null;
	      // Only the failure flag is reset; each m_ field is overwritten only when its property is
	      // present.
	      m_parseFailed = false;

	      try
	      {
	         ByteArrayInputStream bis = new ByteArrayInputStream( data );
	         if( charset == null )
	            res = CalendarBuilderFactory.getInstance().parse( bis, mimeType );
	         else
	            res = CalendarBuilderFactory.getInstance().parse( bis, charset, mimeType );
	         ToDo tasks[] = res.getToDos();
	         // Data with no to-do is not a failure. The flag stays false and the fields keep their
	         // values, so a new item binds all five values as NULL.
	         if( tasks.length < 1 )
	            // nothing to do
	            return;

	         ToDo task = tasks[ 0 ];
	         Property prop = task.getProperty( "SUMMARY" );
	         if( prop != null )
	            m_subject  = prop.getString();

	         // The date is kept as a long and later bound as new Timestamp(value), that is, as
	         // milliseconds.
	         prop = task.getProperty( "DTSTART" );
	         if( prop != null )
	            m_startDate  = prop.getDate();

	         prop = task.getProperty( "DUE" );
	         if( prop != null )
	            m_dueDate  = prop.getDate();

	         prop = task.getProperty( "PRIORITY" );
	         if( prop != null )
	         {
	            try
	            {
	               // PRIORITY must be a plain integer such as "1". Text such as "high" is logged
	               // and leaves the importance as it was.
	               m_importance  = Integer.parseInt( prop.getString() );
	            }
	            catch( NumberFormatException e )
	            {
	               LOG.error("Invalid Number", e );
	            }
	         }

	         prop = task.getProperty( "STATUS" );
	         if( prop != null )
	            m_status  = com.calmezo.io.datastore.impl.jdbc.TaskItem.toStatus( prop.getString() );
	      }
	      catch( PIMException pe )
	      {
	         // Either failure sets the flag, which both statement builders turn into an
	         // IOException before any SQL is prepared.
	         m_parseFailed = true;
	         pe.printStackTrace();
	      }
	      catch( IOException ioe )
	      {
	         m_parseFailed = true;
	         ioe.printStackTrace();
	      }
	   }
	  
	private String m_subject = null;
   
	/**
	 * -1 marks a date that is not present; any other value is in milliseconds.
	 */
	private long m_dueDate = -1;
   
	private long m_startDate = -1;

	/**
	 * -1 marks no importance or status and is bound as SQL NULL.
	 */
	private int m_importance = -1;
	
	private int m_status = -1;

	/**
	 * Set by parseVCalendar and read right after it by both statement builders.
	 */
	private boolean m_parseFailed = false;

   /**
    * Column names of the five mapped fields, used in both SQL strings.
    */
   public static final String Subject = "Subject";
   
   public static final String DueDate = "DueDate";
   
   public static final String StartDate = "StartDate";

   public static final String Importance = "Importance";

   public static final String Status = "Status";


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
   public static final String TeamTask = "TeamTask";
   public static final String TotalWork = "TotalWork";

}
