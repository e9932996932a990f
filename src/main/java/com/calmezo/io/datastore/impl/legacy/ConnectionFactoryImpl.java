package com.calmezo.io.datastore.impl.legacy;

import com.calmezo.io.Connection;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;

public class ConnectionFactoryImpl implements ConnectionFactory
{
	/**
	 * Opens a connection to the remote source or target defined in the
	 * session config URI.
	 * 
	 * @param url the URI identifying a DataStore or DataFolder
	 * @return the opened Connection.
	 */
	public Connection open(String url) throws IOException
	{
		// Only URLs with the "sdsc:legacy:" prefix are accepted. The "sdsc:" part is removed, so
		// the connection sees, for example, "legacy:x" for "sdsc:legacy:x".
		if (!url.startsWith("sdsc:legacy:")) {
			throw new IllegalArgumentException("This ConnectionFactory can only handle the sdsc:legacy protocol: "+url);
		}
		return new LegacyDataStoreConnection(url.substring("sdsc:".length()));
	}
}
