package com.calmezo.io.datastore.impl.jdbc;

import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.FindDataElementQuery;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Implementation of the FindDataElementQuery using JDBC
 */
public abstract class JDBCFindDataElementQuery implements FindDataElementQuery {
    private static final Log LOG = LogManager
            .getLog("JDBC-JDBCFindDataElementQuery");

    private JDBCDataFolderConnection dataFolderConnection;
    private DataElement queryElement;
    private DataSetIterator currentDataSetIterator;
    private String username;

    /**
     * Constructor for JDBCFindDataElementQuery subclasses.
     * 
     * @param dataFolderConnection
     *            The connection this query was created with.
     */
    public JDBCFindDataElementQuery(
            JDBCDataFolderConnection dataFolderConnection) {
        // The query registers itself with its folder connection, and close() unregisters it. The
        // username is read once here and filters every search.
        super();
        this.dataFolderConnection = dataFolderConnection;
        this.dataFolderConnection.register(this);
        this.username = dataFolderConnection.getUsername();
    }

    /**
     * Set the DataElement containing a description of the element to find.
     * 
     * @param data -
     *            the DataElement that describes the element to find.
     */
    public void setDataElement(DataElement data) {
        queryElement = data;
    }

    /**
     * This method should only be called by subclasses in order to access the
     * DataElement describing the DataElement that we are searching for.
     * 
     * @return DataElement to search for.
     */
    protected DataElement getDataElement() {
        return queryElement;
    }

    /**
     * Returns the DataFolderConnection that was used to create this Query object.
     */
    public DataFolderConnection getDataFolderConnection() {
        return dataFolderConnection;
    }

    /**
     * This is the main execution method on the FindDataElementQuery interface.
     */
    public final DataSetIterator execute() throws IOException {
        // Returns the same iterator until it is exhausted or closed. QueryDataSetIterator then
        // clears it, so the next call runs the search again.
        if (currentDataSetIterator != null) {
            return currentDataSetIterator;
        }
        DataSetIterator dataSetIterator = new QueryDataSetIterator(
                executeImpl());
        currentDataSetIterator = dataSetIterator;
        return dataSetIterator;
    }

    /**
     * @return The minimum search criteria for the subclassed query.
     */
    public abstract int getMinSearchCriteria();

