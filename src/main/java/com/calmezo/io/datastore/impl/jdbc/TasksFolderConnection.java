/*
 * Opens a JDBC folder over the tasks table and builds its elements and its one query type. New
 * elements are TaskItem objects registered with this connection, and rows read from the database
 * become TaskItem objects through createDataElementImpl. The find query parses the vCalendar
 * content of the element it is given. From the first to-do's SUMMARY it forms a single Subject
 * condition with the value escaped by the data store connection.
 */
package com.calmezo.io.datastore.impl.jdbc;

import com.soldetor.pim.Calendar;
import com.soldetor.pim.CalendarBuilderFactory;
import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.calendar.ToDo;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetQuery;
import com.calmezo.io.datastore.FindDataElementQuery;
import com.calmezo.io.datastore.OperationNotSupportedException;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TasksFolderConnection extends JDBCDataFolderConnection
{
   private static final Log LOG = LogManager.getLog("JDBC-EventsFolderConnection");
   
	public TasksFolderConnection( DataFolder dataFolder, String remoteDataStoreURI, String username, String password )
	{
		super(dataFolder, remoteDataStoreURI, username, password);
	}

	public String getTableName()
	{
		return DatabaseTables.TABLE_TASKS;
	}

	/**
	 * The new element is registered with this connection before it is returned.
	 */
	public DataElement createDataElement()
	{
		TaskItem res = new TaskItem( this );
		register( res );
		return res;
	}

	/**
	 * Creates a new DataElement within this DataFolder, and returns the same.
	 * The local id is ignored.
	 */
	public DataElement createDataElement( String localId )
	{
		return createDataElement();
	}

	public JDBCDataElement createDataElementImpl(ResultSet resultSet) throws SQLException {
		return new TaskItem( resultSet, this );
	}
	
	public DataSetQuery createDataSetQuery(Class queryClass) throws IOException
	{
		// isAssignableFrom is true for DataSetQuery itself and for any of its supertypes, so those
		// classes are rejected with an IllegalArgumentException that has an empty message.
		if (queryClass.isAssignableFrom( DataSetQuery.class ) )
	  {
	     throw new IllegalArgumentException("");
	  }

		// Only an exact match works; a subclass of FindDataElementQuery falls through to
		// OperationNotSupportedException.
		if (queryClass == FindDataElementQuery.class )
	  {
	     return new FindTaskQuery(this, this);
	  }

		throw new OperationNotSupportedException( "Illegal query class: " + queryClass.getName() );
	}
	
	private static class FindTaskQuery extends JDBCFindDataElementQuery {

		private final TasksFolderConnection folderConnection;

		public FindTaskQuery(TasksFolderConnection folderConnection, JDBCDataFolderConnection dataFolderConnection) {
			super(dataFolderConnection);
			this.folderConnection = folderConnection;
		}

		/**
		 * One criterion is the minimum; getSearchCriteria gives at most one, the Subject match.
		 */
		public int getMinSearchCriteria() {
		
			return 1;
		}

		/**
		 * Parses the element's content using its content type's charset and name, then returns a
		 * list holding either nothing or one SQL condition. It returns an empty list when there is
		 * no to-do or the SUMMARY is missing or empty. For example, a summary of Lunch gives
		 * "Subject = 'Lunch'".
		 */
		protected List getSearchCriteria( Connection connection ) throws IOException
		{
		   try
	      {
	         JDBCDataStoreConnection dataStoreConnection = (JDBCDataStoreConnection)getDataFolderConnection().getDataFolder().getDataStoreConnection();
	         DataElement dataElement = getDataElement();
	         String charset = dataElement.getContentType().getCharset();
	         String mime = dataElement.getContentType().getName();
	         Calendar res = null;
	         List items = null;

	         InputStream dataElementInputStream = null;
	         try
	         {
	            dataElementInputStream = dataElement.getInputStream();	         
	            // With no charset in the content type, the parse overload without a charset is
	            // used.
	            if( charset == null )
	               res = CalendarBuilderFactory.getInstance().parse( dataElementInputStream, mime );
	            else
	               res = CalendarBuilderFactory.getInstance().parse( dataElementInputStream, charset, mime );

	            items = new ArrayList();

	            ToDo tasks[] = res.getToDos();
	            if( tasks.length < 1 )
	               // nothing to do
	               return items;

	            ToDo task = tasks[ 0 ];
	            Property prop = task.getProperty( "SUMMARY" );
	            if( prop != null )
	            {
	            	String subject  = prop.getString();
	            	if (subject != null && subject.length() > 0)
	            	{
	            		// The subject goes through escapeSQLString before it is placed between the
	            		// quotes, because it is written into the SQL text and not bound as a
	            		// parameter.
	            		items.add( new StringBuffer().append( "Subject = '" ).append( dataStoreConnection.escapeSQLString( connection, subject )).append( "'" ).toString() );
	            	}
	            }
	         }
	         catch( PIMException pe )
	         {
	            // Parse failures are rethrown as DataFolderException with the cause kept; the
	            // finally block still closes the stream.
	            throw new DataFolderException( "Failed to parse Calendar object", pe );
	         }
	         finally
	         {
	            if (dataElementInputStream != null)
	            {
	               try
	               {
	                  // A failure while closing is ignored, so it cannot hide the result or the
	                  // exception already on its way out.
	                  dataElementInputStream.close();
	               }
	               catch (IOException ignore)
	               {
	               }
	            }
	         }
	         return items;
	      }
	      catch (SQLException sqle)
	      {
	         // An SQLException here can only come from escaping the subject; it is logged and
	         // rethrown as DataFolderException.
	         LOG.error("Failed to escape query value", sqle);
	         throw new DataFolderException("Failed to escape query value", sqle );
	      }
	   }
	   
	}
}
