package com.calmezo.io.impl.protocol.irdaobex;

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
 * IrDA subsystem.
 *
 *
 */
public class ConnectionFactoryImpl implements  ConnectionFactory {
	/**
	 * This method will create a connection to the specified URL
	 */
	public Connection open(String url) throws IOException {
		String command = url.substring("irdaobex://".length());

		Connection connection = Connector.open("irda://"+command);
		// A client URL yields a stream to wrap in an OBEX client view; any other result is assumed
		// to be a server connection and is cast, so another type fails with ClassCastException.
		if (connection instanceof StreamConnection)
			return new ObexConnection((StreamConnection)connection).createClientView();
		else
			return new ObexServerConnection((ServerConnection)connection); 
	}
}
