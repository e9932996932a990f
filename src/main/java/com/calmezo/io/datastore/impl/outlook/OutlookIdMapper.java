/*
 * Keeps a directory of serialized files for each combination of user, profile, folder path and
 * remote store URI. The files hold a local-to-remote id map, the set of local ids seen at the last
 * sync and a sync anchor, so a sync can find added, deleted and mapped items between runs. Each
 * kind of data is read lazily on first use and changes are held in memory. close writes back the
 * map and anchor only if they changed, while saveIds writes at once. A static cache keeps a copy
 * of the last map written, so a new mapper on the same folder can skip deserializing when the
 * file's timestamp and length are unchanged.
 */
package com.calmezo.io.datastore.impl.outlook;

import com.calmezo.SyncAnchor;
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

public class OutlookIdMapper {

    private final static Log LOG = LogManager.getLog("OutlookIdMapper");
    private final static String MAPFILENAME = "map.ser";
    private final static String IDFILENAME = "ids.ser";
    private final static String ANCHORFILENAME = "anchor.ser";

    /**
     * lastModified, lastMap, lastSize and lastFolder form a single cache entry, written under the
     * class lock in close and read in checkCache, so only the most recently saved folder is
     * cached.
     */
    private static long lastModified;
    private static Map lastMap;
    private static long lastSize;
    private static String lastFolder;

    /**
     * Key is the local id, value the remote id; null until loadMap, checkCache or dropMap fills
     * it.
     */
    private Map localToRemote;
    /**
     * Reverse index built on demand by getLocalId and kept in step by map and removeMap; dropMap
     * resets it to null so it is rebuilt from the new map.
     */
    private Map remoteToLocal;
    /**
     * Local ids recorded by the last saveIds, compared against current ids by getAdded and
     * getDeleted.
     */
    private java.util.Set ids;
    private SyncAnchor syncAnchor;

    private String baseFolder;
    /**
     * The modified flags decide what close writes; the loaded flags stop a later read of a file
     * from replacing changes already held in memory.
     */
    private boolean modifiedSyncAnchor;
    private boolean modifiedMap;
    private boolean loadedSyncAnchor;
    private boolean loadedMap;
    private boolean loadedIds;

    /**
     * Maps a base folder path to a Throwable recorded where a mapper for it was opened; only
     * touched while debug logging is enabled.
     */
    private static Map openMappers = new HashMap();
    
    public OutlookIdMapper(AbstractFolderConnection dataFolderConnection, String remoteDataStoreURI) throws IOException, FileNotFoundException {
        String user = ((OutlookConnection) dataFolderConnection.getDataFolder().getDataStoreConnection()).getUsername();
        if (user == null) {
            user = "unauthenticated";
        }
        this.baseFolder = constructBaseFolder(user, dataFolderConnection, remoteDataStoreURI);

        // The result of mkdirs is not checked, so a directory that cannot be created surfaces
        // later as an IOException when a file is written.
        new File(baseFolder).mkdirs();

        // In debug mode, remember where each mapper was opened so that mappers never closed can be reported
        if (LOG.isDebugEnabled()) {
            // This locks on the class object, the same lock that close uses
            // around openMappers, because that static HashMap is not synchronized itself.
            synchronized (OutlookIdMapper.class) {
                // A leftover entry means an earlier mapper for the same folder was never closed;
                // both the old and the new opening location are logged before the entry is
                // replaced.
                Throwable lastOpen = (Throwable) openMappers.get(baseFolder);
                if (lastOpen != null) {
                    LOG.error("Unbalanced new OutlookIdMapper for folder " + this.baseFolder, lastOpen);
                    LOG.error("Unbalanced new OutlookIdMapper for folder " + this.baseFolder,
                                new Throwable("Location where the mapper was opened again, even though it had not been closed properly before."));
                    openMappers.remove(baseFolder);
                }
                lastOpen = new Throwable("Location where the mapper was opened, but not closed.");
                openMappers.put(baseFolder, lastOpen);
            }
        }
    }

    /**
     * Builds home/.calmezo/OutlookIdMapper/<user>/<profile>/<folder path...>/<remote URI>/ with
     * each part escaped by toDirName, so each combination of user, profile, folder and remote
     * store gets its own set of files.
     */
    private static String constructBaseFolder(String user, AbstractFolderConnection dataFolderConnection, String remoteDataStoreURI) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append(System.getProperty("user.home"));
        sb.append("/.calmezo/OutlookIdMapper/");
        sb.append(toDirName(user));
        sb.append('/');

