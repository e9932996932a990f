package com.calmezo.io.datastore.impl.poom;

import com.calmezo.SyncAnchor;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulates a mapping between POOM ids and DSO ids.
 * 
 * Based upon a local file cache.
 */
public class PocketOutlookIdMapper {

	private static final Log LOG = LogManager.getLog("PocketOutlookIdMapper");

	/**
	 * The default filename used to save the ID mappings in.
	 */
	private static final String MAPFILENAME = "map.ser";

	/**
	 * The default filename used to save the ID set in.
	 */
	private static final String IDFILENAME = "ids.ser";

	/**
	 * The default filename used to save the synchronisation anchor in.
	 */
	private static final String ANCHORFILENAME = "anchor.ser";

	/**
	 * Timestamp of last the written map cache file.
	 *
	 * VM-global. Of course this assumes that we only have one user.
	 * If we have multiple users in one VM this potentially fails.
	 */
	private static long lastModified;

	/**
	 * Last map (cache) file that has been written.
	 *
	 * For an explanation on VM-global usage please see the
	 * lastModified comment.
	 */
	private static Map lastMap;

	/**
	 * Size of last written map cache file.
	 *
	 * For an explanation on VM-global usage please see the
	 * lastModified comment.
	 */
	private static long lastSize;

	/**
	 * Folder of the last written map cache file.
	 */
	private static String lastFolder;

	/**
	 * Mappings between local data element ids and the ones used by POISE.
	 */
	private Map localToRemote;

	/**
	 * Mapping between remote data element ids and the ones used by CalmeZo.
	 * This is the reverse of localToRemote. This is lazily initialized.
	 */
	private Map remoteToLocal;

	private Set ids;

	/**
	 * The sync anchor.
	 */
	private SyncAnchor syncAnchor;

	/**
	 * The base path/folder we will map ids to.
	 *
	 * The base folder will look like this:
	 * $HOME/.calmezo/poomIdMapper/user/profile/folderPath.../remoteDataStoreURI/
	 * 
	 * It must always include a trailing slash.
	 */
	private String baseFolder;

	/**
	 * If this is true the SyncAnchor has been modified, and
	 * should be saved by close().
	 */
	private boolean modifiedSyncAnchor;

	/**
	 * If this is true the map has been modified, and
	 * should be saved by close().
	 */
	private boolean modifiedMap;

	/**
	 * If true the syncAnchor variable has been valid anchor, or it has been
	 * checked whether there is a syncAnchor file to read.
	 * If false, it will be checked if there is a sync anchor file to read.
	 */
	private boolean loadedSyncAnchor;

	/**
	 * If true the map has been opened or created and the variable map is valid.
	 * If false, the mapping may not be valid and the map file needs to be
	 * opened.
	 */
	private boolean loadedMap;

	private boolean loadedIds;

	/**
	 * Debug counter of unbalanced instantiation and dispose
	 * of DataFolderConnections.
	 */
	private static volatile int counter;
	
	/**
	 * If set this is a throwable object used to create a stack trace of who
	 * had created this object and failed to properly dispose of it.
	 */
	private static Throwable lastOpen;

	/**
	 * Creates a new map.
	 *
	 * @param connection
	 *   The DataFolderConnection.
	 *
	 * @param remoteDataStoreURI
	 *
	 * @throws IOException
	 *   If the mapping can't be loaded.
	 */
	public PocketOutlookIdMapper(AbstractFolderConnection connection,
				String remoteDataStoreURI)
	throws IOException,
	FileNotFoundException {		
		// Debug builds only: a second construction before the earlier mapper's close() logs the
		// stack captured at that construction, then restarts the count.
		if (LOG.isDebugEnabled()) {
			if (counter > 0) {
				LOG.error("Unbalanced new PocketOutlookIdMapper", lastOpen);
				counter = 0;
			}
			counter++;
			lastOpen = new Throwable();
		}

		String user;
		// Need to determine username for local storage folder on the file system.
		user = ((PocketOutlookConnection) connection.getDataFolder().getDataStoreConnection()).getUsername();
		// A null username still yields a stable storage folder under a fixed name.
		if (user == null)
			user = "unauthenticated";
		// Example: user "bob", profile null, folder path {"Inbox"}, URI "x" gives
		// $HOME/.calmezo/poomIdMapper/abob/aunknown_profile/aInbox/ax/
		baseFolder = constructBaseFolder(user, connection, remoteDataStoreURI);
		// Ensure folder is created:
		new File(baseFolder).mkdirs();
	}

