package com.calmezo.io.impl.protocol.https;

import com.calmezo.io.Connection;
import com.calmezo.io.impl.protocol.http.HttpConnection;
import com.calmezo.io.impl.protocol.http.HttpServerConnection;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;

public class ConnectionFactoryImpl implements ConnectionFactory
{
	public Connection open(String url) throws IOException
	{
		if (url.startsWith("https://:") || url.equals("https://"))
		{
			return new HttpServerConnection(url);
		}
		return new HttpConnection(url);
	}
}