        String profile = ((OutlookConnection)dataFolderConnection.getDataFolder().getDataStoreConnection()).getProfile();
        if (profile == null) {
            profile = "unknown_profile";
        }
        sb.append(toDirName(profile));

        String[] folderPath = ((OutlookFolder)dataFolderConnection.getDataFolder()).getFullName();
        for (int i=0; i<folderPath.length; i++) {
            sb.append('/');
            sb.append(toDirName(folderPath[i]));
        }
        
        sb.append('/');
        sb.append(toDirName(remoteDataStoreURI));
        sb.append('/');
        return sb.toString();
    }

    private void loadMap() throws IOException {
        // When checkCache finds a matching cached map it fills localToRemote, and the file read
        // below is skipped.
        checkCache();

        if (localToRemote == null) {
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(new FileInputStream(this.baseFolder + MAPFILENAME));
                localToRemote = (Map) in.readObject();
                loadedMap = true;
            } catch (FileNotFoundException fnfe) {
                if (LOG.isInfoEnabled()) LOG.info("Map file not found: " + this.baseFolder + MAPFILENAME);
                // A missing file means no mappings exist yet, so the mapper starts with an empty
                // map that counts as loaded.
                localToRemote = new HashMap();
                loadedMap = true;
            } catch (ClassNotFoundException cnfe) {
                LOG.error("ClassCastException", cnfe);
                localToRemote = new HashMap();
            } finally {
                try { if (in != null) in.close(); } catch (IOException ioe) {}
            }
        }

        if (LOG.isDebugEnabled()) LOG.debug("Loaded map size: " + localToRemote.size());
    }


    private void loadSyncAnchor() throws IOException {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(this.baseFolder + ANCHORFILENAME));
            // The file holds the UTF string written from SyncAnchor.toString in close. If the file
            // is missing, syncAnchor stays null and getLastSyncAnchor returns null.
            syncAnchor = SyncAnchor.parse(in.readUTF());
            loadedSyncAnchor = true;
        } catch (FileNotFoundException fnfe) {
            loadedSyncAnchor = true;
            if (LOG.isInfoEnabled()) LOG.info("Anchor file not found: " + this.baseFolder + ANCHORFILENAME);
        } catch (RuntimeException rte) {
            LOG.error("RuntimeException", rte);
        } finally {
            try { if (in != null) in.close(); } catch (IOException ioe) {}
        }
    }


    // Reuses the last saved map if the map file is unchanged since it was written
    private void checkCache() {
        File mapFile = new File(this.baseFolder + MAPFILENAME);
        synchronized (getClass()) {
            // All four checks must match: the same folder, and a file whose time and length equal
            // those recorded right after close wrote it. A save for another folder replaces the
            // cache entry, so the next mapper for this folder reads the file instead.
            if (mapFile.exists() &&
                this.baseFolder.equals(lastFolder) &&
                mapFile.lastModified() == lastModified &&
                mapFile.length() == lastSize) {

                // The cached map object is copied, so a mapper that reuses it and later calls map
                // or removeMap does not change the instance that the next cache hit will return.
                localToRemote = new HashMap(lastMap);
                loadedMap = true;
            }
        }
    }

    private static String toDirName(String name) throws IOException {
        // Rejecting ".." and replacing both separators keeps each name a single directory level
        // under the base path. The "a" prefix means no part starts with a dot, and "Inbox/Sub"
        // becomes "aInbox_Sub" before URL encoding with the platform default charset.
        if (name.indexOf("..") != -1) throw new IOException("Illegal Path: " + name);
        name = name.replace('/', '_');
        name = name.replace('\\', '_');
        return URLEncoder.encode("a" + name);
    }

    public void saveIds(String[] ids) throws IOException {
        ObjectOutputStream out = null;
        try {
            // Written as a count followed by one writeUTF per id; loadIds reads them back in the
            // same order.
            out = new ObjectOutputStream(new FileOutputStream(this.baseFolder + IDFILENAME));
            out.writeInt(ids.length);
            for (int i=0; i<ids.length; i++) {
                out.writeUTF(ids[i]);
            }
            // The in-memory set changes only after every id was written, so a failed write leaves
            // the previous set in place.
            this.ids = new HashSet(Arrays.asList(ids));
            loadedIds = true;
        }
        catch (IOException ioe) {
            LOG.error("Failed to save ids to " + this.baseFolder + IDFILENAME + " Will try to delete syncanchor to force slow sync...", ioe);
            // Without the anchor file, the next load finds no last anchor, which the log message
            // calls forcing a slow sync.
            boolean success = (new File(baseFolder + ANCHORFILENAME)).delete();
            if (success) {
                LOG.info("Syncanchor successfully deleted.");
            } else {
                LOG.error("Failed to delete syncanchor in file " + baseFolder + ANCHORFILENAME);
            }
            throw ioe;
        }
        finally {
            try { if (out != null) out.close(); } catch (IOException ioe) {}
        }
    }

    /**
     * For example, if the saved ids are {a,b} and currentIds is {b,c}, this returns {c} and
     * getDeleted returns {a}. The order follows the HashSet, not the input array.
     */
    public String[] getAdded(String[] currentIds) throws IOException {
        if (!loadedIds) loadIds();
        Set set = new HashSet();
        set.addAll(Arrays.asList(currentIds));
        set.removeAll(ids);
        String[] array = new String[set.size()];
        return (String[]) set.toArray(array);
    }

    public String[] getDeleted(String[] currentIds) throws IOException {
        if (!loadedIds) loadIds();
        Set set = new HashSet();
        set.addAll(ids);
        set.removeAll(Arrays.asList(currentIds));
        String[] array = new String[set.size()];
        return (String[]) set.toArray(array);
    }

    private void loadIds() throws IOException {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(this.baseFolder + IDFILENAME));
            // The leading count matches the format saveIds writes.
            int count = in.readInt();
            ids = new HashSet();
            for (int i=0; i<count; i++) {
                ids.add(in.readUTF());
            }
            loadedIds = true;
        } catch (FileNotFoundException fnfe) {
            if (LOG.isInfoEnabled()) LOG.info("Ids file not found: " + this.baseFolder + IDFILENAME);
            ids = new HashSet();
            loadedIds = true;
        } finally {
            try { if (in != null) in.close(); } catch (IOException ioe) {}
        }
    }

    /**
     * When the reverse index has been built, it is kept in step here so getLocalId finds a remote
     * id mapped after it was first called.
     */
    public void map(String localId, String remoteId) throws IOException {

        // The map is loaded before the put because close writes the whole map, and skipping the
        // load would drop the stored entries.
        if (!loadedMap) loadMap();
        localToRemote.put(localId, remoteId);
        if (remoteToLocal != null) {
            remoteToLocal.put(remoteId, localId);
        }
        modifiedMap = true;

        if (LOG.isDebugEnabled()) {
            LOG.debug("Mapped localID " + localId + " to " + remoteId);
            LOG.debug("Map size: " + localToRemote.size());
        }
    }

    public void removeMap(String localId) throws IOException {
        if (!loadedMap) loadMap();
        // If localId was not mapped, remove returns null and the reverse index is left alone, but
        // the map is still marked modified.
        String remoteId = (String) localToRemote.remove(localId);
        if (remoteId != null && remoteToLocal != null) {
            remoteToLocal.remove(remoteId);
        }
        modifiedMap = true;
        if (LOG.isDebugEnabled()) {
            LOG.debug("Unmapped localID " + localId + " from " + remoteId);
            LOG.debug("Map size: " + localToRemote.size());
        }
    }

    public void dropMap() throws IOException {
        // Marking the map loaded without reading it discards the file contents; close then
        // overwrites the file with this empty map.
        loadedMap = true;
        localToRemote = new HashMap();
        remoteToLocal = null;
        modifiedMap = true;

        if (LOG.isDebugEnabled()) {
            LOG.debug("Dropped map");
            LOG.debug("Map size: " + localToRemote.size());
        }
    }

    public String getLocalId(String remoteId) throws IOException {
        if (!loadedMap) loadMap();

        if (remoteToLocal == null) {
            // If two local ids share a remote id, the reverse index keeps whichever entry the
            // iteration visits last.
            buildRemoteToLocal();
        }

        return (String) remoteToLocal.get(remoteId);
    }

    private void buildRemoteToLocal() {
        remoteToLocal = new HashMap(localToRemote.size());
        Iterator localEntries = localToRemote.entrySet().iterator();
        while (localEntries.hasNext()) {
            Map.Entry entry = (Map.Entry) localEntries.next();
            remoteToLocal.put(entry.getValue(), entry.getKey());
        }
    }

    public String getRemoteId(String localId) throws IOException {
        if (!loadedMap) loadMap();
        return (String) localToRemote.get(localId);
    }

    public void setLastSyncAnchor(SyncAnchor syncAnchor) throws IOException {
        if (LOG.isDebugEnabled()) LOG.debug("setLastSyncAnchor(" + syncAnchor + ")");
        // Marking the anchor loaded makes getLastSyncAnchor return this value rather than read the
        // file.
        this.syncAnchor = syncAnchor;
        modifiedSyncAnchor = true;
        loadedSyncAnchor = true;
    }

    public SyncAnchor getLastSyncAnchor() throws IOException {
        if (!loadedSyncAnchor) loadSyncAnchor();
        if (LOG.isDebugEnabled()) LOG.debug("getLastSyncAnchor() = " + syncAnchor);
        return syncAnchor;
    }

    public void close() throws IOException {

        // Clearing the openMappers entry first records a balanced close even when a later write
        // throws.
        if (LOG.isDebugEnabled()) {
            synchronized (OutlookIdMapper.class) {
                openMappers.remove(baseFolder);
            }
            LOG.debug("Saving map information");
        }

        if (modifiedMap) {
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(new FileOutputStream(this.baseFolder + MAPFILENAME));
                out.writeObject(localToRemote);
            }
            catch (IOException ioe) {
                LOG.error("Failed to save mappings to " + this.baseFolder + MAPFILENAME + " Will try to delete syncanchor to force slow sync...", ioe);
                boolean success = (new File(baseFolder + ANCHORFILENAME)).delete();
                if (success) {
                    LOG.info("Syncanchor successfully deleted.");
                } else {
                    LOG.error("Failed to delete syncanchor in file " + baseFolder + ANCHORFILENAME);
                }
                throw ioe;
            }
            finally {
                try { if (out != null) out.close(); } catch (IOException ioe) {}
            }

            // Time and length are read after the stream is closed, so checkCache compares against
            // the file exactly as written.
            synchronized (getClass()) {
                File mapFile = new File(this.baseFolder + MAPFILENAME);
                // A copy is stored so later map or removeMap calls on this mapper cannot alter the
                // cached entry.
                lastMap = new HashMap(localToRemote);
                lastFolder = this.baseFolder;
                lastModified = mapFile.lastModified();
                lastSize = mapFile.length();
            }
        }
        if (modifiedSyncAnchor) {
            // With a null anchor the anchor file is deleted and an IOException is thrown, so
            // modifiedSyncAnchor stays set.
            if (syncAnchor == null) {
                boolean success = (new File(baseFolder + ANCHORFILENAME)).delete();
                if (success) {
                    LOG.error("Failed to save 'null' syncanchor in file " + baseFolder + ANCHORFILENAME);
                }
                throw new IOException("Failed to write null syncanchor.");
            }
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(new FileOutputStream(this.baseFolder + ANCHORFILENAME));
                out.writeUTF(syncAnchor.toString());
            }
            catch (IOException ioe) {
                LOG.error("Failed to save synchanchor to " + this.baseFolder + ANCHORFILENAME + " Will try to delete syncanchor to force slow sync...", ioe);
                boolean success = (new File(baseFolder + ANCHORFILENAME)).delete();
                if (success) {
                    LOG.info("Syncanchor successfully deleted.");
                } else {
                    LOG.error("Failed to delete syncanchor in file " + baseFolder + ANCHORFILENAME);
                }
                throw ioe;
            }
            finally {
                try { if (out != null) out.close(); } catch (IOException ioe) {}
            }
        }

        // Reached only when every required write succeeded; after any exception the flags stay set
        // and finalize will log the error.
        modifiedMap = false;
        modifiedSyncAnchor = false;
    }

    protected void finalize() throws java.lang.Throwable {
        // finalize only reports unsaved changes; it never writes them.
        if (modifiedMap || modifiedSyncAnchor) {
            LOG.error("A DataFolderConnection has not been closed. Mapping data was therefore not properly saved.");
        }
        super.finalize();
    }
}
