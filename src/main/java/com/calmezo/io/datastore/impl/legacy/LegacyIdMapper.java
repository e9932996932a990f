package com.calmezo.io.datastore.impl.legacy;

import com.calmezo.io.datastore.DataStoreException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Base for identifier mappers that keep GUID-to-LUID relations in entryList, where each stored
 * LUID starts with its map char. Subclasses own persistence through open, save and close.
 */
public abstract class LegacyIdMapper {

    // ===== instance constants
    protected static final String   TAG_CLOSED      = "Closed";
    protected static final String   TAG_LASTSYNC    = "LastSync";
    protected static final String   TAG_SERVER_LASTSYNC = "ServerLastSync";
    protected static final String   TAG_NEXTNONCE   = "NextNonce";

    // ===== instance data
    protected String        lastSync;
    protected String        serverLastSync;
    protected DataMapEntry  first;
    protected DataMapEntry  last;
    protected String        rootPath;
    protected String        username;
    protected Vector        entryList;
    protected boolean       bUnmapped;

    // ===== instance methods
    //
    // Public instance methods
    //

    /**
     * Initializes the identifier mapper.
     *
     * Name/value parameter list:
     *
     * rootdir=xxx                  specifies the root path from which to store
     * username=xxx             username identity for folder in path
     *
     * @param       args[]      List of name/value pairs
     * @param       folderName  Name of a location
     * @param       username    User identifier
     * @exception   java.io.IOException
     *              IO error occurred
     */
    protected void init(String args[], String folderName, String username) throws java.io.IOException {
        // Later name/value pairs override earlier ones, and a username= argument replaces the
        // username parameter. Names match case-insensitively, and the value is everything after
        // the first '='.
        int idx;

        // -- Initialize all instance fields to default values

        this.username = username;

        // -- Instantiate internal table

        entryList = new Vector();

        // -- Extract name/value pairs from argument list

        if (args != null) {
            for (idx = 0; idx < args.length; idx++) {
                String      arg = args[idx];

                // An element that is null throws NullPointerException here, because toLowerCase is
                // called unguarded.
                if (arg.toLowerCase().startsWith("rootdir=")) {
                    rootPath = arg.substring(arg.indexOf("=") + 1);
                } else if (arg.toLowerCase().startsWith("username=")) {
                    this.username = arg.substring(arg.indexOf("=") + 1);
                } else {
                    // Ignore unknown command-line parameters
                }
            }
        }
    }

    /**
     * Opens the internal resource.
     * @exception   java.io.IOException
     *              IO error occurred
     */
    protected abstract void open() throws java.io.IOException;

    /**
     * Closes the internal resource.
     * @exception   java.io.IOException
     *              IO error occurred
     */
    protected abstract void close() throws java.io.IOException;

    /**
     * Saves the current state of the mapping table - i.e. saves it to the data store.
     */
    protected abstract void save();

    /**
     * Clear the entries in the table.
     */
    public void clear() {
        DataMapEntry        theEntry = null;
        Enumeration         eList;

        // Cleared before deleting, so deleteEntry does not run expungeUnmapped for each entry
        // while the list is walked.
        bUnmapped = false;


        // -- Expunge the items in the entry list
        //
        //      deleteEntry marks each entry dirty AND deleted,
        //      so that saving drops it from the data store.

        eList = entryList.elements();

        while (eList.hasMoreElements()) {
            theEntry = (DataMapEntry)eList.nextElement();
            // Each deleteEntry call also calls save(). Deleted entries are dropped from the store,
            // and the list is emptied below either way.
            deleteEntry(theEntry.getMap(), theEntry.getGUID(), theEntry.getLUID());
        }

        // -- Clear the entry list

        entryList.removeAllElements();

        // -- Persist changes
        save();

    }

