package com.calmezo.io.datastore.impl.simjdbc;

import com.calmezo.SyncAnchor;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataSetQuery;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.OperationNotSupportedException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

/**
 * This an abstract class that contains a generic implementation of the
 * DataFolderConnection interface based on a JDBC datasource.
 * <p>
 * Sub-classes supply the table name and create the concrete DataElements.
 * <p>
 * In addition methods are implemented for performing set-difference operations.
 */
public abstract class JDBCDataFolderConnection
    implements DataFolderConnection {

    /** The DataFolder that this DataFolderConnection is connected to */
    private DataFolder dataFolder;

    /** The open JDBC connections */
    private Vector      openConnections;

    /**
     * The username that will be used. If this is null, the username of the
     * data store connection will be used
     */
    private String      username;

    /**
     * The password that will be used, if the username is specified. If the
     * username is null, this is not used.
     */
    private String      password;

    /** Maps local ids to remote ids */
    private JDBCIdMapper idMapper;
    /** Vector of open data elements */
    private Vector               openDataElements;
    /** Vector of open queries */
    private Vector               openQueries;
    /** The URI of the remote data store */
    private String               remoteDataStoreURI;

    /** the Data content type and the supported versions of the content type */
    private DEVINFCTTypeElement  devinfctTypeElement;

    /**
     * Constructs a JDBCDataFolderConnection
     */
    protected JDBCDataFolderConnection(DataFolder dataFolder, String remoteDataStoreURI,
        String username, String password) {
        this.dataFolder = dataFolder;
        this.username = username;
        this.password = password;
        this.remoteDataStoreURI = remoteDataStoreURI;

        this.openConnections = new Vector();

        this.openDataElements = new Vector();
        this.openQueries = new Vector();
        // The id mapper is scoped to the remote data store URI given here, so every mapping made
        // through this connection belongs to that remote store.
        this.idMapper = new JDBCIdMapper(this, remoteDataStoreURI);
    }

    /**
     * Sets the content type and versions for this connection. This may then be
     * used for filtering values in the data layer
     * 
     * @param devinfctTypeElement
     *            the content type
     */
    public void setRemoteContentType(DEVINFCTTypeElement devinfctTypeElement) {
        this.devinfctTypeElement = devinfctTypeElement;
    }

    /**
     * Gets the content types and versions set for the connection
     */
    public DEVINFCTTypeElement getRemoteContentType() {
        return this.devinfctTypeElement;
    }

    public String getUsername() {
        // A null username falls back to the data store connection's user; every query that filters
        // by LoginID goes through this, so both paths must agree on who owns the rows.
        return this.username == null ? ((JDBCDataStoreConnection) dataFolder
            .getDataStoreConnection()).getUsername() : this.username;
    }

    /**
     * Returns a JDBC connection. A user specific connection is opened if a
     * username was given and the data store connection allows it.
     */
    public Connection getConnection() throws IOException, SQLException {
        try {
            // The shared data store connection is used when no username was given or user specific
            // connections are disabled; only otherwise is the password sent to the data source.
            if (username == null
                || !((JDBCDataStoreConnection) dataFolder.getDataStoreConnection())
                    .isUseUserSpecificConnection()) {
                return ((JDBCDataStoreConnection) dataFolder.getDataStoreConnection())
                    .getConnection();
            }
            return ((JDBCDataStoreConnection) dataFolder.getDataStoreConnection()).getDataSource()
                .getConnection(username, password);
        }
        catch (SQLException e) {
            // Authorization failures get a chance to be turned into their own exception first; any
            // other SQL error is rethrown unchanged.
            JDBCDataStoreConnection.checkAuthorization(e);
            throw e;
        }
    }

    public DataFolder getDataFolder() {
        return dataFolder;
    }

    /**
     * Create a new DataElement optimised to run for a specific DataSource
     * connection
     */
    public abstract DataElement createDataElement();

    /**
     * Create a new DataElement with the id passed in, optimised to run for a
     * specific DataSource connection
     */
    public abstract DataElement createDataElement(String localId);

    /**
     * Creates a JDBCDataElement with the result set passed in
     */
    public abstract JDBCDataElement createDataElementImpl(ResultSet resultSet) throws SQLException;

    /**
     * Selects all elements based on the DataFolder the instance was opened for
     * and the user the instance was opened for
     */
    public DataSetIterator elements() throws IOException {
        try {
            // This connection is handed to the iterator and tracked in openConnections, so it
            // stays open after the method returns and is closed by the iterator or by close().
            Connection connection = ((JDBCDataStoreConnection) getDataFolder()
                .getDataStoreConnection()).getConnection();
            // Joins the objects table to this folder's table on ObjectID, so only objects present
            // in both are returned; soft deleted rows (DateDeleted set) and rows of other users
            // are excluded.
            String query = new StringBuffer().append("SELECT ").append(
                DatabaseTables.TABLE_OBJECTS).append(".* FROM ").append(DatabaseTables.TABLE_OBJECTS)
                .append(",").append(((JDBCDataFolder) getDataFolder()).getTableName()).append(" WHERE ")
                .append(DatabaseTables.TABLE_OBJECTS).append(".").append("ObjectID").append(" = ").append(
                    ((JDBCDataFolder) getDataFolder()).getTableName()).append(".").append("ObjectID")
                .append(" AND ").append(DatabaseTables.TABLE_OBJECTS).append(".").append("LoginID")
                .append("= '").append(escapeSQLString(connection, getUsername())).append("'")
                .append(" AND ").append(DatabaseTables.TABLE_OBJECTS).append(".").append(
                    "DateDeleted").append(" IS NULL").toString();

            return new DataElementDataSetIterator(connection, query, openConnections, this);
        }
        catch (SQLException e) {
            throw new JDBCDataFolderException(e.getMessage(), e);
        }
    }

    /**
     * Create a mapping between the localId and remoteId. Sub-classes
     * implementing multi-user should ensure that remoteId is unique within the
     * scope of the user accessing the data source.
     */
    public void map(String localId, String remoteId)
        throws IOException {
        idMapper.map(localId, remoteId);
    }

    /**
     * Removes the mapping of the local Id passed in
     */
    public void removeMap(String localId)
        throws IOException {
        idMapper.removeMap(localId);
    }

    /**
     * Removes all the mapped ids
     */
    public void dropMap()
        throws IOException {
        idMapper.dropMap();
    }

    /**
     * Gets the local ID of the remote ID passed in
     */
    public String getLocalId(String remoteId) throws IOException {
        return idMapper.getLocalId(remoteId);
    }

    /**
     * Gets the remote ID of the local ID passed in
     */
    public String getRemoteId(String localId) throws IOException {
        return idMapper.getRemoteId(localId);
    }

    /**
     * Gets the remote scoped DataElement with the ID passed in. The behaviour
     * should be identical to get(getLocalId(remoteId));
     */
    public DataElement getWithRemote(String remoteId)
        throws IOException {
        return get(this.getLocalId(remoteId));
    }

    /**
     * Creates a data element based on the ID passed in. If the ID doesn't
     * exists, it throws InvalidElementIDException
     */
    public DataElement get(String localId) throws IOException {
        try {
            Connection connection = ((JDBCDataStoreConnection)
                this.getDataFolder().getDataStoreConnection()).getConnection();
            // The id is escaped and inlined into the SQL text; a null id is appended as the text
            // "null", which matches only an object whose id is that literal.
            DataSetIterator it = new DataElementDataSetIterator(connection,
                new StringBuffer().append("SELECT * FROM ").append(DatabaseTables.TABLE_OBJECTS)
                .append(" WHERE ").append("ObjectID").append("='")
                .append(localId == null ? null : escapeSQLString(connection, localId)).append("' AND ")
                .append("LoginID").append("=? AND ")
                .append("DateDeleted").append(" IS NULL").toString(),
                new Object[] {getUsername()}, this.openConnections, this);
            // Only the first matching row is used and the iterator is closed at once, releasing
            // its connection; if there is no row, the iterator is not closed here.
            if (it.hasNext()) {
                DataElement element = (DataElement) it.next();
                it.close();
                return element;
            }
            else {
                throw new InvalidElementIDException(new StringBuffer().append("Couldn't find ").append(
                    localId).toString());
            }
        }
        catch (SQLException e) {
            throw new JDBCDataFolderException(e.getMessage(), e);
        }
    }

    /**
     * Hook for sub-classes: returning non-null SQL runs it before the objects row is marked
     * deleted, in the same statement and connection. The default returns null and runs nothing
     * extra.
     */
    public String getDeleteSQL(Connection connection, String localId) {
        return null;
    }

    /**
     * Deletes the data element with the Id specified by marking it as deleted.
     * Only hard deletes are supported; a soft delete throws
     * OperationNotSupportedException.
     * <p>
     * If there is no such Id to delete, it throws InvalidElementIDException
     */
    public void remove(String localId, boolean isHardDelete) throws IOException {
        if (!isHardDelete) {
            throw new OperationNotSupportedException("See DataFolder.supportsSoftDelete()");
        }
        else {
            if (localId == null) {
                throw new NullPointerException();
            }

            try {
                Connection connection = this.getConnection();
                Statement statement = null;
                PreparedStatement update = null;

                try {
                    statement = connection.createStatement();
                    // The timestamp is taken once so the DateDeleted value is the moment of this
                    // call, and it is written as text through Timestamp.toString().
                    Timestamp timestamp = new Timestamp(System.currentTimeMillis());

                    String sql = getDeleteSQL(connection, localId);
                    if (sql != null) {
                        statement.executeUpdate(sql);
                    }

                    // Deleting only stamps DateDeleted on a row where it is still null, so
                    // removing an element twice finds no row the second time.
                    update = connection.prepareStatement(new StringBuffer().append("UPDATE ")
                        .append(DatabaseTables.TABLE_OBJECTS).append(" SET ").append("DateDeleted")
                        .append("='").append(timestamp.toString()).append("' WHERE ").append(
                            "ObjectID").append("='").append(
                            escapeSQLString(connection, localId)).append("' AND ").append(
                            "LoginID").append("=? AND ").append(
                            "DateDeleted").append(" IS NULL").toString());
                    update.setString(1, getUsername());
                    int rowsUpdated = update.executeUpdate();

                    // Zero rows means the id does not exist or is already deleted; both report
                    // InvalidElementIDException. Any SQL from getDeleteSQL has already run by
                    // then.
                    if (rowsUpdated == 0) {
                        throw new InvalidElementIDException("Element was not found.");
                    }
                }
                catch (SQLException e) {
                    e.printStackTrace();
                    throw new JDBCDataFolderException(e.getMessage(), e);
                }
                finally {
                    if (update != null) {
                        try {
                            update.close();
                        }
                        catch (SQLException sqle) {
                        }
                    }

                    if (statement != null) {
                        try {
                            statement.close();
                        }
                        catch (SQLException sqle) {
                        }
                    }

                    if (connection != null) {
                        try {
                            connection.close();
                        }
                        catch (SQLException sqle) {
                        }
                    }
                }

            }
            catch (SQLException e) {
                throw new JDBCDataFolderException(e.getMessage(), e);
            }
        }

    }

    /**
     * Archiving is not supported; always throws OperationNotSupportedException.
     */
    public void archiveElement(String localId) throws IOException {
        throw new OperationNotSupportedException("See DataFolder.supportArchive()");
    }

    /**
     * Sets the last locally observed Sync Anchor.
     */
    public void setLastSyncAnchor(SyncAnchor syncAnchor) throws IOException {
        try {
            Connection connection = this.getConnection();
            Statement statement = null;
            ResultSet resultSet = null;

            try {
                // Auto-commit is off so the read and the following update or insert commit
                // together; the finally block restores auto-commit before the connection is
                // closed.
                connection.setAutoCommit(false);

                // A scrollable, updatable result set lets the same cursor either update the found
                // row or insert a new one.
                statement = connection
                    .createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);

                // There is at most one anchor row per (LoginID, RemoteDatastoreURI) pair as far as
                // this code uses it; only the first match is updated.
                String query = new StringBuffer().append("SELECT ").append(
                    DatabaseTables.COL_UNIQUE_ID).append(", ").append(
                    "SyncAnchor").append(", ")
                    .append("LoginID").append(", ").append(
                        "RemoteDatastoreURI").append(" FROM ").append("CALMEZO_SDSC_SyncAnchors")
                    .append(" WHERE ").append("LoginID").append("='").append(
                        escapeSQLString(connection, this.getUsername())).append("' AND ").append(
                        "RemoteDatastoreURI").append("='").append(
                        escapeSQLString(connection, this.remoteDataStoreURI)).append("'").toString();

                resultSet = statement.executeQuery(query);

                if (resultSet.next()) {
                    resultSet.updateString("SyncAnchor", syncAnchor.toString());
                    resultSet.updateRow();
                }
                else {
                    // No row yet for this user and remote store, so one is inserted carrying both
                    // key columns along with the anchor.
                    resultSet.moveToInsertRow();
                    resultSet.updateString("SyncAnchor", syncAnchor.toString());
                    resultSet.updateString("LoginID", this.getUsername());
                    resultSet.updateString("RemoteDatastoreURI", remoteDataStoreURI);
                    resultSet.insertRow();
                }

                connection.commit();
            }
            catch (SQLException e) {
                throw new JDBCDataFolderException(e.getMessage(), e);
            }
            finally {
                if (resultSet != null) {
                    try {
                        resultSet.close();
                    }
                    catch (SQLException sqle) {
                    }
                }

                if (statement != null) {
                    try {
                        statement.close();
                    }
                    catch (SQLException sqle) {
                    }
                }

                if (connection != null) {
                    try {
                        connection.setAutoCommit(true);
                    }
                    catch (SQLException e) {
                    }

                    try {
                        connection.close();
                    }
                    catch (SQLException sqle) {
                    }
                }
            }

        }
        catch (SQLException e) {
            throw new JDBCDataFolderException(e.getMessage(), e);
        }
    }

    /**
     * Gets the last locally observed Sync Anchor. It should return null if no
     * SyncAnchor has been set before.
     * 
     * @throws IOException
     *             if something goes wrong.
     */
    public SyncAnchor getLastSyncAnchor() throws IOException {
        SyncAnchor lastAnchor = null;

        try {
            Connection connection = this.getConnection();
            Statement statement = null;
            ResultSet resultSet = null;

            try {
                statement = connection.createStatement();

                String query = new StringBuffer().append("SELECT SyncAnchor FROM CALMEZO_SDSC_SyncAnchors")
                    .append(" WHERE RemoteDatastoreURI='").append(
                        escapeSQLString(connection, this.remoteDataStoreURI)).append("' AND ")
                    .append("LoginID").append("='").append(
                        escapeSQLString(connection, this.getUsername())).append("'").toString();

                resultSet = statement.executeQuery(query);

                if (resultSet.next()) {
                    // Only the first matching row is read; when none exists the method returns
                    // null, meaning no anchor was ever stored.
                    lastAnchor = SyncAnchor.parse(resultSet.getString(1));
                }
            }
            catch (SQLException e) {
                throw new JDBCDataFolderException(e.getMessage(), e);
            }
            finally {
                if (resultSet != null) {
                    try {
                        resultSet.close();
                    }
                    catch (SQLException sqle) {
                    }
                }

                if (statement != null) {
                    try {
                        statement.close();
                    }
                    catch (SQLException sqle) {
                    }
                }

                if (connection != null) {
                    try {
                        connection.close();
                    }
                    catch (SQLException sqle) {
                    }
                }
            }

        }
        catch (SQLException e) {
            throw new JDBCDataFolderException(e.getMessage(), e);
        }

        return lastAnchor;
    }

    /**
     * Queries are not supported; always throws OperationNotSupportedException.
     */
    public DataSetQuery createDataSetQuery(Class queryObjectClass) throws IOException {
        throw new OperationNotSupportedException("Interface does not support createDataSetQuery");
    }

    /**
     * An anchor time of 0 means "until now", so it is replaced by the current clock. Example:
     * getTime(anchor with time 0) returns System.currentTimeMillis(), while time 5000 stays 5000.
     */
    private long getTime(SyncAnchor anchor) {
        if (anchor.getTime() == 0) {
            return System.currentTimeMillis();
        }
        else {
            return anchor.getTime();
        }
    }

    /**
     * Gets the Data Elements that have been modified since the
     * last(earliest) Sync Anchor passed in, and the time specified by the
     * latest Sync Anchor passed in.
     * <p>
     * If latest(until) Sync Anchor is a 0 timestamp, all changes since
     * earliest are taken into account.
     * 
     * @param earliest
     *            the earliest time from which changes should be taken into
     *            account
     * @param latest
     *            the latest time up until changes should be taken into account
     */
    public DataSetIterator getChanged(SyncAnchor earliest, SyncAnchor latest)
        throws IOException {
        try {
            Object[] bindings = null;
            String query = null;

            // A latest anchor of 0 selects the open-ended form of the query, with no upper bound
            // on the dates.
            if (latest.getTime() != 0) {
                // The bindings must match the ? placeholders in query order: DateLastModified
                // lower and upper bound, then DateDeleted and DateCreated, then LoginID.
                bindings = new Object[] {
                    new Timestamp(earliest.getTime()),
                    new Timestamp(getTime(latest)),
                    new Timestamp(earliest.getTime()),
                    new Timestamp(getTime(latest)),
                    this.getUsername(),
                };

                query = new StringBuffer().append(
                    "SELECT ").append(DatabaseTables.TABLE_OBJECTS).append(
                    ".* FROM ")
                    .append(DatabaseTables.TABLE_OBJECTS).append(", ").append(
                        this.getTableName()).append(" WHERE ").append("DateLastModified").append(
                        ">= ? AND ").append("DateLastModified").append(
                        "< ? AND (").append("DateDeleted").append(
                        "< ? OR ").append("DateCreated").append("> ?) AND ").append(
                        DatabaseTables.TABLE_OBJECTS).append(".")
                    .append("LoginID").append("=? AND ").append("DateDeleted").append(
                        " IS NULL").append(
                        this.getObjectIdIdentityClause()).toString();

            }
            else {
                // Three placeholders here: DateLastModified >= earliest, DateCreated < earliest,
                // then LoginID; the second condition keeps out rows created after earliest, which
                // getAdded returns instead.
                bindings = new Object[] {
                    new Timestamp(earliest.getTime()), new Timestamp(earliest.getTime()),
                    this.getUsername(),
                };

                query = new StringBuffer().append("SELECT ").append(
                    DatabaseTables.TABLE_OBJECTS).append(".* FROM ").append(
                    DatabaseTables.TABLE_OBJECTS)
                    .append(", ").append(this.getTableName()).append(" WHERE ").append(
                        "DateLastModified").append(">= ? AND ").append("DateCreated").append(
                        "< ? AND ").append("DateDeleted").append(" IS NULL AND ").append(
                        DatabaseTables.TABLE_OBJECTS).append(".").append("LoginID")
                    .append("= ?").append(this.getObjectIdIdentityClause()).toString();
            }

            // The iterator takes ownership of this connection and records it in openConnections so
            // close() can release it.
            return new DataElementDataSetIterator(((JDBCDataStoreConnection) this.getDataFolder()
                .getDataStoreConnection()).getConnection(), query, bindings, this.openConnections,
                this);
        }
        catch (SQLException e) {
            throw new JDBCDataFolderException(e.getMessage(), e);
        }
    }

    /**
     * Gets the Data Elements that have been added since the
     * last(earliest) Sync anchor passed in, and the time specified by the
     * latest Sync anchor passed in.
     * <p>
     * If latest(until) Sync anchor is a 0 timestamp, all additions since
     * earliest are taken into account.
     * 
     * @param earliest
     *            The earliest time from which changes should be taken into
     *            account
     * @param latest
     *            The latest time up until changes should be taken into account
     */
    public DataSetIterator getAdded(SyncAnchor earliest, SyncAnchor latest)
        throws IOException {
        try {
            Object[] bindings = null;
            String query = null;

            // The created window is half open: earliest is included and latest is excluded, so
            // consecutive anchors never report one row twice.
            if (latest.getTime() != 0) {
                bindings = new Object[] {
                    new Timestamp(earliest.getTime()), new Timestamp(getTime(latest)),
                    this.getUsername(),
                };

                query = new StringBuffer().append("SELECT ").append(
                    DatabaseTables.TABLE_OBJECTS).append(".* FROM ").append(
                    DatabaseTables.TABLE_OBJECTS)
                    .append(", ").append(this.getTableName()).append(" WHERE ").append("DateCreated").append(
                        ">= ? AND ").append("DateCreated").append("< ? AND ").append(
                        DatabaseTables.TABLE_OBJECTS).append(".")
                    .append("LoginID").append("= ? AND ").append("DateDeleted").append(
                        " IS NULL").append(this.getObjectIdIdentityClause()).toString();
            }
            else {
                bindings = new Object[] {
                    new Timestamp(earliest.getTime()), this.getUsername(),
                };

                query = new StringBuffer().append("SELECT ").append(
                    DatabaseTables.TABLE_OBJECTS).append(".* FROM ").append(
                    DatabaseTables.TABLE_OBJECTS)
                    .append(", ").append(this.getTableName()).append(" WHERE ").append("DateCreated").append(
                        ">= ? AND ").append(DatabaseTables.TABLE_OBJECTS).append(".").append(
                        "LoginID").append("= ? AND ").append("DateDeleted")
                    .append(" IS NULL").append(this.getObjectIdIdentityClause()).toString();
            }

            return new DataElementDataSetIterator(((JDBCDataStoreConnection) this.getDataFolder()
                .getDataStoreConnection()).getConnection(), query, bindings, this.openConnections,
                this);
        }
        catch (SQLException e) {
            throw new JDBCDataFolderException(e.getMessage(), e);
        }
    }

    /**
     * Gets the list of IDs that have been deleted from the DataFolder as
     * specified by the earliest and latest SyncAnchors passed in
     */
    public DataSetIterator getDeletedIds(SyncAnchor earliest, SyncAnchor latest)
        throws IOException {
        try {
            Object[] bindings = null;
            String query = null;

            // Deleted ids are selected by DateDeleted alone, so rows soft deleted by remove()
            // within the window show up here.
            if (latest.getTime() != 0) {
                bindings = new Object[] {
                    new Timestamp(earliest.getTime()), new Timestamp(getTime(latest)),
                    this.getUsername(),
                };

                query = new StringBuffer().append(
                    "SELECT ").append(DatabaseTables.TABLE_OBJECTS).append(
                    ".* FROM ")
                    .append(DatabaseTables.TABLE_OBJECTS).append(", ").append(
                        this.getTableName()).append(" WHERE ").append("DateDeleted").append(
                        ">= ? AND ").append("DateDeleted").append("< ? AND ").append(
                        DatabaseTables.TABLE_OBJECTS)
                    .append(".").append("LoginID").append("=?").append(
                        this.getObjectIdIdentityClause()).toString();
            }
            else {
                bindings = new Object[] {
                    new Timestamp(earliest.getTime()), this.getUsername(),
                };

                query = new StringBuffer().append("SELECT ").append(
                    DatabaseTables.TABLE_OBJECTS).append(".* FROM ").append(
                    DatabaseTables.TABLE_OBJECTS)
                    .append(", ").append(this.getTableName()).append(" WHERE ").append("DateDeleted").append(
                        ">= ? AND ").append(DatabaseTables.TABLE_OBJECTS).append(".").append(
                        "LoginID").append("=?").append(
                        this.getObjectIdIdentityClause()).toString();
            }

            // IdDataSetIterator yields the first column of each row as a string, not a
            // DataElement, and registers nothing with this connection.
            return new IdDataSetIterator(((JDBCDataStoreConnection) this.getDataFolder()
                .getDataStoreConnection()).getConnection(), query, bindings, this.openConnections);
        }
        catch (SQLException e) {
            throw new JDBCDataFolderException(e.getMessage(), e);
        }
    }

    /**
     * Does nothing in this implementation.
     */
    public void clearTransactions() throws IOException {
    }

    /**
     * Does nothing in this implementation.
     * 
     * @param idList
     *            the identifiers of the elements that will be synchronised to
     *            the server
     */
    public void clearChanged(Enumeration idList)
        throws DataFolderException {
    }

    /**
     * Does nothing in this implementation.
     * 
     * @param idList
     *            the identifiers of the elements that will be synchronised to
     *            the server
     */
    public void clearAdded(Enumeration idList) throws IOException {
    }

    /**
     * Removes the elements of this folder's table that are marked as deleted.
     */
    public void clearDeleted()
        throws IOException {
        Connection connection = null;
        Statement statement = null;

        try {
            connection = this.getConnection();

            try {
                statement = connection.createStatement();

                // Removes every row of the objects table that is in this folder's table and has
                // DateDeleted set, for all users, since no LoginID condition is added.
                statement.executeUpdate(new StringBuffer().append("DELETE FROM ").append(
                    DatabaseTables.TABLE_OBJECTS)
                    .append(".* FROM ").append(DatabaseTables.TABLE_OBJECTS).append(
                        ", ").append(
                        this.getTableName()).append(" WHERE ").append(
                        DatabaseTables.TABLE_OBJECTS).append(".").append(
                        "DateDeleted").append(" IS NOT NULL").append(
                        this.getObjectIdIdentityClause()).toString());
            }
            catch (SQLException e) {
                throw new JDBCDataFolderException(e.getMessage(), e);
            }
            finally {
                if (statement != null) {
                    try {
                        statement.close();
                    }
                    catch (SQLException sqle) {
                    }
                }

                if (connection != null) {
                    try {
                        connection.close();
                    }
                    catch (SQLException sqle) {
                    }
                }
            }
        }
        catch (SQLException e) {
            throw new JDBCDataFolderException(e.getMessage(), e);
        }
    }

    /**
     * Does nothing in this implementation.
     * 
     * @param deletedIds
     * @throws DataFolderException
     */
    public void clearDeleted(Enumeration deletedIds)
        throws DataFolderException {
    }

    /**
     * Does nothing in this implementation.
     * 
     * @param deletedIds
     * @param deleteFlag
     * @throws DataFolderException
     */
    public void clearDeleted(Enumeration deletedIds,
                             boolean deleteFlag) throws DataFolderException {
    }

    /**
     * Registers the data element with this DataFolderConnection. Any elements
     * will be released when the connection is closed.
     */
    protected synchronized void register(DataElement element) {
        // Registered elements are closed by close(); each element must unregister itself when
        // closed, or close() would loop forever.
        this.openDataElements.addElement(element);
    }

    /**
     * Unregisters the data element with this DataFolderConnection.
     */
    protected synchronized void unregister(DataElement element) {
        this.openDataElements.removeElement(element);
    }

    /**
     * Registers the query with this connection.
     */
    protected synchronized void register(DataSetQuery query) {
        openQueries.addElement(query);
    }

    /**
     * Unregisters the query with this connection.
     */
    public synchronized void unregister(DataSetQuery query) {
        openQueries.removeElement(query);
    }

    protected Vector getOpenConnections() {
        return this.openConnections;
    }

    /**
     * Closes the DataFolderConnection and all the resources currently
     * allocated.
     */
    public synchronized void close() {
        // Make sure the connections are really closed
        int count = openConnections.size();

        // The count is taken before the loop and the list is cleared only afterwards, so closing a
        // connection never shifts the indexes being walked. Close errors are ignored so every
        // connection gets its turn.
        for (int i = 0; i < count; i++) {
            Connection connection = (Connection) openConnections.elementAt(i);
            try {
                if (!connection.isClosed()) {
                    connection.close();
                }
            }
            catch (SQLException sqle) {
            }
        }

        openConnections.removeAllElements();

        // Close the data elements that are open
        while (!openDataElements.isEmpty()) {
            // The first element is always taken because element.close() removes it from the list;
            // this loop ends only when every close unregisters.
            DataElement element = (DataElement) openDataElements.elementAt(0);

            // This calls unregister
            element.close();
        }

        // Unregister this connection
        ((JDBCDataFolder) dataFolder).unregister(this);
    }

    /**
     * Escaping is delegated to the data store connection, which receives the connection in use so
     * the rules can depend on it.
     */
    protected String escapeSQLString(Connection connection, String str)
        throws SQLException {
        return ((JDBCDataStoreConnection) this.getDataFolder().getDataStoreConnection())
            .escapeSQLString(connection, str);
    }

    /**
     * Gets the table name
     */
    public abstract String getTableName();

    /**
     * Produces the join condition tying the objects table to this folder's table; it starts with "
     * AND " so it must follow an existing WHERE condition.
     */
    private String getObjectIdIdentityClause() {
        return new StringBuffer().append(" AND ").append(
            DatabaseTables.TABLE_OBJECTS).append(".").append("ObjectID").append("=")
            .append(this.getTableName()).append(".").append("ObjectID").toString();
    }

    private static class DataElementDataSetIterator
        extends ResultSetDataSetIterator {
        private final JDBCDataFolderConnection dataFolderConnection;

        public DataElementDataSetIterator(Connection connection,
                                          String query,
                                          Vector openConnections,
                                          JDBCDataFolderConnection dataFolderConnection)
            throws DataFolderException {
            super(connection, query, openConnections);
            this.dataFolderConnection = dataFolderConnection;
        }

        public DataElementDataSetIterator(Connection connection,
                                          String query,
                                          Object[] bindings,
                                          Vector openConnections,
                                          JDBCDataFolderConnection dataFolderConnection)
            throws DataFolderException {
            super(connection, query, bindings, openConnections);
            this.dataFolderConnection = dataFolderConnection;
        }

        public Object bind(ResultSet resultSet)
            throws SQLException {
            // Every element built from a row is registered so that close() on this connection also
            // closes it.
            JDBCDataElement element = this.dataFolderConnection.createDataElementImpl(resultSet);

            dataFolderConnection.register(element);

            return element;
        }

    }

    private static class IdDataSetIterator
        extends ResultSetDataSetIterator {
        public IdDataSetIterator(Connection connection,
                                 String query,
                                 Vector openConnections)
            throws DataFolderException {
            super(connection, query, openConnections);
        }

        public IdDataSetIterator(Connection connection,
                                 String query,
                                 Object[] bindings,
                                 Vector openConnections)
            throws DataFolderException {
            super(connection, query, bindings, openConnections);
        }

        public Object bind(ResultSet resultSet)
            throws SQLException {
            return resultSet.getString(1);
        }
    }
}
