/*
 * Supplies the shared behaviour of connections to native folders reached through JACOB. It tracks
 * open data elements and queries so that close can shut them, and it looks items up by object id
 * through the folder's application object. Id mapping, sync anchors and change detection are
 * handed to a PocketOutlookIdMapper that is created on first use. Items are listed from the native
 * folder's Items collection and wrapped by the nested iterators either as registered data elements
 * or as plain ids. Subclasses supply createDataElementImpl and getItemType, and close is meant as
 * the last call, since it drops the mapper and unregisters the connection from its folder.
 */
package com.calmezo.io.datastore.impl.poom;

import com.jacob.com.ComException;
import com.jacob.com.Dispatch;
import com.calmezo.SyncAnchor;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataSetQuery;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.OperationNotSupportedException;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

/**
 * Base class for connections to different types of folders.
 */
abstract class AbstractFolderConnection implements DataFolderConnection {
    private static final Log LOG = LogManager.getLog("Outlook-AbstractFolderConnection");
    
    private DataFolder dataFolder;
    private PocketOutlookIdMapper idMapper;
    private String remoteDataStoreURI;
    /**
     * Open queries and data elements are kept so that close can shut any the caller left open.
     */
    private Vector openQueries;
    private Vector openDataElements;
    private DEVINFCTTypeElement devinfctTypeElement;

    public AbstractFolderConnection(
        final DataFolder dataFolder
        , final String remoteDataStoreURI
    ) {
        this.dataFolder = dataFolder;
        openDataElements = new Vector();
        openQueries = new Vector();
        this.remoteDataStoreURI = remoteDataStoreURI;
    }

    public void setRemoteContentType(DEVINFCTTypeElement devinfctTypeElement) {
        this.devinfctTypeElement = devinfctTypeElement;
    }

    public DEVINFCTTypeElement getRemoteContentType() {
        return devinfctTypeElement;
    }

    /**
     * Created on first use; if construction fails the I/O error is thrown to the caller, and the
     * next call tries again.
     */
    private synchronized PocketOutlookIdMapper getIdMapper() throws IOException {
        if (idMapper == null) {
            idMapper = new PocketOutlookIdMapper(this, remoteDataStoreURI);
        }
        return idMapper;
    }

    public DataFolder getDataFolder() {
        return dataFolder;
    }

    /**
     * Returns the folder's native application object, which getItemFromID uses to resolve object
     * ids.
     */
    private Object getApplication() {
        return ((PocketOutlookFolder) getDataFolder()).getApplication();
    }

    public String getUsername() {
        return ((PocketOutlookConnection)dataFolder.getDataStoreConnection()).getUsername();
    }

    public final DataElement createDataElement()
    throws IOException {
        return createDataElement((Object)null);
    }

    public final DataElement createDataElement(String localId)
    throws IOException {
        return createDataElement((Object)null);
    }

    /**
     * Single path for creating elements: the subclass builds the element, and it is then recorded
     * as open so that close can reach it later.
     */
    private final DataElement createDataElement(Object nativeItem)
    throws IOException {
        DataElement dataElement = createDataElementImpl(nativeItem);
        register(dataElement);
        return dataElement;
    }

    public abstract DataElement createDataElementImpl(Object nativeItem)
    throws IOException;

    public abstract int getItemType();

    /**
     * Register and unregister are synchronized on the connection, so elements can be added and
     * removed from several threads.
     */
    private synchronized void register(DataElement dataElement) {
        openDataElements.addElement(dataElement);
    }

    public synchronized void unregister(DataElement dataElement) {
        openDataElements.removeElement(dataElement);
    }

    protected synchronized void register(DataSetQuery query) {
        openQueries.addElement(query);
    }

    public synchronized void unregister(DataSetQuery query) {
        openQueries.removeElement(query);
    }

    /**
     * Each call fetches a fresh Items collection from the native folder, and each item is wrapped
     * as a registered data element as the iteration reaches it.
     */
    public DataSetIterator elements()
    throws IOException {
        Dispatch items = Dispatch.get(
            ((PocketOutlookFolder) getDataFolder()).getNativeFolder(), "Items").toDispatch();
        DataSetIterator dataSetIterator
            = new DataElementDataSetIterator(this, items);
        return dataSetIterator;
    }

    public void map(String localId, String remoteId)
    throws IOException {
        getIdMapper().map(localId, remoteId);
    }

    public void removeMap(String localId)
    throws IOException {
        getIdMapper().removeMap(localId);
    }

    public void dropMap()
    throws IOException {
        getIdMapper().dropMap();
    }

    public String getLocalId(String remoteId)
    throws IOException {
        return getIdMapper().getLocalId(remoteId);
    }

    public String getRemoteId(String localId)
    throws IOException {
        String result = getIdMapper().getRemoteId(localId);
        // An empty remote id from the mapper is reported to callers as null.
        if ("".equals(result)) {
            return null;
        }
        
        return result;
    }