    /**
     * Add an entry to the mapping table. The map char will be autoincremented.
     * @param       guid        Item's global identifier
     * @return      char        Map char of newly created mapping
     * @exception   java.io.IOException
     */
    public char addEntry(String guid) throws java.io.IOException {
        // Map char 0 asks addEntry to pick the next char. The "*" LUID then becomes the map char
        // followed by '*'.
        return  (addEntry((char)0x0, guid, "*"));
    }

    /**
     * Add an entry to the mapping table.
     * @param       map         the map char to give to the entry
     * @param       guid        Item's global identifier
     * @param       luid        Item's local identifier
     * @return      char        map char of newly created mapping
     */
    public synchronized char addEntry(char map, String guid, String luid) {
        // The map char is stored as the first char of the LUID. For example, map 'B' with luid
        // "12" stores "B12".
        DataMapEntry        theEntry = null;
        DataMapEntry        newEntry = null;
        Enumeration         eList;

        // -- Create a new entry object

        newEntry = new DataMapEntry(map, guid, luid);

        // -- Find the highest mapping char (only if no map char given)

        if (map == 0x0) {
            // Next char is one above the highest map char in the list. With maps 'A' and 'C'
            // present, the new entry gets 'D'. The first entry gets 0x41 ('A'). There is no upper
            // bound, so the char can go past letters.
            if (entryList.size() != 0) {
                // -- Get next character!
                theEntry = (DataMapEntry)entryList.firstElement();
                if (theEntry != null) {
                    eList = entryList.elements();
                    while (eList.hasMoreElements()) {
                        theEntry = (DataMapEntry)eList.nextElement();
                        if (theEntry.getMap() > map) {
                            map = theEntry.getMap();
                        }
                    }
                    map++;
                } else {
                    map = 0x41;
                }
            } else {
                // This is the first mapping, set to 0x41
                map = 0x41;
            }
        }

        // -- Prepend that char to the local ID

        newEntry.setLUID(map + newEntry.getLUID());

        // -- Append the entry to the entry list

        entryList.addElement(newEntry);

        // -- Persist changes

        save();

        // The entry is already saved. The returned char is the one prefixed to its LUID.
        return (map);
    }

    /**
     * Removes specified entry.
     * @param       map         the map char to give the entry
     * @param       guid        Item's global identifier
     * @param       luid        Item's local identifier
     * @return      boolean     true if the entry was found and removed
     */
    public synchronized boolean deleteEntry(char map, String guid, String luid) {
        // The entry is only marked dirty and deleted here. save() removes it from entryList and
        // from the store.
        DataMapEntry        theEntry;

        // -- If unmapped entries were loaded, expunge them first,
        //      clearing the bUnmapped flag

        if (bUnmapped) {
            // Runs once per load, because expungeUnmapped clears bUnmapped before recursing into
            // deleteEntry.
            expungeUnmapped(map);
        }

        // -- Find the entry

        theEntry = findEntry(map, guid, luid);

        if (theEntry != null) {
            theEntry.isDirty(true);
            theEntry.isDeleted(true);

            // -- Persist changes

            save();
        } else {
            return false;
        }

        return true;
    }

    /**
     * Find specified entry.
     * @param       guid        Item's global identifier
     * @return      DataMapEntry    Mapping (or null if not found)
     */
    public DataMapEntry findEntry(String guid) {
        // Map 0 with luid "*" matches any entry with this GUID, per the asterisk rule below. guid
        // must not be null, because tmpGUID.length() is called on it.
        return (findEntry((char)0x0, guid, "*"));
    }

