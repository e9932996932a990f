package com.calmezo.io.impl.protocol.ssl;

import com.calmezo.io.AuthenticationCallbackHandler;
import com.calmezo.io.Connection;
import com.calmezo.io.ServerConnection;
import com.calmezo.io.StreamConnection;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * SSL server connections, <code>ssl://:port</code>, for the https server. The
 * key comes from the JVM's default SSL context (the javax.net.ssl.keyStore
 * system properties). The only parameter read is so_timeout=N, the read
 * timeout in milliseconds of each accepted socket.
 */
public class ConnectionFactoryImpl implements ConnectionFactory {
	public Connection open(String url) throws IOException {
		String rest = url.substring("ssl://".length());
		int colon = rest.indexOf(':');
		int end = rest.indexOf(';');
		if (end == -1)
			end = rest.length();
		// colon must be 0, meaning no host comes before the port. A host name, or no colon at all
		// (-1), is rejected.
		if (colon != 0)
			throw new IllegalArgumentException("Only ssl server URLs (ssl://:port) are supported: " + url);
		
		// In the example the port text is "8443". A non-numeric port throws NumberFormatException.
		int port = Integer.parseInt(rest.substring(colon + 1, end));
		int timeout = 0;
		// The parameter is found only after a ';'. tEnd stops the value at the next parameter,
		// giving "5000" here. When the parameter is absent, timeout stays 0, which makes reads on
		// accepted sockets wait without limit.
		int t = rest.indexOf(";so_timeout=");
		if (t != -1) {
			int tEnd = rest.indexOf(';', t + 1);
			timeout = Integer.parseInt(rest.substring(t + ";so_timeout=".length(), tEnd == -1 ? rest.length() : tEnd));
		}
		return new SSLServerConnection(SSLServerSocketFactory.getDefault().createServerSocket(port), timeout);
	}
	
	private static class SSLServerConnection implements ServerConnection {
		private ServerSocket serverSocket;
		private int timeout;
		
		SSLServerConnection(ServerSocket serverSocket, int timeout) {
			this.serverSocket = serverSocket;
			this.timeout = timeout;
		}
		
		public Connection accept() throws IOException {
			final Socket socket = serverSocket.accept();
			// Set on each accepted socket before its connection is handed out.
			socket.setSoTimeout(timeout);
			return new StreamConnection() {
				public InputStream getInputStream() throws IOException {
					return socket.getInputStream();
				}
				
				public OutputStream getOutputStream() throws IOException {
					return socket.getOutputStream();
				}
				
				public void close() throws IOException {
					socket.close();
				}
			};
		}
		
		public void close() throws IOException {
			serverSocket.close();
		}
		
		public void setAuthenticationCallbackHandler(AuthenticationCallbackHandler authCallbackHandler) {
			// Not handled.
		}
	}
}
