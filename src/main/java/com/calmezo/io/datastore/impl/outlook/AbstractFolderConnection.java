/*
 * Base class for a connection to one Outlook folder, driven through JACOB COM Dispatch calls. It
 * fetches items by entry id, wraps them as DataElements and records every element and query it
 * hands out, so that close can close each of them. Id maps and sync anchors go to an
 * OutlookIdMapper that is created on first use. Added and deleted items are found by comparing the
 * folder's current entry ids with the snapshot the mapper saved at the last anchor. Changed items
 * are picked by their timestamps. Subclasses supply the item class to accept and the way to wrap a
 * native item.
 */
package com.calmezo.io.datastore.impl.outlook;

import com.jacob.com.ComException;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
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
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

abstract class AbstractFolderConnection implements DataFolderConnection {

	/**
	 * Used only by close, to report failures while closing the mapper or open queries.
	 */
	private static final Log LOG = LogManager.getLog("Outlook-AbstractFolderConnection"); //$NON-NLS-1$
	private DataFolder dataFolder;
	private OutlookIdMapper idMapper;
	/**
	 * DataElements handed out and not yet closed; each one is added when created and removed by
	 * its own unregister callback.
	 */
	private Vector openDataElements;
	private String remoteDataStoreURI;
	/**
	 * Cached entry ids of the folder's items of this class; null means they must be read from
	 * Outlook again.
	 */
	private String[] currentIds;
	/**
	 * Queries registered by subclasses and not yet closed; close drains this list.
	 */
	private Vector openQueries;
	private DEVINFCTTypeElement devinfctTypeElement;
	/**
	 * @param dataFolder The DataFolder we are connecting to.
	 * @param remoteDataStoreURI The URI of the remote data store.
	 */
	public AbstractFolderConnection(DataFolder dataFolder, String remoteDataStoreURI) {
		this.dataFolder = dataFolder;
		openDataElements = new Vector();
		openQueries = new Vector();
		this.remoteDataStoreURI = remoteDataStoreURI;
	}
	
	/**
	 * @param devinfctTypeElement The DevInf describing the foreign connection.
	 */
	public void setRemoteContentType(DEVINFCTTypeElement devinfctTypeElement) {
		this.devinfctTypeElement = devinfctTypeElement;
	}
	
	/**
	 * @return The DevInf describing the foreign connection.
	 */
	public DEVINFCTTypeElement getRemoteContentType() {
		return devinfctTypeElement;
	}
	
	/**
	 * Created on first use; if construction fails the I/O error is thrown to the caller, and the
	 * next call tries again.
	 */
	private synchronized OutlookIdMapper getIdMapper() throws IOException {
		if(idMapper==null){
			idMapper = new OutlookIdMapper(this, remoteDataStoreURI);
		}
		return idMapper;
	}
	
	/**
	 * @return The DataFolder we are connecting to.
	 */
	public DataFolder getDataFolder() {
		return dataFolder;
	}
	
	/**
	 * @return The Outlook 'Namespace' object.
	 */
	private Object getNameSpace() {
		// Assumes the folder is an OutlookFolder; any other DataFolder causes a
		// ClassCastException.
		return ((OutlookFolder)getDataFolder()).getNameSpace();
	}
	
	/**
	 * @return The Outlook username.
	 */
	public String getUsername(){
		return ((OutlookConnection)dataFolder.getDataStoreConnection()).getUsername();
	}
	/**
	 * Create a new DataElement for this connection.
	 */
	public final DataElement createDataElement() throws IOException {
		return createDataElement((Object)null);
	}
	/**
	 * Create a new DataElement for this connection.
	 */
	public final DataElement createDataElement(String localId) throws IOException {
		// Passes a null native item just as the no-argument form does, so the new element is blank
		// and not tied to the item named by localId.
		return createDataElement((Object)null);
	}
	/**
	 * Every element, blank or wrapping an item, goes through register, so close can find and close
	 * it.
	 */
	private final DataElement createDataElement(Object nativeItem) throws IOException {
		DataElement dataElement = createDataElementImpl(nativeItem);
		register(dataElement);
		return dataElement;
	}
	/**
	 * Gets the COM item, or null for a new blank item; DataElementDataSetIterator casts the result
	 * to AbstractOutlookItem.
	 */
	public abstract DataElement createDataElementImpl(Object nativeItem) throws IOException;
	/**
	 * @return The Outlook item class of the items in the folder.
	 */
	public abstract int getObjectClass();
	
