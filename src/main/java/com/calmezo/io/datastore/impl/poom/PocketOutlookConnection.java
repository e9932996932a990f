package com.calmezo.io.datastore.impl.poom;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComException;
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * PocketOutlookConnection.
 * 
 *
 */
public class PocketOutlookConnection implements DataStoreConnection {

	private static final Log LOG = LogManager.getLog("PocketOutlookConnection");

	public static final String NAME_ACTIVEX_COMPONENT = "PocketOutlook.Application";

    /**
     * Every URL must start with this prefix; the text after it, up to the first ';', becomes the
     * root folder name.
     */
    private static final String URL_SCHEME = "poom://"; 
            
    // URL parameter keys
    private static final String KEY_PROFILE = "profile";    
    private static final String KEY_SERVICE = "service";

    // Member Variables
    private ActiveXComponent axOutlook;
    private Dispatch namespace;    
    private Vector openFolders; // Vector<DataFolder>
    
    private String username;
    private String password;    
    private String url;
    private boolean closed;
    /**
     * Holds key/value pairs from the ';'-separated URL segments; a segment without '=' is stored
     * with an empty value.
     */
    private Hashtable parameters;
    private String rootFolderName;
    private String profile;    
    
    
    
    /**
     * Keyed by Integer item type and read by getContentType.
     */
    private static final Hashtable SUPPORTED_CONTENT_TYPES = new Hashtable();

    static {
    	
        // Map item types to supported content types.    	
    	SUPPORTED_CONTENT_TYPES.put(new Integer(PocketOutlook.OlItemType.olAppointmentItem),
    			new ContentType("text/x-vcalendar", "1.0"));    	 
    	SUPPORTED_CONTENT_TYPES.put(new Integer(PocketOutlook.OlItemType.olContactItem), 
    			new ContentType("text/x-vcard", "2.1"));
    	SUPPORTED_CONTENT_TYPES.put(new Integer(PocketOutlook.OlItemType.olTaskItem), 
    			new ContentType("text/x-vcalendar", "1.0"));
    	
    	SUPPORTED_CONTENT_TYPES.put(new Integer(PocketOutlook.OlItemType.olJournalItem), 
    			new ContentType("text/plain", "1.0"));
    	
    }
    
    
    /**
     * Constructor.
     */
    public PocketOutlookConnection(String url) throws IOException
    {
    	// A null url throws NullPointerException here, before any COM work.
    	if(!url.startsWith(URL_SCHEME))
    	{
    		throw new IllegalArgumentException("This ConnectionFactory can only handle the outlook protocol: " + url);
    	}
    	
    	openFolders = new Vector();
    	parameters = new Hashtable();
    	String origURL = url;
    	
    	// Parsing does no COM work and runs first, so profile and rootFolderName are already set
    	// for the debug line after logon.
    	parseURL(url);    

    	try
		{
	    	if(LOG.isDebugEnabled()) LOG.debug("Attempting to attach to COM DLL");
	        
	    	// attach must come before logon, because logon returns without doing anything when the
	    	// application object is null.
	    	attach(); 	
    	
	    	logon(); 
	    	
	    	if(LOG.isDebugEnabled()) LOG.debug("Logged on to Outlook using URL="+origURL+" profile="+profile+" rootfolder="+rootFolderName);
	    	
		} 
		catch(IOException ioe)
		{
			// Errors from cleanup are swallowed so that the caller sees the IOException from
			// setup, rethrown unchanged.
			try { close(); } catch(IOException e) { }
			
			throw ioe;
		}
    }
    
    /**
     * Returns the Outlook profile.
     * 
     * @return profile String
     */
    public String getProfile()
    {
    	return profile;
    }

    /**
     * Gets the major version of the protocol implementation.
     */
    public int getVersionMajor()
    {
        return 1;
    }

    /**
     * Gets the minor version of the protocol implementation.
     */
    public int getVersionMinor()
    {
        return 0;
    }

    /**
     * Gets information about the implementation.
     */
    public String getImplementationInfo()
    {
        return "Examplesoft OutlookDataStoreConnection 1.0 (20060320-1422)";
    }

