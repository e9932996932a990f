/*
 * Builds a folder from one row of folder metadata (name, table name, content type) and hands out
 * JDBCDataFolderConnection objects made by JDBCFolderFactory. Each open variant passes null for
 * any omitted credentials or remote URI, then records the new connection in a shared list.
 * Connections leave that list through unregister, and close drains it before detaching the folder
 * from its data store connection.
 */
package com.calmezo.io.datastore.impl.simjdbc;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataStoreException;
import com.calmezo.io.datastore.impl.AbstractDataFolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

/**
 * JDBCDataFolder is the JDBC specific implementation of a
 * DataFolder.
 */

public class JDBCDataFolder extends AbstractDataFolder {

    private String tableName;
    /**
     * Holds every connection opened here and not yet unregistered; register, unregister and close
     * all lock this folder while changing or draining it.
     */
    private Vector openDataFolderConnections;
    private String name;
    private ContentType contentType; 

    /**
     * Reads columns 1 to 3 of the row the caller has already positioned; a SQLException from any
     * column aborts construction.
     */
    public JDBCDataFolder(ResultSet folderMetaInfo, JDBCDataStoreConnection dataStoreConnection) throws SQLException {
	super(dataStoreConnection);

	name = folderMetaInfo.getString(1);
	tableName = folderMetaInfo.getString(2);
	contentType = new ContentType(folderMetaInfo.getString(3));
	openDataFolderConnections = new Vector();
    }

    public  String getTableName() {
	return tableName;
    }

    public String getName() {
	return name;
    }


    /**
     * For a folder named "contacts" this returns "./contacts".
     */
    public String getURIName() {
      return new StringBuffer().append("./").append(name).toString();
    }


    public ContentType getContentType() {
	return contentType;
    }

    public DEVINFCTTypeElement getLocalContentType() {
        return null;
    }


    public DataFolderConnection openDataFolderConnection(String username, String password, String remoteDatastoreURI) 
	    throws DataStoreException {

	JDBCDataFolderConnection jdbcDataFolderConnection = JDBCFolderFactory.getFolderConnection(
							    this,
							    remoteDatastoreURI,	
							    username, 
							    password);
	register(jdbcDataFolderConnection);
        return jdbcDataFolderConnection;
    }


    /**
     * Username and password go to the factory as null, so only the remote URI is supplied.
     */
    public DataFolderConnection openDataFolderConnection(String remoteDatastoreURI) throws DataStoreException {
	JDBCDataFolderConnection jdbcDataFolderConnection = JDBCFolderFactory.getFolderConnection(
							    this,
							    remoteDatastoreURI,	null, null);
	register(jdbcDataFolderConnection);
		return jdbcDataFolderConnection;
    }



    public DataFolderConnection openDataFolderConnection(String username, String password) throws DataStoreException {

	JDBCDataFolderConnection jdbcDataFolderConnection = JDBCFolderFactory.getFolderConnection(
							    this,
							    null, 
							    username, 
							    password);
	register(jdbcDataFolderConnection);
        return jdbcDataFolderConnection;

    }

    public DataFolderConnection openDataFolderConnection() throws DataStoreException {

	JDBCDataFolderConnection jdbcDataFolderConnection = JDBCFolderFactory.getFolderConnection(
							    this, null, null, null);
	register(jdbcDataFolderConnection);
		return jdbcDataFolderConnection;
    }

    private synchronized void register(JDBCDataFolderConnection jdbcDataFolderConnection) {
	openDataFolderConnections.addElement(jdbcDataFolderConnection);
    }

    /**
     * Package-private so that code in this package can drop a connection from the open list;
     * removing one that is not present leaves the list unchanged.
     */
    synchronized void unregister(JDBCDataFolderConnection jdbcDataFolderConnection) {
	openDataFolderConnections.removeElement(jdbcDataFolderConnection);
    }

    public boolean supportsSoftDelete() {
	//not supported
	return false;
    }

    public boolean supportsRemoteIdMapping() {
	return true;
    }
    public boolean supportsArchive() {
	//not supported
	return false;
    }

    /**
     * The loop always takes element 0 and never removes it itself, so it ends only if each
     * connection's close calls unregister and takes itself out of the list.
     */
    synchronized void close() {
	while (!(openDataFolderConnections.isEmpty())) {
	    JDBCDataFolderConnection folderConnection = (JDBCDataFolderConnection) openDataFolderConnections.elementAt(0);
	    folderConnection.close();
	}
	//unregister this folder from its data store connection
	((JDBCDataStoreConnection) getDataStoreConnection()).unregister(this);
    }
}