    /**
     * Runs the search built from the subclass's search criteria, dropping the
     * last criterion on each pass until getMinSearchCriteria() is reached.
     * 
     * @return An iterator over the matching DataElement objects, without
     *         duplicates.
     */
    public DataSetIterator executeImpl() throws IOException {
        // With no element to match, all folder elements are returned, without the login or
        // criteria filters below.
        if (getDataElement() == null) {
            // If we're not given anything to search for, return all the items
            // of this folder.
            return dataFolderConnection.elements();
        }

        // ids keeps each element once, even when several passes match it. The list keeps the order
        // in which elements were first found.
        List result = new ArrayList();
        Set ids = new HashSet();

        Connection connection = null;
        try {
        	// One connection serves criteria building and every pass. It is closed in the finally
        	// block below.
        	connection = ((JDBCDataStoreConnection) getDataFolderConnection()
                    .getDataFolder().getDataStoreConnection()).getConnection();
            List searchCriteria = getSearchCriteria(connection);

            // First build the part of the query that relates to this data set/folder
        
            String joinTableName = 
            	((JDBCDataFolder) getDataFolderConnection().getDataFolder()).getTableName();
        
        	StringBuffer sb = new StringBuffer();
        	sb.append("SELECT " + DatabaseTables.TABLE_OBJECTS + ".*");
        	sb.append("FROM " + DatabaseTables.TABLE_OBJECTS + "," +
        			joinTableName);
        	sb.append(" WHERE " + 
        			DatabaseTables.TABLE_OBJECTS + ".ObjectID" + 
        			" = " 
        			+ joinTableName + ".ObjectID");
        	// Results are limited to rows whose LoginID equals the username taken at construction.
        	sb.append(" AND " + DatabaseTables.TABLE_OBJECTS + ".LoginID" + "='" + escapeSQLString(connection, username) + "'");

            if (LOG.isDebugEnabled()) {
                LOG.debug("searchCriteria.size(): " + searchCriteria.size());
            }

            // With 3 criteria and a minimum of 1, passes use 3, 2, then 1 criteria, each pass
            // broader than the last. A minimum of 0 adds an empty pass that is skipped. A minimum
            // above the size runs no pass and returns nothing.
            for (int i = searchCriteria.size(); i >= getMinSearchCriteria(); i--) {
                String whereClause = buildQueryString(searchCriteria, i);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Query: " + whereClause);
                }

                if (whereClause != null && whereClause.length() > 0) {
                	String sqlStatement = sb.toString() + " AND " + whereClause;

                    ResultSet resultSet = null;
                    Statement statement = null;
                    try {
                        statement = connection.createStatement();
                        resultSet = statement.executeQuery(sqlStatement);
                        // addItem returns false once the result set is exhausted.
                        boolean findNextResult = addItem(resultSet, ids, result);
                        while (findNextResult) {
                            findNextResult = addItem(resultSet, ids, result);
                        }
                    } catch (SQLException sqle) {
                        // A failing pass aborts the whole search, and matches from earlier passes
                        // are discarded.
                        LOG.error(
                                "Failed to execute query due to an unexpected exception.",
                                sqle);
                        throw new DataFolderException(
                                "Failed to execute query due to an unexpected exception.",
                                sqle);
                    } finally {
                        if (resultSet != null) {
                            try {
                                resultSet.close();
                            } catch (SQLException sqle) {
                            }
                        }
                        if (statement != null) {
                            try {
                                statement.close();
                            } catch (SQLException sqle) {
                            }
                        }
                    }
                }
            }
        } catch (SQLException sqle) {
            LOG.error(
                    "Failed to get connection due to an unexpected exception.",
                    sqle);
            throw new DataFolderException(
                    "Failed to get connection due to an unexpected exception.",
                    sqle);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    LOG.error("Failed to close sql connection", sqle);
                }
            }
        }

        // All results are already in memory and the connection is closed, so this iterator has
        // nothing to release.
        final Iterator i = result.iterator();

        return new DataSetIterator() {
            public Object next() throws IOException {
                return i.next();
            }

            public boolean hasNext() throws IOException {
                return i.hasNext();
            }

            public void close() {
            }
        };
    }

    /**
     * Closes any iterator still in progress, then detaches the query from its folder connection.
     */
    public void close() throws IOException {
        if (currentDataSetIterator != null) {
            currentDataSetIterator.close();
        }
        dataFolderConnection.unregister(this);
    }

    /**
     * This method is called by executeImpl in order to fetch the list of search
     * criteria "parts" from the subclasses.
     * 
     * @return A List object containing Strings of search criteria.
     * @throws IOException
     *             if there is an IO problem.
     */
    protected abstract List getSearchCriteria(Connection connection)
            throws IOException;

    /**
     * This method takes a List of String objects and appends them "together"
     * separated by "AND".
     * 
     */
    private String buildQueryString(List searchCriteria, int elements) {
        // Joins the first elements criteria with " AND ": ["a","b","c"] with 2 gives "a AND b",
        // and 0 gives "".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < elements; i++) {
            sb.append(searchCriteria.get(i));
            if (i + 1 < elements) {
                sb.append(" AND ");
            }
        }
        return sb.toString();
    }

    /**
     * Reads one row and returns false only when no row is left. A row whose id was already seen is
     * skipped but still returns true.
     */
    private boolean addItem(ResultSet resultSet, Set ids, List result)
            throws SQLException {
        boolean findNext = true;

        if (resultSet != null && resultSet.next()) {
            JDBCDataFolderConnection connection = (JDBCDataFolderConnection) getDataFolderConnection();
        	JDBCDataElement element = connection.createDataElementImpl(resultSet);
            String id = element.getId();
            if (!ids.contains(id)) {
                ids.add(id);
                result.add(element);
            }
        } else {
            findNext = false;
        }
        return findNext;
    }

    /**
     * Escape a String so it can be safely used in SQL expression.
     * This is a wrapper method that uses the methods on the JDBCDataStoreConnection for its implementation.
     * (See the JDBCDataStoreConnection).
     * 
     * @param connection The database connection to use
     * @param s the string
     * @return The safe string.
     * @throws SQLException If anything goes wrong.
     */
    private String escapeSQLString(Connection connection, String s) throws SQLException {
        // Uses the store connection's dialect rules and its cached product name.
        return ((JDBCDataStoreConnection) dataFolderConnection.getDataFolder().getDataStoreConnection()).escapeSQLString(connection, s);
    }

    /**
     * Closes itself once hasNext returns false or next runs past the end. Closing also clears the
     * enclosing query's cached iterator, so execute runs afresh.
     */
    private class QueryDataSetIterator implements DataSetIterator {
        private DataSetIterator dataSetIterator;

        /**
         * Constructor for JDBCFindDataElementQuery.QueryDataSetIterator
         */
        public QueryDataSetIterator(DataSetIterator dataSetIterator) {
            super();
            this.dataSetIterator = dataSetIterator;
        }

        /**
         * @see com.calmezo.io.datastore.DataSetIterator#next()
         */
        public Object next() throws IOException {
            try {
                return dataSetIterator.next();
            } catch (NoSuchElementException nsee) {
                close();
                throw nsee;
            }
        }

        /**
         * @see com.calmezo.io.datastore.DataSetIterator#hasNext()
         */
        public boolean hasNext() throws IOException {
            boolean hasNext = dataSetIterator.hasNext();
            if (!hasNext) {
                close();
            }
            return hasNext;
        }

        /**
         * @see com.calmezo.io.datastore.DataSetIterator#close()
         */
        public void close() {
            currentDataSetIterator = null;
            dataSetIterator.close();
        }

    }

}
