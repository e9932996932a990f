/*
 * Serves the email folder of the JDBC datastore: it names the table behind email items, builds
 * EmailItem objects either empty or from a result row, and hands out a find query. That query
 * turns the content of a sample element into a Subject match, returned as an SQL condition string.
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

public class EmailFolderConnection extends JDBCDataFolderConnection
{
	private static final Log LOG = LogManager.getLog("JDBC-EventsFolderConnection");
    
	public EmailFolderConnection(
		DataFolder dataFolder,
        String remoteDataStoreURI,
        String username, String password) 
    {
		super(dataFolder, remoteDataStoreURI, username, password);
	}

    public String getTableName()
    {
        return DatabaseTables.TABLE_EMAIL;
    }

    /**
     * Registers the new item with this connection before returning it; each call yields a fresh,
     * empty item.
     */
    public DataElement createDataElement()
    {
    	EmailItem dataElement = new EmailItem(this);
    	this.register(dataElement);
    	return dataElement;
    }

    /**
     * The local ID is ignored, so this behaves exactly like the no-argument form and registers a
     * new item.
     */
    public DataElement createDataElement(String localId)
    {
        return this.createDataElement();
    }

    /**
     * Builds an item from the result set's current row; SQL errors propagate to the caller.
     */
    public JDBCDataElement createDataElementImpl(ResultSet rs)
    throws SQLException
    {
        return new EmailItem(rs, this);
    }

    /**
     * A queryClass equal to DataSetQuery or to one of its supertypes, such as Object, fails with
     * IllegalArgumentException. FindDataElementQuery itself, matched by exact class, gets a
     * FindEmailQuery. Anything else, including subclasses of FindDataElementQuery, gets
     * OperationNotSupportedException.
     */
    public DataSetQuery createDataSetQuery(Class queryClass)
    throws IOException
    {
        if (queryClass.isAssignableFrom(DataSetQuery.class))
        {
            throw new IllegalArgumentException("");
        }
        else if (FindDataElementQuery.class.equals(queryClass))
        {
            // The same connection is passed both as the typed email connection and as the generic
            // folder connection the superclass expects.
            return new FindEmailQuery(this, this);
        }
        else
        {
            throw new OperationNotSupportedException("Illegal query class: " + queryClass.getName());
        }
    }

    private static class FindEmailQuery extends JDBCFindDataElementQuery
    {
        private final EmailFolderConnection emailFolderConnection;

        public FindEmailQuery(EmailFolderConnection emailFolderConnection, JDBCDataFolderConnection dataFolderConnection)
        {
            super(dataFolderConnection);
            this.emailFolderConnection = emailFolderConnection;
        }

        /**
         * Reports that at least one search criterion is required.
         */
        public int getMinSearchCriteria()
        {
            return 1;
        }

        /**
         * Builds at most one condition, Subject = '<escaped text>', from the sample element's
         * content. Empty content, or any exception while reading or escaping, leaves the list
         * empty, so the caller receives no criteria rather than an error.
         */
        protected List getSearchCriteria(Connection connection)
        throws IOException
        {
            JDBCDataStoreConnection dataStoreConnection = (JDBCDataStoreConnection) this.getDataFolderConnection().getDataFolder().getDataStoreConnection();

            DataElement dataElement = this.getDataElement();

            dataElement.getContentType().getCharset();
            dataElement.getContentType().getName();

            InputStream inputStream = null;
            List searchCriteria = new ArrayList();
            try
            {
                inputStream = dataElement.getInputStream();
                // Reads only available() bytes, which may be fewer than the whole stream. The
                // bytes are decoded as UTF-8 text.
                int n = inputStream.available();
                byte[] bytes = new byte[n];
                for (int i = 0; i < n; i++)
                {
                    bytes[i] = (byte)inputStream.read();
                }
                String subject = new String(bytes, "UTF-8");

                if (subject != null && subject.length() > 0)
                {
                    // The datastore connection escapes the text for the current JDBC connection
                    // before it is quoted into the condition.
                    searchCriteria.add("Subject"
                        + " = '" + dataStoreConnection.escapeSQLString(connection, subject)
                        + "'");
                }
            }
            catch (Exception ex)
            {
                // Ignore
            }
            finally
            {
                // The stream is closed whether reading succeeded or not; a failure to close is
                // ignored and does not affect the returned list.
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException ex)
                    {
                        // Ignore...
                    }
                }
            }

            return searchCriteria;
        }
    }
}
