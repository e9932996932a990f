/*
 * Connects one data folder to a legacy DataStoreHandler, and keeps a per-remote ID map and last
 * sync anchor through LegacyIdMapper. The constructor builds a parameter list from the remote host
 * and the options after the first ';' of the store URL. It then opens the folder on the handler
 * and picks the mapper slot idIdx for the remote URI. Element reads and writes, change tracking
 * and deletion tracking go straight to the handler, keyed by the folder's URI name. Local/remote
 * ID pairs and the sync anchor go to the mapper under idIdx. Elements created here stay in
 * openDataElements until they unregister, and close() closes any that are still listed.
 */
package com.calmezo.io.datastore.impl.legacy;

import com.soldetor.uia.datastore.DataStoreException;
import com.soldetor.uia.datastore.DataStoreHandler;
import com.calmezo.SyncAnchor;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataSetQuery;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.OperationNotSupportedException;
import com.calmezo.util.URI;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;


public class LegacyDataFolderConnection implements DataFolderConnection {

    protected DataFolder dataFolder;

    /**
     * May be null, in which case no host parameter is built and idIdx is never assigned.
     */
    protected String remoteURI;

    protected String username;
    protected String password;
    protected LegacyIdMapper idMapper;

    /**
     * Slot of this remote in the ID mapper, reused or created by the constructor; every map
     * lookup, map update and sync-anchor call passes it.
     */
    protected char idIdx;

    /**
     * Elements handed out by the createDataElement methods that have not yet unregistered; close()
     * drains this list.
     */
    protected Vector openDataElements;

    protected DataStoreHandler handler;
    
    private boolean closed;

    public LegacyDataFolderConnection(DataFolder dataFolder,
                                     String remoteDataStoreURI,
                                     String username,
                                     String password)
      throws IOException {

        this.dataFolder = dataFolder;
        this.username = username;
        this.password = password;
        this.remoteURI = remoteDataStoreURI;

        closed = false;
        openDataElements = new Vector();

        // Options after the first ';' of the store URL follow the host entry, so a host "h" with
        // URL "Cls;a=1" gives "host=h;a=1".
        String connectionURL = dataFolder.getDataStoreConnection().getURL();
        
        StringBuffer paramBuf = new StringBuffer();
        if (remoteDataStoreURI != null) {
            // If the remote URI does not parse, or has no host, the whole remote URI is used as
            // the host value.
            String hostname = remoteURI;
            try {
                URI uri = new URI(remoteURI);
                String host = uri.getHost();
                if (host != null) {
                    hostname = host;
                }
            } catch (IllegalArgumentException iae) {
            }
            paramBuf.append("host=" + hostname);
        }
        int index = connectionURL.indexOf(";");
        if (index != -1) {
            if (paramBuf.length() > 0) {
                paramBuf.append(";");
            }
            paramBuf.append(connectionURL.substring(index+1));
        }
        String[] params = getParameters(paramBuf.toString());

        try {
            // The cast requires the folder's store connection to be a LegacyDataStoreConnection,
            // whose getDataStoreHandler initializes the shared handler on its first call.
            handler = ((LegacyDataStoreConnection)
                       dataFolder.getDataStoreConnection()
                      ).getDataStoreHandler(remoteURI);
            handler.openDataFolder(dataFolder.getURIName());
        } catch (DataStoreException dse) {
            throw new DataFolderException(dse.getMessage(), dse);
        } catch (IOException ioe) {
            throw new DataFolderException(ioe.getMessage(), ioe);
        }

        try {
            // Strips a leading "./" so the mapper is keyed by the same relative name that the
            // store connection uses for its folders.
            String relativeURL = dataFolder.getURIName();
            if (dataFolder.getURIName().startsWith("./")) {
                relativeURL = dataFolder.getURIName().substring(2);
            }
            idMapper = LegacyIdMapper.getInstance(params,
                                                  relativeURL,
                                                  this.username);
        } catch (IOException ioe) {
            throw new DataFolderException(ioe.getMessage(), ioe);
        }

        // Reuses the remote's slot if the mapper already has an entry for this remote URI;
        // otherwise a new slot is added.
        if (remoteURI != null) {
            DataMapEntry mapEntry = idMapper.findEntry(remoteURI);
            if (mapEntry == null) {
                idIdx = idMapper.addEntry(remoteURI);
            } else {
                idIdx = mapEntry.getMap();
            }
        }
    }

