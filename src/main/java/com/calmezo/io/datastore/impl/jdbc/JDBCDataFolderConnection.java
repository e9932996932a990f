/*
 * Gives one login's view of a folder's rows: the objects table joined to the folder's own table by
 * ObjectID, filtered by LoginID, with DateDeleted marking soft deletes. Read methods return
 * iterators over query rows. Element iterators build each element through the subclass's
 * createDataElementImpl and register it here. Id mapping is passed to a JDBCIdMapper, and sync
 * anchors are stored per login and remote data store URI. close() closes the JDBC connections and
 * elements this object tracks, then unregisters it from its JDBCDataFolder.
 */
package com.calmezo.io.datastore.impl.jdbc;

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
 * Subclasses supply getTableName and the three element factories; everything else is shared.
 */
public abstract class JDBCDataFolderConnection implements DataFolderConnection {
	/**
	 * Holds the JDBC connections given to result-set iterators; close() closes each one that is
	 * still open and then empties the vector.
	 */
	private Vector openConnections;
	private DataFolder dataFolder;
	/**
	 * Elements add themselves here when an iterator binds them; close() repeats until this vector
	 * is empty.
	 */
	private Vector openDataElements;
	private Vector openQueries;
	/**
	 * A null username or password means the store connection's login and shared connection are
	 * used instead.
	 */
	private String username;
	private String password;
	private DEVINFCTTypeElement devinfctTypeElement;
	private JDBCIdMapper idMapper;
	private String remoteDataStoreURI;
	
	protected JDBCDataFolderConnection(DataFolder folder, String remoteDataStoreURI, String username, String password) {
		this.dataFolder = folder;
		this.username = username;
		this.password = password;
		this.remoteDataStoreURI = remoteDataStoreURI;
		this.openConnections = new Vector();
		this.openDataElements = new Vector();
		this.openQueries = new Vector();
		
		// The mapper receives the remote URI, so id mappings are kept apart per remote data store.
		this.idMapper = new JDBCIdMapper(this, remoteDataStoreURI);
	}
	
	public void setRemoteContentType(DEVINFCTTypeElement remoteDEVINF) {
		this.devinfctTypeElement = remoteDEVINF;
	}
	public DEVINFCTTypeElement getRemoteContentType() {
		return devinfctTypeElement;
	}
	
	public String getUsername() {
		// This effective login is the LoginID value bound in every query and written with anchors.
		return username==null?((JDBCDataStoreConnection)this.dataFolder.getDataStoreConnection()).getUsername():username;
	}
	public Connection getConnection() throws IOException, SQLException {
		try {
			// A connection opened with this object's own credentials is used only when a username
			// was given and the store connection enables user-specific connections.
			if (username!=null && ((JDBCDataStoreConnection)this.dataFolder.getDataStoreConnection()).isUseUserSpecificConnection()) {
				return ((JDBCDataStoreConnection)this.dataFolder.getDataStoreConnection()).getDataSource().getConnection(username, password);
			} else {
				return ((JDBCDataStoreConnection)this.dataFolder.getDataStoreConnection()).getConnection();
			}
		} catch (SQLException e) {
			// The store connection inspects the SQL error first; if that call returns normally,
			// the original exception is rethrown.
			JDBCDataStoreConnection.checkAuthorization(e);
			throw e;
		}
	}

	public DataFolder getDataFolder() {
		return dataFolder;
	}

