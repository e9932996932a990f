/*
 * Opens a legacy data store from a URL made of the "legacy" prefix, one separator character, a
 * handler class name and optional ';'-separated options. The constructor strips the prefix,
 * creates the handler through DataStoreHandlerFactory, and wraps the folders the handler lists as
 * LegacyDataFolder objects. These are indexed by relative name and by lowercased content type. The
 * handler is initialized and opened once, on the first getDataStoreHandler call, with a host taken
 * from that caller's remote URI. close() marks the connection closed, closes the open folders,
 * empties both indexes and shuts the handler down, after which lookups fail the closed check.
 */
package com.calmezo.io.datastore.impl.legacy;

import com.soldetor.uia.datastore.DataStoreException;
import com.soldetor.uia.datastore.DataStoreHandler;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataFolderNotFoundException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreConnection;
import com.calmezo.uia.datastore.DataStoreHandlerFactory;
import com.calmezo.util.URI;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

public class LegacyDataStoreConnection
  implements DataStoreConnection {

    public static final String USER_ROOTDIR = "users";

    /**
     * The constructor drops this prefix plus one more character, so "legacy:Cls;a=1" leaves
     * rootURL "Cls;a=1".
     */
    private static final String CONNECTION_URL = "legacy";

    protected String rootURL;

    protected String userRootDir;


    private Vector openConnections = new Vector();
    /**
     * Folders registered by addFolder; close() closes them from the end of this list.
     */
    private Vector openFolders = new Vector();

    /**
     * The folders of this connection, by relative name and by lowercased content type name.
     */
    protected Hashtable folderList;
    
    /**
     * Each value is a Vector that holds every folder of that type.
     */
    protected Hashtable contentTypeFolders;

    protected String username;
    protected String password;
    
    private DataStoreHandler legacyHandler;

    private String legacyHandlerClassName;

    private boolean closed;

    /**
     * Set once the handler's init and open have both succeeded; cleared again by close().
     */
    private boolean initialized;

    public LegacyDataStoreConnection(String url)
      throws IOException {

        folderList = new Hashtable();
        contentTypeFolders = new Hashtable();

        initialized = false;
        rootURL = url.substring(CONNECTION_URL.length() + 1);
        setDataStoreHandler(rootURL);
    }

    /**
     * The first caller's remote URI decides the host passed to init, and later callers get the
     * same handler whatever URI they pass. If init or open throws, initialized stays false, so the
     * next call tries again.
     */
    protected DataStoreHandler getDataStoreHandler(String remoteURI)
      throws IOException {

        if (!initialized) {
            try {
                legacyHandler.init(getParameters(remoteURI));
                legacyHandler.open("", "", null);
                initialized = true;
            } catch (DataStoreException dse) {
                throw new IOException(dse.getMessage());
            }
        }

        return legacyHandler;
    }
    
    /**
     * The handler class name is the text before the first ';', for example "Cls" from "Cls;a=1";
     * the folders are read right after the handler is created.
     */
    private void setDataStoreHandler(String url)
      throws IOException {
        try {
            int index = url.indexOf(";");
            if (index == -1) {
                legacyHandlerClassName = url;
            } else {
                legacyHandlerClassName = url.substring(0, index);
            }
            legacyHandler = DataStoreHandlerFactory.getInstance(legacyHandlerClassName);
            getLegacyFolders();
        } catch (DataStoreException dse) {
            throw new IOException(dse.getMessage());
        }
    }

    /**
     * When the URI parses but has no host and contains a ':', the host is taken from after the
     * first ':' up to the first '/' or the end. For example, "dev:abc/1" gives "abc". Options
     * after the first ';' of rootURL are then appended.
     */
    private String[] getParameters(String remoteURI) {

        StringBuffer paramBuf = new StringBuffer();
        if (remoteURI != null) {
            String hostname = remoteURI;
            try {
                URI uri = new URI(remoteURI);
                String host = uri.getHost();
                if (host != null) {
                    hostname = host;
                } else {
                    int idx = remoteURI.indexOf(":");
                    if (idx > -1) {
                        int slashIdx = remoteURI.indexOf("/");
                        if (slashIdx > -1) {
                            hostname = remoteURI.substring(idx+1, slashIdx);
                        } else {
                            hostname = remoteURI.substring(idx+1);
                        }
                    }
                }
            } catch (IllegalArgumentException iae) {
            }
            paramBuf.append("host=" + hostname);
        }
        int index = rootURL.indexOf(";");
        if (index != -1) {
            if (paramBuf.length() > 0) {
                paramBuf.append(";");
            }
            paramBuf.append(rootURL.substring(index+1));
        }

        return parseParameters(paramBuf.toString());
    }

    /**
     * Splits on ';', skipping empty segments: one pass sizes the array and a second fills it. A
     * null input gives an empty array.
     */
    private String[] parseParameters(String params) {

        int lastIndex = 0;
        int index = 0;
        int count = 0;
        String[] paramList;
        if (params != null) {
            while (lastIndex < params.length()) {
                index = params.indexOf(';', lastIndex);
                if (index == -1) {
                    index = params.length();
                }
                if (index > lastIndex) {
                    count++;
                }
                lastIndex = index + 1;
            }

            paramList = new String[count];
            String[][] equates = new String[count][2];
            count = 0;
            lastIndex = 0;

            while (lastIndex < params.length()) {
                index = params.indexOf(';', lastIndex);
                if (index == -1) {
                    index = params.length();
                }
                String equate = params.substring(lastIndex, index);
                if (index > lastIndex) {
                    paramList[count] = equate;
                    int eq = equate.indexOf('=');
                    if (eq != -1) {
                        equates[count][0] = equate.substring(0, eq);
                        equates[count][1] = equate.substring(eq + 1, equate.length());
                    } else {
                        equates[count][0] = equate;
                    }
                    count++;
                }
                lastIndex = index + 1;
            }
        } else {
            paramList = new String[0];
            String[][] equates = new String[0][0];
        }

        return paramList;
    }

    /**
     * Runs only at construction, so folders that the handler gains later are not indexed. Each
     * folder goes through addFolder and is indexed and registered there.
     */
    private void getLegacyFolders() {

        if (legacyHandler == null) {
            return;
        }

        Enumeration folders = legacyHandler.getFolders();
        while (folders.hasMoreElements()) {
            com.soldetor.uia.datastore.DataFolder folder = (com.soldetor.uia.datastore.DataFolder)folders.nextElement();
            DataFolder mappedFolder = new LegacyDataFolder (this,
                            folder.getName(),
                            folder.getContentType());
            addFolder(mappedFolder);
        }
    }

    public int getVersionMajor() {
        return 1;
    }

   public int getVersionMinor() {
        return 0;
    }

    public String getImplementationInfo() {
        return "Corvane" + " " +
               "LegacyDataStoreConnection" + " 1.0 (" +
               "20060320-1422" +
               ")";
    }

    /**
     * Strips a leading "./" so "./x" and "x" name the same folder. Only indexed folders are found,
     * and a missing one raises DataFolderNotFoundException rather than returning null.
     */
    public DataFolder getFolder(String url)
      throws DataFolderNotFoundException, com.calmezo.io.datastore.DataStoreException, IOException {

        closedCheck();
        if (url == null) {
            throw new IllegalArgumentException("Null URL provided.");
        }
        String relativeURL = url;
        if (url.startsWith("./")) {
            relativeURL = url.substring(2);
        }

        DataFolder folder = null;
        if (folderList.containsKey(relativeURL)) {
            folder = (DataFolder)folderList.get(relativeURL);
        }

        if (folder == null) {
            throw new DataFolderNotFoundException("Folder not found: " + url);
        }
        
        return folder;
    }

    public DataSetIterator getFolders()
      throws com.calmezo.io.datastore.DataStoreException, IOException {

        closedCheck();        
        return new DataFolderDataSetIterator(folderList.elements());
    }

    /**
     * An unknown content type throws a DataStoreException rather than giving an empty iterator.
     */
    public DataSetIterator getFolders(ContentType contentType)
      throws com.calmezo.io.datastore.DataStoreException, IOException {

        closedCheck();        
        // Keys are lowercased here and in addFolder, so the lookup ignores case.
        if (!contentTypeFolders.containsKey(contentType.getName().toLowerCase())) {
            throw new com.calmezo.io.datastore.DataStoreException("No folders found for given content type");
        }
        
        Vector contentFolderList = (Vector)contentTypeFolders.get(contentType.getName().toLowerCase());
        
        return new DataFolderDataSetIterator(contentFolderList.elements());
    }

    /**
     * A second call fails the closed check and throws.
     */
    public void close()
      throws IOException {
		closedCheck();

        closed = true;
		int max = openConnections.size();
		for (int i = 0; i < max; i++) {
		}
		openConnections.removeAllElements();

        // Closes from the end of the list; the loop ends only if each folder's close removes it
        // from openFolders through unregister.
        while (!openFolders.isEmpty()) {
            ((LegacyDataFolder)openFolders.elementAt(openFolders.size() - 1)).close();
        }
        folderList.clear();
        contentTypeFolders.clear();

        // The handler is closed before it is terminated, and initialized is cleared only if both
        // succeed.
        try {
            legacyHandler.close();
            legacyHandler.terminate();
            initialized = false;
        } catch (DataStoreException dse) {
            throw new IOException(dse.getMessage());
        }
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
        return rootURL;
    }

    /**
     * hasNext() fetches one element ahead into next, and next() hands it out, so repeated
     * hasNext() calls do not skip elements. A null element ends the iteration. After close(),
     * hasNext() throws DataFolderException unless an element was already fetched.
     */
    protected static class DataFolderDataSetIterator implements DataSetIterator {
        
        private Enumeration enumerator;
        private Object next;
        
        public DataFolderDataSetIterator(Enumeration enumeration) {
            this.enumerator = enumeration;
        }
        
        public Object next()
          throws DataFolderException {
            
            if (hasNext()) {
                Object returnValue = next;
                next = null;

                return returnValue;
            } else {
                throw new NoSuchElementException();
            }
        }
        
        public boolean hasNext()
          throws DataFolderException {

            if (next != null) {
                return true;
            }
            
            if (enumerator == null) {
                throw new DataFolderException();
            }
            
            if (enumerator.hasMoreElements()) {
                next = enumerator.nextElement();
            }

            return next != null;
        }
        
        public void close() {
            this.enumerator = null;
        }
    }
    
	private synchronized void register (com.calmezo.io.datastore.DataFolder dataFolder) {
		openFolders.addElement(dataFolder);
	}
    

    synchronized void unregister (com.calmezo.io.datastore.DataFolder dataFolder) {
        openFolders.removeElement(dataFolder);
    }

	/**
	 * Guards every public lookup, and close() itself, once closed is set.
	 */
	private void closedCheck() throws IOException {
		if (closed) {
            throw new IOException("DataStore is already closed.");
        }
    }

    private void addFolder(String folderName, ContentType contentType) {
        DataFolder folder = new LegacyDataFolder (this, folderName, contentType);
        addFolder(folder);
    }

    /**
     * Indexes the folder by its relative URL and by its lowercased content type name, then adds it
     * to the open folders.
     */
    private void addFolder(com.calmezo.io.datastore.DataFolder folder) {
        // Uses the same "./" stripping as getFolder so that lookups match the stored key.
        String relativeURL = folder.getURIName();
        if (folder.getURIName().startsWith("./")) {
            relativeURL = folder.getURIName().substring(2);
        }

        folderList.put(relativeURL, folder);
        // Lowercased here and in getFolders so that content type lookups ignore case.
        String typeName = folder.getContentType().getName().toLowerCase();
        if (contentTypeFolders.containsKey(typeName)) {
            Vector contentFolderList = (Vector)contentTypeFolders.get(typeName);
            contentFolderList.addElement(folder);
        } else {
            Vector contentFolderList = new Vector();
            contentFolderList.addElement(folder);
            contentTypeFolders.put(typeName, contentFolderList);
        }
        
        register (folder);
    }
}