    /**
     * Gets the URL used to open the connection.
     */
    public String getURL()
    {
        return url;
    }    
    
    /**
     * Gets the name of the supplied username.
     * @return username String
     */
    public String getUsername()
    {
        return this.username;
    }

    /**
     * Sets the username to connect to the datastore with.
     * @param username String
     */
    public void setUsername(String username)
    {
        this.username = username;
    }
    
    /**
     * Sets the password.
     * @param password
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Sets the root folder name.
     * @param folderName String
     */
    public void setRootFolderName(String folderName)
    {
        this.rootFolderName = folderName;
    }

    
    
    /**
     * Closes the connection.
     */
    public void close() throws IOException
    {
        // A second close throws IOException once closed has been set.
        closedCheck();

        // Close all open folders.
        try
		{
            // The loop always takes element 0, so each folder's close must unregister it from
            // openFolders; otherwise the same folder is picked again on every pass.
            while (!this.openFolders.isEmpty())
            {
                PocketOutlookFolder folder = (PocketOutlookFolder)this.openFolders.elementAt(0);
                folder.close();
            }
        }
        finally
        {
            //Logoff
            logoff();
            //Release
            release();
            
            // Reached only if release returns normally; a RuntimeException inside release becomes
            // a DataStoreException and leaves closed false.
            closed = true;
        }
    }

    /**
     * Checks to see if the connection has been closed.
     * @exception IOException if it is closed.
     */
    private void closedCheck() throws IOException
    {
        if (closed)
        {
            throw new IOException("DataStore is already closed.");
        }
    }
    
    /**
     * Registers a folder that's open on this connection.
     * @param dataFolder
     */
    synchronized void register(DataFolder dataFolder)
    {
        // Duplicates are kept: a folder registered twice appears twice, and removeElement in
        // unregister drops only the first occurrence.
        openFolders.addElement(dataFolder);
    }
    
    
    /**
     * Unregisters a folder that's open on this connection.
     * @param dataFolder
     */
    synchronized void unregister(DataFolder dataFolder)
    {
        openFolders.removeElement(dataFolder);
    }
    
    /**
     * Gets the COM Outlook application object.
     * @return Outlook Application COM Object
     */
    public Dispatch getApplication()
    {
        // ActiveXComponent is a Dispatch, so the component itself serves as the application
        // object; this returns null before attach and after release.
        return axOutlook;
    }
    
	

    
    private void logon() throws DataStoreException
    {
        // With no component there is nothing to log on to, so the method returns silently.
        if(getApplication() == null)
        {
        	return;
        }
        
		try 
		{
			if(LOG.isDebugEnabled()) LOG.debug("Attepting to Logon to POOM");
			
			Dispatch.call(this.getApplication(), PocketOutlook.Logon, new Variant(0));
	
			// The version is read only for debug output, and its Variant is released right after.
			Variant version = Dispatch.get(this.getApplication(), PocketOutlook.Version);
			
			if(LOG.isDebugEnabled()) LOG.debug("Version: " + version.toString());
	
			version.release();
		}
		catch(ComException ce) 
        {
            throw new DataStoreException("Failed to log on to Outlook", ce);
        }
    }
    
    private void logoff()
    {
        if(getApplication() == null)
        {
        	return;
        }

		try 
		{
			// Errors are ignored so that close can still go on to release the component.
			Dispatch.callSub(getApplication(), PocketOutlook.Logoff);				
		} 
		catch (ComException e) 
		{
			//Ignore
		}        
    }
    
    private void attach() throws DataStoreException
    {
        try
        {
        	// Initialises a single-threaded COM apartment on the calling thread; release undoes it
        	// with ComThread.Release in its finally block.
        	ComThread.InitSTA();
        	
            this.axOutlook = new ActiveXComponent(NAME_ACTIVEX_COMPONENT);
            
            if(this.axOutlook == null) {
            	System.err.println(NAME_ACTIVEX_COMPONENT + " returned as null");
            }
        }
        catch(ComException ce)
        {
        	try { close(); } catch(IOException ioe) { LOG.error("Failed to close connection", ioe); }
            throw new DataStoreException("Failed to get attach COM component", ce);
        }
    }