	/**
	 * createDataElementImpl builds an element from the current row of an objects-table result set.
	 */
	public abstract DataElement createDataElement();
	public abstract DataElement createDataElement(String id);
	public abstract JDBCDataElement createDataElementImpl(ResultSet resultSet) throws SQLException;
	
	
	public DataSetIterator elements() throws IOException {
		try {
			// Takes the store connection's connection directly rather than this.getConnection(),
			// so user-specific credentials do not apply here.
			Connection connection = ((JDBCDataStoreConnection)this.getDataFolder().getDataStoreConnection()).getConnection();
			// The table name comes from JDBCDataFolder's metadata here, while the other queries
			// use this class's abstract getTableName().
			String query = "SELECT "
				+ DatabaseTables.TABLE_OBJECTS + ".* FROM "
				+	DatabaseTables.TABLE_OBJECTS + ","
				+	((JDBCDataFolder)this.getDataFolder()).getTableName() + " WHERE "
				+ DatabaseTables.TABLE_OBJECTS+".ObjectID = "
				+ ((JDBCDataFolder)this.getDataFolder()).getTableName()+".ObjectID AND "
				+ DatabaseTables.TABLE_OBJECTS+".LoginID= ? AND "
				+ DatabaseTables.TABLE_OBJECTS+".DateDeleted IS NULL";
			// The single ? is bound to the effective login; the iterator also receives the
			// openConnections vector that close() walks.
			return new DataElementDataSetIterator(connection, query, new Object[]{this.getUsername()}, openConnections, this);
		} catch (SQLException e) {
			throw new JDBCDataFolderException(e.getMessage(), e);
		}
	}

	/**
	 * bind() builds an element from each row and registers it with the folder connection, so
	 * close() on that connection also closes the element.
	 */
	static private class DataElementDataSetIterator extends ResultSetDataSetIterator {
		final private JDBCDataFolderConnection dataFolderConnection;
		
		public DataElementDataSetIterator(Connection connection, String query, Vector openConnections, JDBCDataFolderConnection dataFolderConnection) throws DataFolderException {
			super(connection, query, openConnections);
			this.dataFolderConnection = dataFolderConnection;
		}
		
		public DataElementDataSetIterator(Connection connection, String query, Object[] bindValues, Vector openConnections, JDBCDataFolderConnection dataFolderConnection) throws DataFolderException {
			super(connection, query, bindValues, openConnections);
			this.dataFolderConnection = dataFolderConnection;
		}

		public Object bind(ResultSet thisRow) throws SQLException {
			JDBCDataElement dataElement = this.dataFolderConnection.createDataElementImpl(thisRow);
			this.dataFolderConnection.register(dataElement);
			return dataElement;
		}
	}

	/**
	 * bind() yields the first column of each row as a string, not an element, so nothing is
	 * registered.
	 */
	static private class IdDataSetIterator extends ResultSetDataSetIterator {
		
		public IdDataSetIterator(Connection connection, String query, Vector openConnections) throws DataFolderException {
			super(connection, query, openConnections);
		}
		
		public IdDataSetIterator(Connection connection, String query, Object[] bindValues, Vector openConnections) throws DataFolderException {
			super(connection, query, bindValues, openConnections);
		}
		