    public void setRemoteContentType(DEVINFCTTypeElement devinfctTypeElement) {
    }

    protected String getURL() {
        return dataFolder.getURIName();
    }

    /**
     * Falls back to the store connection's username when none was given for this folder.
     */
    public String getUsername() {
        return(username == null) ? ((LegacyDataStoreConnection)
                                     dataFolder.getDataStoreConnection()
                                    ).getUsername()
                                  : username;
    }

    public String getPassword() {
        return password;
    }

    public DataFolder getDataFolder() {
        return dataFolder;
    }


    /**
     * Registers the new element so that close() can close it if the caller does not.
     */
    public DataElement createDataElement() {
        		
        DataElement dataElement = new CLOBDataElement(this);
		register(dataElement);
		return(dataElement);
	}

    public DataElement createDataElement (String localId) {
        return createDataElement();
    }

    /**
     * Wraps an element read from the handler. An IOException from the wrapper becomes a
     * DataFolderException, and the element is registered like those from createDataElement().
     */
    private DataElement createDataElement(com.soldetor.uia.datastore.DataElement legacyElement)
      throws DataFolderException {
        
        try {
            DataElement dataElement = new CLOBDataElement(this, legacyElement);
		    register(dataElement);
		    return(dataElement);
        } catch (IOException e) {
            throw new DataFolderException(e);
        }
    } 



    /**
     * Reads all IDs into a Vector up front. Each next() then fetches one element by ID from the
     * handler, so elements are loaded one at a time.
     */
    public DataSetIterator elements()
      throws DataFolderException {
        try {
            Vector idList = new Vector();
            handler.getIDList(getURL(), idList);
            return new IdEnumerationDataSetIterator(idList.elements());
        } catch (DataStoreException dse) {
            throw new DataFolderException(dse.getMessage());
        }
    }

    public void map(String localId, String remoteId)
      throws IOException {

        // Inserts a new local/remote pair, or updates the existing relation of the local ID for
        // this remote's index.
        DataMapEntry mapEntry = idMapper.findEntry(idIdx, localId, "");
        if (mapEntry == null) {
            idMapper.addEntry(idIdx, localId, remoteId);
        } else {
            idMapper.updateRelation(idIdx, localId, remoteId);
        }
    }

    public void removeMap(String localId)
      throws IOException {
        idMapper.deleteEntry(idIdx, localId, "");
    }
    
    public void dropMap()
      throws IOException {
        idMapper.clear();
    }

    /**
     * Looks the entry up by remote ID with an empty local ID and returns its GUID, or null when no
     * entry exists.
     */
    public String getLocalId(String remoteId)
      throws IOException {

        String localId = null;
        DataMapEntry dataMapEntry = idMapper.findEntry(idIdx, "", remoteId);
        if (dataMapEntry != null) {
            localId = dataMapEntry.getGUID();
        }
        
        return localId;
    }

    /**
     * The mirror of getLocalId: looks up by local ID and returns the entry's LUID, or null.
     */
    public String getRemoteId(String localId)
      throws IOException {

        String remoteId = null;
        DataMapEntry dataMapEntry = idMapper.findEntry(idIdx, localId, "");
        if (dataMapEntry != null) {
            remoteId = dataMapEntry.getLUID();
        }
        
        return remoteId;
    }

    /**
     * An unmapped remote ID gives a null local ID, which get() turns into a null result rather
     * than an exception.
     */
    public DataElement getWithRemote(String remoteId)
      throws IOException {
        String localId = getLocalId(remoteId);
        return get(localId);
    }

    /**
     * Returns null both for a null ID and for an ID the handler returns nothing for; handler
     * errors become InvalidElementIDException.
     */
    public DataElement get(String localId)
      throws InvalidElementIDException, DataFolderException {
        
        if (localId == null) {
            return null;
        }
        
        DataElement dataElement = null;
        com.soldetor.uia.datastore.DataElement legacyElement = null;

        try {
            legacyElement = handler.getElementAt(getURL(), localId);
        } catch (DataStoreException dse) {
            throw new InvalidElementIDException(dse.getMessage());
        }

        if (legacyElement != null) {
            dataElement = createDataElement(legacyElement);
        }
        
        return dataElement;
    }

