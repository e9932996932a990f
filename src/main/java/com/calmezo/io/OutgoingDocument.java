package com.calmezo.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Outgoing document abstraction used to expose the consumer of data from this
 * object to the code that is creating the data for the object.
 * @see DocumentConnection
 */
public interface OutgoingDocument extends Document {
	/**
	 * Get the output stream to access the document data.
	 */
	public OutputStream getOutputStream()
		throws IOException;
}
