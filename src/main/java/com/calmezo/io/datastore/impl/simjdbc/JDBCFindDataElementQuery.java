/*
 * Runs a find query against a JDBC-backed folder. Subclasses supply the search criteria as SQL
 * condition strings and a minimum criteria count. executeImpl joins the objects table with the
 * folder's own table, filtered by the login ID, and runs one query per criteria prefix, from the
 * longest down to the minimum. Rows are de-duplicated by element ID across rounds, so matches from
 * stricter queries come first. execute caches its iterator, wrapped in QueryDataSetIterator, until
 * the iterator is exhausted or closed; the constructor registers the query with the folder
 * connection and close unregisters it.
 */
package com.calmezo.io.datastore.impl.simjdbc;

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

public abstract class JDBCFindDataElementQuery implements FindDataElementQuery {

	private static final Log LOG = LogManager.getLog("JDBC-JDBCFindDataElementQuery");

	private JDBCDataFolderConnection dataFolderConnection;
	private DataElement queryElement;
	private DataSetIterator currentDataSetIterator;
	private String username;
	
	/**
	 * The username is read once here, so every later query filters on the LoginID the connection
	 * had at construction time.
	 */
	public JDBCFindDataElementQuery(JDBCDataFolderConnection dataFolderConnection) {
		this.dataFolderConnection = dataFolderConnection;
		this.dataFolderConnection.register(this);
		username = dataFolderConnection.getUsername();
	}

	/**
	 * @see com.calmezo.io.datastore.FindDataElementQuery#setDataElement(com.calmezo.io.datastore.DataElement)
	 */
	public void setDataElement(DataElement data) {
		this.queryElement = data;
	}

	protected DataElement getDataElement() {
		return queryElement;
	}

	public DataFolderConnection getDataFolderConnection() {
		return dataFolderConnection;
	}

	/**
	 * @see com.calmezo.io.datastore.FindDataElementQuery#execute()
	 */
	public final DataSetIterator execute() throws IOException {
		// A second call before the iterator is exhausted or closed returns the same, possibly
		// partly consumed, iterator rather than running the query again.
		if (currentDataSetIterator != null) {
			return currentDataSetIterator;
		}
		DataSetIterator dataSetIterator = new QueryDataSetIterator(executeImpl());
		currentDataSetIterator = dataSetIterator;
		return dataSetIterator;
	}
	
	public abstract int getMinSearchCriteria();
	
