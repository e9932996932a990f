package com.calmezo.io.datastore.impl.jdbc;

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
 * A DataStore implementation that is backed by SQL.
 */
public class JDBCDataStoreConnection implements DataStoreConnection {
    
    /**
     * Shared with every result iterator it is passed to. close() closes whichever of these
     * connections are still open.
     */
    private Vector openConnections = new Vector();
    /**
     * Holds every folder bound from a result row, so close() can reach all of them.
     */
    private Vector openFolders = new Vector();
    private DataSource dataSource;
    private String username;
    private String password;
    private String url;
    private boolean closed;
    /**
     * SQL-standard class for an invalid authorization specification. checkAuthorization turns it
     * into an AuthenticationException.
     */
    private static final String NOT_AUTHORIZED_SQLSTATE = "28000";
    private boolean useUserSpecificConnection;
    /**
     * Looked up from connection metadata on first use, then reused.
     */
    private String databaseProductName;
    
    /**
     * Constructor for JDBCDataStoreConnection
     */
    public JDBCDataStoreConnection(DataSource ds, boolean useUserCon, String cacheID) {
        // cacheID is what getURL returns.
        super();
        dataSource = ds;
        url = cacheID;
        useUserSpecificConnection = useUserCon;
    }

    /* (non-Javadoc)
     * @see com.calmezo.io.datastore.DataStoreConnection#getVersionMajor()
     */
    public int getVersionMajor() {
        return 1;
    }