	/**
	 * Always ends in '/', because the file names are appended directly to the result.
	 */
	private static String constructBaseFolder(String user,
				AbstractFolderConnection connection,
				String remoteDataStoreURI)
	throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append(System.getProperty("user.home"));
		sb.append("/.");
		sb.append("calmezo");
		sb.append("/poomIdMapper/");
		sb.append(toDirName(user));
		sb.append('/');

		String profile = ((PocketOutlookConnection) connection.getDataFolder().getDataStoreConnection()).getProfile();
		if (profile == null)
			profile = "unknown_profile";
		sb.append(toDirName(profile));

		// Each folder path element becomes its own directory level, so different folders never
		// share map files.
		String[] folderPath = ((PocketOutlookFolder) connection.getDataFolder()).getFullName();
		for (int i = 0; i < folderPath.length; i++) {
			sb.append('/');
			sb.append(toDirName(folderPath[i]));
		}
		sb.append('/');
		sb.append(toDirName(remoteDataStoreURI));
		sb.append('/');
		return sb.toString();
	}

	/**
	 * Leaves localToRemote non-null. IOExceptions other than a missing file propagate.
	 */
	private void loadMap()
	throws IOException {
		// May adopt the map this VM last wrote, which avoids deserialising the file again.
		checkCache();

		if (localToRemote == null) {
			ObjectInputStream in = null;

			// try open file and load map. If the file is missing or its
			// content can't be resolved, create an empty map.
			try {
				in = new ObjectInputStream(
					new FileInputStream(baseFolder + MAPFILENAME));
				// The cast expects a Map, the same object close() writes with writeObject.
				localToRemote = (Map) in.readObject();
				loadedMap = true;
			}
			catch (FileNotFoundException fnfe) {
				if (LOG.isInfoEnabled())
					LOG.info("Map file not found: " + baseFolder + MAPFILENAME);
				// A missing file is a first run, so an empty mapping is valid.
				localToRemote = new HashMap();
				loadedMap = true;
			}
			catch (ClassNotFoundException cnfe) {
				LOG.error("ClassCastException", cnfe);
				localToRemote = new HashMap();
			}
			finally {
				try {
					if (in != null)
						in.close();
				}
				catch (IOException ioe) {};
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Loaded map size: " + localToRemote.size());
		}
	}

	/**
	 * Leaves syncAnchor unchanged when the file is missing or unreadable. IOExceptions such as a
	 * truncated stream propagate.
	 */
	private void loadSyncAnchor()
	throws IOException {
		ObjectInputStream in = null;

		try {
			// Try load the anchor, stored as a UTF string.
			in = new ObjectInputStream(
				new FileInputStream(baseFolder + ANCHORFILENAME));
			// The anchor is stored as one writeUTF string inside an object stream, matching
			// close().
			this.syncAnchor = SyncAnchor.parse(in.readUTF());
			loadedSyncAnchor = true;
		}
		catch (FileNotFoundException fnf) {
			// nothing to do here, anchor will remain null
			loadedSyncAnchor = true;
			if (LOG.isDebugEnabled())
				LOG.debug("Anchor file not found: " + baseFolder + ANCHORFILENAME);
		}
		catch (RuntimeException rte) {
			// A parse failure leaves loadedSyncAnchor false, so the next getLastSyncAnchor() reads
			// the file again.
			LOG.error("RuntimeException", rte);
		}
		finally {
			try {
				if (in != null)
					in.close();
			}
			catch (IOException ioe) {};
		}
	}

	/**
	 * Reuses lastMap only when the file exists, belongs to the folder of the last close() in this
	 * VM, and its timestamp and length both equal the values recorded by that close().
	 */
	private void checkCache() {
		File f = new File(baseFolder + MAPFILENAME);
		// The same class lock as close(), so lastMap, lastModified and lastSize are read as one
		// consistent set.
		synchronized (getClass()) {
			if (!f.exists()
					|| !baseFolder.equals(lastFolder)
					|| f.lastModified() != lastModified
					|| f.length() != lastSize)
				return;
			// The Map instance is copied, so later edits through this mapper do not change
			// lastMap.
			localToRemote = new HashMap(lastMap);
			loadedMap = true;
		}
	}

	/**
	 * s must not be null. The leading "a" keeps the result non-empty, e.g. "" gives "a" and "x/y"
	 * gives "ax_y".
	 */
	private static String toDirName(String s)
	throws IOException {
		// Rejects any name that could climb out of the base folder.
		if (s.indexOf("..") != -1)
			throw new IOException("Illegal Path: " + s);
		s = s.replace('/', '_');
		s = s.replace('\\', '_');
		// Escapes the remaining characters that are special in file names, e.g. "my docs" gives
		// "amy+docs".
		return URLEncoder.encode("a" + s);
	}

	/**
	 * Loops through the DataSetIterator and creates an internal set of ID strings
	 * used to calculate added, deleted and changed DataElements during
	 * synchronization.
	 *
	 * @param iterator
	 *   The DataSetIterator to iterate over.
	 *
	 * @throws IOException
	 *   If the IDs cannot be read or saved.
	 */
	public void saveIds(DataSetIterator iterator)
	throws IOException {
		ObjectOutputStream out = null;

		try {
			// Replaced before writing, so the in-memory set reflects only this iterator.
			this.ids = new HashSet();
			out = new ObjectOutputStream(
				new FileOutputStream(baseFolder + IDFILENAME));

			while (iterator.hasNext()) {
				Id element = new Id((DataElement) iterator.next());
				out.writeUTF(element.getId());
				out.writeLong(element.getChecksum());
				this.ids.add(element);
			}
			// loadIds() reads pairs until it meets this marker.
			out.writeUTF(Id.FINAL_ELEMENT.getId());
			out.writeLong(Id.FINAL_ELEMENT.getChecksum());
			this.loadedIds = true;
		}
		catch (IOException ioe) {
			// delete the sync anchor file to force a slow sync on the next run
			LOG.error("Failed to save ids to " + baseFolder + IDFILENAME +
			" Will try to delete sync anchor to force slow sync...", ioe);
			// With no anchor file, getLastSyncAnchor() returns null on the next run.
			boolean success = new File(baseFolder + ANCHORFILENAME).delete();
			if (success) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Sync anchor successfully deleted.");
				}
			} else {
				LOG.error("Failed to delete sync anchor in file " +
					baseFolder + ANCHORFILENAME);
			}
			throw ioe;
		}
		finally {
			try {
				if (out != null)
					out.close();
			}
			catch (IOException ioe) {};
		}
	}

	/**
	 * Only the id strings, with checksums dropped, for membership tests against current ids.
	 */
	private Set getIdSet() {
		Set idList = new HashSet(this.ids.size());
		Iterator i = this.ids.iterator();
		while (i.hasNext())
			idList.add(((Id) i.next()).getId());
		return idList;
	}

	/**
	 * Determines the added DataElement from the given DataSetIterator.
	 *
	 * @param iterator
	 *   The current DataSetIterator. This is read until its end.
	 *
	 * @return
	 *   A set of DataElements that have been added to the DataElement
	 *   server since that last successful synchronization.
	 *
	 * @throws IOException
	 *   If an IO failure occurs.
	 */
	public Set getAdded(DataSetIterator iterator)
	throws IOException {
		// With no ids file, every element counts as added.
		if (!this.loadedIds)
			loadIds();

		Set set = new HashSet();
		Set oldIds = getIdSet();

		while (iterator.hasNext()) {
			DataElement dataElement = ((DataElement) iterator.next());

			// if id is not present in current ids, it's an added element
			if (!oldIds.contains(dataElement.getId()))
				set.add(dataElement);
		}

		return set;
	}

	/**
	 * Determines the changed DataElements from the DataSetIterators.
	 *
	 * The changed DataElements are determined by using checksuming. The iterator
	 * is read until its end.
	 *
	 * @param iterator
	 *   A iterator list with the old DataElements and the new ones.
	 *
	 * @return
	 *   A set of DataElements that have been changed on the data store since
	 *   the last successful synchronization. Note: Only DataElements that were
	 *   not added since the last synchronization will be returned.
	 *
	 * @throws IOException
	 *   If an IO failure occurs.
	 */
	public Set getChanged(DataSetIterator iterator)
	throws IOException {
		if (!this.loadedIds)
			loadIds();

		Set set = new HashSet();
		Map possibleChangedElements = new HashMap();
		Set oldIds = getIdSet();

		while (iterator.hasNext()) {
			DataElement dataElement = ((DataElement) iterator.next());
			// Only ids already known are candidates. New ids belong to getAdded().
			if (oldIds.contains(dataElement.getId())) {
				set.add(new Id(dataElement));
				possibleChangedElements.put(dataElement.getId(), dataElement);
			}
		}

		// find out changed ids
		set.removeAll(this.ids);

		// retrieve changed DataElements from their ids
		Set changedElements = new HashSet();
		Iterator i = this.ids.iterator();
		while (i.hasNext()) {
			Id id = (Id) i.next();
			Iterator j = set.iterator();
			while (j.hasNext()) {
				Id changedId = (Id) j.next();
				if (id.getId().equals(changedId.getId())) {
					DataElement dataElement = (DataElement) possibleChangedElements.get(changedId.getId());
					// Removing the entry stops the same element from being added twice.
					possibleChangedElements.remove(changedId.getId());
					changedElements.add(dataElement);
					break;
				}
			}
		}

		return changedElements;
	}

	/**
	 * Determines the deleted DataElements from an array with the IDs of the
	 * current DataElements.
	 *
	 * @param currentIds
	 *   An array containing all IDs of the current DataElements.
	 *
	 * @return
	 *   An array with the IDs of the DataElements that have been deleted from
	 *   the data store since the last successful synchronization.
	 *
	 * @throws IOException
	 *   If an IO failure occurs.
	 */
	public String[] getDeleted(String[] currentIds)
	throws IOException {
		if (!this.loadedIds)
			loadIds();

		Set set = new HashSet();

		// put old ids in set
		set.addAll(getIdSet());

		// remove new ids
		set.removeAll(Arrays.asList(currentIds));

		// construct new array
		String[] idArray = new String[set.size()];
		return (String[]) set.toArray(idArray);
	}

	/**
	 * A file cut off before the marker ends in an IOException from readUTF or readLong, and
	 * loadedIds stays false.
	 */
	private void loadIds()
	throws IOException {

		ObjectInputStream in = null;

		try {
			// read IDs from file
			in = new ObjectInputStream(
				new FileInputStream(baseFolder + IDFILENAME));
			this.ids = new HashSet();
			while (true) {
				Id element = new Id(in.readUTF(), in.readLong());
				// Both id "-1" and checksum Long.MAX_VALUE must match. An entry with id "-1" and
				// another checksum is kept as data.
				if (Id.FINAL_ELEMENT.equals(element)) {
					this.loadedIds = true;
					break;
				} else {
					this.ids.add(element);
				}
			}
		}
		catch (FileNotFoundException fnfe) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Ids file not found: " + baseFolder + IDFILENAME);
			}
			this.ids = new HashSet();
			this.loadedIds = true;
		}
		finally {
			try {
				if (in != null)
					in.close();
			}
			catch (IOException ioe) {};
		}
	}

	/**
	 * Maps a local data element id to a data element id in POISE.
	 *
	 * @param localDataElementId
	 *   The local data element id.
	 *
	 * @param remoteDataElementId
	 *   The data element id. May be mapped to another local
	 *   data element id in this mapping.
	 *
	 * @throws IOException
	 *   If the map could not be loaded.
	 */
	public void map(String localDataElementId, String remoteDataElementId)
	throws IOException {
		if (!loadedMap)
			loadMap();
		// Replaces any earlier remote id for this local id.
		localToRemote.put(localDataElementId, remoteDataElementId);
		// Keeps the reverse map in step, but only if it has been built.
		if (remoteToLocal != null)
			remoteToLocal.put(remoteDataElementId, localDataElementId);
	
		modifiedMap = true;
		if (LOG.isDebugEnabled()) {
			LOG.debug("Mapped localID " + localDataElementId + " to "
				+ remoteDataElementId);
			LOG.debug("Map size: " + localToRemote.size());
		}
	}

	/**
	 * Removes the mapping from a local data element id to a data element
	 * id in POISE.
	 *
	 * @param localDataElementId
	 *   The local data element id.
	 *
	 * @throws IOException
	 *   If the map could not be loaded.
	 */
	public void removeMap(String localDataElementId)
	throws IOException {
		if (!loadedMap)
			loadMap();
		String previouslyMappedId = (String) localToRemote
			.remove(localDataElementId);
		// Keeps the reverse map in step, but only if it has been built.
		if (previouslyMappedId != null && remoteToLocal != null)
			remoteToLocal.remove(previouslyMappedId);
	
		modifiedMap = true;
		if (LOG.isDebugEnabled()) {
			LOG.debug("Unmapped localID " + localDataElementId + " from "
				+ previouslyMappedId);
			LOG.debug("Map size: " + localToRemote.size());
		}
	}

	/**
	 * Drops the whole mapping.
	 *
	 * @throws IOException
	 *   If the map could not be loaded.
	 */
	public void dropMap()
	throws IOException {
		// Marks the map as loaded without reading the file, so close() overwrites it with the
		// empty map.
		loadedMap = true;
		localToRemote = new HashMap();
		remoteToLocal = null;
	
		modifiedMap = true;
		if (LOG.isDebugEnabled()) {
			LOG.debug("Dropped map");
			LOG.debug("Map size: " + localToRemote.size());
		}
	}

	/**
	 * Returns a local data element Id, mapped to a given remote data element Id.
	 *
	 * This is the reverse functionality of the map command.
	 *
	 * @param remoteDataElementId
	 *   The id of a remote data element that has already been mapped to
	 *   a local data element Id.
	 *
	 * @return
	 *   The local data element Id or null if this is not found.
	 *
	 * @throws IOException
	 *   If the map could not be loaded.
	 */
	public String getLocalId(String remoteDataElementId)
	throws IOException {
		if (!loadedMap)
			loadMap();
		if (remoteToLocal == null)
			buildRemoteToLocal();
		return (String) remoteToLocal.get(remoteDataElementId);
	}

	/**
	 * Initialises the remoteToLocal map.
	 */
	private void buildRemoteToLocal() {
		// When two local ids share a remote id, the one iterated last wins, and HashMap order is
		// unspecified.
		remoteToLocal = new HashMap(localToRemote.size());

		Iterator localEntries = localToRemote.entrySet().iterator();
		while (localEntries.hasNext()) {
			Map.Entry entry = (Map.Entry) localEntries.next();
			remoteToLocal.put(entry.getValue(), entry.getKey());
		}
	}

	/**
	 * Returns the remote data element Id that the specified local data element
	 * Id has been mapped to.
	 *
	 * @param localDataElementId
	 *   The id of the data element to retrieve the mapped remote data element
	 *   id of.
	 *
	 * @return
	 *   The remote data element Id that the given local data element Id has
	 *   been mapped to, or null if it has not been mapped to anything.
	 *
	 * @throws IOException
	 *   If the map could not be loaded.
	 */
	public String getRemoteId(String localDataElementId)
	throws IOException {
		if (!loadedMap)
			loadMap();
		return (String) localToRemote.get(localDataElementId);
	}

	/**
	 * Saves a new sync anchor.
	 *
	 * Note that this method does not actually write anything into the anchor
	 * file. Instead the information will be written to the hard disk when the
	 * {@link #close() } method is invoked.
	 *
	 * @param syncAnchor
	 *   The sync anchor to save to the anchor file.
	 *
	 * @throws IOException
	 *  If an IO failure occurs.
	 */
	public void setLastSyncAnchor(SyncAnchor syncAnchor)
	throws IOException {
		if (LOG.isDebugEnabled())
			LOG.debug("setLastSyncAnchor("+syncAnchor+")");

		// A null anchor is accepted here, but close() then deletes the anchor file and throws.
		this.syncAnchor = syncAnchor;
		this.loadedSyncAnchor = true;
		this.modifiedSyncAnchor = true;
	}
	
	/**
	 * Retrieves the timestamp of the last successful synchronization from the
	 * anchor file.
	 *
	 * @return
	 *   The timestamp of the last successfull synchronization.
	 *   <code>null</code> if no timestamp was saved or if a failure occurs.
	 *
	 * @throws IOException
	 *   If an IO failure occurs.
	 */
	public SyncAnchor getLastSyncAnchor()
	throws IOException {
		if (!loadedSyncAnchor)
			loadSyncAnchor();
		return this.syncAnchor;
	}

	/**
	 * Closes the map and saves the data.
	 *
	 * @throws IOException
	 *   If the data could not be saved.
	 */
	public void close()
	throws IOException{
		// Pairs with the increment in the constructor.
		if (LOG.isDebugEnabled())
			--counter;

		if (modifiedMap) {
			ObjectOutputStream out = null;
			try {
				out = new ObjectOutputStream(
					new FileOutputStream(baseFolder + MAPFILENAME));
				out.writeObject(localToRemote);
			}
			catch (IOException ioe) {

				// delete the sync anchor file to force a slow sync on the next run
				LOG.error("Failed to save mappings to " + baseFolder + MAPFILENAME +
				" Will try to delete sync anchor to force slow sync...", ioe);
				boolean success = new File(baseFolder + ANCHORFILENAME).delete();
				if (success) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Syncanchor successfully deleted.");
					}
				} else {
					LOG.error("Failed to delete syncanchor in file " +
						baseFolder + ANCHORFILENAME);
				}
				throw ioe;
			}
			finally {
				try {
					if (out != null)
						out.close();
				}
				catch (IOException ioe) {};
			}
			// Records what was just written so checkCache() can reuse the map without reading it
			// back.
			synchronized (getClass()) {
				File f = new File(baseFolder + MAPFILENAME);
				lastMap = new HashMap(localToRemote);
				lastFolder = baseFolder;
				lastModified = f.lastModified();
				lastSize = f.length();
			}
		}
		if (modifiedSyncAnchor) {
			// Deletes any stale anchor so the next run has none, then fails the close.
			if (this.syncAnchor == null) {
				boolean success = new File(
					baseFolder + ANCHORFILENAME).delete();
				if (success) {
					LOG.error("Failed to save 'null' sync anchor in file " +
						baseFolder + ANCHORFILENAME);
				}
				throw new IOException("Failed to write null sync anchor.");
			}
	
			ObjectOutputStream out = null;
			try {
				// Save the anchor as a UTF string.
				out = new ObjectOutputStream(
					new FileOutputStream(baseFolder + ANCHORFILENAME));
				out.writeUTF(this.syncAnchor.toString());
			}
			catch (IOException ioe) {
	
				// delete the sync anchor file to force a slow sync on the next run
				LOG.error("Failed to save synch anchor to " + baseFolder + ANCHORFILENAME +
				" Will try to delete sync anchor to force slow sync...", ioe);
				boolean success = new File(baseFolder + ANCHORFILENAME).delete();
				if (success) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Sync anchor successfully deleted.");
					}
				} else {
					LOG.error("Failed to delete sync anchor in file " +
						baseFolder + ANCHORFILENAME);
				}
				throw ioe;
			}
			finally {
				try {
					if (out != null)
						out.close();
				}
				catch (IOException ioe) {};
			}
		}
		// Reached only when every write succeeded. After a failure the flags stay set and
		// finalize() reports it.
		modifiedMap = false;
		modifiedSyncAnchor = false;
	}

	/**
	 * Only logs, and saves nothing.
	 */
	protected void finalize()
	throws Throwable {
		if (modifiedMap || modifiedSyncAnchor)
			LOG.error("A DataFolderConnection has not been closed. "
				+ "Mapping data was therefore not properly saved.");
		super.finalize();
	}

	/**
	 * An ID of a DataElement.
	 *
	 * This is used to calculate added, deleted and changed data elements
	 * during synchronization.
	 */
	private static class Id {

		private String id;

		private long checksum;

		/**
		 * A last Id used to mark the end of a file.
		 * If a reader wants to read the serialized list of ids,
		 * it either reads the next element, or encounters this one.
		 *
		 * This element must not be passed to an object who then might use this
		 * id for anything other than distinguishing the end-of-id-list
		 * element.
		 *
		 * The proper way to detect whether this is the final element is to
		 * use
		 * <code>element.equals(Id.FINAL_ELEMENT)</code>
		 *
		 * If the final Id is read from serialisation an instance will
		 * be constructed. Compare it to this static instance.
		 */
		public static final Id FINAL_ELEMENT = new Id("-1", Long.MAX_VALUE);

		/**
		 * Creates a new instance of this class.
		 *
		 * @param id
		 *   The string id to be used.
		 *
		 * @param checksum
		 *   The checksum of the data associated with this id.
		 */
		public Id(String id, long checksum) {
			// Rejected so equals() and hashCode() can dereference id without checks.
			if (id == null)
				throw new IllegalArgumentException("id must not be null");
			this.id = id;
			this.checksum = checksum;
		}

		/**
		 * Creates a new instance of this class reading the id and
		 * content of a DataElement.
		 *
		 * @param dataElement
		 *   The DataElement to be used for the constructor.
		 *
		 * @throws IOException
		 *   If an exception occures while reading and calculating the
		 *   checksum of the DataElement.
		 */
		public Id(DataElement dataElement)
		throws IOException {
			this(dataElement.getId(), computeChecksum(dataElement));
		}

		/**
		 * Returns the string id.
		 *
		 * @return
		 *   The string id.
		 */
		public String getId() {
			return this.id;
		}

		/**
		 * Returns the checksum of the data associated with this id.
		 *
		 * @return
		 *   The checksum of the data associated with this id.
		 */
		public long getChecksum() {
				return this.checksum;
		}

		/**
		 * Computes the checksum for the data of the supplied DataElement.
		 *
		 * @return
		 *   A 64 Bit checksum.
		 *
		 * @throws IOException
		 *   If the DataElement can't be read.
		 */
		private static long computeChecksum(DataElement dataElement)
		throws IOException {
			byte[] content = dataElement.getContent();
			// Content length shifted left 4 bits, OR'd with a 31-based hash. Example: bytes {1,2}
			// give h=33, 2<<4=32, and 32|33=33. Empty content gives 0.
			long checksum = content.length << 4;
	
			int i;
			int off = 0;
			int h = 0;
			for (i = 0; i < content.length; i++)
				h = 31 * h + content[off++];
	
			checksum |= h;
			return checksum;
		}

		/**
		 * Uses both fields, consistent with equals().
		 */
		public int hashCode() {
			return this.id.hashCode() ^
				(int)(this.checksum ^ (this.checksum >>> 32));
		}

		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof Id))
				return false;
			Id that = (Id) obj;
			return this.id.equals(that.id) && this.checksum == that.checksum;
		}
	}
}