    /**
     * Find specified entry.
     * @param       map         the map char
     * @param       guid        Item's global identifier
     * @param       luid        Item's local identifier
     * @return      DataMapEntry    Mapping (or null if not found)
     */
    public DataMapEntry findEntry(char map, String guid, String luid) {
        // Returns the first match in list order. Entries with a null GUID are never matched. An
        // empty guid matches any GUID, but then only an exact LUID or a map char decides the
        // match.
        Enumeration         eList;
        DataMapEntry        theEntry = null;
        boolean             isFound = false;
        String              tmpGUID = guid;

        eList = entryList.elements();

        while (eList.hasMoreElements()) {
            theEntry = (DataMapEntry)eList.nextElement();

            // -- Found a match?
            if (((theEntry.getGUID() != null) && ((tmpGUID.length() == 0) || (equalsIgnoreCase(theEntry.getGUID(), tmpGUID)))))
            {
                 // When a GUID is given, an entry with that GUID and
                 // no LUID is taken as a match.
                 if (tmpGUID.length() > 0 && theEntry.getLUID().length() == 0) {
                    isFound = true;
                    break;
                }
                // With no map char, the stored LUID, which includes its map char, must equal luid
                // exactly, ignoring case.
                if (map == 0x0) {
                    if (equalsIgnoreCase(theEntry.getLUID(), luid)) {
                        isFound = true;
                        break;
                    }
                    else if (luid.length() > 0 && luid.charAt(0) == '*'
                      && tmpGUID.length() > 0)
                    {
                        // Without a map char, an asterisk LUID matches
                        // on the GUID alone.
                        isFound = true;
                        break;
                    }
                }
                else {
                    // -- Match not found if map char not part of local ID or there is a map char
                    //      to compare to, but it doesn't equal the map char we want

                     // Make sure the map char is set and it equals the desired map char
                    if (theEntry.getLUID().length() > 0 &&
                        (map == theEntry.getMap()  &&
                          (luid.length() == 0 || equalsIgnoreCase(theEntry.getLUID(), luid))))
                    {
                        // With a map char, an empty luid matches on GUID and map alone. The tag
                        // getters and setters rely on this.
                        isFound = true;
                        break;
                    }
                }
            }
        }

        if (isFound == false) {
            theEntry = null;
        }

        return (theEntry);
    }

    /**
     * Update an entry's relation.
     * @param       map         the map char (or 0x0 if not known)
     * @param       guid        Item's global identifier
     * @param       luid        Item's local identifier
     * @return      boolean     true if successful
     */
    public synchronized boolean updateRelation(char map, String guid, String luid) {
        // Strips a leading "./" so URI-style GUIDs match the bare stored GUID.
        String          tmpGUID = guid;
        DataMapEntry    editEntry;


        if (guid.startsWith("./")) {
            tmpGUID = guid.substring(2);
        }

        editEntry = findEntry(map, tmpGUID, (map == (char)0x0) ? "*" : "");

        if (editEntry != null) {
            // Keeps the entry's existing map char when the caller passes 0, so the LUID prefix is
            // not lost.
            if ((editEntry.getMap() != (char)0x0) && (map == (char)0x0)) {
                map = editEntry.getMap();
            }
            editEntry.setLUID(map + luid);

            // -- Persist changes

            save();
        } else {
            return (false);
        }

        return (true);
    }

    /**
     * Returns session closed time, or "" if not set
     * @param       map         the map char to give the entry
     * @return      String      closed time, or "" if it is not set
     */
    public String getSessionClosedTime(char map) {
        // The LUID is returned as stored, including its leading map char.
        String          closedTime = "";
        DataMapEntry    nonceRel;

        nonceRel = findEntry(map, TAG_CLOSED, "");

       if (nonceRel != null) {
            if (nonceRel.getLUID().length() > 0) {
                closedTime = nonceRel.getLUID();
            }
        }
        return (closedTime);
    }

    /**
     * Sets session closed time.
     * @param       map         the map char to give the entry
     * @param       closedTime  String representation of the session closed time
     */
    public synchronized void setSessionClosedTime(char map, String closedTime) {
        DataMapEntry    closedRel;

        closedRel = findEntry(map, TAG_CLOSED, "");
        if (closedRel != null) {
            if (closedRel.getLUID().length() > 0) {
                // The LUID is set here, and updateRelation sets the same value again and saves. An
                // existing tag entry with an empty LUID is left unchanged.
                closedRel.setLUID(map + closedTime);
                updateRelation(map, TAG_CLOSED, closedTime);
            }
        }
        else {
            addEntry(map, TAG_CLOSED, closedTime);
        }

        // -- Persist the changes

        save();
    }

