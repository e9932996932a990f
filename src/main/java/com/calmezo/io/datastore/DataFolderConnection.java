package com.calmezo.io.datastore;

import com.calmezo.SyncAnchor;

import java.io.IOException;
import java.util.Enumeration;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

/**
 * This class represent a connection to a DataFolder.
 *
 */
public interface DataFolderConnection {

	/**
	 * use this method to set the remote capabilities the moment they are received if not when the connection is opened.
	 * @param remoteCaps
	 */
	public void setRemoteContentType(
			DEVINFCTTypeElement remoteCaps);

	/**
	 * Returns the DataFolder this connection is working on.
	 * @return the DataFolder
	 */
	public DataFolder getDataFolder();

	/**
	 * Returns a new unique element instance.
	 * @return A newly created element.
	 */
	public DataElement createDataElement() throws IOException;

	/**
	 * Returns a new unique element instance.
	 * @param content the Element content
	 * @return A newly created element.
	 */
	public DataElement createDataElement(String content) throws IOException;

	/**
	 * Returns an iterator holding a list of data elements.
	 * @return An iterator of elements.
	 * @exception IOException If the elements can't be loaded into an iterator.
	 */
	public DataSetIterator elements() throws IOException;

	/**
	 * Creates a mapping between a local and remote element identifier. When called the 
	 * resources addressed by the remote ID should already have been moved from the Temp
	 * pool to the Synced pool.
	 * @param localUID Unique identifier of the local item
	 * @param remoteUID Unique identifier of the remote item
	 * @exception IOException If the mapping fails.
	 */
	public void map(String localUID, String remoteUID) throws IOException;

	/**
	 * Unmaps an item using its local identifier. The resources should be moved to the Temp pool. 
	 * @param localUid  The local identifier of the item
	 * @throws IOException If the unmap cannot be performed.
	 */
	public void removeMap(String localUid) throws IOException;

	/**
	 * Unmaps all remote IDs from the resources
	 * @throws IOException If the unmap cannot be performed.
	 */
	public void dropMap() throws IOException;

	/**
	 * Gets the mapped local ID of an element identified by its remote ID.
	 * @param remoteUID Unique identifier of the remote item
	 * @exception IOException If the mapping lookup can't be performed.
	 */
	public String getLocalId(String remoteUID) throws IOException;

	/**
	 * Gets the mapped remote ID of an element identified by its local ID.
	 * @param localUID Unique identifier of the local item
	 * @exception IOException If the mapping lookup can't be performed.
	 */
	public String getRemoteId(String localUID) throws IOException;

	/**
	 * Returns a specific dataelement using content identifier
	 * @param remoteUID Unique identifier of the remote item
	 * @return The data element or null if no element is found for the given id.
	 * @exception IOException If the mapping lookup can't be performed.
	 */
	public DataElement getWithRemote(String remoteUID) throws IOException;

	/**
	 * Returns a specific dataelement using content identifier
	 * @param elementID The id of the element
	 * @return The data element or null if no element is found for the given id.
	 * @throws InvalidElementIDException if the element id is invalid
	 * @exception IOException If the element can't be found.
	 */
	public DataElement get(String elementID)
			throws InvalidElementIDException, IOException;

	/**
	 * Removes a data element from the data store.
	 * @param elementId A unique identifier.
	 * @param isHardDelete If true, the item must be deleted, its ID can't be used for any subsequent requests.
	 * @throws InvalidElementIDException If no element with the given id exists in the data store.
	 * @exception IOException if the removal can't be performed.
	 */
	public void remove(String elementId, boolean isHardDelete)
			throws InvalidElementIDException, IOException;
	
	/**
	 * Performs a soft delete of the element from the Datastore.
	 * @param elementId A unique identifier.
	 */
	public void archiveElement(String elementId)
			throws InvalidElementIDException, IOException;


	/**
	 * Sets the last successful sync anchor. If iSyncAnchor == null
	 * this method is called when immediate rollback is requested.
	 * 
	 * @param sa sync anchor
	 */
	public void setLastSyncAnchor(SyncAnchor sa) throws IOException;

	/**
	 * Gets the previous successful sync anchor.
	 */
	public SyncAnchor getLastSyncAnchor() throws IOException;
	
	/**
	 * Returns a DataSetIterator with the items that have either been changed since the previous successful sync.
	 * @return A DataStoreSet object with the IDs for the updated items.
	 * @exception IOException If the result can't be returned.
	 */
	public DataSetIterator getChanged(SyncAnchor syncAnchor, SyncAnchor lastSyncAnchor) throws IOException;
	
	/**
	 * Returns a DataSetIterator with the items that have been added since the previous successful sync.
	 * @return A DataStoreSet object with the IDs for the new items.
	 * @exception IOException If the result can't be returned.
	 */
	public DataSetIterator getAdded(SyncAnchor syncAnchor, SyncAnchor lastSyncAnchor) throws IOException;

	/**
	 * Returns a DataSetIterator with the items that have been deleted since the previous successful sync.
	 * @return A DataStoreSet object with the IDs for the items that have been deleted.
	 * @exception IOException If the result can't be returned.
	 */
	public DataSetIterator getDeletedIds(SyncAnchor syncAnchor, SyncAnchor lastSyncAnchor) throws IOException;

	/**
	 * Notifies the data store that the sync is completely successful.
	 * and all operations executed after the last call must be considered successful
	 * and must not be rolled back in case of connection loss or error.
	 */
	public void clearTransactions() throws IOException;

	/**
	 * Unmarks the given collection as changed. Identifies the ids that will not appear in the changed
	 * set collection in subsequent calls to getChanged(SyncAnchor, since). Any listed element must not be rolled back. 
	 */
	public void clearChanged(Enumeration remoteIDs) throws IOException;

	/**
	 * Unmarks the given collection as added. Identifies the ids that will not appear in the added
	 * set collection in subsequent calls to getAdded(SyncAnchor, since). Any listed element must not be rolled back. 
	 */
	public void clearAdded(Enumeration remoteIDs) throws IOException;

	/**
	 * Marks the given collection as deleted so that it will not appear in subsequent calls to getAdded.
	 * Any listed element must not be rolled back. 
	 */
	public void clearDeleted() throws IOException;

	/**
	 * Marks the given collection as deleted so that it will not appear in subsequent calls to getAdded.
	 */
	public void clearDeleted(Enumeration remoteIDs) throws IOException;

	/**
	 * Marks the given collection as deleted. If hard == true
	 * then if the remote id is passed to a getAdded call later
	 * the item must not be added again.
	 */
	public void clearDeleted(Enumeration remoteIDs, boolean hard) throws IOException;

	/**
	 * Closes this connection and frees all associated resources.
	 */
	public void close();

	/**
	 * Creates a data set query for the next execute command.
	 * @param dataSetQueryClass a valid data set query class.
	 * For example: if to retrieve a card the query class must be <code>FindVCardQuery.class</code>.
	 * @return The earlier selected DataSetQuery.
	 */
	public DataSetQuery createDataSetQuery(Class dataSetQueryClass) throws IOException;
}
