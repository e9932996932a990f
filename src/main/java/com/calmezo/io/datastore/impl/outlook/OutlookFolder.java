package com.calmezo.io.datastore.impl.outlook;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataStoreException;
import com.calmezo.io.datastore.impl.AbstractDataFolder;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

/**
 * This class is the Outlook implementation of the DataFolder interface.
 *
 */
public class OutlookFolder extends AbstractDataFolder implements DataFolder {

    private static final Log LOG = LogManager.getLog("OutlookFolder");

	/**
	 * The native MAPIFolder object accessed through Jacob.
	 */
	private Dispatch nativeFolder;

	/**
	 * Defines the kind of Outlook items this folder holds, as an Outlook
	 * item type.
	 */
	private int folderType;

	/**
	 * Holds the DataFolderConnection objects returned by openDataFolderConnection()
	 * that have not been closed yet.
	 */
	private Vector openDataFolderConnections = new Vector();

	/**
	 * The name of this folder. Typically this is the simple name as used by Outlook.
	 */
	private String name;

	/**
	 * The name of the ContentType this DataFolder supports.
	 */
	private ContentType contentType;

	/**
	 * Set once this folder has been closed.
	 */
	private boolean closed;

	/**
	 * The name of this folder as using to uniquely represent it.
	 */
	private String uriName;

	/**
	 * Create an instance of this class.
	 *
	 * @param dataStoreConnection The connection associated with this DataFolder.
	 * @param nativeFolder The underlying native folder.
	 * @param uriName The name of this DataFolder as used in URIs that uniquely
	 *                identifies this DataFolder.
	 * @param name The simple name of this DataFolder.
	 * @param folderType Outlook item type of this folder.
	 *
	 */
	public OutlookFolder(OutlookConnection dataStoreConnection, Dispatch nativeFolder, String uriName, String name, int folderType) {
		super(dataStoreConnection);

		this.nativeFolder = nativeFolder;
		this.name = name;
		this.folderType = folderType;

		// Registration lets OutlookConnection close this folder later; the connection reference
		// must be set by super() before this.
		dataStoreConnection.register(this);

		this.uriName = uriName;
	}

	/**
	 * Create an instance of this class.
	 *
	 * Uses the name of the native folder as the name and its
	 * default item type as the folder type.
	 *
	 * @param dataStoreConnection The connection associated with this DataFolder.
	 * @param nativeFolder The underlying native folder.
	 * @param uriName The name of this DataFolder as used in URIs that uniquely
	 *                identifies this DataFolder.
	 *
	 */
	public OutlookFolder(OutlookConnection dataStoreConnection, Dispatch nativeFolder, String uriName) {
		// Reads Name and DefaultItemType from the native folder before the main constructor runs,
		// so both come from Outlook.
		this(
			dataStoreConnection,
			nativeFolder,
			uriName,
			getFolderName(nativeFolder),
			Dispatch.get(nativeFolder, "DefaultItemType").toInt()
		);
	}

	/**
	 * Redirects the call to the related DataStoreConnection.
	 */
	Object getNameSpace() {
		// Fails with ClassCastException if the DataStoreConnection is not an OutlookConnection.
		return ((OutlookConnection)getDataStoreConnection()).getNameSpace();
	}

	/**
	 * @return Always <code>null</code>.
	 */
	public DEVINFCTTypeElement getLocalContentType() {
		// TODO To be implemented.
		return null;
	}

	/**
	 * Can/should be used by the DataFolderFactory
	 *
	 * @return True if this folder is a tasks folder, false otherwise.
	 *
	 */
	public boolean isTasksFolder() {
		// 3: task items
		return folderType == 3;
	}

	/**
	 * Can/should be used by the DataFolderFactory
	 *
	 * @return True if this folder is a calendar folder, false otherwise.
	 *
	 */
	public boolean isCalendarFolder() {
		// 1: appointment items
		return folderType == 1;
	}

	/**
	 * @return The Outlook item type of this folder.
	 */
	public int getFolderType() {
		return folderType;
	}

	/**
	 * @return The name as used by Outlook, and format as such do not be changed.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The name as used when creating an URI to identify this
	 * DataFolder. This name can be different from the name returned
	 * by getName().
	 */
	public String getURIName() {
		return uriName;
	}

	/* (non-Javadoc)
	 * @see com.calmezo.io.datastore.DataFolder#getContentType()
	 */
	public ContentType getContentType() {
        // Computed on first use and cached; folderType never changes after construction, so the
        // cache stays valid.
        if (contentType == null) {
            contentType = OutlookConnection.getContentType(folderType);
        }
        return contentType;
	}

	/* (non-Javadoc)
	 * @see com.calmezo.io.datastore.DataFolder#openDataFolderConnection(java.lang.String, java.lang.String, java.lang.String)
	 */
	public DataFolderConnection openDataFolderConnection(String username, String password, String remoteDatastoreURI) throws DataStoreException {
		// Every open variant checks closed first, so a closed folder never hands out a new
		// connection.
		closedCheck();
        DataFolderConnection dataFolderConnection =
            OutlookFolderFactory.getFolderConnection(this, remoteDatastoreURI);
        // Registered so close() can close every connection still open.
        register(dataFolderConnection);
        return dataFolderConnection;
	}

