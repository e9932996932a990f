package com.calmezo.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Incoming document abstraction used to expose the provider of incoming
 * data to the code that has to consume it.
 * @see DocumentConnection
 */
public interface IncomingDocument extends Document {
	/**
	 * Get the input stream to access the document data.
	 */
	public InputStream getInputStream()
		throws IOException;

	/**
	 * Get the user who send this document
	 * @return The user id of an authenticated user who sent this document.
	 * This may be null or a set username. If null is returned this may indicate
	 * that the remote client has not been authenticated.
	 */
	public String getRemoteUser();

}
