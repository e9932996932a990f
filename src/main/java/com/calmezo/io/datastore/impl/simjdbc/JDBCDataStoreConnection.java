package com.calmezo.io.datastore.impl.simjdbc;

import com.calmezo.io.AuthenticationException;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataFolderNotFoundException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreConnection;
import com.calmezo.io.datastore.DataStoreException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * Implementation of <code>DataStoreConnection</code> for JDBC-compliant databases.
 * This implementation does not establish a JDBC connection directly. Instead it holds a
 * <code>javax.sql.DataSource</code>, from which it establishes the JDBC connections.
 * <p>
 * If <code>useUserSpecificConnection</code> is <code>true</code> and a username has been set,
 * the username and password are passed to the DataSource; otherwise the DataSource's
 * default connection is used.
 */

public class JDBCDataStoreConnection implements DataStoreConnection {
	
    // Register open connections and folders so that they can be closed when the connection is closed.
    //
    private Vector openConnections = new Vector();
    private Vector openFolders = new Vector();
    
    private DataSource dataSource;
    private String username, password;
    private String url;
    private boolean closed;
    
    private static final String NOT_AUTHORIZED_SQLSTATE = "28000";
    private boolean useUserSpecificConnection;
    private String databaseProductName;

    /**
     * The DataSource is only held here; connections are drawn from it on each getConnection call.
     */
    public JDBCDataStoreConnection(DataSource dataSource, boolean useUserSpecificConnection, String url) {
        this.dataSource = dataSource;
        this.url = url;
        this.useUserSpecificConnection = useUserSpecificConnection;
    }

    public int getVersionMajor() {
        return 1;
    }

    public int getVersionMinor() {
        return 0;
    }

    public String getImplementationInfo() {
        return "Soldetor JDBCDataStoreConnection 1.0 (20060320-1422)";
    }

    public String getURL() {
        return url;
    }
    
    public void setUsername(String username) {
    	this.username = username;
    }
    
    public void setPassword(String password) {
    	this.password = password;
    }
    
