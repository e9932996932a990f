/*
 * Wraps one stored element's content as an in-memory byte array that is bound to a legacy folder
 * connection. An element built from a legacy DataElement keeps only its id at first, and turns
 * that element's text into bytes with the folder's charset on the first read of content, length or
 * stream. setContent sends the data to the connection first and only then replaces the local copy.
 * remove and close drop both streams, clear the content and unregister the element from its
 * connection.
 */
package com.calmezo.io.datastore.impl.legacy;

import com.soldetor.uia.datastore.DataElement;
import com.calmezo.io.datastore.DataElementOutputStream;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.OperationNotSupportedException;
import com.calmezo.io.datastore.impl.AbstractDataElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class CLOBDataElement extends AbstractDataElement
{
	protected String id;
	
	protected byte[] content = EMPTY_BYTE_ARRAY;
	protected ByteArrayInputStream inStream;
	protected DataElementOutputStream outStream;
	
	protected long contentLength;
	
	/**
	 * Pending source of content, set only until checkLegacyContent converts it; it is then
	 * cleared, so the conversion runs once.
	 */
	private DataElement	legacyElement;
	

	public CLOBDataElement(LegacyDataFolderConnection connection) {
		super(connection);
	}
	

	public CLOBDataElement(LegacyDataFolderConnection connection, DataElement legacyElement) throws IOException {
		this(connection);
		
		setId( legacyElement.getId());
		this.legacyElement = legacyElement;
	}

	
	/**
	 * Synchronized so that two threads reading for the first time cannot both convert the pending
	 * legacy element.
	 */
	private synchronized void checkLegacyContent() throws IOException {
		if (this.legacyElement != null) {
			setContentFromLegacyElement( this.legacyElement);
			this.legacyElement = null;
		}
	}
	
	
	private void setContentFromLegacyElement(DataElement legacyElement) throws UnsupportedEncodingException {
		String charset = getDataFolderConnection().getDataFolder().getContentType().getCharset();
		// A null charset falls back to the platform default encoding of String.getBytes().
		if (charset==null) {
			setData( legacyElement.getText().getBytes());
		} else {
			setData( legacyElement.getText().getBytes( charset));
		}
	}
	
	
	/**
	 * Copies the input so later changes to the caller's array do not reach this element. Also
	 * drops the cached input stream, because that stream reads the old array.
	 */
	private void setData(final byte[] data) {
		this.inStream = null;
		content = new byte[data.length];
		contentLength = data.length;
		System.arraycopy( data, 0, content, 0, data.length);
	}
	
	
	public String getId() {
		return this.id;
	}
	
	
	public void setId(String id) {
		this.id = id;
	}
	
	
	public String getRemoteId() throws IOException {
		if (this.id==null) {
			throw new InvalidElementIDException("This DataElement does not have a local id yet.");
		}
		return getDataFolderConnection().getRemoteId(this.id);
	}
		
	
	/**
	 * A failed conversion is only printed, so the length returned is the earlier value, which is 0
	 * for a fresh element.
	 */
	public long getContentLength() {
		try {
			checkLegacyContent();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return contentLength;
	}
	

	/**
	 * Stores the data through the connection first and then adopts the id it assigned, so a new
	 * element gains its id here; the given bytes then become this element's content.
	 */
	public void setContent(byte[] data) throws DataFolderException {
		// Temporary element carrying the current id, which is null for an element that has not
		// been stored yet.
		this.legacyElement = new LegacyDataElement();
		this.legacyElement.setContent(data);
		this.legacyElement.setId(id);
		((LegacyDataFolderConnection)getDataFolderConnection()).set((LegacyDataElement)this.legacyElement);
		setId(this.legacyElement.getId());
		// Local content changes only after set returns, so a failing store leaves the previous
		// content in place.
		setData(data);
		this.legacyElement = null;
	}

	
	public byte[] getContent() throws IOException {
		checkLegacyContent();
		final byte[] data = new byte[content.length];
		System.arraycopy( content, 0, data, 0, content.length);
		return data;
	}
	
	
	/**
	 * One stream is cached per content array, so a second call returns the same, already advanced
	 * stream until setData or close resets it.
	 */
	public InputStream getInputStream() throws IOException {
		checkLegacyContent();
		if (this.inStream==null) {
			this.inStream = new ByteArrayInputStream( this.content);
		}
		return this.inStream;
	}
	
	
	public DataElementOutputStream getOutputStream( final long declaredContentSize) throws DataFolderException {
		// Writing replaces any pending legacy content, so that content is dropped before it can be
		// converted.
		this.legacyElement = null;
		if (this.outStream==null) {
			this.outStream = new LegacyOutputStream( this, declaredContentSize);
		}
		return this.outStream;
	}
	
	
	public void remove() throws IOException {
		if (this.id==null) {
			throw new InvalidElementIDException("DataElement does not have an Id.");
		}
		this.legacyElement = null;
		// Cancels any output stream and unregisters the element before the connection deletes it,
		// with the hard-delete flag always true.
		close();
		if (getDataFolderConnection()!=null) {
			getDataFolderConnection().remove( this.id, true);
		}
		contentLength = 0;
		content = EMPTY_BYTE_ARRAY;
		this.id = null;
	}
	
	
	public void remove(boolean isHardDelete) throws IOException {
		if (!isHardDelete) {
			throw new OperationNotSupportedException("Operation not supported. See DataFolder.supportsSoftDelete()");
		} else {
			remove();
		}
	}
	
	
	public void archive() throws IOException {
		throw new OperationNotSupportedException("Method archive() not yet implemented.");
	}
	
	
	public void close() {
		if (this.outStream!=null) {
			try {
				// An open output stream is cancelled rather than completed.
				this.outStream.cancel();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			this.outStream = null;
		}
		if (this.inStream!=null) {
			try {
				this.inStream.close();
				this.inStream = null;
			} catch (IOException ioe) {
			}
		}
		this.content = null;
		this.legacyElement = null;
		((LegacyDataFolderConnection)getDataFolderConnection()).unregister(this);
	}
}