    public DataElement getWithRemote(String remoteId)
    throws IOException {
        return get(getLocalId(remoteId));
    }

    /**
     * Accepts ids with or without a leading "./", which is stripped before lookup; for example
     * "./42" is looked up as "42". A COM failure, an unknown id or an item with an empty id all
     * end in InvalidElementIDException.
     */
    public DataElement get(String localId)
    throws InvalidElementIDException, IOException {
        
        if (localId == null) {
            throw new InvalidElementIDException();
        }
        
        Object item = null;   
        
        try {
        	String tmpLocalId = localId;
        	if (localId.startsWith("./")) {
        		tmpLocalId = localId.substring(2);
        	}
	        item = getItemFromID(tmpLocalId);
        } catch (com.jacob.com.ComException ce) {
	        throw new InvalidElementIDException("Invalid ID: " + localId);
        }
        
        // The item found must carry a non-empty id before it is wrapped.
        String entryID = AbstractItem.getId((Dispatch) item);

        if (entryID == null || entryID.length() == 0) {
            throw new InvalidElementIDException("Couldn't find " + localId);
        }

        return createDataElement(item);
    }

    /**
     * Deletes the native item found for the id after stripping any "./", then releases its COM
     * reference; COM errors are rethrown as IOException.
     */
    public void remove(String localId, boolean isHardDelete)
    throws InvalidElementIDException, IOException {
        if (localId == null) {
            throw new InvalidElementIDException();
        }

        String tmpLocalId = localId;
    	if (localId.startsWith("./")) {
    		tmpLocalId = localId.substring(2);
    	}
        
        try {
	        Dispatch item = getItemFromID(tmpLocalId);
	
	        String entryID = AbstractItem.getId(item);
	
	        if (entryID == null) {
	            throw new InvalidElementIDException(localId);
	        }
	       	Dispatch.call(item, "Delete");
	        item.release();
	        item = null;
        } catch (com.jacob.com.ComException ce) {
	        throw new IOException(ce.getMessage());
        }
        
        if (isHardDelete) {
	        try {
	            remove(localId, false);
	        } catch (IOException ioe) {
	        }
        }

    }

    public void archiveElement(String localId)
    throws InvalidElementIDException, IOException {
        throw new OperationNotSupportedException(
            "See DataFolder.supportArchive()");
    }

    /**
     * Gives the mapper the new anchor, then passes it every current element through saveIds.
     */
    public void setLastSyncAnchor(SyncAnchor anchor)
    throws IOException {
        getIdMapper().setLastSyncAnchor(anchor);
        getIdMapper().saveIds(elements());
    }

    public com.calmezo.SyncAnchor getLastSyncAnchor()
    throws java.io.IOException {
        return getIdMapper().getLastSyncAnchor();
    }

    public com.calmezo.io.datastore.DataSetIterator getChanged(final com.calmezo.SyncAnchor from, final com.calmezo.SyncAnchor until)
    throws java.io.IOException {
        
        // The mapper compares all current elements and returns the changed ones as a set. The
        // returned iterator walks that set, and its close does nothing.
        Set changed = getIdMapper().getChanged(elements());

        final Iterator i = changed.iterator();
        return new DataSetIterator() {
            public Object next() throws IOException {
                return (DataElement)i.next();
            }
            public boolean hasNext() throws IOException {
                return i.hasNext();
            }
            public void close() {
            }
        };
    }

    public com.calmezo.io.datastore.DataSetIterator getAdded(final com.calmezo.SyncAnchor from, final com.calmezo.SyncAnchor until)
    throws java.io.IOException {
        
        // Added elements are found the same way as changed ones, from the full current element
        // set.
        Set added = getIdMapper().getAdded(elements());
        
        final Iterator i = added.iterator();
        return new DataSetIterator() {
            public Object next() throws IOException {
                return (DataElement)i.next();
            }
            public boolean hasNext() throws IOException {
                return i.hasNext();
            }
            public void close() {
            }
        };
    }

    public com.calmezo.io.datastore.DataSetIterator getDeletedIds(final com.calmezo.SyncAnchor from, final com.calmezo.SyncAnchor until)
    throws java.io.IOException {
        // Deleted ids are worked out from the ids present now, which are passed as a string array,
        // and are handed back through an array iterator.
        return new ArrayDataSetIterator(getIdMapper().getDeleted(getCurrentIds()));
    }

    /**
     * Collects the id of every item into an array, so an empty folder gives an empty array. The
     * Items collection is released and the iterator closed in finally, even if reading an id
     * fails.
     */
    private synchronized String[] getCurrentIds()
    throws IOException {
        Dispatch items = Dispatch.get(
            ((PocketOutlookFolder) getDataFolder()).getNativeFolder(), "Items").toDispatch();
        DataSetIterator dataSetIterator
            = new IdDataSetIterator(this, items);
        List list = new ArrayList();
        try {
            while (dataSetIterator.hasNext()) {
                Object object = dataSetIterator.next();
                list.add(object);
            }
        } finally {
            items.release();
            dataSetIterator.close();
        }
        String[] result = new String[list.size()];
        list.toArray(result);
        
        return result;
    }

