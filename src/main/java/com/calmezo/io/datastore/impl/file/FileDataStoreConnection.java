/*
 * Gives access to a directory on disk as a data store whose folders are its subdirectories.
 * Construction picks a FileSystemView, turns a path or file: URL into a File, and settles on a
 * traversable current directory, falling back to the view's default directory. getFolder and the
 * iterator from getFolders wrap subdirectories in FileDataFolder objects. Each folder they hand
 * out is registered in openFolders, and unregister removes it again. getFolder, both getFolders
 * and close call closedCheck first, so once the connection is closed they throw IOException.
 */
package com.calmezo.io.datastore.impl.file;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataFolderNotFoundException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreConnection;
import com.calmezo.io.datastore.DataStoreException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.swing.filechooser.FileSystemView;

/**
 * A FileDataStoreConnection for a directory of files.
 *
 */
public class FileDataStoreConnection
implements DataStoreConnection
{
	// Construction

	protected FileDataStoreConnection()
	{
	}

	/**
	 * Construct FileDataStoreConnection.
	 *
	 * @param path The path to the directory.
	 */
	public FileDataStoreConnection(String path)
	{
		this(  path, (FileSystemView)null );
	}

	/**
	 * Construct FileDataStoreConnection.
	 *
	 * @param currentDirectoryPath The path to the directory.
	 * @param fsv The file system view.
	 */
	public FileDataStoreConnection(String currentDirectoryPath, FileSystemView fsv)
	{
		// The tables must exist before any folder is registered. folderList and contentTypeFolders
		// are static, so these two assignments replace the tables seen by every instance.
		openConnections = new java.util.Vector();
		openFolders = new java.util.Vector();
		folderList = new java.util.Hashtable();
		contentTypeFolders = new java.util.Hashtable();
		
		// The view must be set before setCurrentDirectory, which asks it for the default
		// directory, parent directories and traversability.
		setup(fsv);
		
		if (currentDirectoryPath == null) {
			setCurrentDirectory(null);
		}
		else {
			String parsedURL = currentDirectoryPath;
			if ( parsedURL.startsWith("file:") )
			{
		    	parsedURL = currentDirectoryPath.substring("file:".length());
				while ( parsedURL.startsWith("//") ) {
					parsedURL = parsedURL.substring(1);
				}
				if ( File.separatorChar == '\\' && parsedURL.matches("/[A-Za-z]:.*") ) {
					parsedURL = parsedURL.substring(1);
				}
			}
	        setCurrentDirectory( fileSystemView.createFileObject(parsedURL) );
			setCurrentDirectory( new File(parsedURL) );
		}
	}

	protected void setup(FileSystemView view) {
		if (view == null) {
			view = FileSystemView.getFileSystemView();	
		}
		setFileSystemView(view);
	}

	public int getVersionMajor()
	{
		return( 1 );
	}

	public int getVersionMinor()
	{
		return( 0 );
	}

	public String getImplementationInfo()
	{
		return( "Examplecorp TextDataStoreConnection 1.0 (20030702-1606)" );
	}

	/**
	 * Resolves url against the current directory, or the working directory when there is none,
	 * after dropping one leading "./". For example, "./inbox" under /data gives /data/inbox. Only
	 * an existing directory yields a folder, which is registered so close will close it. Anything
	 * else throws DataFolderNotFoundException, and a null url throws IllegalArgumentException.
	 */
	public DataFolder getFolder(String url)
	throws DataFolderNotFoundException, DataStoreException, IOException
	{
		closedCheck();
		if ( url == null )
		{
			throw( new IllegalArgumentException("Null URL provided.") );
		}
		String relativeURL = url; 
		if ( url.startsWith("./") ) {
			relativeURL = url.substring(2);
		}
		File folder = null;
		if (getCurrentDirectory() == null) {
			folder = new File(relativeURL);
		}	
		else {
			folder = new File(getCurrentDirectory(), relativeURL);
		}
		DataFolder dataFolder = null;
		if (folder.isDirectory()) {
			dataFolder = new FileDataFolder( this, folder );
		}

		if ( dataFolder == null )
		{
			throw( new DataFolderNotFoundException("Folder not found: "+url) );
		}

		register( dataFolder );
		return( dataFolder );
	}

	/**
	 * Builds a folder for each immediate subdirectory of the current directory. Nothing is
	 * registered here; each folder is registered when the iterator's next binds it. The local
	 * folderList hides the static field.
	 */
	public DataSetIterator getFolders()
	throws DataStoreException, IOException
	{
		closedCheck();
		java.util.Vector folderList = new java.util.Vector();
		File [] dirFileList = currentDirectory.listFiles();
		for (int i = 0; i < dirFileList.length; i++) {
			File dirFile = dirFileList[i];
			if (dirFile.isDirectory()) {
				DataFolder dataFolder = new FileDataFolder(this, dirFile);
				folderList.addElement( dataFolder );
			}
		}	
		return( new DataFolderDataSetIterator(this,folderList.elements()) );
	}

	/**
	 * The content type is not consulted, so the result matches getFolders().
	 */
	public DataSetIterator getFolders(ContentType contentType)
	throws DataStoreException, IOException
	{
		closedCheck();
		return getFolders();
	}

	/**
	 * A second close throws IOException from closedCheck. closed is set before folders are closed,
	 * so getFolder and getFolders already refuse during the loop.
	 */
	public void close()
	throws IOException
	{
		closedCheck();

		closed = true;

		int max = openConnections.size();
		for ( int i = 0; i < max; i++ )
		{
		}
		openConnections.removeAllElements();

		// The loop removes nothing itself. It ends only once the folders being closed have emptied
		// openFolders, for instance through unregister, working from the last registered folder
		// back.
		while ( !openFolders.isEmpty() )
		{
			((FileDataFolder) openFolders.elementAt( openFolders.size() - 1 )).close();
		}
		folderList.clear();
		contentTypeFolders.clear();
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public String getURL() {
		return currentDirectory.getAbsolutePath();
	}



	// Inner classes

	protected static class DataFolderDataSetIterator
	implements DataSetIterator
	{
		/**
		 * Set to null by close. After that, hasNext throws DataFolderException unless an element
		 * is already held in next.
		 */
		private Enumeration enumerator;
		/**
		 * Element read ahead by hasNext and not yet returned, or null when none is held.
		 */
		private Object next;

		public DataFolderDataSetIterator(FileDataStoreConnection connection, Enumeration enumeration)
		{
			this.dataStoreConnection = connection;

			this.enumerator = enumeration;
		}

		/**
		 * Registers the folder with the connection, so folders count as open only once they are
		 * handed out.
		 */
		public Object bind(Object dataElement)
		{
			DataFolder bound = (DataFolder) dataElement;
			dataStoreConnection.register( bound );
			return( bound );
		}

		/**
		 * Takes the element read ahead, binds it and clears next so the following call reads ahead
		 * again. Throws NoSuchElementException once the enumeration is exhausted.
		 */
		public Object next()
		throws DataFolderException
		{
			if ( hasNext() )
			{
		    	Object bound = bind( next );
				next = null;
				return( bound );
			}
			throw( new NoSuchElementException() );
		}

		public boolean hasNext()
		throws DataFolderException
		{
			if ( next != null )
			{
		    	return( true );
			}
			if ( enumerator==null )
	    	{
				throw( new DataFolderException() );
	    	}
			if ( enumerator.hasMoreElements() )
	    	{
			next = enumerator.nextElement();
	    	}
			return( next != null );
		}

		public void close()
		{
			this.enumerator = null;
		}

		private final FileDataStoreConnection dataStoreConnection;
	}

	private synchronized void register( DataFolder dataFolder )
	{
		openFolders.addElement( dataFolder );
	}

	synchronized void unregister( DataFolder dataFolder )
	{
		openFolders.removeElement( dataFolder );
	}

	private void closedCheck()
	throws IOException
	{
		if ( closed )
		{
			throw( new IOException( "DataStore is already closed." ) );
		}
	}


	private void addFolder(String folderName, ContentType contentType)
	{
		DataFolder folder = new FileDataFolder( this, folderName, contentType );
		addFolder( folder );
	}

	/**
	 * Keys the folder by its URI name without a leading "./" and appends it to the Vector kept for
	 * its content type name, creating that Vector the first time the name appears. A repeated URI
	 * name replaces the earlier folderList entry, while both folders stay in the content type
	 * list.
	 */
	private void addFolder(DataFolder folder)
	{
		String relativeURL = folder.getURIName(); 
		if ( folder.getURIName().startsWith("./") ) {
			relativeURL = folder.getURIName().substring(2);
		}

		folderList.put( relativeURL, folder );

		if ( contentTypeFolders.containsKey(folder.getContentType().getName() ) )
		{
			Vector contentFolderList = (Vector)contentTypeFolders.get(folder.getContentType().getName());
			contentFolderList.addElement( folder );
		}
		else
		{
			Vector contentFolderList = new Vector();
			contentFolderList.addElement( folder );
			contentTypeFolders.put( folder.getContentType().getName(), contentFolderList );
		}
		register( folder );
	}

	/**
	 * A dir that does not exist keeps the present directory, and null then picks the view's
	 * default directory. An unchanged directory returns early. Otherwise the code climbs through
	 * parents until one is traversable or the view returns the same object again.
	 */
	private void setCurrentDirectory(File dir) {
		File oldValue = currentDirectory;
	
		if (dir != null && !dir.exists()) {
			dir = currentDirectory;
		}
	
		if (dir == null) {
			dir = getFileSystemView().getDefaultDirectory();
		}
	
		if (currentDirectory != null && currentDirectory.equals(dir)) {
			return;
		}
	
		File prev = null;
		while (!isTraversable(dir) && prev != dir) {
			prev = dir;
			dir = getFileSystemView().getParentDirectory(dir);
		}
	
		currentDirectory = dir;
	}

	private File getCurrentDirectory() {
		return currentDirectory;
	}
		
	/**
	 * Return true if the file system view considers the file traversable.
	 */
	private boolean isTraversable(File  f) {
	// A null file, or a null answer from the view, counts as not traversable.
	Boolean traversable = null;
		if (f != null && traversable == null) {
			traversable = getFileSystemView().isTraversable(f);
		}		
		return (traversable != null && traversable.booleanValue());
	}


	private FileSystemView getFileSystemView() {
		return fileSystemView;
	}

	private void setFileSystemView(FileSystemView fsv) {
		this.fileSystemView = fsv;
	}

//
// Instance Variables
//


	private String userRootDir;

	private Vector openConnections;
	private Vector openFolders;
	static private Hashtable folderList;
	static private Hashtable contentTypeFolders;

	private String username;
	private String password;

	private File currentDirectory;

	private FileSystemView fileSystemView;

	private boolean closed;

}
