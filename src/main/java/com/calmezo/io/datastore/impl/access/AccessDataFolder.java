/*
 * Describes one folder backed by a database table, built from a metadata row that gives its name,
 * table name and content type. Each openDataFolderConnection variant gets a connection from
 * AccessFolderFactory, passing null for any argument it lacks, and records it in a list of open
 * connections. close closes every recorded connection and then unregisters the folder from its
 * store connection. The folder supports remote id mapping, but neither soft delete nor archive.
 */
package com.calmezo.io.datastore.impl.access;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataStoreException;
import com.calmezo.io.datastore.impl.AbstractDataFolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

public class AccessDataFolder extends AbstractDataFolder {
  private String tableName;
  /**
   * Connections opened from this folder and not yet unregistered; close empties it.
   */
  private Vector openDataFolderConnections;
  private String name;
  private ContentType contentType;
  
  /**
   * Columns 1 to 3 of the metadata row are name, table name and content-type text.
   */
  public AccessDataFolder(ResultSet folderMetaInfo, AccessDataStoreConnection dataStoreConnection) throws SQLException {
    super(dataStoreConnection);
    name = folderMetaInfo.getString(1);
    tableName = folderMetaInfo.getString(2);
    contentType = new ContentType(folderMetaInfo.getString(3));
    openDataFolderConnections = new Vector();
  }
  
  public String getTableName() {
    return tableName;
  }
  
  public String getName() {
    return name;
  }
  
  /**
   * For name "contacts" this gives "./contacts".
   */
  public String getURIName() {
    return new StringBuffer("./").append(name).toString();
  }
  
  public ContentType getContentType() {
    return contentType;
  }
  
  public DEVINFCTTypeElement getLocalContentType() {
    return null;
  }
  
  public DataFolderConnection openDataFolderConnection(String username,
      String password, String remoteDatastoreURI) throws DataStoreException {
    AccessDataFolderConnection accessDataFolderConnection = AccessFolderFactory.getFolderConnection(this, remoteDatastoreURI, username, password);
    register(accessDataFolderConnection);
    return accessDataFolderConnection;
  }

  public DataFolderConnection openDataFolderConnection(String remoteDatastoreURI)
      throws DataStoreException {
    AccessDataFolderConnection accessDataFolderConnection = AccessFolderFactory.getFolderConnection(this, remoteDatastoreURI, null, null);
    register(accessDataFolderConnection);
    return accessDataFolderConnection;
  }
  
  public DataFolderConnection openDataFolderConnection(String username,
      String password) throws DataStoreException {
    AccessDataFolderConnection accessDataFolderConnection = AccessFolderFactory.getFolderConnection(this, null, username, password);
    register(accessDataFolderConnection);
    return accessDataFolderConnection;
  }

  public DataFolderConnection openDataFolderConnection() throws DataStoreException {
    AccessDataFolderConnection accessDataFolderConnection = AccessFolderFactory.getFolderConnection(this, null, null, null);
    register(accessDataFolderConnection);
    return accessDataFolderConnection;
  }

  /**
   * Synchronized together with unregister and close, so the list is not changed while close walks
   * it.
   */
  private synchronized void register(AccessDataFolderConnection accessDataFolderConnection) {
    openDataFolderConnections.addElement(accessDataFolderConnection);
  }
  synchronized void unregister(AccessDataFolderConnection accessDataFolderConnection) {
    openDataFolderConnections.removeElement(accessDataFolderConnection);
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

  /**
   * Takes element 0 each time without removing it itself, so the loop ends only when each
   * connection's close leads to unregister removing it.
   */
  synchronized void close() {
    while (!openDataFolderConnections.isEmpty()) {
      AccessDataFolderConnection folderConnection = (AccessDataFolderConnection) openDataFolderConnections.elementAt(0);
      folderConnection.close();
    }
    ((AccessDataStoreConnection) getDataStoreConnection()).unregister(this);

  }

}
