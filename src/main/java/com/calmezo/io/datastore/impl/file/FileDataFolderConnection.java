/*
 * Exposes a local directory as a sync data folder, with each regular file, and each subdirectory
 * when directories are enabled, becoming a data element whose id is its file name. The constructor
 * reads options after the first semicolon of the store connection URL, creates an id mapper for
 * the remote store URI, and loads a change log that supplies the added and deleted id lists.
 * Created elements are kept in a shared open list until removed or closed, and the fire callbacks
 * keep the added and deleted lists current. Change queries compare file modification times with
 * sync anchors, and close saves the current file names to the change log, closes every open
 * element and unregisters the connection from its folder.
 */
package com.calmezo.io.datastore.impl.file;

import com.calmezo.SyncAnchor;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataSetQuery;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.OperationNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

public class FileDataFolderConnection
	implements DataFolderConnection
{   
    protected FileDataFolder dataFolder;
    
    protected String remoteURI;
    protected String username;
    protected String password;
    
    protected FileIdMapper idMapper;
    protected char idIdx;
    
    /**
     * Every element made through a createDataElement variant is added here; unregister takes it
     * out, and close drains what remains.
     */
    protected Vector openDataElements;
    
    private ChangeLog changeLog;
    
    /**
     * Both lists come from the change log at construction and are changed in place by the fire
     * callbacks and the clear methods.
     */
    private Vector deletedList;
    private Vector addedList;
    
    private DEVINFCTTypeElement devinfctTypeElement;
    
    /**
     * When true, getFileList also returns subdirectories, while getIDList and getChanged count
     * only regular files.
     */
    private boolean useDirectories = true;
    

    public FileDataFolderConnection( FileDataFolder dataFolder, String remoteDataStoreURI, String username, String password )
    	throws DataFolderException
    {
        this.dataFolder = dataFolder;
		this.username = username;
		this.password = password;

        this.remoteURI = remoteDataStoreURI;
        
        this.openDataElements = new Vector();
        
        // Determine the parameters passed on the url.
        String connectionURL = dataFolder.getDataStoreConnection().getURL();
        // Keeps the leading semicolon so the parser sees the same separators, e.g. "x;user=a;ro"
        // gives ";user=a;ro", and a URL without a semicolon gives an empty string.
        StringBuffer paramBuf = new StringBuffer("");
        int index = connectionURL.indexOf(";");
        if (index != -1 ) {
        	paramBuf.append(";").append(connectionURL.substring(index+1));
        }
        getParameters(paramBuf.toString());

        // Set up the id and sync mappings/savings.
		this.idMapper = new FileIdMapper(this, remoteDataStoreURI);
        
		try {
			// The change log is built against the names of the regular files present now,
			// excluding ".sdsc".
			changeLog = new ChangeLog(dataFolder.getFile(),getIDList());
			deletedList = changeLog.getDeleted();
			addedList = changeLog.getAdded();
		} 
		catch( IOException ioe ) {
			throw new DataFolderException(ioe);
		}
     }
    
    // set the content type of the remote folder. 
    public void setRemoteContentType(DEVINFCTTypeElement devinfctTypeElement) {
    	this.devinfctTypeElement = devinfctTypeElement;
    }
    
    protected String getURL() {
		return dataFolder.getURIName();
	}
    
   	public String getUsername() {
   		// A connection opened without a username falls back to the one held by the store
   		// connection, which must be a FileDataStoreConnection for this cast.
   		return  (username==null)?((FileDataStoreConnection)dataFolder.getDataStoreConnection()).getUsername():username;
   	}

    public String getPassword()
    {
        return( password );
    }

    public DataFolder getDataFolder()
    {
        return( dataFolder );
    }

    public DataElement createDataElement() {
			// Registering every new element lets close find and close it later.
			DataElement dataElement = new BLOBDataElement(this);
			register( dataElement );
			return dataElement;
	}

    public DataElement createDataElement(String localId)
    {
		DataElement dataElement = new BLOBDataElement(this, localId);
		register( dataElement );
		return dataElement;

    }
    
	protected DataElement createDataElement(File nativeFile) {
		DataElement dataElement = new BLOBDataElement(this, nativeFile);
		register( dataElement );
		return dataElement;
	}
    
    
    private Vector getIDList() throws DataFolderException
    {
        // Lists plain file names only, skipping the ".sdsc" entry, so directories never enter the
        // change log.
        Vector idList = new Vector();
        File[] fileList = ((FileDataFolder)getDataFolder()).getFile().listFiles();
        int  i;
        for ( i=0; i < fileList.length; i++ ) {
            File localFile = fileList[i];
	        if ( ( localFile.isFile() ) && (! ".sdsc".equals(localFile.getName())) )  {
	            idList.addElement(localFile.getName());
		    }
		}
		return idList;
    }

    
    private Vector getFileList() 
    {
        // Each call builds and registers a fresh element for every qualifying entry, so repeated
        // listings add more open elements.
        Vector dataElementList = new Vector();
        File[] fileList = ((FileDataFolder)getDataFolder()).getFile().listFiles();
        int  i;
        for ( i=0; i < fileList.length; i++ ) {
            File localFile = fileList[i];
	        if ( !".sdsc".equals(localFile.getName()) && ( ( localFile.isFile() ) || ( localFile.isDirectory() && useDirectories ) ) ) {
				DataElement dataElement = createDataElement(localFile);
		        dataElementList.addElement(dataElement);
		    }
		}
        return dataElementList;
    }

    public DataSetIterator elements()
		throws DataFolderException
    {
		Vector dataElementList = getFileList();
        return( new DataElementDataSetIterator(this,dataElementList.elements()) );
    }

    public void map(String localId, String remoteId)
		throws IOException
    {
    	idMapper.map(localId, remoteId);
    }

    public void removeMap(String localId)
		throws IOException
    {
    	idMapper.removeMap(localId);
    }

    public void dropMap()
		throws IOException
    {
       	idMapper.dropMap();
    }

    public String getLocalId(String remoteId)
		throws IOException
    {
    	return idMapper.getLocalId(remoteId);
    }

    public String getRemoteId(String localId)
		throws IOException
    {
    	return idMapper.getRemoteId(localId);
    }

    public DataElement getWithRemote(String remoteId)
    throws IOException
    {
            // A null local id from the mapper makes get throw InvalidElementIDException.
            return( get( getLocalId(remoteId)));
    }

    public DataElement get( String localId)
		throws InvalidElementIDException, DataFolderException
    {
	    if ( localId == null )
	    {
	       	throw( new InvalidElementIDException() );
	    }
        // The id is resolved relative to the folder and must stay inside it after
        // canonicalisation, so an id such as "../x" is rejected before any existence check.
        File baseFolder = ((FileDataFolder)getDataFolder()).getFile();
        File getFile = new File(baseFolder,localId);
	    try {
	        if ( !isInsideFolder(baseFolder, getFile) )
	        {
	            throw( new InvalidElementIDException(localId+" does not exist") );
	        }
	    }
	    catch( IOException ioe ) {
	        throw new DataFolderException(ioe);
	    }
	    DataElement dataElement = null;
	    if ( !getFile.exists() )
	    {
           	throw( new InvalidElementIDException(getFile.getName()+" does not exist") );
	    }
		dataElement = createDataElement(getFile);
	    return( dataElement );
    }

    private static boolean isInsideFolder( File baseFolder, File file )
        throws IOException
    {
        // The trailing separator stops a sibling with a shared prefix from passing: with base
        // "/data/in", the file "/data/inbox/x" does not start with "/data/in/" and is rejected;
        // the folder itself ("." as id) is also rejected because its canonical path lacks the
        // separator.
        String basePath = baseFolder.getCanonicalPath();
        if ( !basePath.endsWith(File.separator) )
        {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    protected void set( DataElement data )
        throws DataFolderException
    {
    }

    public void remove(String localId, boolean isHardDelete)
	throws IOException
    {
        // Only hard deletes are accepted; a soft delete raises OperationNotSupportedException.
        if ( isHardDelete == false ) {
        	throw( new OperationNotSupportedException("See DataFolder.supportsSoftDelete()") );
        }
        else 
        {
            if ( localId == null) {
            	throw( new InvalidElementIDException() );	
            }
            	
	    	// get builds and registers a new element, so it is unregistered before removal to keep
	    	// close from closing it again.
	    	DataElement dataElement = get(localId);
			if (dataElement == null ) {
            	throw( new InvalidElementIDException() );	
			}
	    	unregister(dataElement);
			dataElement.remove( isHardDelete );
        }
    }

    
    protected void fireRemoveDataElement( String localId )
    {
    	// Ids gathered here are what getDeletedIds returns until one of the clearDeleted methods
    	// removes them.
    	deletedList.addElement(localId);
    }
    
    protected void fireAddDataElement(DataElement data )
    {
    	addedList.addElement(data.getId());
    }
    
	protected void fireSetDataElement(DataElement data)
    {
// add/modify -> only if it was not added
    if ( addedList.contains(data.getId()) )
    {
      addedList.removeElement(data.getId());
    }
	}

	
	public void archiveElement(String localId) 
		throws InvalidElementIDException, DataFolderException
	{
	}

		
	
  /**
   * Returns registered elements for regular files modified strictly between the anchors, skipping
   * ids still listed as added. A null until, or one with time 0 or below, means now; a null from
   * has no lower bound. Example: from 1000, until 0, a file modified at 1500 is returned unless
   * its id is in the added list, while one modified at exactly 1000 is not, because both
   * comparisons are strict. Every qualifying file gets a registered element even when it is not
   * returned.
   */
  public DataSetIterator getChanged(SyncAnchor from, SyncAnchor until)
    throws DataFolderException
  {
    Vector dataElementList = new Vector();
    File[] fileList = ((FileDataFolder)getDataFolder()).getFile().listFiles();
    int  i;
    for ( i=0; i < fileList.length; i++ )
    {
      File localFile = fileList[i];
	    if ( ( localFile.isFile() ) && (! ".sdsc".equals(localFile.getName())) ) 
      {
	      DataElement dataElement = createDataElement(localFile);
        Date dtFrom = null;
        if ( from != null )
        {
          dtFrom = new Date(from.getTime());
        }
        Date dtUntil = new Date(System.currentTimeMillis());
        if ( (until != null)&&(until.getTime()>0) )
        {
          dtUntil = new Date(until.getTime());
        }
        
        Date dtLastModificationTime = new Date(localFile.lastModified());
	    	if ( dtFrom != null )
	    	{
		    	  if ( ( dtLastModificationTime.before(dtUntil) ) && ( dtLastModificationTime.after(dtFrom) ) )
		    	  {
		    		  if (!addedList.contains(dataElement.getId()) )
			      	{
				      	dataElementList.addElement(dataElement);
			      	}
		    	  }
			    }
			    else
			    {
			    	if ( dtLastModificationTime.before(dtUntil) )
			    	{
			    		if ( !addedList.contains(dataElement.getId()) )
				    	{
			    		dataElementList.addElement(dataElement);
				    	}
			    	}
			    }
		    }
			}
    return( new DataElementDataSetIterator(this,dataElementList.elements()) );
  }

  public DataSetIterator getAdded(SyncAnchor from, SyncAnchor until)
    throws DataFolderException
  {
    Vector dataElementList = new Vector();
    // The anchors are ignored; every id in the added list is looked up, and ids whose file no
    // longer exists are skipped because get throws InvalidElementIDException for them.
    Enumeration idList = addedList.elements();
    
    while ( idList.hasMoreElements() )
    {
    try 
      {
              String localId = (String)idList.nextElement();
              DataElement dataElement = get(localId);
              dataElementList.addElement(dataElement);
    	}
    	catch( InvalidElementIDException ieie )
      {
    	}
    }
    return( new DataElementDataSetIterator(this,dataElementList.elements()) );
  }

  /**
   * The anchors are ignored here as well.
   */
  public DataSetIterator getDeleted(SyncAnchor from, SyncAnchor until)
    throws DataFolderException
  {
		return getDeleted();
	}
	
	public DataSetIterator getDeleted()
    throws DataFolderException
  {
    // Deleted files cannot be rebuilt as elements, so this iterator is always empty and deleted
    // ids are reported through getDeletedIds.
    Vector dataElementList = new Vector();
    return( new DataElementDataSetIterator(this,dataElementList.elements()) );
  }

	public DataSetIterator getDeletedIds(SyncAnchor from, SyncAnchor until)
    throws IOException
  {
    // Iterates the deleted list directly, so it yields the ids gathered by fireRemoveDataElement.
    return( new IDListDataSetIterator(deletedList.elements()));
  }
	

  public void clearAdded(Enumeration idList)
    throws DataFolderException
  {
    // Only ids present in the added list are removed; unknown ids are passed over.
    while ( idList.hasMoreElements() )
    {
      String luid = (String)idList.nextElement();
      if ( addedList.contains(luid) )
      {
      	addedList.removeElement(luid);
      }
    }
  }
  
  
  public void clearChanged(Enumeration idList)
    throws DataFolderException
    {
    }

    public void clearDeleted()
	throws IOException
    {
    	// Empties the whole deleted list, whatever ids it holds.
    	deletedList.removeAllElements();
    }

    public void clearDeleted(Enumeration idList)
		throws DataFolderException
    {
    	clearDeleted(idList, true);
    }

    public void clearDeleted(Enumeration idList, boolean deleteFlag)
		throws DataFolderException
    {
		// Removal is the same whatever deleteFlag is, and ids not in the list are passed over.
		while (idList.hasMoreElements()) {
			String luid = (String)idList.nextElement();
    		if (deletedList.contains(luid)) {
				deletedList.removeElement(luid);
    		}	
    	}	
    }


    public void clearTransactions()
		throws IOException
    {
    	clearDeleted();
    }

    public void close()
    {
	    try {
        	// Saves the names of the regular files present now so the next connection can compare
        	// against them; a failed save is swallowed so closing continues.
        	changeLog.save(getIDList());
	    }
    	catch (IOException ioe) {
    	}
    	
    	
		// The loop ends only when each element's close takes it out of openDataElements, as
		// unregister does; an element that stays in the list would be closed again forever.
		while (!openDataElements.isEmpty()) {
            DataElement dataElement = (DataElement)openDataElements.elementAt(0);
            dataElement.close();
        }

        dataFolder.unregister( this );
    }

    public void setLastSyncAnchor(SyncAnchor syncAnchor)
		throws IOException
    {
        idMapper.setLastSyncAnchor(syncAnchor);
    }

    public SyncAnchor getLastSyncAnchor()
		throws IOException
    {
        return( idMapper.getLastSyncAnchor() );
    }

    public DataSetQuery createDataSetQuery(Class queryClass)
		throws IOException
    {
        throw( new OperationNotSupportedException("Interface does not support createDataSetQuery") );
    }


    /**
     * Synchronized on the connection, like unregister, so elements can be added and removed from
     * different threads.
     */
    private synchronized void register( DataElement dataElement )
    {
        openDataElements.addElement( dataElement );
    }

    synchronized void unregister( DataElement dataElement )
    {
        openDataElements.removeElement( dataElement );
    }


    /**
     * Wraps an enumeration of ids with a one-element lookahead: hasNext fetches and buffers the
     * next id, and next hands back and clears the buffer. A null element ends iteration, and after
     * close hasNext throws DataFolderException unless an id is already buffered.
     */
    protected static class IDListDataSetIterator
	implements DataSetIterator
    {
        private Enumeration enumerator;
        private Object next;

        public IDListDataSetIterator(Enumeration enumeration) 
        {
            this.enumerator = enumeration;
        }

        public Object next()
	    throws DataFolderException
        {
            if ( hasNext() )
            {
	        	Object bound = next;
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
            if ( this.enumerator == null )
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
             this.enumerator  = null;
        }
    }

    /**
     * Same lookahead scheme as IDListDataSetIterator, over data elements. next throws
     * NoSuchElementException once the enumeration is exhausted.
     */
    protected static class DataElementDataSetIterator
	implements DataSetIterator
    {
        private Enumeration enumerator;
        private Object next;
        private FileDataFolderConnection connection;

        public DataElementDataSetIterator(FileDataFolderConnection connection, Enumeration enumeration) 
        {
	    	this.connection = connection;
            this.enumerator = enumeration;
        }

        public Object next()
	    throws DataFolderException
        {
            if ( hasNext() )
            {
		Object bound = next;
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
    }

	/**
	 * Splits the text on semicolons in two passes: the first counts non-empty segments to size the
	 * arrays, the second fills them and splits each segment at its first "=" into name and value.
	 * Example: ";user=a;ro" has the segments "", "user=a" and "ro", so max is 2, paramList is
	 * {"user=a","ro"} and equates is {{"user","a"},{"ro",null}}, a segment without "=" being a
	 * flag with no value. Empty segments from leading or doubled semicolons are skipped by the j >
	 * i test.
	 */
	private String[] getParameters(String params)
	{
		String [] paramList;
		if (params != null) {
			int i = 0;
			int j = 0;
			int max = 0;
			int location = 0;
			for( i = 0; i < params.length(); i = j+1) {
				location = params.indexOf(';', i);
				j = (location==-1)?params.length():location;
				if (j > i) {
					max++;
				}
			}	
			
			paramList = new String[max];
			String[][] equates = new String[max][2];
			int k = 0;
			for( i = 0; i < params.length(); i = j+1) {
			  location = params.indexOf(';', i);
			  j = (location==-1)?params.length():location;
			  String equate = params.substring(i,j);
			  if (j > i) {
				paramList[k] = equate;
	        	int loc = equate.indexOf('=');
				if (loc != -1) {
					equates[k][0] = equate.substring(0,loc);
	        		equates[k][1] = equate.substring(loc+1,equate.length());
				}
				else { // this is a single flag parameter without assignment.
					equates[k][0] = equate;
				}		
				k++;
			  }
			}
		}
		else {
			paramList = new String[0];
			String[][] equates = new String[0][0];
		}
		return paramList;
	}
	
}
