package com.calmezo.io.datastore.impl.simjdbc;

import com.soldetor.pim.Calendar;
import com.soldetor.pim.CalendarBuilderFactory;
import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.PropertyList;
import com.soldetor.pim.calendar.Event;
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

/**
 * This Class is responsible for connecting to Remote Events
 */
public class EventsFolderConnection extends JDBCDataFolderConnection
{
	private static final Log LOG = LogManager.getLog ("JDBC-EventsFolderConnection");

	/**
	 * Creates a new remote DataFolder Connection.
	 *
	 * @param dataFolder
	 * @param remoteDataStoreURI
	 * @param username
	 * @param password
	 */
	public EventsFolderConnection (DataFolder dataFolder, String remoteDataStoreURI, String username, String password)
	{
		super (dataFolder, remoteDataStoreURI, username, password);
	}

	/**
	 * Create an empty local DataElement that is a child of this
	 * DataFolder and register it with this connection.
	 */
	public DataElement createDataElement()
	{
		EventItem eventItem = new EventItem (this);
		// Registered before it is returned, so the connection tracks the element from creation.
		this.register (eventItem);
		return eventItem;
	}

	/**
	 * Constructs a DataElement that is a child of this DataFolderConnection
	 * without going to the backend Store.  The given local id is not used;
	 * an empty DataElement is created as by <code>createDataElement()</code>.
	 *
	 * @param localIdString
	 */
	public DataElement createDataElement (String localIdString)
	{
		//Most DataFolderConnection implementations may require a get call here
		return this.createDataElement();
	}

	/**
	 * Reads the ResultSet's current row, so the caller must position the cursor first.
	 */
	public JDBCDataElement createDataElementImpl (ResultSet resultSet) throws SQLException
	{
		return new EventItem (resultSet, this);
	}

	/**
	 * Constructs and returns an initialized <code>DataSetQuery</code>
	 * object used to search for contents of a folder that you have
	 * opened.  Only <code>FindDataElementQuery</code> is supported.
	 * <p>
	 * If the Query requires data elements to perform the operation
	 * (such as to perform a complex search against existing elements)
	 * set it using <code>setDataElement()</code> on the returned
	 * Query before attempting to use it.
	 *
	 * @param queryClass the class to use for the query
	 */
	public DataSetQuery createDataSetQuery (Class queryClass) throws IOException
	{
		// isAssignableFrom is true for DataSetQuery itself and for its supertypes such as Object.
		// Those get IllegalArgumentException with an empty message. Any other class except exactly
		// FindDataElementQuery, including its subclasses, gets OperationNotSupportedException.
		if (queryClass.isAssignableFrom (DataSetQuery.class))
			throw new java.lang.IllegalArgumentException ("");
		else if (queryClass != FindDataElementQuery.class)
			throw new OperationNotSupportedException ("Illegal query class: " + queryClass.getName());
		else
			return new FindEventQuery (this, this);
	}

	/**
	 * Builds WHERE fragments from the SUMMARY and LOCATION of the first event in the query's data
	 * element.
	 */
	private static class FindEventQuery extends JDBCFindDataElementQuery
	{
		private final EventsFolderConnection eventsFolderConnection;

		public FindEventQuery (EventsFolderConnection eventsFolderConnectionInstance, JDBCDataFolderConnection dataFolderConnection)
		{
			super (dataFolderConnection);
			eventsFolderConnection = eventsFolderConnectionInstance;
		}

		/**
		 * At least one criterion is required. getSearchCriteria can produce at most two.
		 */
		public int getMinSearchCriteria()
		{
			return 1;
		}

		protected java.util.List getSearchCriteria (Connection connection) throws IOException
		{
			try
			{
				JDBCDataStoreConnection dataStoreConnection = (JDBCDataStoreConnection)this.getDataFolderConnection().getDataFolder().getDataStoreConnection();
				DataElement dataElement = getDataElement();

				String charset = dataElement.getContentType().getCharset();
				String mimeType = dataElement.getContentType().getName();

				Calendar contactEntity = null;
				InputStream inStream = null;
				try
				{
					inStream = dataElement.getInputStream();
					// With no charset on the content type, the parse without a charset is used.
					if (charset == null)
						contactEntity = CalendarBuilderFactory.getInstance().parse (inStream, mimeType);
					else
						contactEntity = CalendarBuilderFactory.getInstance().parse (inStream, charset, mimeType);

					java.util.List searchCriteria = new java.util.ArrayList();

					Event[] vEvent = contactEntity.getEvents();
					// With no events in the calendar, the list returned is empty.
					if (vEvent.length < 1) return searchCriteria;

					Event dataObject = vEvent[0];

					PropertyList propertiesList = (PropertyList) dataObject;
					Property property = null;
					String propertyValue = null;

					//Get the summary
					property = propertiesList.getProperty ("SUMMARY");
					if (property != null)
					{
						propertyValue = property.getString();
						// Empty or null values add no criterion. An event with neither field
						// yields an empty list, below getMinSearchCriteria.
						if (propertyValue != null && propertyValue.length() > 0)
							searchCriteria.add (new StringBuffer().append ("Subject").append (" = '")
								.append (dataStoreConnection.escapeSQLString (connection, propertyValue)).append("'").toString());
					}

					//Get the location
					property = propertiesList.getProperty ("LOCATION");
					if (property != null)
					{
						propertyValue = property.getString();
						if (propertyValue != null && propertyValue.length() > 0)
							searchCriteria.add (new StringBuffer().append ("Location").append (" = '")
								.append (dataStoreConnection.escapeSQLString (connection, propertyValue)).append ("'").toString());
					}

					//TODO:  Add search criteria for other fields

					return searchCriteria;
				}
				catch (PIMException pe)
				{
					throw new DataFolderException ("Failed to parse Event object", pe);
				}
				finally
				{
					// A failure on close is ignored so that it cannot replace the returned list or
					// an exception already in flight.
					if (inStream != null) try { inStream.close(); } catch (IOException ignore) {}
				}
			}
			catch (SQLException sqle)
			{
				LOG.error ("Failed to escape query value", sqle);
				throw new DataFolderException ("Failed to escape query value", sqle);
			}
		}
	}

	public String getTableName()
	{
		return DatabaseTables.TABLE_EVENTS;
	}
}
