/*
 * Opens an Outlook store connection for sdsc:outlook URLs and rejects any other scheme.
 */
package com.calmezo.io.datastore.impl.outlook;

import com.calmezo.io.Connection;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;

/**
 * The ConnectionFactory for creating a connection to the outlook store.
 */
public class ConnectionFactoryImpl implements ConnectionFactory 
{
	public Connection open(String url) throws IOException 
	{
		if (!url.startsWith("sdsc:outlook://")) {
			throw new IllegalArgumentException("This ConnectionFactory can only handle the sdsc:outlook protocol: " + url);
		}

		String outlookUrl = url.substring("sdsc:".length());
		return new OutlookConnection(outlookUrl);
	}
}
