package com.calmezo.io.datastore;

import com.calmezo.io.ContentType;

import java.io.IOException;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

/**
 * This interface presents an element of the Data Store that can be use for administrative
 *  functions, such as get properties and attributes, or for opening a connection to it.
 *  Obtaining a DataFolderConnection REQUIRE a DataFolder instance.
 *
 */
public interface DataFolder {
	
	/**
	 * Returns the name of the DataFolderConnection.
	 * @return The name
	 */
	public String getName();
	
	/**
	 * The URI name of the DataFolderConnection.
	 * @return The URI name
	 */
	public String getURIName();
	
	/**
	 * Returns the default content type of the folder-
	 * @return A ContentType object.
	 */
	public ContentType getContentType();
	
	/**
	 * Returns the DEVINF reference to the DataFolder.
	 * @return The DEVINFCTTypeElement being used to describe this folder
	 */
	public DEVINFCTTypeElement getLocalContentType();
	
	/**
	 * Retruns the DataStoreConnection associated with this data folder connection
	 * @return The datastore
	 */
	public DataStoreConnection getDataStoreConnection();

	/**
	 * Requests a connection to the DataFolder
	 * 
	 * @param contentType The content type to use
	 * @param uriName The URI name of the connection
	 * @param mode The <code>Connector</code> mode to use. 
	 * @return The data folder connection.
	 * @exception IOException If the connection can't be established.
	 */
	public DataFolderConnection openDataFolderConnection(
			String contentType, String uriName, String mode)
			throws IOException ;
	
	/**
	 * Requests a connection to the DataFolder.
	 * @param contentType The type of content that is going to be stored.
	 * @return The data folder connection.
	 * @exception IOException If the connection can't be established.
	 */
	public DataFolderConnection openDataFolderConnection(String contentType) 
			throws IOException ;

	/**
	 * Requests a connection to the DataFolder.
	 * @param contentType The type of content that is going to be stored.
	 * @param uriName The URI name of the connection.
	 * @return The data folder connection.
	 * @exception IOException If the connection can't be established.
	 */
	public DataFolderConnection openDataFolderConnection(String contentType, String uriName)
			throws IOException ;

	/**
	 * Requests a connection to the DataFolder.
	 * @return The data folder connection.
	 * @exception IOException If the connection can't be established.
	 */
	public DataFolderConnection openDataFolderConnection() throws IOException ;

	/**
	 * Checks whether or not the DataFolder supports a Soft Delete for elements stored.
	 * @return A boolean stating whether or not the DataFolder supports a Soft Delete.
	 */
	public boolean supportsSoftDelete();

	/**
	 * Checks whether or not the DataFolder supports archiving of elements stored.
	 * @return A boolean stating whether or not the DataFolder supports archiving.
	 */
	public boolean supportsArchive();

	/**
	 * Checks whether or not the DataFolder supports remote ID mapping for updates. Mapping for new
	 * elements is always supported.
	 * @return A boolean stating whether or not the DataFolder supports remote ID mapping.
	 */
	public boolean supportsRemoteIdMapping();

}
