/*
 * Gives one user's view of a single table-backed data folder over JDBC: lookups, listings and
 * change queries select only rows whose username equals getUsername(), and live rows are those
 * whose deleted column is null. Removing an element stamps its deleted column, and clearDeleted
 * later drops those rows for the user. Added, changed and deleted sets come from the created,
 * lastModified and deleted timestamps compared against sync anchors, which are stored per user and
 * remote store URI in SDSC_SyncAnchors. Iterators receive the shared openConnections vector and
 * createDataElement() registers each new element, so close() can release both and then unregister
 * this connection from its folder.
 */
package com.calmezo.io.datastore.impl.access;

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
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

public class AccessDataFolderConnection implements DataFolderConnection {
	
	private DataFolder dataFolder;
	/**
	 * Connections handed to the iterators built here; close() closes each one still open and then
	 * empties the vector.
	 */
	private Vector openConnections;
	private String username;
	private String password;
	/**
	 * Maps local ids to the remote side's ids, scoped to the remote store URI given at
	 * construction.
	 */
	private AccessIdMapper idMapper;
	/**
	 * Elements from createDataElement(), kept so close() can close them; changed only inside the
	 * synchronized register, unregister and close.
	 */
	private Vector openDataElements;
	/**
	 * Remote store URI; together with the user name it is the key of the stored sync anchor.
	 */
	private String remoteDataStoreURI;
	
	private DEVINFCTTypeElement devinfctTypeElement;

    
	public AccessDataFolderConnection(DataFolder dataFolder, String dataStoreURI, String userName, String password) {
		this.dataFolder = dataFolder;
		this.username = userName;
		this.password = password;
		this.remoteDataStoreURI = dataStoreURI;
		this.openConnections = new Vector();
        this.openDataElements = new Vector();
		this.idMapper = new AccessIdMapper(this, dataStoreURI);
	}
	
	public void setRemoteContentType(DEVINFCTTypeElement devinfctTypeElement) {
		this.devinfctTypeElement = devinfctTypeElement;
	}
	
	public DEVINFCTTypeElement getRemoteContentType() {
		return this.devinfctTypeElement;
	}
	
	public String getUsername() {
		// A null folder-level user name falls back to the store connection's user, so every
		// username filter below then uses that user.
		return this.username == null ? ((AccessDataStoreConnection) this.dataFolder.getDataStoreConnection()).getUsername() : this.username;
	}

	public Connection getConnection() throws IOException, SQLException {
		try {
			// A per-user connection is opened only when this folder has its own username and the
			// store enables user-specific connections; otherwise the store's getConnection()
			// chooses the credentials.
			if(username != null && ((AccessDataStoreConnection) this.dataFolder.getDataStoreConnection()).isUseUserSpecificConnection()) {
				return ((AccessDataStoreConnection) this.dataFolder.getDataStoreConnection()).getDataSource().getConnection(username, password);
			} else {
				return ((AccessDataStoreConnection) this.dataFolder.getDataStoreConnection()).getConnection();
			}
		} catch (SQLException e) {
			// An SQLSTATE of 28000 anywhere in the exception chain becomes
			// AuthenticationException; any other failure is rethrown unchanged.
			AccessDataStoreConnection.checkAuthorization(e);
			throw e;
		}
	}

	protected Vector getOpenConnections() {
		return this.openConnections;
	}

	public DataFolder getDataFolder() {
		return this.dataFolder;
	}

	public DataElement createDataElement() {
		AccessDataElement dataElement = new AccessDataElement(this);
        register(dataElement);
		return dataElement;
	}

    public DataElement createDataElement(String dataId) {
        // The id argument is not used; the result is the same new, registered element as the
        // no-argument overload.
        return createDataElement();
    }

	public DataElement createDataElement(ResultSet resultSet) throws SQLException {
		// Elements built from a row are not registered, so close() does not close them.
		return new AccessDataElement(resultSet, this);
	}

