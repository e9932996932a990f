/*
 * Holds one map entry linking a GUID to a LUID, with dirty and deleted flags. The map character is
 * kept as the first char of the luid field, so setLUID and the one-argument constructor expect it
 * already prefixed.
 */
package com.calmezo.io.datastore.impl.text;

public class DataMapEntry {

	private String luid = "";

	private String guid = "";

	private boolean dirty = false;

	private boolean deleted = false;
	
	private char parent;

	public DataMapEntry() {
	}

	public DataMapEntry(String luid) {
		this();
		setLUID(luid);
	}

	/**
	 * For map 'c' and luid 42 the field becomes c42, so getMap returns 'c' and getLUID returns 42.
	 */
	public DataMapEntry(char map, String guid, String luid) {
		this();
		setGUID(guid);
		setLUID(new StringBuffer().append(map).append(luid).toString());
	}

	public char getMap() {
		if (luid.length() == 0)
			return '\0';
		return luid.charAt(0);
	}

	public String getLUID() {
		// A value shorter than two chars holds no LUID after the map char.
		if (luid.length() < 2)
			return "";
		return luid.substring(1);
	}

	public DataMapEntry setLUID(String luid) {
		this.luid = luid;
		return this;
	}

	public String getGUID() {
		return guid;
	}

	public DataMapEntry setGUID(String guid) {
		this.guid = guid;
		return this;
	}

	public boolean isDeleted() {
		return deleted;
	}
	
	/**
	 * Sets the flag and returns the new value.
	 */
	public boolean setDeleted(boolean deleted) {
		this.deleted = deleted;
		return this.deleted;
	}

	public boolean isDirty() {
		return dirty;
	}
	
	
	public boolean setDirty(boolean dirty) {
		this.dirty = dirty;
		return this.dirty;
	}
}
