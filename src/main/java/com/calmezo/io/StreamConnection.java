package com.calmezo.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>A connection object for stream-oriented transports.</p>
 */
public interface StreamConnection extends Connection {

	/**
	 * An open input stream to read from.
	 * @return An input stream.
	 * @exception IOException If an open input stream can't
	 * returned.
	 */
	public InputStream getInputStream() throws IOException;
	
	/**
	 * An open output stream that data can be written to.
	 * @return An output stream to write to.
	 * @exception IOException If an open output stream can't
	 * returned.
	 */
	public OutputStream getOutputStream() throws IOException;
}
