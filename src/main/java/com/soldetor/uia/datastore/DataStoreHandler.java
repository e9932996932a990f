package com.soldetor.uia.datastore;

import com.calmezo.io.ContentType;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is the Datastore handler callback interface. Users
 * of the datastore library use this interface to process requests.
 */
public interface DataStoreHandler
{
    /**
     * Initializes the datastore
     * This method is called when a datastore handler
     * is loaded in to memory.  When this is called,
     * the handler should either initialize and set
     * all of the required properties, or in the
     * event that default values cannot be assumed,
     * throw a DataStoreException indicating that it
     * could not be initialized.  <p>
     * <p>
     * It is <b>strongly recommended</b> that this
     * method be overridden by the implementor to
     * initialize any needed synchronization resources.
     * @exception DataStoreException if the datastore could
     * not be properly initialized.
     */
    public void init(String[] initParameters) throws DataStoreException;

    /**
     * Opens the datastore
     * This method is called after the datastore has been
     * properly initialized, but prior to accessing any
     * folders or elements.  When this method is being called
     * the handler should open and prepare the datastore for
     * use.  This method is required for all public calls.
     * If it is not called, or is not called successfully,
     * the handler should throw a DataStoreException in the
     * event that any access method is being used.
     * @exception DataStoreException if the datastore could
     * not be properly opened.
     */
    public void open(String location, String user, Object credentials)
         throws DataStoreException;

    /**
     * Closes the datastore. This method is called to close
     * an opened datastore instance. This method is required to
     * be called to properly shutdown a opened datastore.
     * Note that connected folders will be closed as well.
     * @exception DataStoreException
     */
    public void close() throws DataStoreException;

    /**
     * Open the specified data folder so it can be accessed.
     * @param folderName is the name of the folder to open.
     * When implementing this method two collections will have to be maintained.
     * One will be the vector that contains all of the folders that have been
     * opened. The other will be the vector that contains all the open folders that
     * have been connected to.
     * @throws DataFolderNotFoundException if the specified data
     * folder can't be found.
     * @throws DataStoreException if the data store is not
     * open
     */
    public void openDataFolder(String folderName)
               throws DataFolderNotFoundException, DataStoreException;

    /**
     * Marks the specified data folder as no longer accessible by the user.
     * @param folderName is the name of the folder to close.
     * @exception DataFolderNotFoundException is thrown if the specified
     * folder was not open in the first place.
     * @throws DataStoreException if the store has been closed to further access
     */
    public void closeDataFolder(String folderName)
                 throws DataFolderNotFoundException, DataStoreNotOpenException,
                  DataStoreException;

    /**
     * Disconnect all connected folders and close the datastore.
     * @exception DataStoreException
     */
    public void terminate() throws DataStoreException;

    /**
     * Obtain the number of elements held by the specified folder.
     * Assumption of the number of elements returned should not be used
     * to enumerate any individual element in the folder and should
     * not be relied upon as an absolute count (explicit in a parser enviornment).
     * @param folderName is the name of the folder to be probed.
     * @return the maximum number of elements supported or currently held by the
     * specified folder.
     * @throws DataFolderNotFoundException if the specified
     * folder can't be found.
     * @throws DataStoreException if the data store is not
     * open
     */
    public int capacity(String folderName)
               throws DataFolderNotFoundException, DataStoreNotOpenException,
                DataStoreException;

    /**
     * Extracts the element identifiers of all elements that are
     * in the specified data folder.
     * @param folderName is the name of the folder to obtain the element identifiers
     * from.
     * @param elements receives the element identifiers held by
     * the specified folder.
     * @throws DataFolderNotFoundException if the specified
     * folder can't be found.
     * @throws DataStoreException if the data store is not
     * open
     */
    public void getIDList(String folderName, Vector elements)
               throws DataFolderNotFoundException, DataStoreNotOpenException,
                DataStoreException;

    /**
     * Calls elements on the specified folder.
     * @param folderName the name of the folder to invoke the elements method on.
     * @return the element enumeration for the specified folder or null if none is
     * available.
     * @throws DataFolderNotFoundException if the specified
     * folder can't be found.
     * @throws DataStoreException if the data store is not
     * open
     */
    public Enumeration elements(String folderName)
                      throws DataFolderNotFoundException, DataStoreNotOpenException,
                        DataStoreException;

