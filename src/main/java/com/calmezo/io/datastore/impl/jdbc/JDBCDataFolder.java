/*
 * Represents one folder of a JDBC data store, built from a metadata row that gives its name, table
 * name and content type. Folder connections come from JDBCFolderFactory and are kept in a
 * synchronized list. close() closes each one; each connection removes itself from that list as it
 * closes. The folder then removes itself from its store connection.
 */
package com.calmezo.io.datastore.impl.jdbc;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataStoreException;
import com.calmezo.io.datastore.impl.AbstractDataFolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

public class JDBCDataFolder extends AbstractDataFolder {
	private Vector openDataFolderConnections;
	private String tableName;
	private String name;
	private ContentType contentType;

	/**
	 * The result set must already be on a row. Columns 1, 2 and 3 are read as the folder name, the
	 * table name and the content type text.
	 */
	public JDBCDataFolder(ResultSet folderMetaInfo, JDBCDataStoreConnection dataStoreConnection) throws SQLException {
		super(dataStoreConnection);
		this.name = folderMetaInfo.getString(1);
		this.tableName = folderMetaInfo.getString(2);
		this.contentType = new ContentType(folderMetaInfo.getString(3));

		this.openDataFolderConnections = new Vector();
	}

	public String getTableName() {
		return tableName;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Example: a folder named "contacts" gives "./contacts".
	 */
	public String getURIName() {
		return "./"+name;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public DEVINFCTTypeElement getLocalContentType() {
		return null;
	}

	/**
	 * All four overloads call the factory the same way and pass null for any argument they lack.
	 * They register the result so that close() can reach it.
	 */
	public DataFolderConnection openDataFolderConnection(String username, String password, String datastoreURI) throws DataStoreException {
		JDBCDataFolderConnection dataFolderConnection = JDBCFolderFactory.getFolderConnection(this, datastoreURI, username, password);
		register(dataFolderConnection);
		return dataFolderConnection;
	}

	public DataFolderConnection openDataFolderConnection(String datastoreURI) throws DataStoreException {
		JDBCDataFolderConnection dataFolderConnection = JDBCFolderFactory.getFolderConnection(this, datastoreURI, null, null);
		register(dataFolderConnection);
		return dataFolderConnection;
	}
	
	public DataFolderConnection openDataFolderConnection(String username, String password) throws DataStoreException {
		JDBCDataFolderConnection dataFolderConnection = JDBCFolderFactory.getFolderConnection(this, null, username, password);
		register(dataFolderConnection);
		return dataFolderConnection;
	}

	public DataFolderConnection openDataFolderConnection() throws DataStoreException {
		JDBCDataFolderConnection dataFolderConnection = JDBCFolderFactory.getFolderConnection(this, null, null, null);
		register(dataFolderConnection);
		return dataFolderConnection;
	}
	/**
	 * register, unregister and close all lock this folder, so changes to the list never overlap.
	 */
	private synchronized void register(JDBCDataFolderConnection dataFolderConnection) {
		this.openDataFolderConnections.addElement(dataFolderConnection);
	}
	synchronized void unregister(JDBCDataFolderConnection dataFolderConnection) {
		this.openDataFolderConnections.removeElement(dataFolderConnection);
	}

	public boolean supportsSoftDelete() {
		return false;
	}

	public boolean supportsArchive() {
		return false;
	}

	public boolean supportsRemoteIdMapping() {
		return true;
	}

	// Each folder connection unregisters itself from the list on close
	synchronized void close() {
		// The loop always reads element 0, and it ends only because the connection's close() calls
		// unregister and removes that entry. Java monitors are reentrant, so that call succeeds
		// while close() still holds the lock.
		while (!openDataFolderConnections.isEmpty()) {
			JDBCDataFolderConnection connection = (JDBCDataFolderConnection) openDataFolderConnections.elementAt(0);
			connection.close();
		}
		((JDBCDataStoreConnection)getDataStoreConnection()).unregister(this);
	}

}
