package com.calmezo.io.datastore.impl.text;

import com.calmezo.io.Connection;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;

public class ConnectionFactoryImpl implements ConnectionFactory {

	public Connection open(String url) throws IOException
	{
		String PREFIX = "sdsc:text://";
		if (!url.startsWith(PREFIX))
			throw new IllegalArgumentException("Malformed URL: " + url);

		return new TextDataStoreConnection(url.substring(PREFIX.length()));
	}

}
