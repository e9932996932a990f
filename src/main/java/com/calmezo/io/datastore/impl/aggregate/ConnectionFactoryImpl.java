package com.calmezo.io.datastore.impl.aggregate;

import com.calmezo.io.Connection;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;

/**
 * The connection factory implementation for aggregate connections. A connection is opened with a connection-string of the following form: <br>
 * sdsc:aggregate://&lt;config-file&gt;;&lt;wrapped-datastore-url&gt;
 */
public class ConnectionFactoryImpl
				implements
					ConnectionFactory
{
	public Connection open(String url)
					throws IOException
	{
		if (!url.startsWith("sdsc:aggregate:"))
		{
			throw new IllegalArgumentException("This ConnectionFactory can only handle the sdsc:aggregate protocol: " + url);
		}
		return new AggregateDataStoreConnection(url);
	}
}
