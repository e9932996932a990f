/*
 * Stores and looks up pairs of local and remote ids for data-elements in the SDSC_Map table, with
 * each row scoped to one username and one remote data-store URI. The constructor reads both scope
 * values once. Every statement then appends getWhereClause, and setWhereParameters binds those two
 * values right after the method's own parameters, so rows of other users or remote stores are
 * never matched. Each public method gets a connection from the folder connection, runs one
 * statement and closes the connection before returning. SQLException is turned into
 * AccessDataFolderException.
 */
package com.calmezo.io.datastore.impl.access;

import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The Access "idMapper" implementation.
 * This class is a facet of the AccessDataFolderConnection class.
 *  
 */
public class AccessIdMapper
{
    /**
     * Shared logger; map uses it only at debug level, just before it inserts a new row.
     */
    private static final Log LOG = LogManager.getLog("AccessIdMapper");

    /**
     * Read once in the constructor, so a later change of the folder connection's username is not
     * seen by this mapper.
     */
    private String username;
    /**
     * Second scope value of every row; it is written into new rows and matched by every where
     * clause.
     */
    private String remoteDataStoreURI;
    /**
     * Source of connections; every method casts it to AccessDataFolderConnection.
     */
    private DataFolderConnection dataFolderConnection;
    
    /**
     * The cast in the body makes any other DataFolderConnection fail with ClassCastException here,
     * at construction.
     */
    public AccessIdMapper(DataFolderConnection dataFolderConnection, String remoteDataStoreURI)
    {
    	this.dataFolderConnection = dataFolderConnection;
        this.remoteDataStoreURI = remoteDataStoreURI;
        this.username = ((AccessDataFolderConnection) dataFolderConnection).getUsername();
    }


