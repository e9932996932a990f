package com.calmezo.io;

import java.io.IOException;

/**
 * A DocumentConnection interface is a Connection type we use during sync. for
 * data exchange. When a SyncConnection requires data access it uses this
 * interface to provide access to the data store implementation.
 */
public interface DocumentConnection extends Connection {
	/**
	 * Get the document contained in the connection
	 * @return The next available document or null if there are no more
	 * documents available.
	 */
	public IncomingDocument getDocument()
		throws IOException;

	/**
	 * Create a new document to be sent over this connection. This method
	 * allocates the document to be used to hold the data and also tells the
	 * sync connection whether or not the length of the data has been specified.
	 */
	public OutgoingDocument createDocument(String name, String type, int length)
		throws IOException;

	/**
	 * Create a new document to be sent over this connection but which does not
	 * hold a length. This usually happens when we stream larger amounts of
	 * data such as databases etc.
	 */
	public OutgoingDocument createDocument(String name, String type)
		throws IOException;

	/**
	 * Set a callback handler for authentication. This should be invoked before
	 * the connection is open if it is to be used. This may not be supported
	 * by all implementing connection types.
	 */
	public void setAuthenticationCallbackHandler(
		AuthenticationCallbackHandler handler
	);
}
