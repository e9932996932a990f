/*
 * Describes one named folder of a legacy data store and hands out connections to it. Each open
 * call builds a LegacyDataFolderConnection, records it in a shared list and returns it, and
 * unregister removes a connection from that list. close shuts each recorded connection and then
 * unregisters the folder from its store connection. The list is guarded by this object's monitor.
 */
package com.calmezo.io.datastore.impl.legacy;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataStoreConnection;

import java.io.IOException;
import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

public class LegacyDataFolder implements DataFolder
{
	protected boolean supportsArchive = false;
	protected boolean supportsSoftDelete = false;
	
	protected String name;
	protected ContentType contentType;
	protected LegacyDataStoreConnection dataStoreConnection;
	protected StringBuffer folderURL;
	
	/**
	 * Holds each connection opened here that has not yet been unregistered; close empties it.
	 */
	private Vector openDataFolderConnections = new Vector();
	
	
	public LegacyDataFolder( LegacyDataStoreConnection connection, String name, ContentType contenttype) {
		this.dataStoreConnection = connection;
		this.name = name;
		this.contentType = contenttype;
	}
	
	
	public String getName() {
		return name;
	}

	
	public String getURIName() {
		return getURL();
	}
	
	
	/**
	 * Relative form: a folder named "contacts" gives "./contacts".
	 */
	protected String getURL() {
		return "./"+getName();
	}
	

	public ContentType getContentType() {
		return this.contentType;
	}


	public DEVINFCTTypeElement getLocalContentType() {
		return null;
	}
	
	
	public DataStoreConnection getDataStoreConnection() {
		return this.dataStoreConnection;
	}


	public DataFolderConnection openDataFolderConnection(String username, String password, String remoteDataStoreURI)
		throws IOException
	{
		LegacyDataFolderConnection dataFolderConnection =  new LegacyDataFolderConnection( this, remoteDataStoreURI, username, password);
		register( dataFolderConnection);
		return dataFolderConnection;
	}


	/**
	 * Takes the username and password from the store connection that owns this folder.
	 */
	public DataFolderConnection openDataFolderConnection(String remoteDataStoreURI) throws IOException {
		LegacyDataFolderConnection dataFolderConnection =  new LegacyDataFolderConnection( this, remoteDataStoreURI, this.dataStoreConnection.getUsername(), this.dataStoreConnection.getPassword());
		register( dataFolderConnection);
		return dataFolderConnection;
	}


	public DataFolderConnection openDataFolderConnection(String username, String password) throws IOException {
		LegacyDataFolderConnection dataFolderConnection =  new LegacyDataFolderConnection( this, null, username, password);
		register( dataFolderConnection);
		return dataFolderConnection;
	}


	/**
	 * Opens with no remote URI and no credentials, passing null for all three.
	 */
	public DataFolderConnection openDataFolderConnection() throws IOException {
		LegacyDataFolderConnection dataFolderConnection =  new LegacyDataFolderConnection( this, null, null, null);
		register( dataFolderConnection);
		return dataFolderConnection;
	}

	
	public boolean supportsSoftDelete() {
		return supportsSoftDelete;
	}


	public boolean supportsArchive() {
		return supportsArchive;
	}
	
	
	public boolean supportsRemoteIdMapping() {
		return true;
	}

	
	/**
	 * Synchronized with unregister and close, so the list does not change while close walks it
	 * from another thread.
	 */
	private synchronized void register( LegacyDataFolderConnection dataFolderConnection) {
		openDataFolderConnections.addElement( dataFolderConnection);
	}
	
	
	synchronized void unregister( LegacyDataFolderConnection dataFolderConnection) {
		openDataFolderConnections.removeElement( dataFolderConnection);
	}
	
	
	synchronized void close()  {
		// The loop ends only once the list is empty, so each connection's close must lead to
		// unregister for that connection. Java monitors are reentrant, so that call from the same
		// thread does not block inside this synchronized method.
		while (!openDataFolderConnections.isEmpty()) {
			LegacyDataFolderConnection folderConnection = (LegacyDataFolderConnection) openDataFolderConnections.elementAt( 0);
			folderConnection.close();
		}
		((LegacyDataStoreConnection)getDataStoreConnection()).unregister(this);
	}
}