	/* (non-Javadoc)
	 * @see com.calmezo.io.datastore.DataFolder#openDataFolderConnection(java.lang.String)
	 */
	public DataFolderConnection openDataFolderConnection(String remoteDatastoreURI) throws DataStoreException {
		closedCheck();
        DataFolderConnection dataFolderConnection =
            OutlookFolderFactory.getFolderConnection(this, remoteDatastoreURI);
        register(dataFolderConnection);
        return dataFolderConnection;
	}

	/* (non-Javadoc)
	 * @see com.calmezo.io.datastore.DataFolder#openDataFolderConnection(java.lang.String, java.lang.String)
	 */
	public DataFolderConnection openDataFolderConnection(String username, String password) throws DataStoreException {
		closedCheck();
        DataFolderConnection dataFolderConnection =
            OutlookFolderFactory.getFolderConnection(this, null);  // TODO Remote datastore URI.
        register(dataFolderConnection);
        return dataFolderConnection;
	}

	/* (non-Javadoc)
	 * @see com.calmezo.io.datastore.DataFolder#openDataFolderConnection()
	 */
	public DataFolderConnection openDataFolderConnection() throws DataStoreException {
		closedCheck();
        DataFolderConnection dataFolderConnection =
            OutlookFolderFactory.getFolderConnection(this, null);  // TODO Remote datastore URI.
        register(dataFolderConnection);
        return dataFolderConnection;
	}

	/**
	 * Register the specified DataFolderConnection as open.
	 * @param dataFolderConnection The DataFolderConnection to register.
	 *
	 */
	private synchronized void register(DataFolderConnection dataFolderConnection) {
		// Synchronized together with unregister and close, since connections may be opened and
		// closed from different threads.
		openDataFolderConnections.addElement(dataFolderConnection);
	}

	/**
	 * Unregister the specified DataFolderConnection as open.
	 *
	 * @param dataFolderConnection The DataFolderConnection that has been closed.
	 *
	 */
	synchronized void unregister(DataFolderConnection dataFolderConnection) {
		openDataFolderConnections.removeElement(dataFolderConnection);
	}

	/**
	 * Return true, because an Outlook MAPIFolder does always support soft delete.
	 *
	 * @return true
	 *
	 */
	public boolean supportsSoftDelete() {
		return true;
	}

	/**
	 * Return false. Outlook provides no mechanism to archive a MAPIFolder. However, we
	 * handle this as a beneficial feature as no archives can exist and therefore no
	 * special measures needs to be taken into account.
	 *
	 * @return false
	 *
	 */
	public boolean supportsArchive() {
		return false;
	}

	/**
	 * @return true
	 */
	public boolean supportsRemoteIdMapping() {
		return true;
	}

	/**
	 * Idempotent: a second call returns at once without touching the native folder again.
	 */
	synchronized void close() {
	    if (closed) {
	        return;
	    }
	    // Each connection's close() is expected to call unregister(), which shrinks the Vector;
	    // otherwise this loop never ends. Index 0 is read each time because elements shift after
	    // removal.
	    while (!openDataFolderConnections.isEmpty()) {
	    	AbstractFolderConnection folderConnection = ((AbstractFolderConnection)openDataFolderConnections.elementAt(0));
            folderConnection.close();
	    }

		((OutlookConnection)getDataStoreConnection()).unregister(this);

		// The native folder is released only once, and getNativeFolder() then fails through
		// closedCheck() instead of returning a released Dispatch.
		if (nativeFolder != null) {
		    nativeFolder.release();
		}
		nativeFolder = null;

		closed = true;
	}

	private void closedCheck() throws DataFolderException {
	    if (closed) {
	        throw new DataFolderException("The DataStoreConnection this DataFolder belongs to has been closed. Therefore this DataFolder is not available anymore.");
	    }
	}

	Dispatch getNativeFolder() throws DataFolderException {
	    closedCheck();
	    return nativeFolder;
	}

	/**
	 * Builds the path root first, e.g. a folder "Contacts" under "Mailbox" gives {"Mailbox",
	 * "Contacts"}. This name is the stored name, not re-read from Outlook; the ancestors' names
	 * are read live.
	 */
	String[] getFullName() {
		List path = new LinkedList();
		path.add(0, this.name);
		
		Dispatch folder = this.nativeFolder;
		// Walks upward until getParentFolder() returns null, so the loop ends at the first parent
		// that is not a folder.
		while ((folder = getParentFolder(folder)) != null) {
			String folderName = getFolderName(folder);
			path.add(0, folderName);
		}
		String[] pathArray = new String[path.size()];
		path.toArray(pathArray);
		return pathArray;
	}

	/**
	 * 
	 * @param folder
	 * @return The parent folder or <code>null</code> if the folder is the root
	 * (can be the desktop root folder, or one of the system folders).
	 */
	private static Dispatch getParentFolder(Dispatch folder) {
		Variant parentFolder = Dispatch.get(folder, "Parent");
		// A null Parent or a parent with no Class ends the walk as a root.
		if (parentFolder.isNull()) {
			return null; 
		}
		
		Variant classType = Dispatch.get(parentFolder.toDispatch(), "Class");
		if (classType.isNull()) {
			return null;
		}
		
		// 2: the parent is a folder
		if (classType.toInt() != 2) {
			return null;
		}
		
		return parentFolder.toDispatch();
	}
	
	private static String getFolderName(Dispatch folder) {
		// Returns null when Outlook gives no name, so a path entry or the folder name can be null.
		Variant name = Dispatch.get(folder, "Name");
		if (name.isNull()) {
			return null;
		}
		
		return name.toString();
	}
}