	private synchronized void register(DataElement dataElement){
		openDataElements.addElement(dataElement);
	}
	/**
	 * Callback by DataElements to confirm they have been closed.
	 * @param dataElement
	 */
	public synchronized void unregister(DataElement dataElement){
		openDataElements.removeElement(dataElement);
	}
	
	protected synchronized void register(DataSetQuery query){
		openQueries.addElement(query);
	}
	
	/**
	 * Callback by DataSetQueries to confirm they have been closed.
	 * @param query
	 */
	public synchronized void unregister(DataSetQuery query){
		openQueries.removeElement(query);
	}
	
	/**
	 * Iterate over DataElements in this DataFolder
	 */
	public DataSetIterator elements() throws IOException {
		return new DataElementDataSetIterator(
				this, 
				new DispatchCollectionIterator(
						((OutlookFolder)getDataFolder()).getNativeFolder(), 
						"Items")); //$NON-NLS-1$
	}

	public void map(String localId, String remoteId) throws IOException {
		getIdMapper().map(localId, remoteId);
	}
	
	public void removeMap(String localId) throws IOException {
		getIdMapper().removeMap(localId);
	}
	
	public void dropMap() throws IOException {
		getIdMapper().dropMap();		
	}
	
	public String getLocalId(String remoteId) throws IOException {
		return getIdMapper().getLocalId(remoteId);
	}

	/**
	 * The mapper reports "no mapping" as an empty string, and callers here get null for it.
	 */
	public String getRemoteId(String localId) throws IOException {
		String id = getIdMapper().getRemoteId(localId);
		if("".equals(id)) { //$NON-NLS-1$
			return null;
		}
		return id;
	}
	
	public DataElement getWithRemote(String remoteId) throws IOException {
		return get(getLocalId(remoteId));
	}
	
