package com.calmezo.io.impl.protocol.http;

import com.calmezo.io.Connection;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;

public class ConnectionFactoryImpl
implements ConnectionFactory
{
	
	public Connection
	open( String url ) throws IOException
	{
		if ( url.startsWith("http://:") || url.equals("http://") )
		{
			return new HttpServerConnection(url);
		} else {
			return new HttpConnection(url);
		}
	}
	
}