		public Object bind(ResultSet thisRow) throws SQLException {
			return thisRow.getString(1);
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
	
	/**
	 * The remote id is translated through the mapper, then loaded like any local id.
	 */
	public DataElement getWithRemote(String remoteId) throws IOException {
		return this.get(getLocalId(remoteId));
	}
	
	public DataElement get(String localId) throws IOException {
		try {
			Connection connection = ((JDBCDataStoreConnection)this.getDataFolder().getDataStoreConnection()).getConnection();
			// Queries the objects table alone, without the folder-table join. String.valueOf turns
			// a null id into the text "null".
			DataSetIterator i = new DataElementDataSetIterator(connection, "SELECT * FROM "+DatabaseTables.TABLE_OBJECTS+" WHERE ObjectID=? AND LoginID=? AND DateDeleted IS NULL", new Object[]{String.valueOf(localId), getUsername()}, this.openConnections, this);
			// Only the first row is used. If there is no row, control falls through to
			// InvalidElementIDException.
			if (i.hasNext()) {
				DataElement result = (DataElement)i.next();
				i.close();
				return result;
			}
		} catch (SQLException e) {
			throw new JDBCDataFolderException(e.getMessage(), e);
		}
		throw new InvalidElementIDException("Couldn't find "+localId);
	}
	
	/**
	 * Subclass hook: SQL returned here runs before the soft-delete update on the same connection.
	 * Returning null skips that step.
	 */
	public String getDeleteSQL(Connection connection, String localId) {
		return null;
	}

	/**
	 * Only force=true is accepted. Even then the objects row is kept and only its DateDeleted is
	 * set.
	 */
	public void remove(String elementID, boolean force) throws IOException {
		if (!force)
			throw new OperationNotSupportedException("See DataFolder.supportsSoftDelete()");
		
		if (elementID==null)
			throw new NullPointerException();
		
		try {
			// Uses getConnection(), so user-specific credentials apply. This method closes the
			// connection itself in the finally block.
			Connection connection = getConnection();
			Statement statement = null;
			PreparedStatement update = null;
			try {
				statement = connection.createStatement();
				Timestamp d = new Timestamp(System.currentTimeMillis());

				String deleteSQL = this.getDeleteSQL(connection, elementID);
				if (deleteSQL!=null) {
					statement.executeUpdate(deleteSQL);
				}
				
				// The timestamp is concatenated into the SQL as literal text, while the element id and
				// user are bound. The DateDeleted IS NULL guard makes a second delete of the same id
				// update zero rows and raise InvalidElementIDException.
				update = connection.prepareStatement("UPDATE "+DatabaseTables.TABLE_OBJECTS+" SET DateDeleted='"+d.toString()+"' WHERE ObjectID=? AND LoginID=? AND DateDeleted IS NULL");
				update.setString(1, elementID);
				update.setString(2, getUsername());
				int r = update.executeUpdate();
				if (r==0) {
					throw new InvalidElementIDException("Element was not found.");
				}
			} catch (SQLException e) {
				e.printStackTrace();
				throw new JDBCDataFolderException(e.getMessage(), e);
			} finally {
				// Resources close in the reverse order they were opened. Each close error is
				// swallowed, so the later closes still run.
				if (update!=null) {
					try {
						update.close();
					} catch (SQLException e) {
					}
				}
				if (statement!=null) {
					try {
						statement.close();
					} catch (SQLException e) {
					}
				}
				if (connection!=null) {
					try {
						connection.close();
					} catch (SQLException e) {
					}
				}
			}
		} catch (SQLException e) {
			// This outer catch covers a failure from getConnection() itself.
			throw new JDBCDataFolderException(e.getMessage(), e);
		}
	}

	public void archiveElement(String elementIDL) throws IOException {
		throw new OperationNotSupportedException("See DataFolder.supportArchive()");
	}

	public void setLastSyncAnchor(SyncAnchor anchor) throws IOException {
		try {
			Connection connection = getConnection();
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			try {
				connection.setAutoCommit(false); // We need to lock as we're doing a SELECT..UPDATE or INSERT query
				// The cursor is scrollable and updatable, so one result set can either change the
				// existing row or insert a new one. The key is the login plus the remote URI.
				statement = connection.prepareStatement("SELECT "+DatabaseTables.COL_UNIQUE_ID+", SyncAnchor, LoginID, RemoteDatastoreURI FROM "+
						"CALMEZO_SDSC_SyncAnchors WHERE "+
						"LoginID=?" + " AND "+
						"RemoteDatastoreURI=?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				statement.setString(1, getUsername());
				statement.setString(2, this.remoteDataStoreURI);
				resultSet = statement.executeQuery();
				// If a row matches, only its SyncAnchor column is rewritten. Otherwise a new row
				// is inserted holding the anchor, the login and the remote URI.
				if (resultSet.next()) {
					resultSet.updateString("SyncAnchor", anchor.toString());
					resultSet.updateRow();
				} else {
					resultSet.moveToInsertRow();
					resultSet.updateString("SyncAnchor", anchor.toString());
					resultSet.updateString("LoginID", getUsername());
					resultSet.updateString("RemoteDatastoreURI", this.remoteDataStoreURI);
					resultSet.insertRow();
				}
				connection.commit();
			} catch (SQLException e) {
				throw new JDBCDataFolderException(e.getMessage(), e);
			} finally {
				if (resultSet!=null) {
					try {resultSet.close();} catch (SQLException e) {}
				}
				if (statement!=null) {
					try {statement.close();} catch (SQLException e) {}
				}
				if (connection!=null) {
					// Autocommit is switched back on before close, so the connection does not stay
					// in manual-commit mode after this method.
					try {connection.setAutoCommit(true);} catch (SQLException e) {}
					try {connection.close();} catch (SQLException e) {}
				}
			}
		} catch (SQLException e) {
			throw new JDBCDataFolderException(e.getMessage(), e);
		}
	}

	public SyncAnchor getLastSyncAnchor() throws IOException {
		SyncAnchor anchor = null;
		try {
			Connection connection = getConnection();
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			try {
				// Returns null when no anchor is stored for this remote URI and login; if rows
				// exist, only the first is parsed.
				statement = connection.prepareStatement("SELECT SyncAnchor FROM CALMEZO_SDSC_SyncAnchors WHERE RemoteDatastoreURI=? AND LoginID=?");
				statement.setString(1, this.remoteDataStoreURI);
				statement.setString(2, getUsername());
				resultSet = statement.executeQuery();
				if (resultSet.next()) {
					anchor = SyncAnchor.parse(resultSet.getString(1));					
				}
			} catch (SQLException e) {
				throw new JDBCDataFolderException(e.getMessage(), e);
			} finally {
				if (resultSet!=null) {
					try {resultSet.close();} catch (SQLException e) {}
				}
				if (statement!=null) {
					try {statement.close();} catch (SQLException e) {}
				}
				if (connection!=null) {
					try {connection.close();} catch (SQLException e) {}
				}
			}
		} catch (SQLException e) {
			throw new JDBCDataFolderException(e.getMessage(), e);
		}
		return anchor;
	}

	public DataSetQuery createDataSetQuery(Class queryType) throws IOException {
		throw new OperationNotSupportedException("Interface does not support createDataSetQuery");
	}

	/**
	 * Example: an anchor with time 0 maps to the current clock; an anchor with time 5000 maps to
	 * 5000.
	 */
	private long getTime(SyncAnchor anchor) {
		if (anchor.getTime()==0) {
			// An anchor without a time stands for the current time
			return System.currentTimeMillis();
		} else {
			return anchor.getTime();
		}
	}
	/**
	 * The branch depends on whether nextAnchor has a time. In the first branch getTime(nextAnchor)
	 * always returns nextAnchor.getTime(), because zero has already been excluded.
	 */
	public DataSetIterator getChanged(SyncAnchor previousAnchor, SyncAnchor nextAnchor) throws IOException {		
		try {
			Object[] bindValues = null;
			String query = null;	
			if (nextAnchor.getTime()!=0) {
				// Values follow the placeholders in order. Example: previous=1000 and next=2000
				// bind ts(1000), ts(2000), ts(1000), ts(2000) and then the login.
				bindValues = new Object[]{new Timestamp(previousAnchor.getTime()), new Timestamp(getTime(nextAnchor)), new Timestamp(previousAnchor.getTime()), new Timestamp(getTime(nextAnchor)), getUsername()}; 
				query = "SELECT "+ DatabaseTables.TABLE_OBJECTS + ".* FROM " + DatabaseTables.TABLE_OBJECTS + ", "+this.getTableName()+
								" WHERE DateLastModified>= ? AND DateLastModified< ? AND (DateDeleted< ? OR DateCreated> ?) AND "+
								DatabaseTables.TABLE_OBJECTS+".LoginID=? AND DateDeleted IS NULL"+getObjectIdIdentityClause();
			} else {
				// Open-ended window: rows modified at or after the previous anchor but created
				// before it, so items created since then are not returned here.
				bindValues = new Object[]{new Timestamp(previousAnchor.getTime()), new Timestamp(previousAnchor.getTime()), getUsername()}; 
				query = "SELECT "+DatabaseTables.TABLE_OBJECTS+".* FROM "+DatabaseTables.TABLE_OBJECTS+", "+this.getTableName()+
								" WHERE DateLastModified>= ? AND DateCreated< ? AND DateDeleted IS NULL AND "+
																DatabaseTables.TABLE_OBJECTS+".LoginID= ?"+getObjectIdIdentityClause();
			}
			return new DataElementDataSetIterator(((JDBCDataStoreConnection)this.getDataFolder().getDataStoreConnection()).getConnection(), query, bindValues, this.openConnections, this);
		} catch (SQLException e) {
			throw new JDBCDataFolderException(e.getMessage(), e);
		}
	}

	/**
	 * Selects rows created in [previous, next) by DateCreated, or from previous onward when
	 * nextAnchor's time is 0. Both branches exclude soft-deleted rows.
	 */
	public DataSetIterator getAdded(SyncAnchor previousAnchor, SyncAnchor nextAnchor) throws IOException {
		try {
			Object[] bindValues = null;
			String query = null;	
			if (nextAnchor.getTime()!=0) {
				bindValues = new Object[]{new Timestamp(previousAnchor.getTime()), new Timestamp(getTime(nextAnchor)), getUsername()};
				query = "SELECT "+DatabaseTables.TABLE_OBJECTS+".* FROM "+DatabaseTables.TABLE_OBJECTS+", "+this.getTableName()+" WHERE DateCreated>= ? AND DateCreated< ? AND "+DatabaseTables.TABLE_OBJECTS+".LoginID= ? AND DateDeleted IS NULL"+this.getObjectIdIdentityClause();
			} else {
				bindValues = new Object[]{new Timestamp(previousAnchor.getTime()), getUsername()};
				query = "SELECT "+DatabaseTables.TABLE_OBJECTS+".* FROM "+DatabaseTables.TABLE_OBJECTS+", "+this.getTableName()+" WHERE DateCreated>= ? AND "+DatabaseTables.TABLE_OBJECTS+".LoginID= ? AND DateDeleted IS NULL"+this.getObjectIdIdentityClause();
			}
			return new DataElementDataSetIterator(((JDBCDataStoreConnection)this.getDataFolder().getDataStoreConnection()).getConnection(), query, bindValues, this.openConnections, this);
		} catch (SQLException e) {
			throw new JDBCDataFolderException(e.getMessage(), e);
		}
	}
	/**
	 * Selects rows whose DateDeleted falls in [previous, next), or from previous onward when
	 * nextAnchor's time is 0. Each row yields its first column through IdDataSetIterator.
	 */
	public DataSetIterator getDeletedIds(SyncAnchor previousAnchor, SyncAnchor nextAnchor) throws IOException {		
		try {
			Object[] bindValues = null;
			String query = null;	
			if (nextAnchor.getTime()!=0) {
				bindValues = new Object[]{new Timestamp(previousAnchor.getTime()), new Timestamp(getTime(nextAnchor)), getUsername()}; 
				query = "SELECT "+
					DatabaseTables.TABLE_OBJECTS+".* FROM "+
					DatabaseTables.TABLE_OBJECTS+", "+
					this.getTableName()+" WHERE "+
					"DateDeleted>= ? AND "+
					"DateDeleted< ? AND "+
					DatabaseTables.TABLE_OBJECTS+".LoginID=?"+
					this.getObjectIdIdentityClause(); 
			} else {
				bindValues = new Object[]{new Timestamp(previousAnchor.getTime()), getUsername()}; 
				query = "SELECT "+
					DatabaseTables.TABLE_OBJECTS+".* FROM "+
					DatabaseTables.TABLE_OBJECTS+", "+
					this.getTableName()+" WHERE "+
					"DateDeleted>= ? AND "+
					DatabaseTables.TABLE_OBJECTS+".LoginID=?"+
					this.getObjectIdIdentityClause();
			}
			return new IdDataSetIterator(((JDBCDataStoreConnection)this.getDataFolder().getDataStoreConnection()).getConnection(), query, bindValues, this.openConnections);
		} catch (SQLException e) {
			throw new JDBCDataFolderException(e.getMessage(), e);
		}
	}
	/**
	 * The transaction and changed/added clearing methods do nothing in this class.
	 */
	public void clearTransactions() throws IOException {
	}

	public void clearChanged(Enumeration syncItems) throws DataFolderException {
	}

	public void clearAdded(Enumeration syncItems) throws IOException {
	}

	/**
	 * Removes rows that have DateDeleted set, joined to this folder's table. It uses its own
	 * connection and closes it in the finally block.
	 */
	public void clearDeleted() throws IOException {
		try {
			Connection connection = getConnection();
			Statement statement = null;
			try {
				statement = connection.createStatement();
				statement.executeUpdate("DELETE FROM "+
						DatabaseTables.TABLE_OBJECTS+".* FROM "+
						DatabaseTables.TABLE_OBJECTS+", "+
						this.getTableName()+" WHERE "+
						DatabaseTables.TABLE_OBJECTS+".DateDeleted IS NOT NULL"+getObjectIdIdentityClause());
			} catch (SQLException e) {
				throw new JDBCDataFolderException(e.getMessage(), e);
			} finally {
				if (statement!=null) {
					try {statement.close();} catch (SQLException e) {}
				}
				if (connection!=null) {
					try {connection.close();} catch (SQLException e) {}
				}
			}
		} catch (SQLException e) {
			throw new JDBCDataFolderException(e.getMessage(), e);
		}
	}

	public void clearDeleted(Enumeration syncItems) throws DataFolderException {
	}

	public void clearDeleted(Enumeration elements, boolean softDeletes) throws DataFolderException {
	}

	// Used by elements to add themselves to a collection to be done closed when the folder connection is closed
	protected synchronized void register(DataElement dataElement) {
		this.openDataElements.addElement(dataElement);
	}
	/**
	 * Elements call this when they close. The loop in close() depends on it to shrink
	 * openDataElements.
	 */
	protected synchronized void unregister(DataElement dataElement) {
		this.openDataElements.removeElement(dataElement);
	}
	
	// Used by queries to add themselves to a collection to be done closed when the folder connection is closed
	protected synchronized void register(DataSetQuery query) {
		this.openQueries.addElement(query);
	}
	/**
	 * openQueries is changed only through register and unregister; close() does not walk it.
	 */
	public synchronized void unregister(DataSetQuery query) {
		this.openQueries.removeElement(query);
	}
	
	/**
	 * Returns the live vector, not a copy, so subclass changes affect what close() closes.
	 */
	protected Vector getOpenConnections() {
		return this.openConnections;
	}
	
	/**
	 * Connections are closed first and the list cleared, then elements are closed, and last this
	 * connection is removed from its folder.
	 */
	public synchronized void close() {
		// Close all open connections for this data folder.
		int c = this.openConnections.size();
		for (int i = 0; i<c; i++) {
			Connection connection = (Connection) this.openConnections.elementAt(i);
			try {
				if (!connection.isClosed()) {
					connection.close();
				}
			} catch (SQLException e) {
				// ignore
			}
		}
		this.openConnections.removeAllElements();
		
		// Close all open elements
		while (!this.openDataElements.isEmpty()) {
			DataElement element = (DataElement) this.openDataElements.elementAt(0);
			element.close();
		}			

		((JDBCDataFolder)this.dataFolder).unregister(this);
	}
	
	/**
	 * Escaping is passed to the store connection, together with the caller's connection.
	 */
	protected String escapeSQLString(Connection connection, String string) throws SQLException {
		return ((JDBCDataStoreConnection)getDataFolder().getDataStoreConnection()).escapeSQLString(connection, string);
	}
	
	/**
	 * The queries in this class, apart from elements(), join on this name.
	 */
	abstract public String getTableName();
	
	/**
	 * Example: with table name "Contacts" this returns " AND <objects
	 * table>.ObjectID=Contacts.ObjectID". It is appended last, after the other WHERE conditions.
	 */
	private String getObjectIdIdentityClause() {
		return " AND "+DatabaseTables.TABLE_OBJECTS+".ObjectID="+this.getTableName()+".ObjectID";
	}
}