    /**
     * An element with no ID is new and is added; one with an ID replaces the stored element at
     * that ID.
     */
    protected void set(LegacyDataElement legacyElement)
      throws DataFolderException {
        String localId = legacyElement.getId();

        try {
            if (localId == null) {
                handler.addElement(getURL(), legacyElement);
            } else {
                handler.setElementAt(getURL(), localId, legacyElement);
            }
        } catch (DataStoreException dse) {
            throw new DataFolderException(dse.getMessage());
        }
    }
    

    public void remove(String localId, boolean isHardDelete)
      throws InvalidElementIDException, DataFolderException {
        try {
            // The handler's flag asks to archive, which is the opposite of a hard delete.
            handler.removeElementAt(getURL(), localId, !isHardDelete);
        } catch (DataStoreException dse) {
            throw new DataFolderException(dse.getMessage());
        }
    }
    
    public void archiveElement(String localId)
      throws InvalidElementIDException, DataFolderException {
        try {
            handler.archiveElementAt(getURL(), localId);
        } catch (DataStoreException dse) {
            throw new DataFolderException(dse.getMessage());
        }
    }

    /**
     * Converts the anchors to UTC strings for the handler. A null start anchor, or one with time
     * zero or less, leaves the lower bound empty. A null end anchor leaves the upper bound empty,
     * but an end anchor with time zero or less means now. For example, from = null and until at
     * time 0 give last = "" and next = the current UTC time.
     */
    public DataSetIterator getChanged(SyncAnchor from, SyncAnchor until)
      throws DataFolderException {

        try {
            Vector idList = new Vector();
            String last = "", next = "";
            if (from != null) {
                if (from.getTime() > 0) {
                    last = com.calmezo.util.UTC.toUTCString(from.getTime());
                }
            }
            if (until != null) {
                if (until.getTime() > 0) {
                    next = com.calmezo.util.UTC.toUTCString(until.getTime());
                } else {
                    next = com.calmezo.util.UTC.toUTCString(System.currentTimeMillis());
                }
            }
            handler.getChanged(getURL(), last, next, idList);
            return new IdEnumerationDataSetIterator(idList.elements());
        } catch (DataStoreException dse) {
            throw new DataFolderException(dse.getMessage());
        }
    }

    /**
     * Returns an iterator that holds no elements, whatever the anchors are.
     */
    public DataSetIterator getAdded(SyncAnchor from, SyncAnchor until)
      throws DataFolderException {
        
        return new DataSetIterator() {
            public Object next()
              throws IOException {
                throw new NoSuchElementException();
            }

            public boolean hasNext() {
System.err.println("hasNext()");
                return false;
            }

            public void close() {
System.err.println("close()");
            }
        };
    }

    /**
     * The anchors are not passed on. Unlike elements() and getChanged(), this iterator yields the
     * raw IDs, not loaded elements.
     */
    public DataSetIterator getDeletedIds(SyncAnchor from, SyncAnchor until)
      throws IOException {
        
        Vector list = new Vector();
        try {
            handler.getDeleted(getURL(), list);
        } catch (DataStoreException dse) {
            throw new DataFolderException(dse.getMessage());
        }
        
        return new EnumerationDataSetIterator(list.elements());
    }

    /**
     * Added items are cleared through the same handler call as changed ones.
     */
    public void clearAdded(Enumeration idList)
      throws DataFolderException {
        clearChanged(idList);
    }

    public void clearChanged(Enumeration idList)
      throws DataFolderException {

        // Copies the enumeration into a Vector because the handler takes a Vector.
        Vector list = new Vector();
        while (idList.hasMoreElements()) {
            list.addElement(idList.nextElement());
        }
        
        try {
            handler.clearChanged(getURL(), list);
        } catch (DataStoreException dse) {
            throw new DataFolderException(dse.getMessage());
        }
    }

    /**
     * Clears every ID the handler currently reports as deleted, with deleteFlag true.
     */
    public void clearDeleted()
      throws IOException {

        Vector idList = new Vector();
        try {
            handler.getDeleted(getURL(), idList);
        } catch (DataStoreException dse) {
            throw new DataFolderException(dse.getMessage());
        }

        clearDeleted(idList.elements());
    }
    
    public void clearDeleted(Enumeration idList)
      throws DataFolderException {            
        clearDeleted(idList, true);
    }

