/*
 * Builds a J2ME HTTP connection for a URL, first appending any proxy registered under "http" to
 * that URL.
 */
package com.calmezo.io.impl.protocol.http.j2me;

import com.calmezo.io.Connection;
import com.calmezo.io.Proxy;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;

public class ConnectionFactoryImpl implements ConnectionFactory
{
	public Connection open(String url) throws IOException
	{
		Proxy proxy = Proxy.get("http");
		if (proxy != null)
		{
			url = url + ";proxy=" + proxy.getAddress() + ":" + proxy.getPort();
		}
		return new HttpConnection(url);
	}
}