    /**
     * Returns next nonce, or "" if not set
     * @param       map         the map char to give the entry
     * @return      String      next nonce, or "" if it is not set
     */
    public String getNextNonce(char map) {
        // Like the closed time, the returned nonce still carries the map char prefix.
        String          nextNonce = "";
        DataMapEntry    nonceRel;

        nonceRel = findEntry(map, TAG_NEXTNONCE, "");

       if (nonceRel != null) {
            if (nonceRel.getLUID().length() > 0) {
                nextNonce = nonceRel.getLUID();
            }
        }
        return (nextNonce);
    }

    /**
     * Sets the next nonce to be used for authentication.
     * @param       map         the map char to give the entry
     * @param       nextNonce   next nonce
     */
    public synchronized void setNextNonce(char map, String nextNonce) {
        DataMapEntry    nonceRel;

        nonceRel = findEntry(map, TAG_NEXTNONCE, "");
        if (nonceRel != null) {
            if (nonceRel.getLUID().length() > 0) {
                nonceRel.setLUID(map + nextNonce);
                updateRelation(map, TAG_NEXTNONCE, nextNonce);
            }
        }
        else {
            addEntry(map, TAG_NEXTNONCE, nextNonce);
        }

        // -- Persist the changes

        save();
    }

    /**
     * Returns the last sync time, or null if it has not been set
     * @param       map         the map char to give the entry
     * @return      String      the last sync time, or null if not set
     */
    public String getLastSync(char map) {
        DataMapEntry    synctime;
        String          mapLastSync = null;

        // Read from the table for the given map on each call.
        synctime = findEntry(map, TAG_LASTSYNC, "");

        if (synctime != null)
        {
            if (synctime.getLUID().length() > 0)
            {
                mapLastSync = synctime.getLUID();
            }
        }
        return (mapLastSync);
    }

    /**
     * Sets the last sync time setting
     * @param       map         the map char to give the entry
     * @param       in          the last sync time
     * @exception   java.io.IOException
     */
    public synchronized void setLastSync(char map, String in) throws java.io.IOException {
        DataMapEntry    synctime;

        // The cache is updated even when an existing entry with an empty LUID is not rewritten.
        lastSync = in;
        String stime = in;

        synctime = findEntry(map, TAG_LASTSYNC, "");
        if (synctime != null) {
            if (synctime.getLUID().length() > 0) {

                synctime.setLUID(map + stime);
                updateRelation(map, TAG_LASTSYNC, stime);

            }
        }
        else {
            // addEntry saves. The update path saves through updateRelation, so this method needs
            // no save of its own.
            addEntry(map, TAG_LASTSYNC, stime);
        }


    }

    /**
     * Gets a list of all items locally mapped.  This includes "identified" items which
     * have a temporary ID but have not yet been mapped.  This list does not include
     * the tag entries, or any entries marked dirty.
     * @param       map         the map char to give the entry
     * @return      java.util.Enumeration       Contains the GUID (String) of items which
     *                          have successfully or temporarily been mapped
     */
    public Enumeration getMapList(char map) {
        Vector          idList = new Vector();
        Enumeration     eList;
        DataMapEntry    theEntry;

        eList = entryList.elements();

        // Only entries saved since their last change are listed, because save clears the dirty
        // flag.
        while (eList.hasMoreElements()) {
            theEntry = (DataMapEntry)eList.nextElement();

            // -- Don't include tag entries, DIRTY entries,
            //      or entries for other maps - also don't include entries where
            //      the LUID is empty or just "*"

            if (equalsIgnoreCase(theEntry.getGUID(), TAG_LASTSYNC)
             || equalsIgnoreCase(theEntry.getGUID(), TAG_NEXTNONCE)
             || equalsIgnoreCase(theEntry.getGUID(), TAG_CLOSED)
             || theEntry.isDirty() || theEntry.getMap() != map
                || theEntry.getLUID().length() <= 0
                   || theEntry.getLUID().equals("*")
                ) {
                // Do not include in mapping list
            } else {
                idList.addElement(theEntry.getGUID());
            }
        }

        return (idList.elements());
    }