	public DataSetIterator elements() throws IOException {
		try {
			String sql = new StringBuffer().append("SELECT * FROM ")
				.append(((AccessDataFolder) getDataFolder()).getTableName()).append(" WHERE ")
				.append("username").append("= ?")
				.append(" AND ")
				.append("deleted").append(" IS NULL")
				.toString();

			// The query runs on a connection taken from the store connection, not from
			// getConnection() here; the iterator receives openConnections so that close() can
			// release it.
			return new DataElementDataSetIterator(((AccessDataStoreConnection) getDataFolder().getDataStoreConnection()).getConnection(), sql, new Object[]{getUsername()}, this.openConnections, this);
		}
		catch (SQLException sqle) {
			throw new AccessDataFolderException(sqle.getMessage(), sqle);
		}
	}

	public void map(String localId, String remoteId) throws IOException {
		this.idMapper.map(localId, remoteId);
	}

	public void removeMap(String localId) throws IOException {
		this.idMapper.removeMap(localId);
	}

	public void dropMap() throws IOException {
		this.idMapper.dropMap();
	}

	public String getLocalId(String remoteId) throws IOException {
		return this.idMapper.getLocalId(remoteId);
	}

	public String getRemoteId(String localId) throws IOException {
		return this.idMapper.getRemoteId(localId);
	}

	public DataElement getWithRemote(String remoteId) throws IOException {
		// Resolves the remote id through the id map, then runs the same user and not-deleted
		// lookup as get().
		return get(getLocalId(remoteId));
	}

	/**
	 * Like elements(), this lookup filters by username, so only this user's live row with that
	 * id is returned.
	 */
	public DataElement get(String dataId) throws IOException {
		try {
			DataSetIterator it = new DataElementDataSetIterator(((AccessDataStoreConnection) getDataFolder().getDataStoreConnection()).getConnection(),
					new StringBuffer()
					.append("SELECT * FROM ")
					.append(((AccessDataFolder) getDataFolder()).getTableName())
					.append(" WHERE ")
					.append("id").append("=? AND ")
					.append("deleted").append(" IS NULL AND ")
					.append("username").append("=?").toString(), 
					new Object[]{dataId, getUsername()},
					this.openConnections, this);
            // Only the first matching row is returned, and the iterator is closed before returning
            // it.
            if (it.hasNext()) {
                DataElement dataElement=(DataElement) it.next();
                it.close();
                return dataElement;
            }
		}
		catch (SQLException e) {
			throw new AccessDataFolderException(e.getMessage(), e);
		}
		// Reached when no live row of this user has the id.
		throw new InvalidElementIDException(new StringBuffer().append("Couldn't find ").append(dataId).toString());
	}

	public void remove(String dataId, boolean hardDelete) throws IOException {
		// Only hard deletes are accepted, and they still keep the row: its deleted column gets the
		// current time, so getDeletedIds can report it until clearDeleted removes it.
		if(!hardDelete) {
			throw new OperationNotSupportedException("See DataFolder.supportsSoftDelete()");
		}
		if(dataId == null) {
			throw new NullPointerException();
		}

		String tableName = ((AccessDataFolder) this.dataFolder).getTableName();
		try {
			Connection connection = getConnection();
			try {
				Timestamp stamp = new Timestamp(System.currentTimeMillis());

				// The deleted IS NULL condition makes a second delete of the same id match zero
				// rows.
				PreparedStatement statement = connection.prepareStatement(new StringBuffer().append("UPDATE ")
						.append(tableName).append(" SET ")
						.append("deleted").append("= ? WHERE ")
						.append("id").append("= ? AND ")
						.append("deleted").append(" IS NULL AND ")
						.append("username").append("= ?")
						.toString());
				statement.setTimestamp(1, stamp);
				statement.setString(2, dataId);
				statement.setString(3, getUsername());
				int deleted = statement.executeUpdate();
                // Zero updated rows means no live row of this user had the id; this exception is
                // not an SQLException, so it passes the catch below while the finally still closes
                // the connection.
                if (deleted==0)
                	throw new InvalidElementIDException("Element was not found.");
			}
			catch(SQLException sqle) {
				sqle.printStackTrace();
				throw new AccessDataFolderException(sqle.getMessage(), sqle);
			}
			finally {
				connection.close();
			}
		}
		catch (SQLException e) {
			throw new AccessDataFolderException(e.getMessage(), e);
		}
	}

