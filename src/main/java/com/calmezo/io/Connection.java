package com.calmezo.io;

import java.io.IOException;

/**
 * The connection interface provides the basic skeleton for all
 * connection types.
 */
public interface Connection {
	/**
	 * Terminate this connection and release all resources.
	 */
	public void close()
		throws IOException;

}
