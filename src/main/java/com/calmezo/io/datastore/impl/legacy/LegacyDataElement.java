package com.calmezo.io.datastore.impl.legacy;

import com.soldetor.uia.datastore.DataElement;

import java.io.ByteArrayOutputStream;

public class LegacyDataElement extends DataElement {
    private static final byte[]	EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * Holds a StringBuffer for text, a ByteArrayOutputStream for bytes, or any other object as
     * given.
     */
    private Object content;
    private String contentType;
    /**
     * Only the String and byte[] setters update the size; the Object setter hands a String or
     * byte[] on to them and leaves the size unchanged for any other object.
     */
    private int size;
    
    /** the id will always be a LUID */
    private String luid;
    
	public LegacyDataElement() {
		this("", null);
	}

	public LegacyDataElement(Object data) {
		this("",data);
	}

	/**
	 * A String or byte[] argument selects the Object overload, which hands it on to the matching
	 * typed setter.
	 */
	public LegacyDataElement(String luid, Object data ) {
		super();
		setContent(data);
		setId(luid);
	}
	
    public String getContentType() {
		return contentType;
	}
    

	public void setContentType(String type) {
		this.contentType = type;
    }
    
    
	public void setContent(String data) {
		content = new StringBuffer( data);
		size = data.length();
	}
	
	
	public void setContent(Object data) {
		if (data instanceof String) setContent((String)data);
		else if (data instanceof byte[]) setContent((byte[])data);
		else content = data;
	}
	
	
	public void setContent(byte[] data) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length);
		bytes.write( data, 0, data.length);
		size = data.length;
		content = bytes;
	}
	
	
	public void setContent(byte[] data, int offset, int length) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(length);
		bytes.write( data, offset, length);
		size = length;
		content = bytes;
	}
	
	
	public Object getContent() {
		return this.content;
	}
	
	
	public byte[] toByteArray() {
		// Content that is not byte data gives an empty array instead of its encoding.
		if (isByteArray()) return ((ByteArrayOutputStream)content).toByteArray();
		else return EMPTY_BYTE_ARRAY;
	}

	
	public String toString() {
		// Throws NullPointerException when the content is null, as it is after the no-argument
		// constructor.
		return content.toString();
	}

	
	public String getText() {
		return toString();
	}

	
	public void setId(String id) {
		luid = id;
	}

	
	public String getId() {
		return luid;
	}
	

	public int size() {
		return size;
	}

	
	public boolean isString() {
		return content instanceof StringBuffer;
	}
	
	
	public boolean isByteArray() {
		return content instanceof ByteArrayOutputStream;
	}
}
