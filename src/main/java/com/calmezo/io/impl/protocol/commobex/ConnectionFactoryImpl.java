/*
 * Opens a commobex URL by stripping its scheme, opening the rest as a comm connection, and
 * wrapping it in an OBEX client view for a stream connection or an OBEX server connection
 * otherwise.
 */
package com.calmezo.io.impl.protocol.commobex;

import com.calmezo.io.Connection;
import com.calmezo.io.Connector;
import com.calmezo.io.ServerConnection;
import com.calmezo.io.StreamConnection;
import com.calmezo.io.impl.obex.ObexConnection;
import com.calmezo.io.impl.obex.ObexServerConnection;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;

public class ConnectionFactoryImpl
implements ConnectionFactory
{
	public Connection
	open( String url ) throws IOException
	{
		String command = url.substring( "commobex://".length() );
		Connection connection = Connector.open( "comm:"+command );
		if ( connection instanceof StreamConnection ) {
			return new ObexConnection((StreamConnection )connection).createClientView();
		} else {
			return new ObexServerConnection((ServerConnection )connection);
		}
	}
}
