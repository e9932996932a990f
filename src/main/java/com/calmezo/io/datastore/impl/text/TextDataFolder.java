package com.calmezo.io.datastore.impl.text;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataStoreConnection;
import com.calmezo.io.datastore.DataStoreException;

import java.io.File;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

/**
 * Folder in the text data store, addressed by a filesystem path below the store's root. Each
 * folder connection opened on it gets its own TextFileHandler.
 */
public class TextDataFolder
	implements DataFolder
{
	/**
   * Store the object for the data-store
   * connection this folder belongs to.
	 */
	protected TextDataStoreConnection dataStoreConnection;
	
	/**
	 * The name of the <code>DataFolder</code>.
	 */
	protected String name;
	
  /**
   * Lists the <code>ContentType</code> the
   * folder supports.
   */
	protected ContentType contentType;
	
  /**
   * States if this <code>DataFolder</code> supports archive transactions.
   */	
	protected boolean supportsArchive = false;
	
  /**
   * States if this <code>DataFolder</code> supports soft delete transactions.
   */	
	protected boolean supportsSoftDelete = false;
	
	/**
   * Name of the directory holding the per-user folders
	 */
	protected static final String USER_ROOTDIR = "users";
	
	/**
	 * Holds the URL for this data folder
	 */
	protected StringBuffer folderURL;
	
	/**
	 * Create a new TextDataFolder.
	 *
	 * @param connection The DataStoreConnection the folder belongs to.
	 * @param name The name of the <code>DataFolder</code> to create.
	 * @param contenttype The ContentType applies to this data folder
	 * 
	 * @exception com.calmezo.io.datastore.DataStoreException When a problem occurs.
	 */
	public TextDataFolder(TextDataStoreConnection connection, String name, ContentType contenttype)
		throws DataStoreException
	{
		this.dataStoreConnection = connection;
		this.name = name;
		this.contentType = contenttype;
	}
	
	/**
	 * Get the name of the <code>DataFolder</code>.
	 *
	 * @return The name of the <code>DataFolder</code>.
	 */
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Get the URI name of the <code>DataFolder</code>.
	 *
	 * @return The URI name of the <code>DataFolder</code>.
	 */
	public String getURIName()
	{
		// Relative form "./name"; TextDataStoreConnection.getFolder strips the "./" to find the
		// folder again.
		return new StringBuffer().append("./").append(name).toString();
	}
	
	/**
	 * Create the URL to the <code>DataFolder</code>.  This is currently the absolute
	 * filesystem path to the folder.
	 * 
	 * @return The URL to the DataFolder,
	 * e.g. /srv/myTextDS/users/testuser/card
	 */
	String getURL()
	{
		// Built once and cached, so a username set on the store connection after the first call
		// does not change this folder's URL.
		if ( this.folderURL == null ) {
			// anchor the URL to the root location, which is then tailored down,
			// depending on whether we use the local DS with or without specifying
			// a certain username or not.
			this.folderURL = new StringBuffer(this.dataStoreConnection.getURL()); 
			
			// With username "testuser", root "/srv/ds" and folder "contacts" this gives
			// "/srv/ds/users/testuser/contacts". With a null or empty username it gives
			// "/srv/ds/contacts".
			if (  this.dataStoreConnection.getUsername() != null
						&& this.dataStoreConnection.getUsername().length() > 0 )
			{
				// File.separator makes the path use the platform separator ('/' or '\').
				this.folderURL.append( new StringBuffer()
							.append(File.separator).append(USER_ROOTDIR).append(File.separator)
							.append(this.dataStoreConnection.getUsername()).toString() );
			}
			
			this.folderURL.append( new StringBuffer().append(File.separator).append(this.getName()).toString() );
			
		}

		return this.folderURL.toString();
	}
	
	/**
	 * Get the content type of the <code>DataFolder</code>.
	 *
	 * @return The ContentType of the DataFolder.
	 */
	public ContentType getContentType()
	{
		return this.contentType;
	}
	
	/**
	 * Not supported; always returns <code>null</code>.
	 */
	public DEVINFCTTypeElement getLocalContentType() {
		return null;
	}
	
	/**
	 * Get a handle to the DataStoreConnection object
	 * the folder provides access to.
	 * 
	 * @return the data-store-connection
	 */
	public DataStoreConnection getDataStoreConnection()
	{
		return this.dataStoreConnection;
	}
	
	/**
	 * Create and open a new <code>DataFolderConnection</code> for
	 * the given DataStore URI against the passed in local user of the DF.
	 *
	 * @param username The data folder -specific username.
	 * @param password The data folder -specific password.
	 * @param remoteDataStoreURI The URI of the peer DataStore connecting to.
	 *
	 * @return The DataFolderConnection for this DataFolder.
	 *
	 * @exception com.calmezo.io.datastore.DataStoreException When a problem occurs.
	 */
	public DataFolderConnection openDataFolderConnection(String username, String password, String remoteDataStoreURI)
		throws DataStoreException
	{
		// The remote URI selects the id-map index. Passing null skips the remote mapping setup in
		// the connection.
		return new TextDataFolderConnection(this, remoteDataStoreURI, username, password);
	}
	
	/**
	 * Create and open a new <code>DataFolderConnection</code> for
	 * the given DataStore URI against the local user of the DF.
	 *
	 * @param remoteDataStoreURI The URI of the peer DataStore connecting to.
	 *
	 * @return The DataFolderConnection for this DataFolder.
	 *
	 * @exception com.calmezo.io.datastore.DataStoreException When a problem occurs.
	 */
	public DataFolderConnection openDataFolderConnection(String remoteDataStoreURI)
		throws DataStoreException
	{
		// Uses the credentials stored on the store connection rather than per-folder ones.
		return new TextDataFolderConnection(this, remoteDataStoreURI, this.dataStoreConnection.getUsername(), this.dataStoreConnection.getPassword());
	}
	
	
	/**
	 * Create and open a new <code>DataFolderConnection</code> and
	 * against the local user of the DF with no remote mapping operations.
	 * 
	 * @param username The data folder -specific username.
	 * @param password The data folder -specific password.
	 *
	 * @exception com.calmezo.io.datastore.DataStoreException When a problem occurs.
	 */
	public DataFolderConnection openDataFolderConnection(String username, String password)
		throws DataStoreException
	{
		// Null remote URI: no map index is looked up or created, so idIdx keeps its default value
		// of 0.
		return new TextDataFolderConnection(this, null, username, password);
	}
	
  
  /**
   * Create and open a new <code>DataFolderConnection</code>.
   *
   * @exception com.calmezo.io.datastore.DataStoreException When a problem occurs.
   */
  public DataFolderConnection openDataFolderConnection()
    throws DataStoreException
  {
	  // With null credentials, the connection's getUsername falls back to the store connection's
	  // username.
	  return new TextDataFolderConnection(this, null, null, null);
  }
	
	/**
	 * States if this <code>DataFolder</code> supports soft delete transactions.
	 *
	 * @return <code>true</code> when this <code>DataFolder</code> supports soft delete transactions, <code>false</code> otherwise.
	 */
  public boolean supportsSoftDelete()
  {
	  return this.supportsSoftDelete;
  }

  /**
   * States if this <code>DataFolder</code> supports archive transactions.
   *
   * @return <code>true</code> when this <code>DataFolder</code> supports archive transactions, <code>false</code> otherwise.
   */
  public boolean supportsArchive()
  {
	  return this.supportsArchive;
  }
	
  /**
   * States if this <code>DataFolder</code> supports remote mapping transactions.
   *
   * @return <code>true</code> when this <code>DataFolder</code> supports remote mapping transactions, <code>false</code> otherwise.
   */
  public boolean supportsRemoteIdMapping()
  {
	  // Unconditional, unlike archive and soft delete, which default to false and are not set
	  // anywhere in this class.
	  return true;
  }
  
  
}
