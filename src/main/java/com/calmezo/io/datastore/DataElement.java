package com.calmezo.io.datastore;

import com.calmezo.io.ContentType;

import java.io.IOException;
import java.io.InputStream;

/**
 * Defines a data store element available via this interface for read/write operations.
 *
 */
public interface DataElement {

	/**
	 * Returns the content ID for this element.
	 * @return A content ID.
	 */
	public String getId();
	
	/**
	 * Returns the remote ID for this element.
	 * @return A remote ID
	 * @throws IOException If the remote ID can't be retrieve from the DataStore.
	 */
	public String getRemoteId() throws IOException;

	/**
	 *
	 * @return The datafolder connection associated with this datastore
	 */
	public DataFolderConnection getDataFolderConnection();

	/**
	 * Returns the length of the content, read from this <code>DataElement</code>.
	 * @return The length, in bytes, of the content.
	 * @exception IOException	if the length can't be determined.
	 */
	public long getContentLength() throws IOException;
	
	/**
	 * Returns the content type for the content of this element.
	 * @return A content type object.
	 */
	public ContentType getContentType();
		
	/**
	 * Updates an existing or creates new array content for this element with the given data.
	 * @param data The data to update the content of the element.
	 * @exception IOException If the data can't be set.
	 */
	public void setContent(byte[] data) throws IOException;
	
	/**
	 * Retrieves the content of this element and returns it in an array object.
	 * @return An array containing the content of the element.
	 * @exception IOException If the content can't be retrieved.
	 */
	public byte[] getContent() throws IOException;
	
	/**
	 * Creates and returns an input stream to read the content of the element.
	 * 
	 * @return Data element as an input stream.
	 * @exception IOException If the stream can't be created.
	 */
	public InputStream getInputStream() throws IOException;

	/**
	 * Creates and returns an output stream to write content to the element.
	 * 
	 * @param contentLength  The size of the content which is going to be written to the element.
	 *                       If this value is not known it may be -1. Note: providing a contentLength
	 *                       may significantly improve performance especially when operating in
	 *                       low memory environments - even if not known in advance,	one can make
	 *                       an approximation. Small values may cause some elements not to be
	 *                       buffered and that may lead to <code>NoMemoryException</code>.
	 * @return Data element as an output stream.
	 */
	public DataElementOutputStream getOutputStream(long contentLength) throws IOException;

	/**
	 * Removes this element from the Data Store. This will override any support for a
	 *  soft delete during detach or any other setting with respect to a soft delete.
	 */
	public void remove() throws IOException;

	/**
	 * Removes this element from the Data Store.
	 * @param isHardDelete If true, the item must be deleted, its ID can't be used for any subsequent requests.
	 */
	public void remove(boolean isHardDelete) throws IOException;

	/**
	 * Archives this element from the Data Store. Regardless if the item was added / modified or deleted
	 * on the client, this cancels the operation and removes any trace of an update of this item in the
	 * Data Store. After a successful operation, the incoming update from the server must be rejected and
	 * must be silently discarded.
	 */
	public void archive() throws IOException;

	/**
	 * Closes all open streams associated with this data element.
	 */
	public void close();
}