    //
    // Private methods
    //

    private void expungeUnmapped(char map) {
        DataMapEntry        theEntry = null;
        Enumeration         eList;

        // Cleared first so the next deleteEntry call does not come back into this method.
        bUnmapped = false;

        // -- Delete every entry that has no LUID

        eList = entryList.elements();
        while (eList.hasMoreElements()) {
            theEntry = (DataMapEntry)eList.nextElement();
                if (theEntry.getLUID().length() == 0) {
                    // Marked deleted directly and dropped by the save below.
                    theEntry.isDirty(true);
                    theEntry.isDeleted(true);
                }
            }
        save();

    }


    /*
     *  Tells you if this build supports RecordStore.
     */
    private static boolean supportsRecordStores() {
        try {
            Class.forName("javax.microedition.rms.RecordStore");
            return true;
        }
        catch (ClassNotFoundException cnfe) {
            return false;
        }
    }

    /*
     *  Tells you if the Palm id mapper class is available.
     */
    private static boolean isPalm() {
        try {
            Class.forName("com.soldetor.uia.IdMapper");
            return true;
        }
        catch (ClassNotFoundException cnfe) {
            return false;
        }
    }


    /*
     *  Tells you if this build supports writing file on local filesystem.
     */
    private static boolean supportsFiles() {
        try {
            Class.forName("java.io.File");
            Class.forName("java.io.BufferedReader");
            return true;
        }
        catch (ClassNotFoundException cnfe) {
            return false;
        }
    }

    /**
     * thisString must not be null. A null anotherString gives false.
     */
    private static final boolean equalsIgnoreCase(String thisString, String anotherString) {
        int length = thisString.length();
        return anotherString != null
            && anotherString.length() == length
            && thisString.regionMatches(true, 0, anotherString, 0, length);
    }

    /**
     * Cached after the first lookup, so every later getInstance call uses the same implementation
     * class.
     */
    private static Class mapperClass;

    /**
     *  Factory method to get the specific implementation.
     */
    public static final LegacyIdMapper getInstance(String[] args,
                String folderName,
                String username) throws java.io.IOException
    {
        LegacyIdMapper mapper;
        try {
            if (mapperClass == null) {
                // Probe order sets the priority: file support first, then RMS record stores, then
                // the Palm mapper, then the CLDC Connector file mapper.
                if (supportsFiles() == true) {
                    mapperClass = Class.forName("com.calmezo.io.datastore.impl.legacy.j2se.DefaultIdMapper");
                }
                else if (supportsRecordStores() == true) {
                    mapperClass = Class.forName("com.calmezo.io.datastore.impl.legacy.j2me.IdMapper");
                }
                else if (isPalm()) {
                    mapperClass = Class.forName("com.soldetor.uia.IdMapper");
                }
                else {
                    mapperClass = Class.forName("com.calmezo.io.datastore.impl.legacy.j2me.CLDCIdMapper");
                }
            }
            mapper = (LegacyIdMapper)mapperClass.newInstance();
        } catch (Exception e) {
            throw new DataStoreException("Failed to instantiate LegacyIdMapper: " + e.toString(), e);
        }
        // init runs before open, so subclasses see rootPath and username when loading.
        mapper.init(args, folderName, username);
        mapper.open();
        return mapper;
    }

}