    /**
     * Gets the specified <code>DataElement</code> from the
     * specified data folder.
     * @param folderName is the name of the specified folder.
     * @param elementId is the elements identifier.
     * @return a DataElement found with the specified identifier or null if
     * there isn't one.
     * @throws DataFolderNotFoundException if the specified
     * folder can't be found.
     */
    public DataElement getElementAt(String folderName,
             String elementId)
             throws DataFolderNotFoundException, DataStoreNotOpenException,
                InvalidElementIDException, DataStoreException;

    /**
     * Adds the specified element to the specified folder in the Store.
     * @param folderName is the name of the folder to which the data is
     * to be added.
     * @param elementId is the unique element identifier to use for this
     * element.
     * @param element the data element to be added to this store folder.
     * @return true if the element was successfully added; false otherwise.
     * @throws DataFolderNotFoundException if the specified
     * folder can't be found.
     * @throws DataStoreException if the data store is not
     * open
     */
    public boolean addElement(String folderName,
                        String elementId, DataElement element)
                        throws DataFolderNotFoundException,
                        DataStoreNotOpenException, DataStoreException;


    /**
     * Adds the specified element to the specified folder in the Store.
     * @param folderName is the name of the folder to which the data is
     * to be added.
     * @param element the data element to be added to this store folder.
     * @return true if the element was successfully added; false otherwise.
     * @throws DataFolderNotFoundException if the specified
     * folder can't be found.
     * @throws DataStoreException if the data store is not
     * open
     */
    public boolean addElement(String folderName, DataElement element)
                        throws DataFolderNotFoundException,
                        DataStoreNotOpenException, DataStoreException;

    /**
     * Sets the specified element to the specified folder in the Store. If
     * the <code>DataElement</code> already exists then they will be
     * overwritten. Elements can not be set if the store has not been
     * opened and connected to the specified folder.
     * @param folderName is the name of the folder to which the data is
     * to be added.
     * @param elementId is the unique element identifier to use for this
     * element.
     * @param element the data element to be added to this folder.
     * @return the resulting <code>DataElement</code>.
     */
    public DataElement setElementAt(String folderName, String elementId, DataElement element)
                        throws DataFolderNotFoundException, DataStoreNotOpenException,
                        InvalidElementIDException, DataStoreException;

    /**
     * Removes the specified element from the store
     * @param folderName is the name of the folder from which the data is
     * to be removed.
     * @param elementId is the unique id of the element to remove from
     * the store.
     * @param archiveData if true is specified then the element's data
     * will not be immediately removed, but rather, archived for some
     * amount of time. """This takes a boolean flag specifying that
     * the data being removed should be archived for retrieval at some
     * time in the future.  The archived data will be retrieveable as
     * long as that datapoints operation type is considered as removed.""".
     * @return the removed <code>DataElement</code>
     * @throws DataFolderNotFoundException if the specified
     * folder can't be found.
     * @throws DataStoreException if the data store is not
     * open
     */
    public DataElement removeElementAt(String folderName,
                        String elementId, boolean archiveData)
                        throws DataFolderNotFoundException,
                        DataStoreNotOpenException,
                        InvalidElementIDException, DataStoreException;

    /**
     * Removes the specified element from the store whose
     * removal can be restored at a later time.
     * @param folderName is the name of the folder from which the data is
     * to be removed.
     * @param elementId is the unique id of the element to remove from
     * the store.
     * @throws DataFolderNotFoundException if the specified
     * folder can't be found.
     * @throws DataStoreException if the data store is not
     * open
     */
    public void archiveElementAt(String folderName, String elementId)
                        throws DataFolderNotFoundException, DataStoreNotOpenException,
                        InvalidElementIDException, DataStoreException;

    /**
     * Extracts a list of element identifiers of all the changed element's in the
     * specified folder by looking for element identifier's in the firstList object
     * that aren't found in the lastList object.
     * @param folderName is the name of the folder which needs to be scanned for
     * elements that have changed.
     * @param firstList is a list of element identifiers which represent most of the
     * element identifers that are being held in the specified folder.  This can be
     * null.
     * @param lastList is a list of element identifiers that will be used to scan the
     * specified folder for changed elements -- elements can not be changed if
     * this list does not contain the element identifier.
     * @param firstList and lastList can be of the following types:  Enumeration, String, Vector, null
     * any other, or if one is a String and the other is not, then DataStoreException is thrown.
     * @param changedElements is a Vector in which to put the ids changed.
     * @throws DataFolderNotFoundException if the specified
     * folder can't be found.
     * @throws DataStoreException if the data store is not
     * open
     */
    public void getChanged(String folderName, Object firstList, Object lastList,
                Vector changedElements)
                throws DataFolderNotFoundException, DataStoreNotOpenException,
                DataStoreException;

