/*
 * Opens JDBC connections from one DataSource and looks up data folders in the SDSC_Folders table
 * by name, by content type, or all at once. Each folder built from a row is registered in
 * openFolders, and connections held by folder iterators are kept in openConnections, so close()
 * can release both. After close() every folder lookup fails with IOException. Once a username is
 * set, it also selects per-user DataSource credentials when user-specific connections are enabled.
 */
package com.calmezo.io.datastore.impl.access;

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

public class AccessDataStoreConnection implements DataStoreConnection {

    private Vector openConnections;
    private Vector openFolders;
    private DataSource dataSource;
    private String username;
    private String password;
    private String url;
    /**
     * Set by close(); the folder lookups and close() itself check it, so a second close throws.
     */
    private boolean closed;
    /**
     * SQLSTATE class 28 means an invalid authorization specification; checkAuthorization maps it
     * to AuthenticationException.
     */
    private static final String NOT_AUTHORIZED_SQLSTATE = "28000";
    private boolean useUserSpecificConnection;

    public AccessDataStoreConnection(DataSource dataSource, boolean useUserSpecificConnection, String url) {
        this.openConnections = new Vector();
        this.openFolders = new Vector();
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
        return "Examplesoft AccessDataStoreConnection 1.0 (20060320-1422)";
    }

    public String getURL() {
        return this.url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return this.username;
    }

    public DataSource getDataSource() {
        return this.dataSource;
    }

    public Connection getConnection() throws SQLException, IOException {
        try {
            // Without a username, or with the flag off, the DataSource's default credentials are
            // used even when a password was set.
            if(this.username != null && useUserSpecificConnection) {  
                return this.dataSource.getConnection(this.username, this.password);
            }
            return this.dataSource.getConnection();
        }
        catch(SQLException sqle) {
            checkAuthorization(sqle);
            throw sqle;
        }
    }

    public DataFolder getFolder(String dataFolderURI) throws IOException, DataStoreException {
        closedCheck();
        // Strips a leading "./" only when a name follows: "./contacts" becomes "contacts", while
        // "./" alone is searched as it is.
        if(dataFolderURI.startsWith("./") && dataFolderURI.length() > 2) {
            dataFolderURI = dataFolderURI.substring(2);
        }
        try {
            DataSetIterator it = new DataFolderDataSetIterator(
                    getConnection(), 
                    new StringBuffer()
                            .append("SELECT * FROM ")
                            .append("SDSC_Folders")
                            .append(" WHERE name=?")
                            .toString(), 
                    new Object[]{dataFolderURI},
                    this.openConnections,
                    this);
            // The first folder with that name is returned; bind has already registered it.
            if(it.hasNext()) {
                DataFolder dataFolder = (DataFolder) it.next();
                it.close();
                return dataFolder;
            }
        }
        catch(SQLException sqle) {
            throw new DataStoreException(sqle.getMessage(), sqle);
        }
        // Reached when no SDSC_Folders row has the name.
        throw new DataFolderNotFoundException(dataFolderURI);
    }

    public DataSetIterator getFolders() throws IOException {
        closedCheck();
        try {
            return new DataFolderDataSetIterator(getConnection(), "SELECT * FROM SDSC_Folders", this.openConnections, this);
        }
        catch(SQLException sqle) {
            throw new DataStoreException(sqle.getMessage(), sqle);
        }
    }

    /**
     * Matches on the content type's name string.
     */
    public DataSetIterator getFolders(ContentType contentType) throws IOException {
        closedCheck();
        try {
            return new DataFolderDataSetIterator(getConnection(), new StringBuffer()
                    .append("SELECT * FROM ").append("SDSC_Folders")
                    .append(" WHERE contentType=?").toString(),
                    new Object[]{contentType.getName()}, this.openConnections, this);
        }
        catch(SQLException sqle) {
            throw new DataStoreException(sqle.getMessage(), sqle);
        }
    }

    public synchronized void close() throws IOException {
        // A second close() throws IOException here.
        closedCheck();
        this.closed = true;
        int max = this.openConnections.size();
        for(int i = 0; i < max; i++) {
            Connection connection = (Connection) this.openConnections.elementAt(i);
            try {
                if(!connection.isClosed()) {
                    connection.close();
                }
            }
            catch(SQLException sqle) {
                continue;
            }
        }
        this.openConnections.removeAllElements();
        // Takes the last folder each time; the loop ends only when openFolders is empty, and only
        // unregister() shrinks it.
        while (!openFolders.isEmpty()) {
            ((AccessDataFolder)this.openFolders.elementAt(this.openFolders.size()-1)).close();
        }
    }
    
    private void closedCheck() throws IOException {
        if (closed) {
            throw new IOException("DataStore is already closed.");
        }
    }

    private synchronized void register(DataFolder dataFolder) {
        this.openFolders.addElement(dataFolder);
    }

    synchronized void unregister(DataFolder dataFolder) {
        this.openFolders.removeElement(dataFolder);
    }

    private static class DataFolderDataSetIterator extends ResultSetDataSetIterator {

        final private AccessDataStoreConnection dataStoreConnection;

        public DataFolderDataSetIterator(Connection connection, String sql, Vector connections, AccessDataStoreConnection dataStoreConnection) throws DataFolderException {
            super(connection, sql, connections);
            this.dataStoreConnection = dataStoreConnection;
        }

        public DataFolderDataSetIterator(Connection connection, String sql, Object[] values, Vector connections, AccessDataStoreConnection dataStoreConnection) throws DataFolderException {
            super(connection, sql, values, connections);
            this.dataStoreConnection = dataStoreConnection;
        }

        /**
         * Every folder built from a row is registered, so the store's close() also closes folders
         * handed out by getFolders.
         */
        public Object bind(ResultSet resultSet) throws SQLException {
            AccessDataFolder dataFolder = new AccessDataFolder(resultSet, this.dataStoreConnection);
            dataStoreConnection.register(dataFolder);
            return dataFolder;
        }
    }
    
    /**
     * Walks the whole chain of next exceptions, so a 28000 reported second still becomes
     * AuthenticationException; otherwise it returns normally and the caller rethrows the original.
     */
    static void checkAuthorization(SQLException sqle) throws AuthenticationException {
        for(SQLException current = sqle; current != null; current = current.getNextException()) {
            if(NOT_AUTHORIZED_SQLSTATE.equals(current.getSQLState())) {
                throw new AuthenticationException(current.getMessage());
            }
        }
    }

    public boolean isUseUserSpecificConnection() {
        return useUserSpecificConnection;
    }
}
