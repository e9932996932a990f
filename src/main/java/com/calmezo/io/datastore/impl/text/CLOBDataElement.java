/*
 * Holds an element's content as a private byte array in memory, copying it on both setData and
 * getContent so callers never share the array. setContent stores the bytes and then passes the
 * element to the TextDataFolderConnection's set method, while the two-argument constructor fills
 * id and bytes from a TextFileDataElement without that call. Input and output streams are created
 * on first request and cached until close() cancels the output stream, closes the input stream and
 * drops the content.
 */
package com.calmezo.io.datastore.impl.text;

import com.calmezo.io.datastore.DataElementOutputStream;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.impl.AbstractDataElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data element that holds its content as a byte array in memory.
 */
public class CLOBDataElement extends AbstractDataElement {

	protected String id;
	protected byte[] content = EMPTY_BYTE_ARRAY;
	protected ByteArrayInputStream inStream;
	protected DataElementOutputStream outStream;
	protected long contentLength;


	/**
	 * Creates an empty CLOBDataElement.
	 */
	public CLOBDataElement(TextDataFolderConnection dataFolderConnection) {
		super(dataFolderConnection);
	}

	public CLOBDataElement(TextDataFolderConnection dataFolderConnection, TextFileDataElement textDataElement) {
		this(dataFolderConnection);
		setId(textDataElement.getId());
		// getBytes() with no argument encodes the text in the platform default charset.
		setData(textDataElement.getText().getBytes());
	}


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRemoteId() throws IOException {
		// A remote id can only be looked up through the folder connection once a local id has been
		// set.
		if (id == null) throw new InvalidElementIDException("This DataElement does not have a local id yet.");
		return ((TextDataFolderConnection)getDataFolderConnection()).getRemoteId(id);
  	}

	public long getContentLength() {
        return contentLength;
    }

	public void setContent(byte[] content) throws DataFolderException {
		setData(content);
		((TextDataFolderConnection)this.getDataFolderConnection()).set(this);
	}
	
	protected void setData(byte[] content) {
	    this.content = new byte[content.length];
        this.contentLength = content.length;
	    System.arraycopy(content, 0, this.content, 0, content.length);
	}

	public byte[] getContent() throws DataFolderException {
		// Returns a fresh copy, so a 3-byte content yields a new 3-element array the caller may
		// change freely.
		byte[] returnBytes = new byte[content.length];
		System.arraycopy(content, 0, returnBytes, 0, content.length);
		return returnBytes;
	}

	public InputStream getInputStream() throws DataFolderException {
		// The same stream is handed out on every call, so a second reader continues where the
		// first stopped until close() clears it.
		if (inStream == null) {
			inStream = new ByteArrayInputStream(content);
		}
		return inStream;
	}

	public DataElementOutputStream getOutputStream(long contentLength) throws DataFolderException {
	    if (outStream == null) {
		    outStream = new TextOutputStream(this, contentLength);
	    }
	    return outStream;
	}

	public void remove() throws IOException {
	    if (id == null) throw new InvalidElementIDException("DataElement does not have an Id.");
		// Closing first releases any cached streams before the folder connection deletes the
		// element.
		close();
		if (getDataFolderConnection() != null) {
			getDataFolderConnection().remove(id, true);
		}
		contentLength = 0;
		content = EMPTY_BYTE_ARRAY;
		id = null;
	}

	/**
	 * Only hard delete is supported; a soft delete request throws
	 * a DataFolderException.
	 */
    public void remove(boolean hardDelete)
    throws IOException {
		if (!hardDelete) throw new DataFolderException("Operation not supported. See DataFolder.supportsSoftDelete()");
		remove();
	}

    /**
     * Archiving is not supported.
     */
    public void archive() throws DataFolderException {
        throw new UnsupportedOperationException("Method archive() not yet implemented.");
    }

    public void close() {
        if (outStream != null) {
            try { outStream.cancel(); } catch (IOException ioe) {ioe.printStackTrace();}
            outStream = null;
        }
		if (inStream != null) {
	        try {
	            inStream.close();
	            inStream = null;
	        } catch (IOException ioe) {/*Should never happen*/}
		}
		// After close the content is null until setData runs again.
		content = null;
    }

}
