package com.calmezo.io.datastore.impl.text;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataFolderNotFoundException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreConnection;
import com.calmezo.io.datastore.DataStoreException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Connection to a text-file based data store, exposing a fixed
 * set of folders below a root directory.
 */

public class TextDataStoreConnection
	implements DataStoreConnection 
{
	/**
	 * Holds the folders specified in the DataStore.
	 */
	protected Hashtable folderList;
	
	/**
	 * Holds a list of folders grouped by content type.
	 */
	protected Hashtable contentTypeFolders;
	
	/**
	 * Holds the URL ( resp. the root dir. of the datastore).
	 */
	protected String rootDir;
	
	/**
	 * Holds the path and name to the user-root (/<root>/users/).
	 */
	protected String userRootDir;
	
	/**
	 * Holds the username we got logged in with.
	 */
	protected String username;
	
	/**
	 * Holds the password we got logged in with.
	 */
	protected String password;

	/**
	 * Flag signalling that the connection has been closed.
	 */
	private boolean closed;

	
	/**
	 * Create a new, most primitive TextDataStore without a root directory
	 * and without folders.
	 *
	 */
	protected TextDataStoreConnection() {
		// only an anonymous setup, nothing imposed
		this.folderList = new Hashtable();
		// Without a root directory, getFolder's fallback root prefix becomes "null/".
		this.contentTypeFolders = new Hashtable();
	}
	
	/**
	 * Registers three folders on every construction. Calendar and tasks share the text/x-vcalendar
	 * type, so getFolders on that type returns both.
	 */
	public TextDataStoreConnection(String path)
	{
		this.folderList = new Hashtable();
		this.contentTypeFolders = new Hashtable();
	
		this.rootDir = path;
		
		try {
			DataFolder folder;
			
			// ### TODO ### - This should be done using the config-file...
			//
			// fake basic folder-list, as we've no config-facility yet and stuff
			folder = new TextDataFolder(this , "contacts", new ContentType("text/x-vcard", "2.1") );
			this.addFolder( folder );
			
			folder = new TextDataFolder(this , "calendar", new ContentType("text/x-vcalendar", "1.0") );
			this.addFolder( folder );
			
			folder = new TextDataFolder(this , "tasks", new ContentType("text/x-vcalendar", "1.0") );
			this.addFolder( folder );

			
		} catch ( DataStoreException dse ) {
			// A failure here is only printed; the connection is still returned, possibly with
			// fewer folders.
			dse.printStackTrace();
		}
	}
		
	public int getVersionMajor() {
		return 1;
	}
	public int getVersionMinor() {
		return 0;
	}
	public String getImplementationInfo() {
		return "Example TextDataStoreConnection 1.0 (20060320-1422)";
	}
	
	/**
	 * Add a new DataFolder to the DataStore, registering it by name and
	 * by its (lower-cased) content type.
	 *
	 * @param folder The DataFolder to add to this DataStore.
	 *
	 * @exception com.calmezo.io.datastore.DataStoreException When a problem occurs.
	 */
	protected void addFolder(DataFolder folder)
		throws DataStoreException
	{
		this.checkClosed();
		// Folders are keyed by name, so adding a folder with an existing name replaces the earlier
		// one in folderList. The content-type list keeps both.
		this.folderList.put(folder.getName(), folder);
		
		Vector contentFolderList = new Vector();
		
		// content types are keyed in lower case
		String lowercaseContentType = folder.getContentType().getName().toLowerCase();
		// Lookup is case-insensitive because both keys here and queries in getFolders are
		// lower-cased. Only the type name is compared, never its version.
		if ( this.contentTypeFolders.containsKey( lowercaseContentType ) ) {
			contentFolderList = (Vector)this.contentTypeFolders.get(lowercaseContentType);
			contentFolderList.addElement(folder);
		} else {
			contentFolderList.addElement(folder);
			this.contentTypeFolders.put(lowercaseContentType, contentFolderList);
		}
	}

	
	/**
	 * Get a DataFolder from a given URL.
	 * 	 
	 * This method either takes the full-qualified folder path,
	 * or an URI-format style relative path look-up, such as
	 * "./Inbox". 
	 * The inpout path is cut down to the quoted form (or stripped of 
	 * the root, in the full-qualified case), and then the foldserlist is 
	 * then searched for such a key.
	 *
	 * @param url The URL to lookup a DataFolder for.
	 *
	 * @return The DataFolder.
	 *
	 * @throws com.calmezo.io.datastore.DataFolderNotFoundException When the requested DataFolder cannot be found.
	 * @throws com.calmezo.io.datastore.DataStoreException When a problem occurs.
	 */
	public DataFolder getFolder(String url)
		throws DataFolderNotFoundException, DataStoreException
	{
		this.checkClosed();
		
		if ( url == null ) {
			throw new IllegalArgumentException("Null URL provided.");
		}
		
		DataFolder folder = null;
		
		String relativePath = url;
		String rootPrefix = new StringBuffer().append( this.rootDir ).append("/").toString();
		
		// 1. determine if we're to deal with a relative path
		// 2. replace the "./" to the full qualified version, if necessary.
		if ( url.startsWith("./" ) ) {
			// "./contacts" and "contacts" resolve to the same folder.
			relativePath = url.substring(2);
		}
		
		if ( this.folderList.containsKey( relativePath ) ) {
			folder = (DataFolder)this.folderList.get( relativePath );
		} else if ( relativePath.startsWith( rootPrefix ) && this.folderList.containsKey( relativePath.substring( rootPrefix.length() ) ) ) {
			folder = (DataFolder)this.folderList.get( relativePath.substring( rootPrefix.length() ) );
		}
		
		if ( folder == null ) {
			throw new DataFolderNotFoundException( new StringBuffer()
						.append( "Folder not found: " ).append( url ).toString() );
		}
		
		return folder;
	}
	
	/**
	 * Get the DataFolders contained by this DataStore.
	 *
	 * @return The DataFolders this DataStore exposes.
	 *
	 * @exception com.calmezo.io.datastore.DataStoreException When a problem occurs.
	 */
	public DataSetIterator getFolders()
		throws DataStoreException
	{
		this.checkClosed();
		
		// Iterates the live Hashtable; after close() the table is empty and the iterator yields
		// nothing.
		return new DataFolderDataSetIterator( folderList.elements() );
	}


	/**
	 * Get the DataFolders matching the content type.
	 *
	 * @param contentType The ContentType the folders should support.
	 *
	 * @return The DataFolders this DataStore exposes that match the content type.
	 *
	 * @exception com.calmezo.io.datastore.DataStoreException When a problem occurs or
	 * no DataFolders were found matching the requested ContentType.
	 *
	 * @see DataFolder#getContentType()
	 */
	public DataSetIterator getFolders(ContentType contentType)
			throws DataStoreException
	{
		this.checkClosed();
		
		// ATM we're simply matching the name of the given content type.
		
		String lowercaseContentType = contentType.getName().toLowerCase();
		
		// if there is an entry in the map, do something
		if ( this.contentTypeFolders.containsKey( lowercaseContentType ) ) {
			Vector contentFolderList = (Vector)this.contentTypeFolders.get(lowercaseContentType);
			
			return new DataFolderDataSetIterator( contentFolderList.elements() );
		} else {
			// An unknown type throws rather than returning an empty iterator.
			throw new DataStoreException("No folders found for given content type");
		}
	}

	/**
	 * Close this DataStoreConnection and free any associated 
	 * resources. Upon close it is no longer safe to call methods on 
	 * this DataStoreConnection instance.
	 * 
	 * @exception java.io.IOException When a problem occurs.
	 */
	public synchronized void close()
		throws IOException
	{
		// Set before clearing so that concurrent callers passing checkClosed see the closed state.
		// Both methods synchronize on this object.
		this.closed = true;
		
		this.folderList.clear();
		this.contentTypeFolders.clear();
	}
	
	/**
	 * Verify that this DataStoreConnection has not yet been closed.
	 *
	 * @exception DataStoreException When an attempt is being made to
	 * use a DataStoreConnection that has already been closed.
	 */
	private synchronized void checkClosed()
			throws DataStoreException
	{
		if (this.closed)
		{
			throw new DataStoreException("DataStoreConnection has already been closed.");
		}
	}
	
	/**
	 * Setter-method for the username.
	 *
	 * @param username - the username
	 */
	public void setUsername(String username) {
		this.username = username;
	}
	
	/**
	 * Getter-method for the username.
	 *
	 * @return Username - used with this instance
	 */
	public String getUsername() {
		return this.username;
	}
	
	/**
	 * Set a databse-specific password.
	 *
	 * @param password - database-specific password
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Get a databse-specific password.
	 *
	 * @return Password - used with this instance
	 */
	public String getPassword() {
		return this.password;
	}

	/**
	 * Get the root directory of the datastore.
	 * 
	 * @return the root directory
	 */
	public String getURL() {
		return this.rootDir;
	}
	
	
	/**
	 * Lookahead iterator over folders, the same scheme as the folder connection's iterators.
	 * close() makes later calls throw DataFolderException.
	 */
	protected static class DataFolderDataSetIterator implements DataSetIterator
	{
		private Enumeration enumerator;
		private Object next;
		
		
		public DataFolderDataSetIterator(Enumeration enumeration)
		{
			this.enumerator = enumeration;
		}
		
		
		public Object next() throws DataFolderException
		{
			if (this.hasNext())
			{
				Object object = this.next;
				this.next = null;
				return object;
			}

			throw new NoSuchElementException();
		}
		
		
		public boolean hasNext() throws DataFolderException
		{
			if (this.next != null)
			{
				return true;
			}

			if ( this.enumerator == null ) {
				throw new DataFolderException();
			}
			
			if (this.enumerator.hasMoreElements())
			{
				this.next = this.enumerator.nextElement();
			}

			return this.next != null;
		}
		
		
		public void close() {
			this.enumerator = null;
		}
		
	}
}
