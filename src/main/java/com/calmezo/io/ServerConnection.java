package com.calmezo.io;

import java.io.IOException;

/**
 * A server connection is an interface that supports synchronous accepting
 * on a connection protocol.
 */
public interface ServerConnection extends Connection {
	/**
	 * Accept a connection from a remote client. This is a blocking call which
	 * will return when a remote client has successfully connected to the
	 * server.
	 * @return The connection to the remote client representing the client that
	 * connected and only the client which connected.
	 * @throws IOException is the connector has been closed or some other error
	 *  such as network outages or the like.
	 */
	public Connection accept()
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