    /**
     * Extracts a list of element identifiers of all the added element's in the
     * specified folder by looking for element identifier's in the firstList object
     * that aren't found in the lastList object.
     * @param folderName is the name of the folder which needs to be scanned for
     * elements that have added.
     * @param firstList is a list of element identifiers which represent most of the
     * element identifers that are being held in the specified folder.  This can be
     * null.
     * @param lastList is a list of element identifiers that will be used to scan the
     * specified folder for added elements -- elements can not be added if
     * this list does not contain the element identifier.
     * @param firstList and lastList can be of the following types:  Enumeration, String, Vector, null
     * any other, or if one is a String and the other is not, then DataStoreException is thrown.
     * @param addedElements is a Vector in which to put the ids added.
     * @throws DataFolderNotFoundException if the specified
     * folder can't be found.
     * @throws DataStoreException if the data store is not
     * open
     */
    public void getAdded(String folderName, Object firstList, Object lastList, Vector addedElements)
                        throws DataFolderNotFoundException, DataStoreNotOpenException,
                        DataStoreException;

    /**
     * Obtains a listing of all the element identifiers which are marked as deleted
     * in the specified folder.
     * @param folderName is the name of the folder to be evaluated.
     * @param deletedElements receives the identifiers of elements that have been
     * marked as deleted from the specified folder.
     */
    public void getDeleted(String folderName, Vector deletedElements)
                        throws DataFolderNotFoundException, DataStoreNotOpenException,
                        DataStoreException;

    /**
     * Clear the lists of changed elements and prohibits the access to element
     * changes older than now.
     * @param folderName is the name of the folder that will be cleared of
     * changed element identifiers.
     * @param dataIds list of element ids to be cleared. That is, acknowledged
     * to have been requested. To clear all, use marker element id.
     */
    public void clearChanged(String folderName, Vector dataIds)
                        throws DataFolderNotFoundException, DataStoreNotOpenException,
                        DataStoreException;

    /**
     * Clear the lists of deleted element identifiers and prohibits the access to
     * element deletions older than now.
     * @param folderName is the name of the data folder that will be cleared of
     * deleted element identifiers.
     * @param dataIds list of element ids to be cleared.
     */
    public void clearDeleted(String folderName, Vector dataIds)
                        throws DataFolderNotFoundException, DataStoreNotOpenException,
                        DataStoreException;

    /**
     * Clear the lists of deleted element identifiers and prohibits the access to
     * element deletions older than now.
     * @param folderName is the name of the data folder that will be cleared of
     * deleted element identifiers.
     * If an element is deleted from a folder and was not cleared as being processed
     * then it can still be examined. Once deleted ids become cleared then they can
     * never be retrieved and any corresponding data will permamemtly be un-recoverable.
     * @param dataIds list of element ids to be cleared.
     * @param forceClear If set to true then immediate recovery of data is
     * not longer possible - and any elements in the specified folder that have been
     * marked as deleted but whose data may have been archived, will be removed
     * permamemtly.
     */
    public void clearDeleted(String folderName, Vector dataIds, boolean forceClear)
                        throws DataFolderNotFoundException, DataStoreNotOpenException,
                        DataStoreException;

    /**
     * Returns un array containing the MIME types of all content types
     * supported by this store.
     *
     * @return the MIME types of all content types
     * supported by this store.
     *
     * @throws DataStoreException if the content types cannot
     * be returned.
     */
    public ContentType[] getSupportedTypes()
                                    throws DataStoreException;

    /**
     * Returns un array containing the MIME types of all content types
     * supported by the specified folder.
     *
     * @return the MIME types of all content types
     * supported by the specified folder.
     *
     * @throws DataFolderNotFoundException if the specified
     * type can't be found.
     * @throws DataStoreException if the types can
     * not be returned.
     */
    public ContentType[] getSupportedTypes(String folderName)
                throws DataFolderNotFoundException,
                DataStoreException;

    /**
     * Returns <b>true</b> if this instance can handle the specified
     * MIME content type.
     */
    public boolean isSupportedType(ContentType type)
                                    throws DataStoreException;

    /**
     * Returns <b>true</b> if the specified folder can handle the specified
     * MIME content type, returns false otherwise.
     */
    public boolean isSupportedType(String folderName, ContentType type)
                                    throws DataFolderNotFoundException,
                                    DataStoreException;
    /**
     * Obtains the collection of data folders that are currently open.
     * @return an enumeration of the open data folders.
     */
    public Enumeration getFolders();
}
