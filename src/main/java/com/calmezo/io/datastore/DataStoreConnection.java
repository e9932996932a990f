package com.calmezo.io.datastore;

import com.calmezo.io.Connection;
import com.calmezo.io.ContentType;

import java.io.IOException;

/**
 * Connection object representing a connection to the data store.
 *
 */
public interface DataStoreConnection extends Connection {
	
	/**
	 * The major version number of the SyncML DataStore Spec implemented.
	 * @return The major version number.
	 */
	public int getVersionMajor();
	
	/**
	 * The minor version number of the SyncML DataStore Spec implemented.
	 * @return The minor version number.
	 */
	public int getVersionMinor();
	
	/**
	 * Returns a string containing implementation specific information.
	 * @return Information about the DataStore implementation.
	 */
	public String getImplementationInfo();
	
	/**
	 * Returns a data store folder as a <code>DataStoreFolder</code>.
	 * @param name The name of the folder
	 * @return The data store folder or null if not found.
	 * @throws IOException If the folder name is null
	 */
	public DataFolder getFolder(String name) throws IOException;

	/**
	 * Returns an iterator of <code>DataFolder</code>s
	 * representing each data folder associated with the this data store.
	 *
	 * @return An iterator of data folders.
	 * @exception IOException If the folders can't be retrieved.
	 */
	public DataSetIterator getFolders() throws IOException;

	/**
	 * Returns an iterator of <code>DataFolder</code>s
	 * representing each data folder associated with the this data store.
	 *
	 * @param contentType If not null, this parameter allows to filter the datastore by desired content type.
	 *
	 * @return An iterator of data folders.
	 * @exception IOException If the folders can't be retrieved.
	 */
	public DataSetIterator getFolders(ContentType contentType) throws IOException;

	/**
	 * Sets the username that is going to be used for authentication.
	 * This method is used to set the username if authentication requires
	 * a username.
	 * This needs to be called by client/server before a connection has been made.
	 * If needed, it should be called before getHost is called.
	 * @param username Username.
	 */
	public void setUsername(String username);

	/**
	 * This sets the password that is going to be used for secure communication.
	 * This method is used to set the password if authentication is required
	 * Anonymous authentication will not need to set a password
	 * This needs to be called by client/server before a connection has been made.
	 * If needed, it should be called before getHost is called
	 * @param password Password
	 */
	public void setPassword(String password);

	/**
	 * Returns the URL of this data store connection.
	 * @return The URL.
	 */
	public String getURL();
}