    public void clearDeleted(Enumeration idList, boolean deleteFlag)
      throws DataFolderException {

        Vector list = new Vector();
        while (idList.hasMoreElements()) {
            list.addElement(idList.nextElement());
        }
        
        try {
            handler.clearDeleted(getURL(), list, deleteFlag);
        } catch (DataStoreException dse) {
            throw new DataFolderException(dse.getMessage());
        }
    }

    /**
     * Calls the handler's clear operations with new empty lists, deleted first and then changed;
     * handler errors surface as a plain IOException.
     */
    public void clearTransactions()
      throws IOException {

        Vector changedList = new Vector();
        Vector deletedList = new Vector();
        
        try {
            handler.clearDeleted(getURL(), deletedList, true);
            handler.clearChanged(getURL(), changedList);
        } catch (DataStoreException dse) {
            throw new IOException(dse.getMessage());
        }
    }

    public void close() {

        if (closed) {
            return;
        }

        if (handler == null) {
            return;
        }

        // A failure to close the folder on the handler is ignored, so the open elements are still
        // closed and the folder is still unregistered.
        try {
            handler.closeDataFolder(getURL());
        } catch (DataStoreException dse) {
        }

        // Each pass closes the first listed element, so the loop ends only if closing an element
        // removes it from openDataElements, which unregister does.
        while (!openDataElements.isEmpty()) {
            DataElement dataElement = (DataElement)openDataElements.elementAt(0);
            dataElement.close();
        }

        ((LegacyDataFolder) dataFolder).unregister(this);
    }

    /**
     * Stores the anchor's string form in this remote's slot; getLastSyncAnchor parses it back.
     */
    public void setLastSyncAnchor(SyncAnchor syncAnchor)
      throws IOException {
        idMapper.setLastSync(idIdx, syncAnchor.toString());
    }

    /**
     * Returns null when the mapper holds no anchor for this slot.
     */
    public SyncAnchor getLastSyncAnchor()
      throws IOException {
        SyncAnchor syncAnchor = null;
        
        if (idMapper.getLastSync(idIdx) != null) {
            syncAnchor = SyncAnchor.parse(idMapper.getLastSync(idIdx));
        }
        return syncAnchor;
    }

    public DataSetQuery createDataSetQuery(Class queryClass)
      throws IOException {
        throw new OperationNotSupportedException("Interface does not support createDataSetQuery");
	}


    /**
     * Yields the enumeration's items unchanged; close() has nothing to release.
     */
    private static class EnumerationDataSetIterator implements DataSetIterator {

        private Enumeration enumeration;

        public EnumerationDataSetIterator(Enumeration enumeration) {
            this.enumeration = enumeration;
        }

        public Object next()
          throws DataFolderException {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return enumeration.nextElement();
        }

        public boolean hasNext()
          throws DataFolderException {
            return enumeration.hasMoreElements();
        }

        public void close() {
        }
    }

    /**
     * Non-static so it can reach the handler and the folder URL. Each next() loads the element for
     * the next ID and registers it through createDataElement.
     */
    private class IdEnumerationDataSetIterator implements DataSetIterator {

        private final Enumeration idEnumeration;
        
        public IdEnumerationDataSetIterator(Enumeration idEnumeration) {
            this.idEnumeration = idEnumeration;
        }

        public Object next()
          throws IOException {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            try {
                return createDataElement(handler.getElementAt(getURL(), (String)idEnumeration.nextElement()));
            } catch (DataStoreException e) {
                throw new DataFolderException(e.getMessage());
            }
        }

        public boolean hasNext()
          throws IOException {
            return idEnumeration.hasMoreElements();
        }

        public void close() {
        }
    }

    /**
     * Synchronized together with unregister, so adds and removals on the list do not interleave.
     */
    private synchronized void register(DataElement dataElement) {
		openDataElements.addElement(dataElement);
	}

    synchronized void unregister(DataElement dataElement) {        
		openDataElements.removeElement(dataElement);
	}

    protected DataStoreHandler getDataStoreHandler() {
        return handler;
    }

    /**
     * Splits on ';' and skips empty segments, in two passes: the first pass counts the segments to
     * size the array, and the second fills it. For example, "host=h;;a=1" counts 2 and gives
     * {"host=h", "a=1"}. A null input gives an empty array.
     */
    private String[] getParameters(String params) {
        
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
}