	public void archiveElement(String localId) throws IOException {
		throw new OperationNotSupportedException("See DataFolder.supportArchive()");
	}

	public void setLastSyncAnchor(SyncAnchor syncAnchor) throws IOException {
		try {
			Connection connection = getConnection();
			try {
				// The result set is scrollable and updatable so one query can either update the
				// existing anchor row in place or insert a new one; its column order syncAnchor,
				// username, remoteDatastoreURI is what the updateString indexes below rely on.
				PreparedStatement statement = connection.prepareStatement(new StringBuffer().append("SELECT syncAnchor, ")
						.append("username, ").append("remoteDatastoreURI").append(" FROM SDSC_SyncAnchors")
						.append(" WHERE username=?").append(" AND ")
						.append("remoteDatastoreURI").append("=?").append(" AND ")
						.append("username").append("=?")
						.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				statement.setString(1, getUsername());
				statement.setString(2, this.remoteDataStoreURI);
				statement.setString(3, getUsername());
				ResultSet resultSet = statement.executeQuery();
				if(resultSet.next()) {
					// there already is a synchronization anchor
					resultSet.updateString(1, syncAnchor.toString());
					resultSet.updateRow();
				}
				else {
					// there is no synchronization anchor; create a new one
					resultSet.moveToInsertRow();
					resultSet.updateString(1, syncAnchor.toString());
					resultSet.updateString(2, getUsername());
					resultSet.updateString(3, this.remoteDataStoreURI);
					resultSet.insertRow();
				}
				resultSet.close();
			}
			catch(SQLException sqle) {
				sqle.printStackTrace();
				throw new AccessDataFolderException(sqle.getMessage(), sqle);
			}
			finally{
				// Closed on every path, including when writing the anchor fails.
				connection.close();
			}
		}
		catch (SQLException e) {
			throw new AccessDataFolderException(e.getMessage(), e);
		}
	}

	public SyncAnchor getLastSyncAnchor() throws IOException {
		SyncAnchor syncAnchor = null;
		try {
			Connection connection = getConnection();
			try {
				PreparedStatement statement = connection.prepareStatement(new StringBuffer().append("SELECT syncAnchor FROM ")
						.append("SDSC_SyncAnchors")	.append(" WHERE remoteDatastoreURI=?")
						.append(" AND ").append("username").append("=?")
						.toString());
				statement.setString(1, this.remoteDataStoreURI);
				statement.setString(2, getUsername());
				ResultSet resultSet = statement.executeQuery();
				// With no row for this user and remote store URI, null is returned.
				if(resultSet.next()) {
					// Parses the text that setLastSyncAnchor stored through SyncAnchor.toString().
					syncAnchor = SyncAnchor.parse(resultSet.getString(1));
				}
				resultSet.close();
			}
			catch(SQLException sqle) {
				throw new AccessDataFolderException(sqle.getMessage(), sqle);
			}
			finally{
				connection.close();
			}
		}
		catch (SQLException e) {
			throw new AccessDataFolderException(e.getMessage(), e);
		}
		return syncAnchor;
	}
	/**
	 * Gives the exclusive upper bound of a time window, for example until 0 with the clock at 5000
	 * gives 5000, while until 3000 gives 3000.
	 */
	private long getTime(SyncAnchor until) {
		// an anchor time of 0 stands for "up to now"
		if (until.getTime()==0)
			return System.currentTimeMillis();
		else
			return until.getTime();
		
	}
	
	/**
	 * The lower bound is inclusive and the upper exclusive, and rows with created equal to lastModified are left to getAdded,
	 * so an element shows up as either added or changed, never both.
	 */
	public DataSetIterator getChanged(SyncAnchor from, SyncAnchor until) throws IOException {
		try {
			Object[] values = null;
			String sql = null;

				// Example: from 1000 and until 0 with the clock at 5000 give the window [1000,
				// 5000); a row created at 800 and modified at 1200 is reported, while one created
				// and modified at 1200 is not.
				values = new Object[]{
						new Timestamp(from.getTime()), 
						new Timestamp(getTime(until)), 
						getUsername()};
		
				sql = new StringBuffer()
					.append("SELECT * FROM ")
					.append(((AccessDataFolder) getDataFolder()).getTableName())
					.append(" WHERE ")
					.append("lastModified")
					.append(" >= ?")
					.append(" AND ")
					.append("lastModified")
					.append(" < ?")
					.append(" AND ")
					.append("created")
					.append(" <> ")
					.append("lastModified")
					.append(" AND ").append("username")
					.append(" = ?")
					.append(" AND ")
					.append("deleted")
					.append(" IS NULL")
					.toString();
			
			return new DataElementDataSetIterator(((AccessDataStoreConnection) getDataFolder().getDataStoreConnection()).getConnection(), sql, values, this.openConnections, this);
		}
		catch (SQLException sqle) {
			throw new AccessDataFolderException(sqle.getMessage(), sqle);
		}
	}
	
	/**
	 * The counterpart of getChanged: rows created inside [from, until) whose created still equals
	 * lastModified; a row created at 1200 and later modified at 1300 leaves this set and appears
	 * in getChanged for a window that covers 1300.
	 */
	public DataSetIterator getAdded(SyncAnchor from, SyncAnchor until) throws IOException {
		try {
			Object[] values = null;
			String sql = null;
			
			values = new Object[]{
					new Timestamp(from.getTime()), 
					new Timestamp(getTime(until)), 
					getUsername()};
	
			sql = new StringBuffer()
				.append("SELECT * FROM ")
				.append(((AccessDataFolder) getDataFolder()).getTableName())
				.append(" WHERE ")
				.append("created")
				.append(" >= ?")
				.append(" AND ")
				.append("created")
				.append(" < ? ")
				.append(" AND ")
				.append("created")
				.append(" = ")
				.append("lastModified")
				.append(" AND ")
				.append("username")
				.append(" = ?")
				.append(" AND ")
				.append("deleted")
				.append(" IS NULL")
				.toString();
			
			return new DataElementDataSetIterator(((AccessDataStoreConnection) getDataFolder().getDataStoreConnection()).getConnection(), sql, values, this.openConnections, this);
		}
		catch (SQLException sqle) {
			throw new AccessDataFolderException(sqle.getMessage(), sqle);
		}
	}

	public DataSetIterator getDeletedIds(SyncAnchor from, SyncAnchor until) throws IOException {
		try {
			Object[] values = null;
			String sql = null;
			// Unlike getAdded and getChanged, an until time of 0 here drops the upper bound
			// instead of using the clock, so every deletion stamped at or after from is returned.
			if(until.getTime() != 0) {
				// In this branch until is non-zero, so getTime(until) is just until's own time.
				values = new Object[]{
						new Timestamp(from.getTime()), 
						new Timestamp(getTime(until)), 
						getUsername()};
				sql = new StringBuffer()
				.append("SELECT ")
				.append("id")
				.append(" FROM ")
				.append(((AccessDataFolder)getDataFolder()).getTableName())
				.append(" WHERE ")
				.append("deleted")
				.append(">=")
				.append(" ? AND ")
				.append("deleted")
				.append("< ? AND ")
				.append("username")
				.append("=")
				.append("?")
				.toString();
			}
			else {
				values = new Object[]{
						new Timestamp(from.getTime()), 
						getUsername()};
				sql = new StringBuffer()
					.append("SELECT ")
					.append("id")
					.append(" FROM ")
					.append(((AccessDataFolder)getDataFolder()).getTableName())
					.append(" WHERE ")
					.append("deleted")
					.append(">=")
					.append(" ? AND ")
					.append("username")
					.append("=")
					.append("?")
					.toString();
			}
	
			// Each row yields only its id string through IdDataSetIterator.bind, and this folder
			// connection is not passed to the iterator.
			return new IdDataSetIterator(((AccessDataStoreConnection) getDataFolder().getDataStoreConnection()).getConnection(), sql, values, this.openConnections);
		}
		catch (SQLException sqle) {
			throw new AccessDataFolderException(sqle.getMessage(), sqle);
		}
	}
	

	/**
	 * These methods change no state; the added, changed and deleted sets in this class come from
	 * the row timestamps.
	 */
	public void clearTransactions() throws IOException {
	}

	public void clearChanged(Enumeration dataIds) throws DataFolderException {
	}

	public void clearAdded(Enumeration idList) throws IOException {
	}

	public void clearDeleted() throws IOException {
		String tableName = ((AccessDataFolder) this.dataFolder).getTableName();
		try {
			Connection connection = getConnection();
			try {
				// Physically removes every row of this user that has a deleted stamp, whether or
				// not getDeletedIds has already reported it.
				PreparedStatement statement = connection.prepareStatement(new StringBuffer()
						.append("DELETE FROM ").append(tableName)
						.append(" WHERE ").append("deleted").append(" IS NOT NULL ")
						.append("AND ").append("username").append("=?")
						.toString());
				statement.setString(1, getUsername());
				statement.executeUpdate();
			}
			catch(SQLException sqle) {
				throw new AccessDataFolderException(sqle.getMessage(), sqle);
			}
			finally{
				connection.close();
			}
		}
		catch (SQLException e) {
			throw new AccessDataFolderException(e.getMessage(), e);
		}
	}

	public void clearDeleted(Enumeration dataIds) throws DataFolderException {
	}

	public void clearDeleted(Enumeration dataIds, boolean hardDelete) throws DataFolderException {
	}


    /**
     * Synchronized with unregister and close, so the element list does not change while close()
     * drains it.
     */
    protected synchronized void register(DataElement dataElement) {
        this.openDataElements.addElement(dataElement);
    }

    synchronized void unregister(DataElement dataElement) {
        this.openDataElements.removeElement(dataElement);
    }


	/**
	 * Closes the tracked connections first, then drains the element list, then unregisters this
	 * connection from its folder.
	 */
	public synchronized void close() {
		int max = this.openConnections.size();
		for(int i = 0; i < max; i++) {
			Connection connection = (Connection) this.openConnections.elementAt(i);
			try {
				if(!connection.isClosed()) {
					connection.close();
				}
			}
			catch(SQLException sqle) {
				// A connection whose check or close fails does not stop the others from being
				// closed.
				continue;
			}
		}
		this.openConnections.removeAllElements();

        // Always takes element 0; the loop ends only when openDataElements is empty, which only
        // unregister() brings about, so each element's close() has to reach unregister().
        while (!this.openDataElements.isEmpty()) {
            DataElement dataElement=(DataElement) this.openDataElements.elementAt(0);
            dataElement.close();
        }

        ((AccessDataFolder)this.dataFolder).unregister(this);
	}

	/**
	 * Iterator for getDeletedIds results that yields the first column of each row, the id, as a
	 * string.
	 */
	private static class IdDataSetIterator extends ResultSetDataSetIterator {
		
		public IdDataSetIterator(Connection connection, String sqlStatement, Vector openConnections) throws DataFolderException {
			super(connection, sqlStatement, openConnections);
		}

		public IdDataSetIterator(Connection connection, String sqlStatement, Object[] values, Vector openConnections) throws DataFolderException {
			super(connection, sqlStatement, values, openConnections);
		}
		
		public Object bind(ResultSet resultSet) throws SQLException {
			return resultSet.getString(1);
		}
	}

	public DataSetQuery createDataSetQuery(Class queryClass) throws IOException {
		throw new OperationNotSupportedException("Interface does not support createDataSetQuery");
	}
}