	public DataSetIterator executeImpl() throws IOException {
		// If no data element has been set, return all elements of the folder
		if (getDataElement() == null) {
			return dataFolderConnection.elements();
		}
		List result = new ArrayList();
		// Shared across all rounds, so an element found by a stricter query is not added again by
		// a looser one.
		Set ids = new HashSet();
		Connection connection = null;
		try {
			JDBCDataStoreConnection con = (JDBCDataStoreConnection)getDataFolderConnection().getDataFolder().getDataStoreConnection();
			// This connection is closed in the finally block below; every row is turned into an
			// element in result first, so the returned iterator needs no open connection.
			connection = con.getConnection();
			List searchCriteria = getSearchCriteria(connection);
			String joinTableName = ((JDBCDataFolder)getDataFolderConnection().getDataFolder()).getTableName();	
			// Query with all search criteria first, then drop the last criterion each round
			// until the minimum number of search criteria is reached.
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT " + DatabaseTables.TABLE_OBJECTS + ".*");
			sb.append("FROM " + DatabaseTables.TABLE_OBJECTS + "," + joinTableName);
			sb.append(" WHERE " + DatabaseTables.TABLE_OBJECTS + "." + "ObjectID");
			sb.append(" = " + joinTableName + "." + "ObjectID");
			sb.append(" AND " + DatabaseTables.TABLE_OBJECTS + "." + "LoginID"
					+ "='" + escapeSQLString(connection, username) + "'");
			if(LOG.isDebugEnabled()) {
				LOG.debug("searchCriteria.size(): " + searchCriteria.size());
			}
			// Example: with three criteria and a minimum of 1, this runs prefixes of 3, 2 and 1
			// criteria. If the minimum exceeds the list size, no query runs and the result is
			// empty.
			for (int i = searchCriteria.size(); i >= getMinSearchCriteria(); i--) {
				String query = buildQueryString(searchCriteria, i);		
				if(LOG.isDebugEnabled()) {
					LOG.debug("Query: " + query);
				}
				// Skips the round where i is 0, whose prefix string is empty.
				if (query != null && query.length() > 0) {
					String sql = sb.toString() + " AND " + query;
					ResultSet resultSet = null;
					Statement statement = null;
					try {
						statement = connection.createStatement();
						resultSet = statement.executeQuery(sql);
						boolean findNext = addItem(resultSet, ids, result);
						while(findNext) {
							findNext = addItem(resultSet, ids, result);
						}
					} catch (SQLException sqle) {
						LOG.error("Failed to execute query due to an unexpected exception.",sqle);
						throw new DataFolderException("Failed to execute query due to an unexpected exception.", sqle);
					} finally {
						if(resultSet != null) {
							try {
								resultSet.close();
							} catch (SQLException e) {
							}
						}
						if(statement != null) {
							try {
								statement.close();
							} catch (SQLException e) {
							}
						}
					}
				}
			}
		} catch (SQLException sqle) {
			LOG.error("Failed to get connection due to an unexpected exception.", sqle);
			throw new DataFolderException("Failed to get connection due to an unexpected exception.",sqle);
		} finally {
			if(connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					LOG.error("Failed to close sql connection", e);
				}
			}
		}
		// All results are already in memory, so this iterator's close has nothing to release.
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
	 * Closing the current iterator also clears the cached reference through
	 * QueryDataSetIterator.close.
	 */
	public void close() throws IOException {
		if (currentDataSetIterator != null) {
			currentDataSetIterator.close();
		}
		dataFolderConnection.unregister(this);
	}
	
	protected abstract List getSearchCriteria(Connection connection) throws IOException; 
	
	/**
	 * Joins the first elements criteria with " AND ". For example, ["a=1","b=2","c=3"] with 2
	 * gives "a=1 AND b=2", and 0 gives an empty string.
	 */
	private String buildQueryString(List searchCriteria, int elements) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < elements; i++) {
			sb.append(searchCriteria.get(i));
			if(i+1 < elements) {
				sb.append(" AND ");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Advances the result set by one row and returns false only when there are no rows left. A row
	 * whose ID is already in ids is dropped, but the method still returns true so reading
	 * continues.
	 */
	private boolean addItem(ResultSet resultSet, Set ids, List result) throws SQLException {
		boolean findNext = true;
		if(resultSet != null && resultSet.next()) {
			JDBCDataElement dataElement = ((JDBCDataFolderConnection)getDataFolderConnection()).createDataElementImpl(resultSet);
			String id = dataElement.getId();
			if(!ids.contains(id)) {
				ids.add(id);
				result.add(dataElement);
			}
		} else {
			findNext = false;
		}
		return findNext;
	}
	
	/**
	 * Uses the data store connection's escaping, which follows MySQL rules or the default
	 * apostrophe doubling, depending on the cached database product name.
	 */
	private String escapeSQLString(Connection connection, String s) throws SQLException {
		return ((JDBCDataStoreConnection)dataFolderConnection.getDataFolder().getDataStoreConnection()).escapeSQLString(connection, s);
	}
	
	private class QueryDataSetIterator implements DataSetIterator {

		private DataSetIterator dataSetIterator;

		public QueryDataSetIterator(DataSetIterator dataSetIterator)
		{
			this.dataSetIterator = dataSetIterator;
		}

		public Object next()
			throws IOException
		{
			try {
				return dataSetIterator.next();
			} catch (NoSuchElementException nsee) {
				close();
				throw nsee;
			}
		}

		public boolean hasNext()
			throws IOException
		{
			boolean hasNext = dataSetIterator.hasNext();
			if (!hasNext) {
				// Closing on exhaustion clears the cached iterator, so the next execute runs the
				// query again.
				close();
			}
			return hasNext;
		}

		public void close() {
			JDBCFindDataElementQuery.this.currentDataSetIterator = null;
			dataSetIterator.close();
		}
	}
}
