package com.calmezo.io.datastore.impl.file;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataStoreException;
import com.calmezo.io.datastore.impl.AbstractDataFolder;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

/**
 * Abstraction of a file system data folder.
 */
public class FileDataFolder extends AbstractDataFolder implements DataFolder {

    /** Flag indicating whether this DataFolder supports archiving. */
    protected boolean supportsArchive = false;
    /** Flag indicating whether this DataFolder supports soft deletes. */
    protected boolean supportsSoftDelete = false;
    /** The name of this DataFolder. */
    protected String name;
    /** The ContentType of this object. */
    protected ContentType contentType;
    /** Name of the directory holding the user specific folders. */
    protected static final String USER_ROOTDIR = "users" ;
    /** the filesystem-based representation of the name that specify this
     * DataFolder. */
    protected StringBuffer folderURL;
    
    /**
     * A vector containing all open
     * FileDataFolderConnections.
     */
    private Vector openDataFolderConnections;
    
     /**
     * A reference to the file/directory entry this FileDataFolder
     * represents
     */
    private File  sysFolder ;
    
    
    /**
     * Constructor.
     */
    public FileDataFolder(FileDataStoreConnection connection, 
      String name, ContentType contenttype) {
        super(connection);
        this.name = name;
        this.contentType = contenttype;
        this.openDataFolderConnections = new Vector();
    }
    
        /**
     * Constructor.
     */
    public FileDataFolder(FileDataStoreConnection connection, File sysFolder)
    {
        super(connection);
        this.sysFolder = sysFolder; 
        this.contentType = new ContentType("", "");
        this.openDataFolderConnections = new Vector();
    }
    
    /**
     * @see com.calmezo.io.datastore.DataFolder#getName()
     */
    public String getName()
    {
        // A folder made from a name has no sysFolder and returns the stored name.
        return sysFolder != null ? sysFolder.getName() : name;
    }

    /**
     * Gets the URI of the native folder, or an empty String if it can't be
     * formed.
     */
    public String getURIName()
    {
        String uri = "";
        try
        {
            // File.toURL is deprecated; a malformed URL yields the empty string.
            uri = sysFolder.toURL().toString();
        }
        catch (MalformedURLException mue)
        {
        }
        return uri;
    }


    /** 
     * Gets the sdsc-url of this DataFolder.  
     */
    protected String getURL() {
        // Built once and cached, so later changes to the username are not reflected.
        if (folderURL == null) {
            folderURL = new StringBuffer(
                ((FileDataStoreConnection) getDataStoreConnection()).getURL());
            if (((FileDataStoreConnection) getDataStoreConnection())
                .getUsername() != null) {
                // With a username the path is base, "users", username, then folder name; with none
                // it is base then folder name.
                folderURL.append(
                    File.separator
                    + USER_ROOTDIR
                    + File.separator
                    + ((FileDataStoreConnection) getDataStoreConnection())
                        .getUsername());
            }

            // getName falls back to the stored name for folders made from a name.
            folderURL.append(File.separator + getName());
        }
        return folderURL.toString();
    }
        
    /**
     * Returns the ContentType of this DataFolder.
     */
    public ContentType getContentType(){
        return contentType;
    }
    
    /** @see com.calmezo.io.datastore.DataFolder#getLocalContentType()*/
    public DEVINFCTTypeElement getLocalContentType() {
        // No local content type is offered; callers get null.
        return null;
    }
    
    /**
     * Gets a DataFolderConnection.
     *
     * @see com.calmezo.io.datastore.DataFolder#
     * openDataFolderConnection(String, String, String)
     */
    public DataFolderConnection openDataFolderConnection
            (String username, String password, String remoteDataStoreURI)
            throws DataStoreException {
        FileDataFolderConnection dataFolderConnection =
            new FileDataFolderConnection(this, remoteDataStoreURI, username, password);
        register(dataFolderConnection);
        return dataFolderConnection;
    }
    
    /**
     * Gets a DataFolderConnection.
     *
     * @see com.calmezo.io.datastore.DataFolder#openDataFolderConnection(String)
     */
    public DataFolderConnection openDataFolderConnection
            (String remoteDataStoreURI) throws DataStoreException {
        FileDataFolderConnection dataFolderConnection =
            new FileDataFolderConnection(this, remoteDataStoreURI,
                ((FileDataStoreConnection)getDataStoreConnection())
                    .getUsername(),
                ((FileDataStoreConnection)getDataStoreConnection())
                    .getPassword());
        register(dataFolderConnection);
        return dataFolderConnection;
    }
    
    /**
     * Gets a DataFolderConnection.
     *
     * @see com.calmezo.io.datastore.DataFolder#
     * openDataFolderConnection(String, String)
     */
    public DataFolderConnection openDataFolderConnection
                              (String username, String password)
                              throws DataStoreException
    {
        // No remote data store URI is set on connections opened this way.
        FileDataFolderConnection dataFolderConnection = new
                FileDataFolderConnection(this, null, username, password);
        register(dataFolderConnection);
        return dataFolderConnection;
    }
    
    /**
     * Gets a DataFolderConnection.
     *
     * @see com.calmezo.io.datastore.DataFolder#openDataFolderConnection()
     */
    public DataFolderConnection openDataFolderConnection()
       throws DataStoreException
    {
       FileDataFolderConnection dataFolderConnection = 
          new FileDataFolderConnection(this, null, null, null);
       register(dataFolderConnection);
       return dataFolderConnection; 
    }
    
    /** Returns whether soft-delete is supported for this folder.
     * @see com.calmezo.io.datastore.impl.AbstractDataFolder#supportsSoftDelete()
     */
    public boolean supportsSoftDelete() {
        return supportsSoftDelete;
    }

    /** Returns whether archive operations are supported for this folder.
     * @see com.calmezo.io.datastore.impl.AbstractDataFolder#supportsArchive()
     */
    public boolean supportsArchive() {
        return supportsArchive;
    }
    
    /**
     * Allows mapping of remote LUID to local LUID.
     * @return always <code>true</code>
     */
    public boolean supportsRemoteIdMapping() {
        return true;
    }
    
    /**
     * Registers a DataFolderConnection for this DataFolder.
     *
     * @param dataFolderConnection The DataFolderConnection to register.
     */
    private synchronized void register(
        FileDataFolderConnection dataFolderConnection) {
        openDataFolderConnections.addElement(dataFolderConnection);
    }
    
    /**
     * Unregisters a DataFolderConnection from this DataFolder.
     *
     * @param dataFolderConnection The DataFolderConnection to unregister.
     */
    synchronized void unregister(
            FileDataFolderConnection dataFolderConnection) {
        openDataFolderConnections.removeElement(dataFolderConnection);
    }
    
    /**
     * Closes all open connections of this DataFolder and unregisters it
     * from its FileDataStoreConnection.
     */
    synchronized void close() {
        // Each connection's close is expected to unregister it from this list; if it did not, the
        // loop would never end.
        while (!openDataFolderConnections.isEmpty()) {
            FileDataFolderConnection folderConnection =
                (FileDataFolderConnection) openDataFolderConnections
                .elementAt(0);
            folderConnection.close();
        }
        ((FileDataStoreConnection) getDataStoreConnection())
            .unregister(this);
    }

    /** Gets the filesystem object representing this DF. */
    File getFile() {
        return sysFolder;
    }
}
