package com.calmezo.io.datastore.impl.outlook;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComException;
import com.jacob.com.ComFailException;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderNotFoundException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreConnection;
import com.calmezo.io.datastore.DataStoreException;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * NOTE!
 * This implementation uses COM objects and therefore must
 * only be used on Win32 systems.
 */
public class OutlookConnection
	implements DataStoreConnection
{
	private static final Log LOG = LogManager.getLog( "OutlookConnection" );

	/**
	 * ProgID handed to ActiveXComponent in attach() to start or join Outlook.
	 */
	public static final String NAME_ACTIVEX_COMPONENT = "Outlook.Application";
	private static final String URL_SCHEME = "outlook://";

	/**
	 * Keys read from the ;key=value part of the URL by parseURL.
	 */
	private static final String KEY_PROFILE = "profile";
	private static final String KEY_LOGINDIALOG = "logindialog";
	private static final String KEY_NEWSESSION = "newsession";

	private ActiveXComponent axOutlook;
	private Dispatch namespace;
	/**
	 * Folders currently registered; close() empties it by closing each in turn.
	 */
	private Vector openFolders;
	private String username;
	private String url;
	private boolean closed;

	/**
	 * Filled by parseParameters; a segment without '=' is stored with the value "".
	 */
	private Hashtable parameters;

	/**
	 * Starting point of every getFolder and getFolders walk: the namespace itself when no root
	 * folder name is given, otherwise the folder matched by name.
	 */
	private Dispatch rootFolder;
	private String rootFolderName;
	private String profile;

	/**
	 * Maps an Outlook item type to the content type exchanged for it; only tasks, contacts,
	 * appointments and notes appear, so folders of any other type are skipped.
	 */
	private static final Hashtable SUPPORTED_CONTENT_TYPES = new Hashtable();
	static {
		SUPPORTED_CONTENT_TYPES.put( new Integer( Outlook.OlItemType.olTaskItem ), new ContentType( "text/x-vcalendar", "1.0" ) );
		SUPPORTED_CONTENT_TYPES.put( new Integer( Outlook.OlItemType.olContactItem ), new ContentType( "text/x-vcard", "2.1" ) );
		SUPPORTED_CONTENT_TYPES.put( new Integer( Outlook.OlItemType.olAppointmentItem ), new ContentType( "text/x-vcalendar", "1.0" ) );
		SUPPORTED_CONTENT_TYPES.put( new Integer( Outlook.OlItemType.olNoteItem ), new ContentType( "text/plain" ) );
	}

	private MAPISession mapiSession;
	private boolean loginDialog;
	private boolean newSession;

	/**
	 * Maps each folder's getURIName() to its OutlookFolder.
	 */
	private Map folderCache = new HashMap();
	/**
	 * True while initCache fills the cache, so getFolders walks the tree instead of calling
	 * initCache again on the still empty cache, which would recurse.
	 */
	private boolean initializingCache;

	public OutlookConnection( String url )
		throws IOException
	{
		openFolders = new Vector();
		parameters = new Hashtable();
		
		if(!url.startsWith( URL_SCHEME ))
			throw new IllegalArgumentException( "This ConnectionFactory can only handle the outlook protocol: "+url );

		this.url = url;

		parseURL( url );
		
		try {
			attach();
			logon();
			retrieveProfileName();
	
			if(LOG.isDebugEnabled())
			{
				LOG.debug( "Logged on to Outlook using URL="+url+" profile="+profile+" rootfolder="+rootFolderName );
			}
		}
		catch( IOException ioe )
		{
			// A failure from close() is swallowed so the original logon failure is the one
			// rethrown; if attach already closed the connection, closedCheck fails here and is
			// swallowed too.
			try {
				LOG.error( "Failed to log on to Outlook", ioe );
				close();
			}
			catch (IOException e)
			{
				;
			}
			throw ioe;
		}
	}
	
	private void openMAPISession()
		throws IOException
	{
		try {
			// COM is set up on the calling thread as a single-threaded apartment before the
			// session is created.
			ComThread.InitSTA();
			mapiSession = new MAPISession(profile, loginDialog, newSession);
		}
		catch (IOException e) {
			LOG.error("Failed to open MAPI session.", e);
			throw e;
		}
	}
	
	/**
	 * Prefers the name of the open MAPI session, then Redemption's current profile when supported;
	 * a null result keeps the profile taken from the URL.
	 */
	private void retrieveProfileName()
	{
	    String profileName = null;
	    if (mapiSession != null) {
	    	profileName = mapiSession.getName();
	    }
	    else if (Redemption.isSupported()) {
	    	profileName = Redemption.currentProfileName();
	    }
		if (profileName != null) {
			profile = profileName;
		}
	}
	
	public MAPISession getMAPISession()
	{
	    return mapiSession;
	}
	
	public String getProfile()
	{
		return profile;
	}
	
	public int getVersionMajor()
	{
		return 1;
	}

	public int getVersionMinor()
	{
		return 0;
	}

	public String getImplementationInfo()
	{
		return "Soldetor OutlookDataStoreConnection 1.0 (20060320-1422)";
	}

	public String getURL()
	{
		return url;
	}
	
	public String getUsername()
	{
		return username;
	}
	
	public void setUsername( String username )
	{
		this.username = username;
	}
	
	/**
	 * The password is ignored; logon relies on the profile only.
	 */
	public void setPassword( String password )
	{
		return;
	}

	public void setRootFolderName( String folderName )
	{
		this.rootFolderName = folderName;
	}
	
	public void close()
		throws IOException
	{
		// A second close() fails here with an IOException.
		closedCheck();

		try {
			// The loop ends only because each folder's close() removes it from openFolders through
			// unregister; a folder that stays registered would be picked again forever.
			while(!openFolders.isEmpty())
			{
				OutlookFolder folder = (OutlookFolder)openFolders.elementAt( 0 );
				folder.close();
			}
		}
		finally {
			// The nested finally blocks make sure the MAPI session is closed, the closed flag set
			// and the COM thread released even when logoff or release throws.
			try {
				logoff();
				release();
			}
			finally {
				if (mapiSession != null) {
					mapiSession.close();
					mapiSession = null;
				}
				closed = true;
				ComThread.Release();
			}
		}
	}
	
	private void closedCheck()
		throws IOException
	{
		if(closed)
			throw new IOException( "DataStore is already closed." );				
	}

	synchronized void register( DataFolder dataFolder )
	{
		openFolders.addElement( dataFolder );
	}

	synchronized void unregister( DataFolder dataFolder )
	{
		openFolders.removeElement( dataFolder );
	}
	
	public Dispatch getNameSpace()
	{
		return namespace;
	}
	
	/**
	 * Does nothing when attach found no namespace; otherwise logs on, then resolves rootFolder and
	 * fails when that folder cannot be found.
	 */
	private void logon() throws DataStoreException
	{
		if(getNameSpace() == null)
			return;
		
		try {
			/**
			 * Don't ask for a profile if we have a session already.
			 */
			boolean mapi = mapiSession != null;
			// With a MAPI session already open, no profile dialog is shown and no new session is
			// started, whatever the URL asked for.
			boolean showProfileSelectionDialog = mapi ? false : loginDialog;
			boolean startNewSession = mapi ? false : newSession;
			String name = profile;
			
			LOG.info( "NameSpace.Logon: name = "+name+", dialog = "+showProfileSelectionDialog+", newsession = "+startNewSession );
	
			Variant nameVariant = name == null ? null : new Variant( name );
			Dispatch.callSub( getNameSpace(), "Logon", nameVariant, null, new Variant( showProfileSelectionDialog ), new Variant( startNewSession ) );
			
			// The root folder can only be looked up after Logon, since the folder tree is read
			// through the logged-on namespace.
			rootFolder = getRootFolder(rootFolderName);
			if (rootFolder == null) {
				throw new DataStoreException("Failed to find rootfolder "+rootFolderName);
			}
		}
		catch (ComFailException cfe) {
		    LOG.error("ComFailException", cfe);
		    throw new DataStoreException("Failed to log on to Outlook",cfe);
		}
		catch (ComException ce) {
			throw new DataStoreException("Failed to log on to Outlook",ce);
		}
	}
	
	private void logoff()
	{
		if(getNameSpace() == null)
			return;
		
		try {
			Dispatch.callSub( getNameSpace(), "Logoff" );
		}
		catch( ComException ce )
		{
			// Logoff errors are ignored so close() can still go on to release the COM objects.
			;
		}
	}
	
	private void attach() throws DataStoreException
	{
		try {
			axOutlook = new ActiveXComponent( NAME_ACTIVEX_COMPONENT );
			namespace = Dispatch.call( axOutlook, "GetNamespace", "MAPI" ).toDispatch();
		}
		catch( ComException ce ){
			try {
				// On failure the half-built connection is closed before the error is raised;
				// logoff returns at once because namespace is still null.
				close();
			}
			catch (IOException ioe)
			{
				LOG.error( "Failed to close connection", ioe );
			}
			throw new DataStoreException( "Failed to get MAPI namespace", ce );
		}
	}
	
	private void release()
		throws DataStoreException
	{
		try {
			if(namespace != null)
				namespace.release();
			
			if(axOutlook != null)
			{
				Dispatch app = axOutlook;
				
				// When Outlook shows no explorer window, the application is asked to Quit;
				// otherwise only the reference is released, leaving the open window running.
				if(Dispatch.call( app, "ActiveExplorer" ).isNull())
					axOutlook.invoke( "Quit", new Variant[] {} );
				else
					app.release();
				
				axOutlook = null;
			}
		}
		catch( RuntimeException rte )
		{
			throw new DataStoreException( "Failed to release namespace and application object.", rte );
		}
	}

	private Dispatch getRootFolder( String folderName )
	{
		// A null or empty name means the namespace itself serves as the root.
		if(folderName == null || "".equals( folderName ))
			return namespace;

		return getNativeFolder( namespace, folderName );
	}

	/**
	 * Trailing slashes are stripped first, e.g. "Default/Inbox//" becomes "Default/Inbox"; the
	 * search path starts with the profile name, so the name must begin with it.
	 */
	private Dispatch getNativeFolder(Dispatch parent, String folderName)
	{
		while(folderName.endsWith( "/" ) && folderName.length() > 0)
			folderName = folderName.substring( 0, folderName.length()-1 );

		String path = profile+"/";
		return getNativeFolder( parent, folderName, path );
	}

	/**
	 * Depth-first search: each child's full path, e.g. "Default/" + "Inbox", is compared ignoring
	 * case with folderName; the match is returned unreleased for the caller to own, and null means
	 * nothing matched.
	 */
	private Dispatch getNativeFolder(Dispatch parent, String folderName, String path)
	{
		Dispatch folder = null;

		Variant foldersVariant = Dispatch.call( parent, "Folders" );
		if ((foldersVariant != null) && !foldersVariant.isNull()) {
			Dispatch folders = foldersVariant.toDispatch();
			if (folders != null)
			{
				int count = Dispatch.get( folders, "Count" ).toInt();
	
				// COM collections are indexed from 1, hence 1..count.
				for(int i = 1; i <= count; i++)
				{
					Variant childVariant = Dispatch.call( folders, "Item", new Variant( i ) );
					if ((childVariant != null) && !childVariant.isNull()) {
						Dispatch child = childVariant.toDispatch();
						if (child != null) {
							String childName = Dispatch.get( child, "Name" ).toString();
							String newPath = path+childName;
							if(newPath.equalsIgnoreCase( folderName ))
							{
								folder = child;
								break;
							}
							else
							{
								folder = getNativeFolder(child, folderName, newPath+"/");
								// The child is released once its subtree has been searched; a
								// match found beneath it is a separate reference and stays valid.
								child.release();
							}
						}
						if(folder != null)
							break;
						
					}
				}
				
				folders.release();
			} 
		}
		
		return folder;
	}

	/**
	 * Fills the cache on first use, then looks up "./"+name; on a miss it searches from rootFolder
	 * and caches the new folder. E.g. getFolder("./Default/Inbox") checks key "./Default/Inbox",
	 * then searches for "Default/Inbox". COM runtime errors are wrapped in DataStoreException.
	 */
	public com.calmezo.io.datastore.DataFolder getFolder(String URI)
	throws IOException
	{
		initCache();
		// Locate the Folder with this URI
		LOG.debug( "getFolder("+URI+")" );
		
		DataFolder dataFolder = null;
		try
		{
			if(URI.startsWith( "./" ))
			{
				dataFolder = getFolderFromCache(URI);
				URI = URI.substring( 2 );
			}
			else
			{
				dataFolder = getFolderFromCache( "./"+URI );
			}
			
			if(dataFolder == null)
			{
				Dispatch folder;
				folder = getNativeFolder( rootFolder, URI );
				
				if(folder == null)
					throw new DataFolderNotFoundException( URI );
			
				dataFolder = new OutlookFolder( this, folder, "./"+URI );
				addFolderToCache(dataFolder);
			}
		}
		catch( RuntimeException rte )
		{
			LOG.error("Failed to get folder", rte);
		    throw new DataStoreException( "Failed to open folder", rte );
		}
		finally {
			LOG.debug( "getFolder("+URI+") - done.");
		}
		
		return dataFolder;
	}
	
	private void initCache()
		throws IOException
    {
        // If no supported folder exists, the cache stays empty and the full walk repeats on every
        // call.
        if(folderCache.isEmpty())
        {
        	LOG.info( "Caching all folders." );
        	initializingCache = true;
        	// The returned iterator is discarded; the cache is filled as a side effect of the
        	// walk, through addFolderToCache.
        	getFolders();
        	initializingCache = false;
        }			
    }

	private DataFolder getFolderFromCache(String URI)
	{
		DataFolder dataFolder = (DataFolder)folderCache.get(URI);
		if(dataFolder != null)
			LOG.debug( "Cache hit ("+URI+")");
		else
			LOG.debug("Cache miss ("+URI+")");
		return dataFolder;
	}
	
	private void addFolderToCache(DataFolder dataFolder)
	{
		folderCache.put( dataFolder.getURIName(), dataFolder );
	}

	public DataSetIterator getFolders()
		throws IOException
	{
		return getFolders(null);
	}

	/**
	 * An untyped call outside cache filling returns the cache's values, which form a live view of
	 * the map; a typed call, or one made while filling, walks the tree from rootFolder with paths
	 * starting "./"+profile.
	 */
	public DataSetIterator getFolders(ContentType type)
		throws IOException
	{
		try {
			LOG.debug( "Getting all folders..." );
			
			Collection folders = null;
			if(type == null && !initializingCache)
			{
				initCache();
				
				if(!initializingCache && LOG.isDebugEnabled())
					LOG.debug( "Cache hit (getFolders())" );
				
				folders = folderCache.values();
			}
			else
			{
				folders = getFolders( rootFolder, "./"+profile, type );
			}
			
			LOG.debug( "Done." );
			
			final Iterator iterator = folders.iterator();
			return new DataSetIterator() {
				public Object next()
					throws IOException
				{
					return iterator.next();
				}
				
				public boolean hasNext()
					throws IOException
				{
					return iterator.hasNext();
				}
				
				// Nothing to free: the iterator only wraps an in-memory collection.
				public void close()
				{
				}
			};
			
		}
		catch( RuntimeException rte )
		{
			LOG.error("Failed to get folders", rte);
			throw new DataStoreException( "Failed to open folder", rte );
		}
	}
	
	/**
	 * Subfolders are collected before their parent, and a folder whose default item type is
	 * unsupported is left out while its supported subfolders still appear. Each folder added to
	 * the list is also cached, including on typed calls.
	 */
	private List getFolders(Dispatch parent, String path, ContentType type)
	{
		List folderList = new ArrayList();
		
		Variant foldersVariant = Dispatch.call( parent, "Folders" );
		if ((foldersVariant != null) && !foldersVariant.isNull()) {
			Dispatch folders = foldersVariant.toDispatch();
			if (folders != null)
			{
				int count = Dispatch.get( folders, "Count" ).toInt();
	
				for(int i = 1; i <= count; i++)
				{
					Variant childVariant = Dispatch.call( folders, "Item", new Variant( i ) );
					if ((childVariant != null) && !childVariant.isNull()) {
						Dispatch child = childVariant.toDispatch();
						if (child != null)
						{
							String childName = Dispatch.get( child, "Name" ).toString();
							
							folderList.addAll( getFolders( child, path+"/"+childName, type ) );
							
							int defaultItemType = Dispatch.get( child, "DefaultItemType" ).toInt();
							ContentType folderContentType = getContentType( defaultItemType );
							
							if(folderContentType != null)
							{
								if(type != null)
								{
									// Version is ignored, so asking for text/x-vcalendar returns
									// both task and appointment folders.
									if(type.equalsIgnoreVersion( folderContentType ))
									{
										DataFolder folder = new OutlookFolder( this, child, path+"/"+childName, childName, defaultItemType );
										addFolderToCache(folder);
										folderList.add(folder);
									}
									else
										child.release();
								}
								else
								{
									DataFolder folder = new OutlookFolder( this, child, path+"/"+childName, childName, defaultItemType );
									addFolderToCache(folder);
									folderList.add(folder);
								}
							}
						}
					}
				}
				
				folders.release();
			} 
		}
		
		return folderList;
	}
	
	/**
	 * Find the default content type for the folder with
	 * the given type.
	 */
	public static ContentType getContentType(int folderType)
	{
		return (ContentType)SUPPORTED_CONTENT_TYPES.get( new Integer(folderType) );
	}

	private void parseURL( String url )
	{
		int semiIdx = url.indexOf( ';' );
		if(semiIdx > -1)
		{
			setRootFolderName( url.substring( URL_SCHEME.length(), semiIdx ) );
			parseParameters( url );
			
			if(parameters.containsKey( KEY_PROFILE ))
				profile = (String)parameters.get( KEY_PROFILE );
			
			if(parameters.containsKey( KEY_LOGINDIALOG ))
				loginDialog = ((String)parameters.get( KEY_LOGINDIALOG )).equalsIgnoreCase( "true" );
				
			if(parameters.containsKey( KEY_NEWSESSION ))
				newSession = ((String)parameters.get( KEY_NEWSESSION )).equalsIgnoreCase( "true" );
		}
		else
		{
			setRootFolderName( url.substring( URL_SCHEME.length() ) );
		}
	}
	
	/**
	 * Two passes over the ';'-separated segments: the first counts non-empty ones to size
	 * paramList, the second fills it and the map. Empty segments from ";;" are skipped, a value
	 * keeps any later '=' (e.g. "a=b=c" gives key "a" and value "b=c"), and a repeated key keeps
	 * its last value.
	 */
	private void parseParameters( String url )
	{
		if(url != null)
		{
			int lastIndex = 0;
			
			String[] paramList;
	
			int count = 0;
			int index = 0;
	
			// count the parameters
			for(; lastIndex < url.length(); lastIndex = index + 1) {
				index = url.indexOf( ';', lastIndex );
				index = (index == -1)?url.length():index;
	
				if(index > lastIndex)
					count++;
			}
			
			paramList = new String[count];
	
			count = 0;
			lastIndex = 0;
			
			for(; lastIndex < url.length(); lastIndex = index + 1) {
	
				index = url.indexOf( ';', lastIndex );
				index = (index == -1)?url.length():index;
				
				String equate = url.substring( lastIndex, index );
				if(index > lastIndex)
				{
					paramList[count] = equate;
					int eq = equate.indexOf( '=' );
					if(eq != -1)
					{
						String key = equate.substring( 0, eq );
						String value = equate.substring( eq + 1, equate.length() );
						parameters.put( key, value );
					}
					else
					{
						parameters.put( equate, "" );
					}
					
					count++;
				}
			}
		}
	}

	/**
	 * Load the named class, turning a missing class into a NoClassDefFoundError.
	 * @return Class object
	 */
	static Class classForName( String className )
	{
		try{
			return Class.forName( className );
		}
		catch( ClassNotFoundException e ){
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

	// Make sure the JACOB classes are loaded
	static{
		classForName( "com.jacob.activeX.ActiveXComponent" );
		classForName( "com.jacob.com.ComThread" );
		classForName( "com.jacob.com.Dispatch" );
		classForName( "com.jacob.com.DispatchEvents" );
		classForName( "com.jacob.com.MainSTA" );
		classForName( "com.jacob.com.ROT" );
		classForName( "com.jacob.com.SafeArray" );
		classForName( "com.jacob.com.STA" );
		classForName( "com.jacob.com.Variant" );
	}

	/**
	 * Calling this static method forces class initialization, which runs the static blocks above.
	 */
	public static void init()
	{
		LOG.info( "init" );
	}
}