    public void clearTransactions()
    throws IOException {
    }

    public void clearChanged(Enumeration idList)
    throws IOException {
    }

    public void clearAdded(Enumeration idList)
    throws IOException {
    }

    public void clearDeleted()
    throws IOException {
    }

    public void clearDeleted(Enumeration idList)
    throws IOException {
    }

    public void clearDeleted(Enumeration idList, boolean deleteFlag)
    throws IOException {
    }

    public void close() {
        
        // The mapper is closed and dropped first; if its close throws, the error is printed and
        // the field is kept.
        if (idMapper != null) {
	        try {
	            idMapper.close();
	        	idMapper = null;
	        } catch (IOException ioe) {
	            ioe.printStackTrace();
	        }
        }
        
        // Elements are always taken from index 0 until the list is empty, so the loop ends only if
        // each element's close removes it from the list through unregister.
        while (!openDataElements.isEmpty()) {
            DataElement dataElement
                 = (DataElement) openDataElements.elementAt(0);
            dataElement.close();
        }
        // Queries are closed the same way; an I/O error from a query is only logged, and only at
        // debug level.
        while (!openQueries.isEmpty()) {
            DataSetQuery dataSetQuery
                 = (DataSetQuery) openQueries.elementAt(0);
            try {
                dataSetQuery.close();
            } catch (IOException ioe) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(ioe.toString(), ioe);
                }
            }
        }
        ((PocketOutlookFolder)dataFolder).unregister(this);
    }

    /**
     * The base connection supports no queries; subclasses override this to offer them.
     */
    public DataSetQuery createDataSetQuery(final Class queryClass)
    throws java.io.IOException {
        throw new com.calmezo.io.datastore.OperationNotSupportedException(
            "Interface does not support createDataSetQuery");
    }

    /**
     * Resolves an object id through the application's GetItemFromOid call. A COM failure is
     * swallowed and reported as InvalidElementIDException, the same as a null result, and a
     * missing application object throws IllegalArgumentException.
     */
    private Dispatch getItemFromID(String localId)
    throws DataFolderException, InvalidElementIDException {
        if (getApplication() == null) {
            throw new IllegalArgumentException();
        }
        Dispatch item = null;
        try {
            item = Dispatch.call(getApplication(), "GetItemFromOid", localId).toDispatch();
        } catch (com.jacob.com.ComException ce) {}
        if (item == null) {
            throw new InvalidElementIDException("Couldn't find " + localId);
        }

        return item;
    }

    protected int getFolderType() {
        return ((PocketOutlookFolder) getDataFolder()).getFolderType();
    }

    /**
     * Iterates the folder items and yields only their ids; each native item is released right
     * after its id is read.
     */
    private class IdDataSetIterator
            extends ItemSetDataSetIterator
            implements DataSetIterator {

        private final AbstractFolderConnection dataFolderConnection;

        public IdDataSetIterator(
            final AbstractFolderConnection dataFolderConnection,
            Object items)
                throws DataFolderException {

            super(items);
            this.dataFolderConnection = dataFolderConnection;
            this.getFirst = true;
        }

        public Object bind(final Object item)
        throws DataFolderException {
            String id = AbstractItem.getId((Dispatch) item);
            ((Dispatch) item).release();
            return id;
        }

        public void close() {
            closed = true;
        }
    }

    /**
     * Iterates the folder items and yields registered data elements. An IOException from element
     * creation is rewrapped as DataFolderException, the only checked exception bind declares.
     */
    private static class DataElementDataSetIterator
            extends ItemSetDataSetIterator {

        private final AbstractFolderConnection dataFolderConnection;

        public DataElementDataSetIterator(
            final AbstractFolderConnection dataFolderConnection,
            Object items)
                throws DataFolderException {

            super(items);
            this.dataFolderConnection = dataFolderConnection;
            this.getFirst = true;
        }

        public Object bind(final Object nativeItem)
        throws DataFolderException {
            AbstractItem outlookItem = null;
            try {
                outlookItem
                    = (AbstractItem)dataFolderConnection.createDataElement(nativeItem);
                return outlookItem;
            } catch (IOException ioe) {
                throw new DataFolderException(ioe.getMessage());
            }
        }

        public void close() {
            closed = true;
        }
    }

    /**
     * Walks a fixed array in order; there is nothing to release, so close is empty.
     */
    private static class ArrayDataSetIterator
            implements DataSetIterator {
        private Iterator i;

        public ArrayDataSetIterator(Object[] array) {
            i = Arrays.asList(array).iterator();
        }
        public Object next()
        throws IOException {
            return i.next();
        }
        public boolean hasNext()
        throws IOException {
            return i.hasNext();
        }
        public void close() {}
    }

}
