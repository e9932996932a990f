/*
 * Connects a tasks data folder to a JDBC table and builds task items and a find query for it. New
 * items come from createDataElement, which registers each one with this connection, while rows
 * from a result set become items through createDataElementImpl. For lookups, the find query parses
 * the element's content as a calendar, takes the summary of its first to-do and turns it into one
 * escaped equality test on the Subject column. Parse and escape failures surface as
 * DataFolderException.
 */
package com.calmezo.io.datastore.impl.simjdbc;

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

public class TasksFolderConnection extends JDBCDataFolderConnection {
    private static final Log LOG = LogManager.getLog("JDBC-EventsFolderConnection");

    public TasksFolderConnection(final DataFolder dataFolder, final String remoteDataStoreURI, final String username, final String password) {
        super(dataFolder, remoteDataStoreURI, username, password);
    }

    public String getTableName() {
        return DatabaseTables.TABLE_TASKS;
    }

    public DataElement createDataElement() {
        final TaskItem dataElement = new TaskItem(this);
        // Registers the new item with this connection before handing it back.
        register(dataElement);
        return dataElement;
    }

    public DataElement createDataElement(final String localId) {
        // Returns the same new registered item as the no-argument form; localId is not read.
        return createDataElement();
    }

    /**
     * Wraps the current result set row in a task item bound to this connection.
     */
    public JDBCDataElement createDataElementImpl(ResultSet resultSet) throws SQLException {
        return new TaskItem(resultSet, this);
    }

    public DataSetQuery createDataSetQuery(final Class queryClass) throws IOException {
        // Rejects DataSetQuery itself, or any type it extends, with IllegalArgumentException; only
        // FindDataElementQuery gets a query, and any other class gets
        // OperationNotSupportedException.
        if (queryClass.isAssignableFrom(DataSetQuery.class)) throw new IllegalArgumentException("");
        if (queryClass == FindDataElementQuery.class) return new FindTaskQuery(this, this);
        throw new OperationNotSupportedException("Illegal query class: " + queryClass.getName());
    }


    private static class FindTaskQuery extends JDBCFindDataElementQuery {
        private final TasksFolderConnection tasksFolderConnection;

        public FindTaskQuery(final TasksFolderConnection tasksFolderConnection, final JDBCDataFolderConnection dataFolderConnection) {
            super(dataFolderConnection);
            this.tasksFolderConnection = tasksFolderConnection;
        }

        /**
         * Reports one as the smallest number of search criteria this query needs.
         */
        public int getMinSearchCriteria() {
            return 1;
        }

        protected List getSearchCriteria(Connection connection) throws IOException {
            try {
                // Build a list of search criteria in the form:
                //      Column = 'value'
                final JDBCDataStoreConnection dataStoreConnection = (JDBCDataStoreConnection) getDataFolderConnection().getDataFolder().getDataStoreConnection();
                final DataElement dataElement = getDataElement();
                // charset may be null, and that choice picks which parse overload is used below.
                final String charset = dataElement.getContentType().getCharset();
                final String mime = dataElement.getContentType().getName();
                com.soldetor.pim.Calendar calendar = null;
                InputStream dataElementInputStream = null;
                try {
                    dataElementInputStream = dataElement.getInputStream();
                    if (charset == null) calendar = CalendarBuilderFactory.getInstance().parse(dataElementInputStream, mime);
                                    else calendar = CalendarBuilderFactory.getInstance().parse(dataElementInputStream, charset, mime);

                    final List searchCriteria = new ArrayList();

                    final ToDo[] todos = calendar.getToDos();
                    // With no to-dos the list stays empty; when there are several, only the first
                    // one is used.
                    if (todos.length < 1) return searchCriteria;
                        final ToDo todo = todos[0];
                        final Property summaryProperty = todo.getProperty("SUMMARY");
                        if (summaryProperty != null) {
                            final String summary = summaryProperty.getString();
                            // A missing or empty summary adds nothing. For example, a summary of
                            // Buy milk yields Subject = 'Buy milk', with the value passed through
                            // the store connection's escapeSQLString for this JDBC connection.
                            if (summary != null && summary.length() > 0) searchCriteria.add("Subject = '" + dataStoreConnection.escapeSQLString(connection, summary) + "'");
                        }

                    return searchCriteria;
                } catch (PIMException pimException) {
                    throw new DataFolderException("Failed to parse Calendar object", pimException);
                } finally {
                    // Close errors are ignored so they do not replace the returned list or an
                    // exception already thrown.
                    if (dataElementInputStream != null) try { dataElementInputStream.close(); } catch (IOException ioException) {}
                }
            } catch (SQLException sqle) {
                LOG.error("Failed to escape query value", sqle);
                throw new DataFolderException("Failed to escape query value", sqle);
            }
        }
    }
}
