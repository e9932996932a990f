/*
 * Supplies the notes table to the JDBC folder layer, creating NoteItem elements either fresh or
 * from a database row. Queries are built through createDataSetQuery, which only serves
 * FindDataElementQuery by returning a FindNoteQuery. That nested query turns the target element's
 * content stream into a single Subject equality criterion, escaped through the store's JDBC
 * connection.
 */
package com.calmezo.io.datastore.impl.simjdbc;

import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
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

/**
 * This is the implementation of the DataFolder for storing 
 * notes. It handles SQL commands specific for notes.
 */
public class NotesFolderConnection extends JDBCDataFolderConnection
{
	private final static Log LOG = LogManager.getLog("JDBC-EventsFolderConnection");

	public NotesFolderConnection(DataFolder parent,
			String folderUri,
			String username,
			String password)
	{
		super(parent, folderUri, username, password);
	}

	public String getTableName()
	{
		return DatabaseTables.TABLE_NOTES;
	}

	public DataElement createDataElement()
	{
		NoteItem dataElement = new NoteItem(this);
		register(dataElement);
		return dataElement;
	}

	public DataElement createDataElement(String localId)
	{
		return createDataElement();
	}

	/**
	 * Wraps the row the result set currently points at in a NoteItem bound to this connection.
	 */
	public JDBCDataElement createDataElementImpl(ResultSet resultSet) throws SQLException
	{
		return new NoteItem(resultSet, this);
	}
	
	public DataSetQuery createDataSetQuery(Class queryClass)
			throws IOException
	{
		// DataSetQuery itself, or any class it is assignable to such as Object, is rejected here
		// before the exact-match check.
		if (queryClass.isAssignableFrom(DataSetQuery.class))
		{
			throw new IllegalArgumentException("");
		}
		    
		// Only the exact FindDataElementQuery class matches; its subclasses fall through to
		// OperationNotSupportedException.
		if (queryClass == FindDataElementQuery.class)
		{
		    return new FindNoteQuery(this, this);
		}
		    
		throw new OperationNotSupportedException("Illegal query class: " + queryClass.getName());
	}

	private static class FindNoteQuery extends JDBCFindDataElementQuery
	{
		private final NotesFolderConnection notesFolderConnection;

		public FindNoteQuery(NotesFolderConnection notesFolderConnection,
				JDBCDataFolderConnection dataFolderConnection)
		{
			super(dataFolderConnection);
			this.notesFolderConnection = notesFolderConnection;
		}

		/**
		 * Returns 1, matching the single Subject criterion getSearchCriteria can produce.
		 */
		public int getMinSearchCriteria()
		{
			return 1;
		}

		protected List getSearchCriteria(Connection connection) 
		throws	IOException
		{
			JDBCDataStoreConnection dataStoreConnection = (JDBCDataStoreConnection) getDataFolderConnection().getDataFolder().getDataStoreConnection();
			DataElement dataElement = getDataElement();
			
			String charset = dataElement.getContentType().getCharset();
			String type = dataElement.getContentType().getName();

			InputStream is = null;			
			List searchCriteria = new ArrayList();
			try
			{
				is = dataElement.getInputStream();
				// As many bytes as available() reports are read, each cast to one char; a 5-byte
				// stream gives a 5-char subject.
				int len = is.available();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < len; i++)
				{
					int ch = is.read();
					sb.append((char) ch);
				}
				String value = sb.toString();
				// Empty content adds no criterion, so an empty list is returned.
				if (value != null && value.length() > 0)
				{
					// The content is escaped by the store connection before being placed inside
					// the quoted SQL literal.
					searchCriteria.add("Subject = '" + dataStoreConnection.escapeSQLString(connection, value) + "'");
				}
			}
			catch (Exception e) {}
			finally
			{
				if (is != null)
				{
					try { is.close(); } catch (IOException ioe) {}
				}
			}

			return searchCriteria;
		}
	}
}