    /**
     * Maps a local id of a data-element to a remote id.
     * @param localId the local id of the data-element
     * @param remoteId the remote id of the data-element
     * @throws IOException thrown when any kind of error occurs
     */
    public void map(final String localId, final String remoteId) throws IOException
    {
        try {
        	// Obtained outside the inner try so the finally below can close it; a failure here
        	// goes straight to the outer catch.
        	final Connection connection = ((AccessDataFolderConnection)dataFolderConnection).getConnection();
            
            PreparedStatement stmt = null;
            ResultSet result = null;
            
            try {
                // The result set is scrollable and updatable, so it can either change the found
                // row or insert a new one, which makes map an upsert. The SELECT column order
                // fixes the indexes used below: id 1, remoteId 2, username 3, remoteDatastoreURI
                // 4.
                stmt = connection.prepareStatement(new StringBuffer()
                        .append("SELECT ")
                        .append("id")
                        .append(", ")
                        .append("remoteId")
                        .append(", ")
                        .append("username")
                        .append(", ")
                        .append("remoteDatastoreURI")
                        .append(" FROM ")
                        .append("SDSC_Map")
                        .append(" WHERE ")
                        .append("id")
                        .append("=? AND ")
                        .append(this.getWhereClause())
                    .toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                // The local id takes parameter 1, so the two scope values take parameters 2 and 3.
                stmt.setString(1, localId);
                this.setWhereParameters(stmt, 2);
                result = stmt.executeQuery();

                // If a row for this local id exists in this scope, only its remoteId column is
                // changed; otherwise a new row is added.
                if (result.next()) {
                    // Update existing mapping.
                    result.updateString(2, remoteId);
                    // Writes the in-place change back to the table.
                    result.updateRow();
                    
                } else {

                    if (LOG.isDebugEnabled()) {
                        LOG.debug(new StringBuffer()
                            .append("Trying to insert a new map row. LocalId=")
                                .append(localId).append(", remoteId=").append(remoteId)
                                .append(",username=").append(this.username)
                                .append(",remoteDataStoreURI=").append(this.remoteDataStoreURI).toString());
                    }
                    
                    // Insert new mapping.
                    result.moveToInsertRow();
                    // All four columns are filled, and the scope columns come from the fields, so
                    // the new row matches later where clauses.
                    result.updateString(1, localId);
                    result.updateString(2, remoteId);
                    result.updateString(3, this.username);
                    result.updateString(4, this.remoteDataStoreURI);
                    result.insertRow();
                }
                
            }
            catch (SQLException e) {
                // Wraps the statement failure; the finally below still runs and releases all three
                // resources.
                throw new AccessDataFolderException(e.getMessage(), e);
            }
            finally {
                // Resources are closed in reverse order of opening, and each close swallows its
                // own error, so a failing close cannot hide the original exception or skip the
                // next close.
                if (result != null) {
                    try { result.close(); } catch (SQLException e1) { /*ignore close errors*/ }
                }                
                if (stmt != null) {
                    try { stmt.close(); } catch (SQLException e1) { /*ignore close errors*/ }
                }                
                if (connection != null) {
                    try { connection.close(); } catch (SQLException e1) { /*ignore close errors*/ }
                }                
            }
        }
        catch (SQLException e) {
            // Reached when getConnection itself fails.
            throw new AccessDataFolderException(e.getMessage(), e);
        }
    }

    /**
     * Removes a mapping between a localId and a remoteId of a data-element.
     * @param localId the local id of the data-element
     * @throws IOException thrown when any kind of error occurs
     */
    public void removeMap(final String localId) throws IOException
    {
        try {
            
        	final Connection connection = ((AccessDataFolderConnection) dataFolderConnection).getConnection();
            
            try {
                // Deletes only the row for this local id within this user's and remote store's
                // scope.
                final PreparedStatement stmt = connection.prepareStatement(new StringBuffer()
                        .append("DELETE FROM ")
                        .append("SDSC_Map")
                        .append(" WHERE ")
                        .append("id")
                        .append("=? AND ")
                        .append(this.getWhereClause())
                    .toString());
                stmt.setString(1, localId);
                this.setWhereParameters(stmt, 2);
                
                final int count = stmt.executeUpdate();
                
                // Only exactly one deleted row counts as success; zero rows (no such mapping) and
                // more than one row both raise an error.
                if (count != 1) {
                    throw new AccessDataFolderException(new StringBuffer()
                            .append("Failed to delete id: ")
                            .append(localId).toString());
                }
                
            }
            catch (SQLException e) {
                throw new AccessDataFolderException(e.getMessage(), e);
            }
            finally {
                // Runs on both paths; a close failure here is caught by the outer catch and
                // wrapped as well.
                connection.close();
            }
        }
        catch (SQLException e) {
            throw new AccessDataFolderException(e.getMessage(), e);
        }
    }

    /**
     * Removes all the stored mappings.
     * @throws IOException thrown when any kind of error occurs
     */
    public void dropMap() throws IOException
    {
        try {

        	final Connection connection = ((AccessDataFolderConnection) dataFolderConnection).getConnection();
            
            try {
                // Has no id condition, so every mapping in this scope is removed, while rows of
                // other users and stores stay.
                final PreparedStatement statement = connection.prepareStatement(new StringBuffer()
                        .append("DELETE FROM ")
                        .append("SDSC_Map")
                        .append(" WHERE ")
                        .append(this.getWhereClause())
                    .toString());
                // The scope parameters start at 1 because this where clause has no other
                // placeholders.
                this.setWhereParameters(statement, 1);
                
                final int count = statement.executeUpdate();
                
                // Deleting zero rows is accepted, so dropping an empty map succeeds; only a
                // negative count is treated as a failure.
                if (count < 0) {
                    throw new AccessDataFolderException("Failed to drop map.");
                }
            }
            catch (SQLException e) {
                throw new AccessDataFolderException(e.getMessage(), e);
            }
            finally {
                connection.close();
            }
        }
        catch (SQLException e) {
            throw new AccessDataFolderException(e.getMessage(), e);
        }
    }

    /**
     * Retrieves the local id of a data-element based on it's remote id. 
     * @param remoteId the remote id of the data
     * @return the local id of the data-element
     * @throws IOException thrown when any kind of error occurs
     */
    public String getLocalId(final String remoteId) throws IOException
    {
        // Stays null when no mapping matches, and that null is what the caller receives for an
        // unknown remote id.
        String localId = null;
        
        try {

        	final Connection connection = ((AccessDataFolderConnection) dataFolderConnection).getConnection();
            
            try {
                // Reverse lookup on remoteId; if several local ids share one remote id in this
                // scope, only the first row returned is used.
                final PreparedStatement statement = connection.prepareStatement(new StringBuffer()
                        .append("SELECT ")
                        .append("id")
                        .append(" FROM ")
                        .append("SDSC_Map")
                        .append(" WHERE ")
                        .append("remoteId")
                        .append("=? AND ")
                        .append(this.getWhereClause())
                    .toString());
                statement.setString(1, remoteId);
                this.setWhereParameters(statement, 2);
                final ResultSet resultSet = statement.executeQuery();
    
                if (resultSet.next()) {
                    localId = resultSet.getString(1);
                }
                // Closed here because the finally only closes the connection.
                resultSet.close();
            }
            catch (SQLException e) {
                throw new AccessDataFolderException(e.getMessage(), e);
            }
            finally {
                connection.close();
            }
        }
        catch (SQLException e) {
            throw new AccessDataFolderException(e.getMessage(), e);
        }

        return localId;
    }

    /**
     * Retrieves the remote id of a data-element based on it's local id.
     * @param localId the local id of a data-element
     * @return the remote id of a data-element
     * @throws IOException thrown when any kind of error occurs
     */
    public String getRemoteId(final String localId) throws IOException
    {
        // Stays null when the local id has no mapping in this scope.
        String remoteId = null;
        
        try {

        	final Connection connection = ((AccessDataFolderConnection) dataFolderConnection).getConnection();
            
            try {
                // Reads back the remoteId column that map writes, keyed on the local id.
                final PreparedStatement statement = connection.prepareStatement(new StringBuffer()
                        .append("SELECT ")
                        .append("remoteId")
                        .append(" FROM ")
                        .append("SDSC_Map")
                        .append(" WHERE ")
                        .append("id")
                        .append("=? AND ")
                        .append(this.getWhereClause())
                    .toString());
                statement.setString(1, localId);
                this.setWhereParameters(statement, 2);
                final ResultSet resultSet = statement.executeQuery();
    
                if (resultSet.next()) {
                    remoteId = resultSet.getString(1);
                }
                resultSet.close();
            }
            catch (SQLException e) {
                throw new AccessDataFolderException(e.getMessage(), e);
            }
            finally {
                connection.close();
            }
        }
        catch (SQLException e) {
            throw new AccessDataFolderException(e.getMessage(), e);
        }

        return remoteId;
    }
    
    
    /**
     * Two placeholders, username first and then remoteDatastoreURI; setWhereParameters must bind
     * them in this same order.
     */
    private String getWhereClause()
    {
        return new StringBuffer()
            .append("username")
                .append("=? AND ")
                .append("remoteDatastoreURI")
            .append("=?").toString();
    }

    /**
     * Binds the username and remote data-store URI of the where clause,
     * starting at the given parameter index.
     */
    private void setWhereParameters(final PreparedStatement statement, final int firstIndex) throws SQLException
    {
        // For example, firstIndex 2 binds the username at 2 and the URI at 3, which fits a
        // statement whose own parameter is at 1.
        statement.setString(firstIndex, this.username);
        statement.setString(firstIndex + 1, this.remoteDataStoreURI);
    }
    
}