    /* (non-Javadoc)
     * @see com.calmezo.io.datastore.DataStoreConnection#getVersionMinor()
     */
    public int getVersionMinor() {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.calmezo.io.datastore.DataStoreConnection#getImplementationInfo()
     */
    public String getImplementationInfo() {
        return "Examplesoft JDBCDataStoreConnection 1.0 (20060320-1422)";
    }

    /* (non-Javadoc)
     * @see com.calmezo.io.datastore.DataStoreConnection#getURL()
     */
    public String getURL() {
        return this.url;
    }

    /**
     * Set the username that will be used to connect to the database with.
     * This method is needed because databases might do filtering based on connections that are authenticated with a database user.
     * 
     * @param name - the username
     */
    public void setUsername(String name) {
        username = name;
    }

    /**
     * Set the password that will be used to connect to the database with.
     * This method is needed because databases might do filtering based on connections that are authenticated with a database user.
     * 
     * @param password - the password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Get the username that will be used to connect to the database with.
     * @return - the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return Returns the dataSource.
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Get a connection from the connection pool.<BR>
     * <B>IMPORTANT!!!</B><BR>
     * It is very IMPORTANT that the caller remembers to close the connection again.<BR>
     * In order to do so, do the following:<BR>
     * <CODE level="snippet">
     * // Get the connection
     * try {
     *     connection = getConnection();
     *     
     *     [ DO THE DATABASE WORK ]
     * } catch (Exception e) {
     *     [ ERROR HANDLING ]
     * } finally {
     *     try {
     *         if (connection != null) {
     *             connection.close();
     *         }
     *     } catch (Exception e) {
     *         // Log error here.... This should never happen.
     *     }
     * }
     * </CODE>
     * 
     * 
     * @return - a connection that can be used.
     * @throws SQLException - If anything goes wrong.
     */
    public Connection getConnection() throws SQLException, IOException {
        try {
            // Per-user credentials are used only when the flag is set and a username was given.
            // Otherwise the pool's default login is used and the password is ignored.
            if ((username != null) && useUserSpecificConnection) {
                return dataSource.getConnection(username, password);
            } else {
                return dataSource.getConnection();
            }
        } catch (SQLException e) {
            // An authorization state anywhere in the chain surfaces as AuthenticationException.
            // Any other SQLException is rethrown unchanged.
            checkAuthorization(e);
            throw e;
        }
    }
    
    /**
     * Get flag whether or not the username,password should be used to connect to the database with.
     * @return true if the username and password are used for the connection
     */
    public boolean isUseUserSpecificConnection() {
        return useUserSpecificConnection;
    }

    public DataFolder getFolder(String uri) throws IOException, DataStoreException {
        closedCheck();

        // A leading "./" is dropped, but "./" by itself stays as the name.
        if (uri.startsWith("./") && (uri.length() > 2)) {
            uri = uri.substring(2);
        }
        
        try {
            Connection connection = getConnection();
            // The iterator is handed this connection and adds it to openConnections.
            DataSetIterator dataSetIterator =
                new DataFolderDataSetIterator(
                        connection,
                    "SELECT * FROM CALMEZO_SDSC_Folders WHERE name='" + escapeSQLString(connection, uri) + "'",
                    openConnections,
                    this);

            // Only the first matching row is used. The iterator is closed on this path only.
            if (dataSetIterator.hasNext()) {
                DataFolder dataFolder = (DataFolder) dataSetIterator.next();
                dataSetIterator.close();
                return dataFolder;
            }
        } catch (SQLException sqle) {
            throw new DataStoreException(sqle.getMessage(), sqle);
        }

        // Reached when no row matches the name.
        throw new DataFolderNotFoundException(uri);
    }

    public DataSetIterator getFolders() throws IOException {
        closedCheck();
        try {
            return new DataFolderDataSetIterator(
                    getConnection(),
                    "SELECT * FROM CALMEZO_SDSC_Folders",
                    openConnections,
                    this);
        } catch (SQLException e) {
            throw new DataStoreException(e.getMessage(), e);
        }
    }

    /**
     * contentType must be non-null. Its name is escaped with the same dialect rules as a folder
     * name.
     */
    public DataSetIterator getFolders(ContentType contentType) throws IOException {
        closedCheck();
        try {
            Connection connection = getConnection();
            return new DataFolderDataSetIterator(
                    connection,
                "SELECT * FROM CALMEZO_SDSC_Folders WHERE contentType='" + escapeSQLString(connection, contentType.getName()) + "'",
                openConnections,
                this);
        } catch (SQLException e) {
            throw new DataStoreException(e.getMessage(), e);
        }
    }

    /**
     * Close the DataStoreConnection
     */
    public synchronized void close() throws IOException {
        // A second call throws IOException here. Connections are closed before folders, and a
        // failure on one connection is ignored so the rest still get closed.
        closedCheck();
        closed = true;
        int max = openConnections.size();
        for (int i = 0; i < max; i++) {
            Connection connection = (Connection) openConnections.elementAt(i);
            try {
                if (!connection.isClosed()) {
                    connection.close();
                }
            } catch (SQLException e) {
            }
        }
        openConnections.removeAllElements();
        // Always takes the last element. The loop ends only if closing a folder removes it from
        // openFolders through unregister.
        while (!openFolders.isEmpty()) {
            ((JDBCDataFolder) openFolders.elementAt(openFolders.size() - 1)).close();
        }
    }

    /**
     * Make sure the DataStoreConnection isn't closed when called.
     * 
     * @throws IOException
     */
    private void closedCheck() throws IOException {
        if (closed) {
            throw new IOException("DataStore is already closed.");
        }
    }

    /**
     * Register a DataFolder
     * 
     * @param dataFolder - the DataFolder to register
     */
    private synchronized void register(DataFolder dataFolder) {
        // Called from bind for each row read, so every folder handed out is tracked.
        openFolders.addElement(dataFolder);
    }

    /**
     * Unregister a DataFolder
     * 
     * @param dataFolder - the DataFolder to unregister
     */
    synchronized void unregister(DataFolder dataFolder) {
        openFolders.removeElement(dataFolder);
    }

    /**
     * Escape the SQL string so it's safe to use in SQL calls
     * 
     * @param connection The database connection
     * @param s - the string that needs to be escaped 
     * @return - the string now safe to use in SQL calls
     */
    public String escapeSQLString(Connection connection, String s) throws SQLException {
        // A null input yields null, not the text "null".
        if (s == null) {
            return null;
        } else {
            // Capacity allows about 20% growth for escapes plus 5. For example, 20 characters
            // reserve 29.
            StringBuffer sb = new StringBuffer(s.length() + s.length()/5 + 5);

            // Get the database type
            if ("MySQL".equals(getDatabaseProductName(connection))) {
                // The dialect is picked by an exact match of the driver's product name against
                // "MySQL". Any other product gets plain quote doubling.
                escapeSQLStringForMySQL(s, sb);
            } else {
                escapeSQLStringDefault(s, sb);
            }

            return sb.toString();
        }
    }

    /**
     * Only single quotes are changed, by doubling them: it's becomes it''s.
     */
    private static final void escapeSQLStringDefault(String s, StringBuffer sb) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\'':
                    sb.append("''");
                    break;
                default:
                    sb.append(c);
            }
        }
    }

    /**
     * Control characters become backslash escapes, and single quotes are doubled as in the default
     * rules.
     */
    private final static void escapeSQLStringForMySQL(String s, StringBuffer sb) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\0':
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
                case '\u001A':
                    sb.append("\\z");
                    break;
                // These four fall through into default, so each gets a backslash followed by the
                // character itself: a_b becomes a\_b.
                case '\\':
                case '_':
                case '"':
                case '%':
                    // Prefix with a backslash, then append the character itself
                    sb.append('\\');
                default:
                    sb.append(c);
                    break;
                // Placed after default's break, so the fall-through above never reaches it.
                case '\'':
                    sb.append("''");
                    break;
            }
        }
    }

    /**
     * The name is cached from the first connection used, so every later connection is treated as
     * the same product. Synchronized so the lookup and store happen once.
     */
    private synchronized String getDatabaseProductName(Connection connection) throws SQLException {
        if (databaseProductName == null) {
            databaseProductName = connection.getMetaData().getDatabaseProductName();
        }
        
        return databaseProductName;
    }
    
    
    /**
     * Check if it's an authorization exception we have.
     * Search all the next SQLException's to see if it's an authorization error.
     * 
     * @param e the SQLException
     * @throws AuthenticationException - if it's an authorization expception
     */
    static void checkAuthorization(SQLException e) throws AuthenticationException {
        // Walks the whole getNextException chain. It returns normally when no entry has SQLState
        // 28000, leaving the rethrow to the caller.
        SQLException sqle = e;
        while (sqle != null) {
            if (NOT_AUTHORIZED_SQLSTATE.equals(sqle.getSQLState())) {
                throw new AuthenticationException(sqle.getMessage());
            } else {
                sqle = sqle.getNextException();
            }
        }
    }

    /**
     * Inner class for parsing a resultset of DataFolders
     */
    private static class DataFolderDataSetIterator extends ResultSetDataSetIterator {

        /**
         * bind registers each folder with this owner, so the owner's close() closes it.
         */
        private final JDBCDataStoreConnection dataStoreConnection;

        /**
         * Constructor for DataFolderDataSetIterator.
         * 
         * @param connection
         * @param sqlStatement
         * @param openConnections
         * @param dsc
         */
        public DataFolderDataSetIterator(Connection connection, String sqlStatement, Vector openConnections, JDBCDataStoreConnection dsc)
            throws DataFolderException {
            super(connection, sqlStatement, openConnections);
            this.dataStoreConnection = dsc;
        }

        /* (non-Javadoc)
         * @see com.calmezo.io.datastore.impl.jdbc.ResultSetDataSetIterator#bind(java.sql.ResultSet)
         */
        public Object bind(ResultSet resultSet) throws SQLException {
            JDBCDataFolder dataFolder = new JDBCDataFolder(resultSet, dataStoreConnection);
            dataStoreConnection.register(dataFolder);
            return dataFolder;
        }

    }

}
