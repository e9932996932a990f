/*
 * Holds the store connection a folder belongs to and defines folder identity from its name,
 * content type and the store connection URL. Subclasses supply those values and open the folder
 * connections. equals, hashCode and toString only read the abstract getters, so they follow
 * whatever a subclass returns.
 */
package com.calmezo.io.datastore.impl;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataStoreConnection;

import java.io.IOException;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

public abstract class AbstractDataFolder implements DataFolder {  
  private DataStoreConnection dataStoreConnection;
  
  public AbstractDataFolder(DataStoreConnection dataStoreConnection) {
    this.dataStoreConnection = dataStoreConnection;
  }

  public abstract String getName();
  public abstract String getURIName();
  public abstract ContentType getContentType();
  public abstract DEVINFCTTypeElement getLocalContentType();
  public abstract DataFolderConnection openDataFolderConnection() throws IOException;
  public abstract DataFolderConnection openDataFolderConnection(String username, String password) throws IOException;
  public abstract DataFolderConnection openDataFolderConnection(String remoteDatastoreURI) throws IOException;
  public abstract DataFolderConnection openDataFolderConnection(String username,
      String password, String remoteDatastoreURI) throws IOException;

  public DataStoreConnection getDataStoreConnection() {
    return dataStoreConnection;
  }
  
  /**
   * Hashes only the name, which stays consistent with equals because equal folders have equal
   * names; a null name makes this throw NullPointerException.
   */
  public int hashCode() {
    return getName().hashCode();
  }
  
  /**
   * Accepts any DataFolder, not only this class, and compares name, content type and store URL,
   * treating two nulls as equal through the helper below.
   */
  public boolean equals(Object toBeComparedTo) {
    if (!(toBeComparedTo instanceof DataFolder) ||
        toBeComparedTo == null) {
      return false;
    }
    DataFolder otherDataFolder = (DataFolder) toBeComparedTo;
    return equals(getName(), otherDataFolder.getName()) &&
        equals(getContentType(), otherDataFolder.getContentType()) &&
        equals(getDataStoreConnection().getURL(), otherDataFolder.getDataStoreConnection().getURL());
  }
  
  /**
   * Null-tolerant equality: both null is a match, exactly one null is not.
   */
  private static boolean equals(Object a, Object b) {
    if (a == null && b == null) {
        return true;
    }
    if (a != null && b != null) {
        return a.equals(b);
    }
    return false;
  }
  
  /**
   * Inserts a slash only when the URL lacks one, so URL "store" with name "contacts" gives
   * "store/contacts [type]", and "store/" gives the same result.
   */
  public String toString() {
    String url = getDataStoreConnection().getURL();
    if (!url.endsWith("/")) url = new StringBuffer().append(url).append("/").toString();
    return new StringBuffer(url).append(getName()).append(" [").append(getContentType()).append("]").toString();
  }

  public abstract boolean supportsSoftDelete();
  public abstract boolean supportsArchive();
  public abstract boolean supportsRemoteIdMapping();
  
}
