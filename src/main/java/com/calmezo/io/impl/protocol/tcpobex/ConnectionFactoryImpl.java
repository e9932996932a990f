package com.calmezo.io.impl.protocol.tcpobex;

import com.calmezo.io.Connection;
import com.calmezo.io.Connector;
import com.calmezo.io.ServerConnection;
import com.calmezo.io.StreamConnection;
import com.calmezo.io.impl.obex.ObexConnection;
import com.calmezo.io.impl.obex.ObexServerConnection;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;

/**
 * A Protocol handler ConnectionFactory implementation which redirects to the actual
 * TCP/IP subsystem.
 *
 *
 */
public class ConnectionFactoryImpl implements  ConnectionFactory {
	/**
	 * Used when the URL gives no ":port"; any path after '/' is dropped.
	 */
	private static final int DEFAULT_PORT = 650;
	
	/**
	 * This method will create a connection to the specified URL
	 */
	public Connection open(String url) throws IOException {
		String host = url.substring("tcpobex://".length());
		
		int port = DEFAULT_PORT;
		int colon = host.indexOf(':');
		if (colon != -1) {
			// The port runs from the colon to the first '/', or to the end, e.g. "host:650/x"
			// gives 650.
			int end = host.indexOf('/');
			if (end == -1)
				end = host.length();
			
			port = Integer.parseInt(host.substring(colon+1, end));
			
			host = host.substring(0, colon);
		} else if (host.indexOf('/') != -1) {
			host = host.substring(0, host.indexOf('/'));
		}

		// The OBEX layer is built over a plain socket URL, so socket parameters cannot be passed
		// through this factory.
		Connection connection = Connector.open("socket://"+host+":"+port);
		if (connection instanceof StreamConnection) 
			return new ObexConnection((StreamConnection) connection).createClientView();
		else
			return new ObexServerConnection((ServerConnection) connection);		
	}
}
