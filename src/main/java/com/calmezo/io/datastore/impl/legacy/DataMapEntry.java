/*
 * Holds one mapping between a GUID and a LUID, together with dirty and deleted flags. The LUID is
 * stored with a one-character map prefix, which getMap reads and getLUID strips off.
 */
package com.calmezo.io.datastore.impl.legacy;

public class DataMapEntry
{
	private char parent;	
	private int id = -1;
	
	private String guid = "";;
	private String luid = "";
	
	private boolean dirty = false;
	private boolean deleted = false;
	
	
	public DataMapEntry() { 
	}
	
	
	/**
	 * Stores luid unchanged, so it must already begin with its map character.
	 */
	public DataMapEntry( String luid) { 
		this();
		setLUID( luid);
	}
	
	
	/**
	 * Adds the map char as a prefix: ('A', "g1", "17") stores "A17", so getMap gives 'A', getLUID
	 * gives "17" and toString gives "g1 A17".
	 */
	public DataMapEntry( char map, String guid, String luid) { 
		this();
		setGUID( guid);
		setLUID( map+luid);
	}
	
	public int getId()
	{
		return id;
	}
	
	
	public void setId( int id)
	{
		this.id = id;
	}
	
	
	public char getMap() {
		// An empty LUID yields the char 0 rather than an exception.
		if (luid.length()==0) return 0;
		return luid.charAt(0);
	}
	
	
	public String getLUID() {
		if (luid.length()<2) return "";
		return luid.substring(1);
	}
	
	
	public DataMapEntry setLUID( String luid) {
		this.luid = luid;
    	return this;
	}
	
	
	public String getGUID() {
		return guid;
	}
	
	
	public DataMapEntry setGUID( String guid) {
		this.guid = guid;
		return this;
	}

	
	public boolean isDeleted() {
		return deleted;
	}
	
	
	public boolean isDeleted( boolean deleted) {
		this.deleted = deleted;
		return this.deleted;
	}
	
	
	public boolean isDirty() {
		return dirty;
	}
	
	
	public boolean isDirty(boolean dirty) {
		this.dirty = dirty;
		return this.dirty;
	}

	
	public byte[] getBytes() {
		return toString().getBytes();
	}
	
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append( getGUID()+" "+getMap()+ getLUID());
		return buf.toString();
	}
}
