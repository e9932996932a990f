/*
 * Keeps the identifier mapping table in a MIDP record store named "sync", one record per entry.
 * open loads every record into entryList, creating the store if it is absent; save writes the
 * whole list back, adding records for new entries, overwriting stored ones by record id and
 * deleting those marked deleted. The record id kept in each entry links the list to the store, so
 * entries must come from load to be overwritten rather than added again.
 */
package com.calmezo.io.datastore.impl.legacy.j2me;

import com.calmezo.io.datastore.impl.legacy.DataMapEntry;
import com.calmezo.io.datastore.impl.legacy.LegacyIdMapper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class IdMapper extends LegacyIdMapper {

    // ===== instance data

    private RecordStore     recordStore;
    private boolean         dirty;

    // ===== constants
    private static final String DEFAULT_STORE_NAME = "sync";

    // ===== instance methods
    //
    // Public instance methods
    //

    /** Default identifier mapper constructor */
    public IdMapper() {
    }

    /** Initializes this instance */
    public void init(String args[], String folderName, String username) throws java.io.IOException {
        super.init(args, folderName, username);
    }

    //
    // Overridden methods
    //
    /** Open or initialize resources - loads previous mappings table */
    protected synchronized void open() throws java.io.IOException {
        boolean opened = true;
        try {
            // With create set to false the call throws RecordStoreNotFoundException when the store
            // is absent, which the first catch turns into a create-and-load.
            recordStore = RecordStore.openRecordStore("sync", false);
            load();
        }
        catch (RecordStoreNotFoundException rex) {
            // -- Create it, then open it, then load the entries currently stored in RecordStore
            //      into the entry list

            try {
                // A store that has just been created holds no records, so the load that follows
                // leaves the entry list empty.
                open(true);
                load();
            }
            catch (RecordStoreException rse) {
                // Only the message of the record store exception is kept in the IOException.
                throw new IOException(rse.getMessage());
            }
        }
        catch (RecordStoreException rse) {
            throw new IOException(rse.getMessage());
        }
    }

    /** Opens the record store, creating it if requested */
    protected synchronized void open(boolean create) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore("sync", create);
    }

    /** Save current mapping to the record store */
    protected synchronized void save() {
        // The flag is cleared before writing; close writes again only while it is set.
        dirty = false;
        saveRecordStore();
   }

    /** Close connection */
    protected synchronized void close() {
        try {
            if (dirty ) {
                saveRecordStore();
            }
            recordStore.closeRecordStore();
            recordStore = null;
        }
        catch (RecordStoreNotOpenException rsnoe) {
                        // Ignore
        }
        catch (RecordStoreException rse) {
                        // Ignore
        }
    }

    //
    // Private methods
    //

    private void load() {
        entryList.removeAllElements();

        try {
            // No filter and no comparator, so every record is visited in an order the record store
            // API leaves undefined.
            RecordEnumeration renum = recordStore.enumerateRecords(null, null, true);
            while (renum.hasNextElement()) {
                int recordId = renum.nextRecordId();
                byte[] record = recordStore.getRecord(recordId);
                DataMapEntry mapEntry = new DataMapEntry();

                // -- Store the RecordStore record id in the map entry.
                mapEntry.setId(recordId);
                // The text before the first space becomes the GUID and the text up to the next
                // space the LUID. For example, "abc Bxyz" gives GUID "abc" and LUID "Bxyz". With
                // no space, space is -1 and the whole string becomes the LUID.
                String map = new String(record);
                int space = map.indexOf(' ');

                if (space != -1) {
                    mapEntry.setGUID(map.substring(0, space));
                }
                if (map.length() > (space + 1))  {

                    int space2 = map.indexOf(' ', (space + 1));
                    if (space2 == -1) {
                        mapEntry.setLUID(map.substring(space + 1));
                    } else {
                        mapEntry.setLUID(map.substring(space +1, space2));
                    }
                } else {
                    // A record ending at its first space, or an empty one, has no LUID; the flag
                    // makes the next deleteEntry purge such entries first.
                    bUnmapped = true;
                }

                entryList.addElement(mapEntry);
            }
        }
        catch (RecordStoreException rse) {
            // A failure here ends loading with only the records read so far in the list, and no
            // exception reaches open.
            rse.printStackTrace();
        }
    }

    /** Save current mapping to the record store */
    private synchronized void saveRecordStore() {
        Enumeration     eList;

        // -- Enumerate over a copy, since deleted entries are removed from the list
        eList = ((Vector)entryList.clone()).elements();

        while (eList.hasMoreElements()) {
            DataMapEntry mapEntry = (DataMapEntry)eList.nextElement();
            try {
                if (mapEntry.isDeleted() == false) {
                    byte[] data = mapEntry.getBytes();
                    System.err.println("Entry (before) id=" + mapEntry.getId());
                    System.err.println("Entry (before) guid=" + mapEntry.getGUID());
                    System.err.println("Entry (before) luid=" + mapEntry.getLUID());
                    // An id of -1 is taken as not yet stored; the id returned by addRecord is kept
                    // so later saves overwrite that record.
                    if (mapEntry.getId() == -1) {
                        int recordId = recordStore.addRecord(data, 0, data.length);
                        mapEntry.setId(recordId);
                    }
                    else {
                        recordStore.setRecord(mapEntry.getId(), data, 0, data.length);
                    }
                    System.err.println("Entry (after) id=" + mapEntry.getId());

                    mapEntry.isDirty(false);
                } else {
                    // -- Remove from list, too

                    if (mapEntry.getId() != -1) {
                        // Entries never stored have no record to delete, but they are still
                        // dropped from the list.
                        recordStore.deleteRecord(mapEntry.getId());
                    }
                    entryList.removeElement(mapEntry);
                }
            }
            catch (RecordStoreException rse) {
                rse.printStackTrace();
            }
        }
        // Cleared even when some writes failed above.
        dirty = false;
    }
}
