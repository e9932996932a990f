package com.calmezo.io.datastore.impl.poom;

import com.jacob.com.Dispatch;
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
 * A data folder backed by a native Pocket Outlook folder reached through JACOB dispatch calls.
 * Once closed, its connection-opening methods and getNativeFolder throw DataFolderException.
 */
public class PocketOutlookFolder extends AbstractDataFolder implements
        DataFolder {

    private static final Log LOG = LogManager.getLog("PocketOutlookFolder");

    /**
     * Connections opened on this folder and not yet closed. Register and unregister synchronize on
     * this folder, so the Vector is only changed under that lock.
     */
    private Vector openDataFolderConnections = new Vector();

    /** The name of the folder. */
    private String name;

    /** The name of the data folder using the URI format */
    private String uriName;

    /** This is the {@link ContentType} supported by this folder. */
    private ContentType contentType;

    /** The native folder connected to this folder. */
    private Dispatch nativeFolder;

    /** True if the folder has been closed. */
    private boolean closed;

    public static final String DefaultItemType = "DefaultItemType";

    /** The content type of this folder */
    private int folderType;

    /**
     * Registers itself with the data store connection as the last step, so the folder type is
     * already read when the store can see it. A failing dispatch read leaves it unregistered.
     */
    public PocketOutlookFolder(PocketOutlookConnection dataStoreConnection,
            Dispatch nativeFolder, String uriName) {
        super(dataStoreConnection);

        this.nativeFolder = nativeFolder;
        this.name = uriName;
        // Read once here and cached. It picks the connection class in PocketOutlookFolderFactory
        // and the content type in getContentType.
        this.folderType = Dispatch.get(nativeFolder, DefaultItemType).toInt();
        dataStoreConnection.register(this);

        // NOTE This should probably be a URI escaped string...
        this.uriName = uriName;
    }

    Object getApplication() {
        PocketOutlookConnection connection = (PocketOutlookConnection) this
                .getDataStoreConnection();
        return connection.getApplication();
    }

    int getFolderType() {
        return folderType;
    }

    /**
     * @see com.calmezo.io.datastore.DataFolder#getName()
     */
    public String getName() {
        return name;
    }

    /**
     * @see com.calmezo.io.datastore.DataFolder#getURIName()
     */
    public String getURIName() {
        return this.uriName;
    }

    /**
     * @see com.calmezo.io.datastore.impl.AbstractDataFolder#getContentType()
     */
    public ContentType getContentType() {
        // Computed lazily on first call and then reused. Concurrent first calls may both compute
        // it, which only repeats the same lookup.
        if (contentType == null) {
            contentType = PocketOutlookConnection
                    .getContentType(this.folderType);
        }

        return contentType;
    }

    /**
     * Always null for this folder.
     */
    public DEVINFCTTypeElement getLocalContentType() {
        return null;
    }

    /**
     * @see com.calmezo.io.datastore.DataFolder#openDataFolderConnection(String,
     *      String, String)
     */
    public DataFolderConnection openDataFolderConnection(String username,
            String password, String remoteDatastoreURI)
            throws DataStoreException {
        closedCheck();

        // The username and password are not passed to the factory, so this overload opens the same
        // connection as the one taking only the URI.
        DataFolderConnection dataFolderConnection = PocketOutlookFolderFactory
                .getFolderConnection(this, remoteDatastoreURI);
        register(dataFolderConnection);
        return dataFolderConnection;
    }

    /**
     * @see com.calmezo.io.datastore.DataFolder#openDataFolderConnection(java.lang.String)
     */
    public DataFolderConnection openDataFolderConnection(
            String remoteDatastoreURI) throws DataStoreException {
        closedCheck();

        DataFolderConnection dataFolderConnection = PocketOutlookFolderFactory
                .getFolderConnection(this, remoteDatastoreURI);
        register(dataFolderConnection);
        return dataFolderConnection;
    }

    /**
     * @see com.calmezo.io.datastore.DataFolder#openDataFolderConnection(String,
     *      String)
     */
    public DataFolderConnection openDataFolderConnection(String username,
            String password) throws DataStoreException {
        closedCheck();

        // No remote URI is given here, so the factory receives null.
        DataFolderConnection dataFolderConnection = PocketOutlookFolderFactory
                .getFolderConnection(this, null);
        register(dataFolderConnection);
        return dataFolderConnection;
    }

    /**
     * @see com.calmezo.io.datastore.DataFolder#openDataFolderConnection()
     */
    public DataFolderConnection openDataFolderConnection()
            throws DataStoreException {
        closedCheck();

        DataFolderConnection dataFolderConnection = PocketOutlookFolderFactory
                .getFolderConnection(this, null);
        register(dataFolderConnection);
        return dataFolderConnection;
    }

    /**
     * Register the provided {@link DataFolderConnection} with the internal
     * registry.
     * 
     * @param dataFolderConnection
     */
    private synchronized void register(
            DataFolderConnection dataFolderConnection) {
        openDataFolderConnections.addElement(dataFolderConnection);
    }

    /**
     * Unregister the provided {@link DataFolderConnection} with the internal
     * registry.
     * 
     * @param dataFolderconnection
     */
    synchronized void unregister(DataFolderConnection dataFolderconnection) {
        openDataFolderConnections.removeElement(dataFolderconnection);
    }

    /**
     * @see com.calmezo.io.datastore.DataFolder#supportsSoftDelete()
     */
    public boolean supportsSoftDelete() {
        return true;
    }

    /**
     * @see com.calmezo.io.datastore.DataFolder#supportsArchive()
     */
    public boolean supportsArchive() {
        return false;
    }

    /**
     * @see com.calmezo.io.datastore.DataFolder#supportsRemoteIdMapping()
     */
    public boolean supportsRemoteIdMapping() {
        return true;
    }

    /**
     * Idempotent: a second call returns at once. Order matters: connections close first, then the
     * folder leaves its store, then the native handle is released.
     */
    synchronized void close() {
        if (closed) {
            return;
        }

        // First close all open connections.
        while (!openDataFolderConnections.isEmpty()) {
            // Every registered connection must be an AbstractFolderConnection, or this cast throws
            // ClassCastException.
            AbstractFolderConnection folderConnection = (AbstractFolderConnection) openDataFolderConnections
                    .elementAt(0);
            folderConnection.close();
        }

        // Then remove itself from the parent datastore.
        PocketOutlookConnection dataStoreConnection = (PocketOutlookConnection) getDataStoreConnection();
        dataStoreConnection.unregister(this);

        if (this.nativeFolder != null) {
            this.nativeFolder.release();
        }
        // Cleared so getNativeFolder cannot hand out a released handle, even though closedCheck
        // already blocks it.
        nativeFolder = null;

        closed = true;
    }

    private void closedCheck() throws DataFolderException {
        if (closed) {
            throw new DataFolderException(
                    "The DataStoreConnection this DataFolder belongs to has been closed. Therefore this DataFolder is not available anymore.");
        }
    }

    /**
     * Returns the native data folder that this folder represents and throws an
     * exception if this datafolder has been closed.
     * 
     * @return The native {@link Dispatch} folder behind this {@link DataFolder}.
     * @throws DataFolderException
     *             This data folder has been closed.
     */
    Dispatch getNativeFolder() throws DataFolderException {
        closedCheck();
        return nativeFolder;
    }

    /**
     * @see com.calmezo.io.datastore.impl.AbstractDataFolder#getFullName()
     */
    String[] getFullName() {

        // Always yields a one-element array holding only this folder's name.
        List path = new LinkedList();
        path.add(0, this.name);

        String[] pathArray = new String[path.size()];
        path.toArray(pathArray);

        return pathArray;
    }
}