    /**
     * Releases the components.
     * 
     * @throws DataStoreException
     */
    private void release() throws DataStoreException
    {
        try
        {        
            // The guard lets release run even when attach never created the component, and
            // clearing the field means a repeated release skips this step.
            if(this.axOutlook != null) 
            {
                this.axOutlook.release();
                axOutlook = null;
            }
        }
        catch(RuntimeException rte)
        {
            throw new DataStoreException("Failed to release namespace and application object.", rte);
        }
        finally {
        	// Runs even when releasing the component throws, pairing the InitSTA call in attach.
        	ComThread.Release();
        }
    }

    
    /**
     * Gets a default folder by its name.
     */
    private Dispatch getNativeFolder(Dispatch parent, String folderName)
    {
    	Variant childFolder = null;
    	
    	// A null name, or any name other than contacts, calendar or tasks, yields null, which
    	// getFolder turns into DataFolderNotFoundException.
    	if(folderName == null) return null;
    	
    	// Matching ignores case: "Calendar" and "CALENDAR" both select olFolderCalendar (9).
    	String folderNameToLower = folderName.toLowerCase();
    	
        if("contacts".equals(folderNameToLower))
        {
        	childFolder = Dispatch.call(parent, PocketOutlook.GetDefaultFolder, new Variant(PocketOutlook.OlDefaultFolders.olFolderContacts));
        }
        else if("calendar".equals(folderNameToLower))
        {
        	childFolder = Dispatch.call(parent, PocketOutlook.GetDefaultFolder, new Variant(PocketOutlook.OlDefaultFolders.olFolderCalendar));
        }
        else if("tasks".equals(folderNameToLower))
        {
        	childFolder = Dispatch.call(parent, PocketOutlook.GetDefaultFolder, new Variant(PocketOutlook.OlDefaultFolders.olFolderTasks));
        }                    
       
        return childFolder == null ? null : childFolder.toDispatch();
    }

    /**
     * Gets an Outlook Folder.
     *
     * @param uri String
     * @return Folder PocketOutlookFolder
     * @throws IOException
     */
    public DataFolder getFolder(String uri) throws IOException  
    {
        try 
        {
            // Strip a leading "./" and look up the default folder
            if(uri.startsWith("./")) uri = uri.substring(2);
            // For example "./Contacts" is looked up as "Contacts", and the folder path becomes
            // "./Contacts" with the caller's case kept; "tasks" without the prefix becomes
            // "./tasks".
            Dispatch nativeFolder = getNativeFolder(this.getApplication(), uri);

            if(nativeFolder == null) {
                throw new DataFolderNotFoundException(uri);
            }

            return new PocketOutlookFolder(this, nativeFolder, "./"+uri);
        } 
        catch (RuntimeException rte) 
        {
        	// Runtime failures, such as Jacob's ComException, are logged and wrapped as
        	// DataStoreException.
        	LOG.error("Failed to get folder", rte);
            throw new DataStoreException("Failed to open folder", rte);
        }         

    }

    /**
     * Gets an iterator of Outlook Folders.
     * 
     * @return Iterator DataSetIterator
     * @exception IOException on failure
     */
    public DataSetIterator getFolders() throws IOException
    {
        return getFolders(null);
    }
    
    /**
     * Get a list of all the Folders PocketOutlook Application
     * 
     * @param contentType ContentType
     * @return DataSetIterator of folders
     * 
     * @throws IOException
     */
    public DataSetIterator getFolders(ContentType contentType) throws IOException
    {
        try
        {
        	// The list is built in full before iteration, so the returned iterator does no COM
        	// work and its close has nothing to release.
        	final List folders = new ArrayList();       	
        	folders.addAll(getFolders(getApplication(), ".", contentType));
        	
        	final Iterator iterator = folders.iterator();
        	
        	return new DataSetIterator()
        		   {
        				public Object next() throws IOException { return iterator.next(); }
        				public boolean hasNext() throws IOException { return iterator.hasNext(); }
        				public void close() { }
        		   };
        }
        catch(RuntimeException rte)
        {
        	LOG.error("Failed to get folders", rte);
            throw new DataStoreException("Failed to open folder", rte);
        }
        
    }
    
