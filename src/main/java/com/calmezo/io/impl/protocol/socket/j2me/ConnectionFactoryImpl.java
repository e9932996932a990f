/*
 * Handles the same socket-style URLs on CLDC by delegating to the Generic Connection Framework's
 * Connector. Parameters after the first semicolon are parsed and removed from the URL before it is
 * opened. Only the presence of so_timeout is used, as the timeouts flag of Connector.open. A
 * StreamConnectionNotifier result is wrapped as a server, and any other result is treated as a
 * StreamConnection.
 */
package com.calmezo.io.impl.protocol.socket.j2me;

import com.calmezo.io.AuthenticationCallbackHandler;
import com.calmezo.io.Connection;
import com.calmezo.io.ServerConnection;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * A Protocol handler ConnectionFactory implementation that works with CLDC
 * where we have a Generic Connection Framework available.
 *
 *
 */
public class ConnectionFactoryImpl implements ConnectionFactory {
	/**
	 * This method will create a connection to the specified URL
	 */
	public Connection open(String url) throws IOException {
        int end = url.indexOf(';');
        Hashtable params = new Hashtable();
        if (end == -1) {
            end = url.length();
        } else {
            parseParameters(url.substring(end), params);
        }

		url = url.substring(0, end);

		// The so_timeout value itself is ignored here; any value, even 0, asks the framework for
		// timeout exceptions.
		javax.microedition.io.Connection socket = Connector.open(url, Connector.READ_WRITE, params.get("so_timeout") != null);
		if (socket instanceof StreamConnectionNotifier) {
			return new ServerSocketConnection((StreamConnectionNotifier) socket);
		} else {
			// A result that is neither a notifier nor a StreamConnection fails this cast with
			// ClassCastException.
			return new SocketConnection((StreamConnection)socket);
		}
	}
	
    /**
     * Follows the same rules as the java.net variant: skip the leading semicolon and empty
     * segments, treat a bare key as "true", split on the first '=', and let the last duplicate
     * win.
     */
    private void parseParameters(String s, Hashtable params) {
        int end;
        for (int start = 1; start < s.length(); start = end + 1) {
            end = s.indexOf(';', start);
            if (end == -1)
                end = s.length();
            
            String keyValue = s.substring(start, end);
            if (keyValue.length() > 0) {
                int equals = keyValue.indexOf('=');
                if (equals != -1)
                    params.put(keyValue.substring(0, equals), keyValue.substring(equals + 1));
                else
                    params.put(keyValue, "true");
            }
        }
    }

	/**
	 * Adapts a framework StreamConnection to this library's StreamConnection interface. Each
	 * stream getter calls openInputStream or openOutputStream again rather than keeping a stream.
	 */
	private static class SocketConnection implements com.calmezo.io.StreamConnection {
		private StreamConnection connection;
		
		public SocketConnection(StreamConnection connection) {
			this.connection = connection;
		}
		
		public InputStream getInputStream() throws IOException {
			return ((InputConnection)connection).openInputStream();
		}
		
		public OutputStream getOutputStream() throws IOException {
			return ((OutputConnection)connection).openOutputStream();
		}
		
		public void close() throws IOException {
			((javax.microedition.io.Connection)connection).close();
		}		
	}
	
	private static class ServerSocketConnection implements ServerConnection {
		private StreamConnectionNotifier serverSocket;
		
		public ServerSocketConnection(StreamConnectionNotifier connection) throws IOException {
			this.serverSocket = connection;
		}
		
		/**
		 * acceptAndOpen blocks until a client connects, and the new stream is wrapped like a
		 * client connection.
		 */
		public Connection accept() throws IOException {
			return new SocketConnection(serverSocket.acceptAndOpen());
		}
		
		/**
		 * Authentication is not supported on this transport, so the handler is dropped.
		 */
		public void setAuthenticationCallbackHandler(AuthenticationCallbackHandler authCallbackHandler) {
			// Ignore. Not handled.
		}
		
		public void close() throws IOException {
			((javax.microedition.io.Connection)serverSocket).close();
		}				
	}
}
