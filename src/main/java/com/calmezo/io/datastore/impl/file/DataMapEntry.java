package com.calmezo.io.datastore.impl.file;

/**
 * Data object mapping a LUID to a GUID.
 *
 */
public class DataMapEntry {
    /** The character representing the map this element resides in. */
    private char parent;
    /** The LUID. */
    private String luid;
    /** The GUID. */
    private String guid;
    /** Flag indicating whether this entry is dirty. */
    private boolean dirty;
    /** Flag indicating whether this entry is marked for deletion. */
    private boolean deleted;
    
    /**
     * Constructor.
     */
    public DataMapEntry() {
        // Empty strings rather than null keep getMap and getLUID free of null checks.
        luid = "";
        guid = "";
        dirty = false;
        deleted = false;
    }
    
    /**
     * Constructor.
     * @param luid the LUID of this entry, prefixed by the map character
     */
    public DataMapEntry(String luid) {
        this();
        this.setLUID(luid);
    }
    
    /**
     * Constructor.
     * @param parent the character representing the map this element resides in
     * @param guid the GUID of this entry
     * @param luid the LUID of this entry
     */
    public DataMapEntry(char parent, String guid, String luid) {
        this();
        this.setGUID(guid);
        // The stored LUID is the map character followed by the LUID, for example 'c' and "12" give
        // "c12".
        this.setLUID(parent + luid);
    }
    
    /**
     * @return the character representing the map this element resides in
     */
    public char getMap() {
        // An empty stored LUID gives char 0 as the map.
        if (luid.length() == 0) {
            return (char) 0;
        }
        return luid.charAt(0);
    }

    /**
     * @return the LUID of this entry.
     */
    public String getLUID() {
        // The first char is the map; with no chars after it the LUID is empty, for example "c"
        // gives "".
        if (luid.length() < 2) {
            return "";
        }
        return luid.substring(1);
    }

    /**
     * Sets the LUID of this entry.
     * @param luid new LUID
     */
    public DataMapEntry setLUID(String luid) {
        this.luid = luid;
        return this;
    }

    /**
     * @return the GUID of this entry
     */
    public String getGUID() {
        return guid;
    }
    
    /**
     * Sets the GUID of this entry.
     * @param guid new GUID
     */
    public DataMapEntry setGUID(String guid) {
        this.guid = guid;
        return this;
    }
    
    /**
     * @return flag indicating whether this entry has been marked for deletion
     */
    public boolean isDeleted() {
        return deleted;
    }
    
    /**
     * Sets the flag indicating whether this entry has been marked for deletion.
     * @param deleted new deleted flag
     * @return the flag, for boolean chaining.
     */
    public boolean setDeleted(boolean deleted) {
        this.deleted = deleted;
        return this.deleted;
    }
    
    /**
     * @return flag indicating whether this entry has been marked as dirty
     */
    public boolean isDirty() {
        return dirty;
    }
    
    /**
     * Sets the flag indicating whether this entry has been marked as dirty.
     * @param dirty new dirty flag
     * @return  the flag, for boolean chaining.
     */
    public boolean setDirty(boolean dirty) {
        this.dirty = dirty;
        return this.dirty;
    }
    
}