    /**
     * Get a list of the default contacts, calendar and tasks folders.
     * @param parent  Parent PocketOutlook object 
     * @param path   path of the folder
     * @return List of folders under this folder
     */
    private List getFolders(Dispatch parent, String path, ContentType contentType)
    {
        List folderList = new ArrayList();
        
        // Each call asks for contacts, calendar and tasks in that order; with path "." the folder
        // paths are "./contacts", "./calendar" and "./tasks".
        Variant childFolder = Dispatch.call(parent, PocketOutlook.GetDefaultFolder, new Variant(PocketOutlook.OlDefaultFolders.olFolderContacts));
        folderList.add(new PocketOutlookFolder(this, childFolder.toDispatch(), path+"/"+"contacts"));
        
        childFolder = Dispatch.call(parent, PocketOutlook.GetDefaultFolder, new Variant(PocketOutlook.OlDefaultFolders.olFolderCalendar));
        folderList.add(new PocketOutlookFolder(this, childFolder.toDispatch(), path+"/"+"calendar"));

        childFolder = Dispatch.call(parent, PocketOutlook.GetDefaultFolder, new Variant(PocketOutlook.OlDefaultFolders.olFolderTasks));
        folderList.add(new PocketOutlookFolder(this, childFolder.toDispatch(), path+"/"+"tasks"));
        
        return folderList;
    }

    /**
     * Gets the preferred content type associated with a folder type.
     * This doesn't need to be guaranteed to work, it just helps ensure the right content type is used.
     */
    public static ContentType getContentType(int folderType)
    {
        // Returns null for item types not in the table, for example olCityItem (102).
        return (ContentType) SUPPORTED_CONTENT_TYPES.get(new Integer(folderType));
    }    
    
    private void parseURL(String url) 
    {
        int semiIdx = url.indexOf(';');
        
        if (semiIdx > -1) 
        {
            this.url = url.substring(0, semiIdx);
            setRootFolderName(url.substring(URL_SCHEME.length(), semiIdx));
            parseParameters(url);
            if(parameters.containsKey(KEY_PROFILE)) {            	
            	// If profile appears more than once, the last value wins, because each later put
            	// overwrites the earlier one.
            	profile = (String)parameters.get(KEY_PROFILE);
            }
        }
        else 
        {
           this.url = url;
           setRootFolderName(url.substring(URL_SCHEME.length()));
        }
    }
    
    private void parseParameters(String url) 
    {
        if (url != null) 
        {
          // The first pass only counts non-empty segments to size paramList; empty segments from
          // ";;" or a trailing ';' are skipped in both passes, so "a;;b;" counts 2.
          int lastIndex = 0;
          int count = 0;
          int index = 0;
          while (lastIndex < url.length()) 
          {
            index = url.indexOf(';', lastIndex);
            if (index == -1) 
            {
                index = url.length();
            }
            if (index > lastIndex) 
            {
                count++;
            }
            lastIndex = index + 1;
          }
          String[] paramList = new String[count];

          count = 0;
          lastIndex = 0;
          while (lastIndex < url.length()) 
          {
            index = url.indexOf(';', lastIndex);
            if (index == -1) 
            {
              index = url.length();
            }
            String equate = url.substring(lastIndex, index);
            if (index > lastIndex) 
            {
              paramList[count] = equate;
              // Splits on the first '=' only: "k=a=b" stores key "k" with value "a=b".
              int eq = equate.indexOf('=');
              if (eq != -1) 
              {
                String key = equate.substring(0, eq);
                String value = equate.substring(eq + 1, equate.length());
                parameters.put(key, value);
              } 
              else 
              {
                parameters.put(equate, "");
              }
              count++;
            }
            lastIndex = index + 1;
          }
       }
    }
     
}