	/**
	 * Resolves the id through Outlook. A leading "./" is dropped, so "./00AB" is looked up as
	 * "00AB". A null id, an unknown id or an item with an empty entry id all give
	 * InvalidElementIDException. The element returned is registered.
	 */
	public DataElement get(String localId) throws InvalidElementIDException, IOException {
		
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
			
		} catch (ComException ce) {
			throw new InvalidElementIDException(
					(new StringBuffer())
						.append("Invalid ID: ") //$NON-NLS-1$
						.append(localId)
						.toString()
					);
		}
		String entryID = AbstractOutlookItem.getId((Dispatch)item);
		if (entryID == null || entryID.length()==0) {
			throw new InvalidElementIDException(
					(new StringBuffer())
						.append("Couldn't find ") //$NON-NLS-1$
						.append(localId)
						.toString()
					);
		}
		return createDataElement(item);
	}

	/**
	 * Clears the cached id list first, so the next getAdded or getDeletedIds reads the folder
	 * again after the delete.
	 */
	public void remove(String localId, boolean isHardDelete) throws InvalidElementIDException,
			IOException {
		clearCurrentIds();
		if (localId == null) {
			throw new InvalidElementIDException();
		}
		
		String tmpLocalId = localId;
		if (localId.startsWith("./")) {
			tmpLocalId = localId.substring(2);
		}
		
		try {
			Dispatch item = getItemFromID(tmpLocalId);
			String entryID = AbstractOutlookItem.getId(item);
			if (entryID == null) {
				throw new InvalidElementIDException(localId);
			}
			Dispatch.call(item, "Delete"); //$NON-NLS-1$
			item.release();
			item = null;
		} catch (ComException ce) {
			throw new IOException(ce.getMessage());
		}
		// A hard delete calls a second soft remove with the same id; an IOException from that
		// second call is ignored.
		if (isHardDelete) {
			try {
				remove(localId, false);
			} catch (IOException e) {
				
			}
		}
	}

	public void archiveElement(String localId) throws InvalidElementIDException,
			IOException {
		throw new OperationNotSupportedException("See DataFolder.supportArchive()"); //$NON-NLS-1$
	}

	/**
	 * The mapper stores the anchor, then saves a freshly read id list; that snapshot is what
	 * getAdded and getDeletedIds compare against later.
	 */
	public void setLastSyncAnchor(SyncAnchor anchor) throws IOException {
		getIdMapper().setLastSyncAnchor(anchor);
		getIdMapper().saveIds(getCurrentIds(true));
	}

	public SyncAnchor getLastSyncAnchor() throws IOException {
		return getIdMapper().getLastSyncAnchor();
	}

	public DataSetIterator getChanged(SyncAnchor from, SyncAnchor until)
			throws IOException {
		return new ChangedDataElementDataSetIterator(this, from, until);
	}

	/**
	 * from and until are not used; the mapper reports the added ids by comparing the cached
	 * current ids with its saved snapshot. Each next() opens and registers a DataElement, which
	 * the caller must close.
	 */
	public DataSetIterator getAdded(SyncAnchor from, SyncAnchor until)
			throws IOException {
		final String[] addedIds = getIdMapper().getAdded(getCurrentIds(false));
		final Iterator i = Arrays.asList(addedIds)
			.iterator();
		
		return new DataSetIterator(){
			public Object next() throws IOException {
				return get((String)i.next());
			}

			public boolean hasNext() throws IOException {
				return i.hasNext();
			}

			public void close() {
			}
			
		};
	}

	/**
	 * Holds ids only, taken from the mapper's comparison with the cached id list; no items are
	 * opened.
	 */
	public DataSetIterator getDeletedIds(SyncAnchor from, SyncAnchor until)
			throws IOException {
		return new ArrayDataSetIterator(getIdMapper().getDeleted(getCurrentIds(false)));
	}
	
	public synchronized void clearCurrentIds(){
		currentIds = null;
	}
	/**
	 * Reads the folder only when there is no cache or a fresh list is forced. Otherwise it returns
	 * the cached array, which can be out of date until clearCurrentIds or remove clears it.
	 */
	private synchronized String[] getCurrentIds(boolean forceFresh) throws IOException{
		if(currentIds ==null || forceFresh){	
			DispatchCollectionIterator iterator = new DispatchCollectionIterator(
				((OutlookFolder)getDataFolder()).getNativeFolder(),
				"Items"
			);
			DataSetIterator dataSetIterator = new IdDataSetIterator(this, iterator);
			List list = new ArrayList();
			try{
				while(dataSetIterator.hasNext()){
					list.add(dataSetIterator.next());
				}
			}finally{
				// Closed in finally, so a COM failure part way through still releases the
				// collection iterator.
				dataSetIterator.close();
			}
			currentIds = new String[list.size()];
			list.toArray(currentIds);
		}
		return currentIds;
	}
	
	/* (non-Javadoc)
	 * @see com.calmezo.io.datastore.DataFolderConnection#clearTransactions()
	 */
	public void clearTransactions() throws IOException {
		// unsupported
	}
	
	/* (non-Javadoc)
	 * @see com.calmezo.io.datastore.DataFolderConnection#clearChanged(java.util.Enumeration)
	 */
	public void clearChanged(Enumeration idList) throws IOException {
		// unsupported
	}
	
	/* (non-Javadoc)
	 * @see com.calmezo.io.datastore.DataFolderConnection#clearAdded(java.util.Enumeration)
	 */
	public void clearAdded(Enumeration idList) throws IOException {
		// unsupported
	}
	
	/* (non-Javadoc)
	 * @see com.calmezo.io.datastore.DataFolderConnection#clearDeleted()
	 */
	public void clearDeleted() throws IOException {
		// unsupported
	}
	
	/**
	 * @see com.calmezo.io.datastore.DataFolderConnection#clearDeleted(java.util.Enumeration)
	 */
	public void clearDeleted(Enumeration idList) throws IOException {
		// unsupported
	}
	
	/**
	 * @see com.calmezo.io.datastore.DataFolderConnection#clearDeleted(java.util.Enumeration,
	 *      boolean)
	 */
	public void clearDeleted(Enumeration idList, boolean deleteFlag) throws IOException {
		// unsupported
	}
	
	/**
	 * Does not throw. Mapper errors are logged and the mapper is dropped, so a later call to
	 * getIdMapper creates a new one. The folder is told last that this connection is gone.
	 */
	public void close() {
		if(idMapper!=null){
			try {
				idMapper.close();
			} catch (IOException e) {
				LOG.error("Failed to close idMapper", e); //$NON-NLS-1$
			}finally{
				idMapper = null;
			}
		}
		// Always takes index 0 and relies on each close calling unregister to remove it; an
		// element that does not unregister would keep this loop running.
		while(!openDataElements.isEmpty()){
			DataElement dataElement = (DataElement) openDataElements.elementAt(0);
			// Closing adjusts the Vector's contents.
			dataElement.close();
		}
		while(!openQueries.isEmpty()){
			// A query whose close throws is only logged at debug level; the loop then goes on to
			// elementAt(0) again.
			DataSetQuery dataSetQuery = (DataSetQuery) openQueries.elementAt(0);
			try {
				dataSetQuery.close();
			} catch (IOException e) {
				if(LOG.isDebugEnabled()){    
					LOG.debug(e.toString(),e);
				}
			}
		}
		((OutlookFolder)dataFolder).unregister(this);
	}
	
	/**
	 * @see com.calmezo.io.datastore.DataFolderConnection#createDataSetQuery(java.lang.Class)
	 */
	public DataSetQuery createDataSetQuery(Class queryClass) throws IOException {
		throw new OperationNotSupportedException("Interface does not support createDataSetQuery"); //$NON-NLS-1$
	}

	/**
	 * 
	 * @return The Outlook item with the given entry id.
	 */
	private Dispatch getItemFromID(String localId)
			throws DataFolderException, InvalidElementIDException {

		// Looks up by entry id within the folder's own store (its StoreID), so ids are resolved in
		// the store this folder belongs to.
		if (getNameSpace() == null) {
			throw new IllegalArgumentException();
		}
		  Dispatch item = null;
		try {
			Variant storeID = Dispatch.get(((OutlookFolder)getDataFolder())
				.getNativeFolder(), 
					"StoreID");
			
			item = Dispatch.call(getNameSpace(), "GetItemFromID",
					localId, storeID).toDispatch();
			
			// make sure the item's properties can actually be read
			Variant classType = Dispatch.get(item, "Class"); //$NON-NLS-1$
			if (classType == null) {
				// an item without a readable class is treated as an invalid id
				item = null;
			}
		} catch (ComException ce) { 
			
		}

		if (item == null) {
			throw new InvalidElementIDException(
					(new StringBuffer())
					.append("Couldn't find ") //$NON-NLS-1$
					.append(localId)
					.toString()
			);
		}
		return item;
	}
	
	protected int getFolderType() {
		return ((OutlookFolder) getDataFolder()).getFolderType();
	}


	/**
	 * Turns the folder's items into a list of entry ids, used by getCurrentIds.
	 */
	private class IdDataSetIterator extends ItemSetDataSetIterator implements DataSetIterator{
		
		private final AbstractFolderConnection dataStoreConnection;
		
		public IdDataSetIterator(AbstractFolderConnection dataStoreConnection, DispatchCollectionIterator iterator) throws DataFolderException {
			super(iterator);
			this.dataStoreConnection = dataStoreConnection;
		}

		/**
		 * Keeps only items whose Outlook Class equals getObjectClass, so items of any other class
		 * in the folder are left out of the id list.
		 */
		public boolean match(Dispatch item) {
			boolean found = false;
			
			Variant classType = Dispatch.get(item, "Class"); //$NON-NLS-1$
			if (classType.toInt() == dataStoreConnection.getObjectClass()) {
				next = item;
				found = true;
			}
			return found;
		}
		/**
		 * Releases the COM item once its id has been read, so the cached id list holds no native
		 * references.
		 */
		public Object bind(Object item) throws DataFolderException {
			String id = AbstractOutlookItem.getId((Dispatch)item);
			((Dispatch)item).release();
			return id;
		}
	}
	
	/**
	 * Picks items modified within the sync range, leaving out items created within it.
	 */
	private static class ChangedDataElementDataSetIterator extends DataElementDataSetIterator {
		
		private SyncAnchor from;
		private SyncAnchor until;

		/**
		 * Uses the constructor without an iterator and sets the collection iterator itself
		 * afterwards.
		 */
		public ChangedDataElementDataSetIterator(AbstractFolderConnection dataFolderConnection, SyncAnchor from, SyncAnchor until) throws DataFolderException {
			super(dataFolderConnection);
			this.from = from;
			this.until = until;
			iterator = new DispatchCollectionIterator(
				((OutlookFolder) dataFolderConnection.getDataFolder()).getNativeFolder(),
				"Items" //$NON-NLS-1$
			);
		}

		public boolean match(Dispatch item) {
			
			double lastModificationTime = Dispatch.get(
				item, 
					"LastModificationTime"//$NON-NLS-1$
				).toDate();
			double creationTime = Dispatch.get(
				item, 
					"CreationTime"//$NON-NLS-1$
				).toDate();
			
			Date dtFrom = null;
			if(from!=null){
				dtFrom = new Date(from
					.getTime());
			}
			
			// An until anchor that is null or has time 0 or less means "now".
			Date dtUntil = new Date();
			if(until!=null && until.getTime()>0){
				dtUntil = new Date(until
					.getTime());
			}
			
			Date dtCreationTime = new Date(AbstractOutlookItem.variantTimeToLong(creationTime));
			Date dtLastModificationTime = new Date(AbstractOutlookItem.variantTimeToLong(lastModificationTime));
			
			// Comparisons are strict. With from 10:00 and until 12:00, an item created 09:00 and
			// modified 11:00 matches. An item created 10:30 and modified 11:00 does not, since it
			// counts as added.
			if(dtFrom!=null){
				return (
					// items created within the range are not reported as changed
					dtLastModificationTime.before(dtUntil) && 
					dtLastModificationTime.after(dtFrom) &&
					(
						dtCreationTime.before(dtFrom) || 
						dtCreationTime.after(dtUntil)
					)
				);
			}
			// Without a from anchor, an item matches only if it was modified before until and its
			// modification time is earlier than its creation time.
			return (
				dtLastModificationTime.before(dtUntil) &&
				dtLastModificationTime.before(dtCreationTime)
			);
		}
	}
	
	/**
	 * Wraps every item in the collection as a registered DataElement; match accepts all items,
	 * whatever their class.
	 */
	private static class DataElementDataSetIterator extends ItemSetDataSetIterator {
		
		protected final AbstractFolderConnection dataFolderConnection;
		
		public DataElementDataSetIterator(AbstractFolderConnection dataFolderConnection) {
			this.dataFolderConnection = dataFolderConnection;
		}
		
		public DataElementDataSetIterator(AbstractFolderConnection dataFolderConnection, DispatchCollectionIterator iterator) throws DataFolderException {
			super(iterator);
			this.dataFolderConnection = dataFolderConnection;
		}

		public boolean match(Dispatch item) {
			return true;
		}

		/**
		 * I/O failures are rethrown as DataFolderException with the same message.
		 */
		public Object bind(Object nativeItem) throws DataFolderException {
			AbstractOutlookItem outlookItem = null;
			try{
				outlookItem = (AbstractOutlookItem)dataFolderConnection.createDataElement(nativeItem);
				return outlookItem;
			}catch(IOException ioe){
				throw new DataFolderException(ioe.getMessage());
			}
		}
	}
	/**
	 * Iterates a fixed array of ids; close has nothing to release.
	 */
	private static class ArrayDataSetIterator implements DataSetIterator{
		private Iterator i;
		
		public ArrayDataSetIterator(Object[] array){
			i = Arrays.asList(array)
				.iterator();
		}
		public Object next() throws IOException {
			return i.next();
		}
		public boolean hasNext() throws IOException {
			return i.hasNext();
		}
		public void close() {
		}
	}
}
