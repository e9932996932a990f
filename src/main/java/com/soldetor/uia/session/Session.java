package com.soldetor.uia.session;

import com.soldetor.uia.application.Application;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Gives access to the owning application and to the data store connections that are used to build
 * device info.
 */
public interface Session {

	Application getApplication();

	/**
	 * Returns all known data store connections.
	 * In case of a client, each data store connection connects one local store with
	 * its respective counterpart on the server.
	 * In case of a server, each data store connection connects one local store with
	 * its respective counterpart on the client.
	 * @return Enumeration of DataStoreConnection objects.
	 */
	Enumeration getDataStoreConnections() throws IOException;

}