	public String getUsername() {
		return username;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

    /**
	 * Creates a new JDBC connection. If using the user-specific connection, this calls the
	 * datasource with the username and password, otherwise it will fail all this and simply call
	 * <code>dataSource.getConnection()</code>.
	 */
	public Connection getConnection()
		throws SQLException, IOException
	{
		// The user-specific overload is used only when the flag is set and a username exists.
		// Otherwise the DataSource's default connection is used, even if the flag is true.
		try {
	    	if (username != null && useUserSpecificConnection) {
	    		// Note: password can be null
	    		return dataSource.getConnection(username, password);
	    	} else {
	    		return dataSource.getConnection();
	    	}
		} catch (SQLException e) {
			// Throws AuthenticationException if any exception in the chain carries the
			// not-authorized SQLSTATE. Otherwise the original SQLException is rethrown unchanged.
			checkAuthorization(e);
			throw e;
		}
	}

    /**
	 * @return  set to true if user-specific connecitons are to be attempted (calls
	 * <code>javax.sql.DataSource.getConnection(String username, String password)</code>.
	 */
	public boolean isUseUserSpecificConnection() {
		return useUserSpecificConnection;
	}

    public DataFolder getFolder(String uri)
        throws IOException, DataStoreException
    {
        closedCheck();
  
        // Strip off ./ from path.
        //
        if (uri.startsWith("./") && uri.length() > 2) {
        	uri = uri.substring(2);
        }

        try {
        	// The iterator gets openConnections so that close() on this object can also close this
        	// connection.
        	Connection connection = getConnection();
            DataSetIterator dataSetIterator = new DataFolderDataSetIterator(connection, "SELECT * FROM CALMEZO_SDSC_Folders WHERE name='" + escapeSQLString(connection, uri) + "'", openConnections, this);
            // Only the first matching row is returned as the folder. If no row matches,
            // DataFolderNotFoundException is thrown.
            if (dataSetIterator.hasNext()) {
                DataFolder dataFolder = (DataFolder)dataSetIterator.next();
                dataSetIterator.close();
                return dataFolder;
            }
        } catch (SQLException sqle) {
            throw new DataStoreException(sqle.getMessage(), sqle);
        }
        throw new DataFolderNotFoundException(uri);
    }

    public DataSetIterator getFolders()
        throws IOException
    {
        closedCheck();
        try {
            return new DataFolderDataSetIterator(getConnection(), "SELECT * FROM CALMEZO_SDSC_Folders", openConnections, this);
        } catch (SQLException e) {
            throw new DataStoreException(e.getMessage(), e);
        }
    }

    /**
     * contentType must not be null, because its name is read before the query is built.
     */
    public DataSetIterator getFolders(ContentType contentType)
        throws IOException
    {
        closedCheck();
        try {
            Connection connection = getConnection();
            return new DataFolderDataSetIterator(connection, "SELECT * FROM CALMEZO_SDSC_Folders WHERE contentType='" + escapeSQLString(connection, contentType.getName()) + "'", openConnections, this);
        } catch (SQLException e) {
            throw new DataStoreException(e.getMessage(), e);
        }
    }
    
    /**
     * Close all additional connections and database connections as well
     * as any related folder objects. After having closed this
     * object, it cannot be used again.
     */
    public synchronized void close()
        throws IOException
    {
    	// A second call to close() throws IOException instead of returning quietly.
    	closedCheck();
    	closed = true;
    	int max = openConnections.size();
    	// Each connection is closed separately and its SQLException is ignored, so one failure
    	// does not stop the rest from closing.
    	for (int i = 0; i < max; i++) {
    		Connection connection = (Connection)openConnections.elementAt(i);
    		try {
    			if (!connection.isClosed()) {
    				connection.close();
    			}
    		} catch (SQLException sqle) {
    			// Ignore closing exception.
    		}
    	}
    	openConnections.removeAllElements();
        // This loop ends only if each folder's close() removes it from openFolders, for example
        // through unregister. It always takes the last element, so removal by value shrinks the
        // list from the end.
        while (!openFolders.isEmpty()) {
            ((JDBCDataFolder)openFolders.elementAt(openFolders.size() - 1)).close();
        }
    }

    private void closedCheck()
        throws IOException
    {
        if (closed) {
            throw new IOException("DataStore is already closed.");
        }
    }

    /**
     * Private, but still reachable from the nested DataFolderDataSetIterator, which registers
     * every folder it binds.
     */
    private synchronized void register(DataFolder dataFolder) {
        openFolders.addElement(dataFolder);
    }

    synchronized void unregister(DataFolder dataFolder) {
        openFolders.removeElement(dataFolder);
    }

    /**
     * Escapes any characters in s that would cause a problem in SQL
     * to the escaped version of the character. 
     * This method knows about the metadata from the Connection.
     *
     * @param connection    the Connection used to determine the database product
     * @param s             the String to escape
     *
     * @return String   the String with any questionable characters 
     *                  escaped
     */
    public String escapeSQLString(Connection connection, String s) throws SQLException {
        if (s == null) {
            return null;
        }
        // The initial capacity leaves room for some escapes. For 20 characters it is 20 + 4 + 5 =
        // 29. The buffer still grows if more is needed.
        StringBuffer sb = new StringBuffer(s.length() + s.length() / 5 + 5);
        // The product name is taken from the first connection passed in and then reused. This
        // assumes every connection from the DataSource reports the same product.
        if("MySQL".equals(getDatabaseProductName(connection))) {
            escapeSQLStringForMySQL(s, sb);
        } else {
            escapeSQLStringDefault(s, sb);
        }
        return sb.toString();
    }

    static final private void escapeSQLStringDefault(String s, StringBuffer sb) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // Doubling the apostrophe keeps it inside a single-quoted literal, so "it's"
                // becomes "it''s".
                case '\'': /* apostrophe */
                    sb.append("''");
                    break;

                default:
                    sb.append(c);
            }
        }
    }

    static final private void escapeSQLStringForMySQL(String s, StringBuffer sb) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case 0:
                    sb.append("\\0");

                    break;

                case '\b':
                    sb.append("\\b");

                    break;

                case '\t':
                    sb.append("\\t");

                    break;

                case '\n':
                    sb.append("\\n");

                    break;

                case '\r':
                    sb.append("\\r");

                    break;

                case '\u001a':
                    sb.append("\\z");

                    break;

                case '\\':
                    sb.append("\\\\");

                    break;

                case '\'':
                    sb.append("''");
                    break;
                // These three characters get a preceding backslash. The underscore and percent are
                // LIKE wildcards, and escaping them affects only patterns.
                case '"':
                case '_':
                case '%':
                    sb.append('\\');
                    // Fall through deliberately.
                default:
                    sb.append(c);
            }
        }
    }
    
    /**
     * Returns the database product name, which is read from the connection meta data
     * once and cached afterwards.
     */
    private synchronized String getDatabaseProductName(Connection connection) throws SQLException {
        // Synchronized so that concurrent first calls read the metadata under one lock before the
        // value is cached.
        if(databaseProductName == null) {
            databaseProductName = connection.getMetaData().getDatabaseProductName();
        }
        return databaseProductName;
    }
    
	/**
	 * Static function for checking authorization exception during a connection. Attempts to deduce
	 * if an <code>AuthenticationException</code> should be thrown.
	 */
	static void checkAuthorization(SQLException e) throws AuthenticationException {
		// Walks the whole chain of getNextException, because the authorization SQLSTATE may sit on
		// a chained exception rather than the first one.
		for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException()) {
			// SQLSTATE class 28 is the SQL standard's invalid authorization specification.
			if (NOT_AUTHORIZED_SQLSTATE.equals(sqle.getSQLState())) {
				throw new AuthenticationException(sqle.getMessage());
			}
		}
	}

	/**
     * Iterates over folder rows, registering each bound folder with the connection.
     */
    private static class DataFolderDataSetIterator extends ResultSetDataSetIterator {

    	private final JDBCDataStoreConnection dataStoreConnection;

    	public DataFolderDataSetIterator(Connection connection, String sqlStatement, Vector openConnections, JDBCDataStoreConnection dataStoreConnection)
            throws DataFolderException
        {
            super(connection, sqlStatement, openConnections);
            this.dataStoreConnection = dataStoreConnection;
        }

        public Object bind(ResultSet resultSet)
            throws SQLException
        {
            JDBCDataFolder dataFolder = new JDBCDataFolder(resultSet, dataStoreConnection);
            dataStoreConnection.register(dataFolder);
            return dataFolder;
        }
    }
}
