package com.calmezo.io.impl.protocol.socket;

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
import java.net.SocketException;
import java.util.Hashtable;

/**
 * A Protocol handler ConnectionFactory implementation based on java.net
 * sockets.
 *
 *
 */
public class ConnectionFactoryImpl implements ConnectionFactory {
	/**
	 * This method will create a connection to the specified URL
	 */
	public Connection open(String url) throws IOException {
		String host = url.substring("socket://".length());
		
		int colon = host.indexOf(':');
		if (colon == -1)
			throw new IllegalArgumentException();
		
		int end = host.indexOf(';');
		Hashtable params = new Hashtable();
		if (end == -1) {
			end = host.length();
		} else {
			parseParameters(host.substring(end), params);
		}
		
		// A non-numeric or empty port makes Integer.parseInt throw NumberFormatException.
		int port = Integer.parseInt(host.substring(colon+1, end));
		host = host.substring(0, colon);
		if (host.length() == 0) {
			return new ServerSocketConnection(port, params);
		} else {
			return new SocketConnection(new Socket(host, port), params);
		}
	}
	
	/**
	 * The string starts with its leading semicolon, so scanning begins at index 1. Empty segments
	 * are skipped, a key without '=' maps to "true", and only the first '=' splits, so values may
	 * contain '='. A repeated key keeps its last value: ;a=1;;b gives a=1 and b=true.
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
	
	private static class SocketConnection implements StreamConnection {
		private Socket socket;
		
		public SocketConnection(Socket socket, Hashtable params) throws SocketException {
			this.socket = socket;
			
			// setSoTimeout takes milliseconds; a bare so_timeout flag means 60000 ms, and a
			// non-numeric value is reported as a SocketException.
			if (params.get("so_timeout") != null) {
				String timeout = (String) params.get("so_timeout");
				if (timeout.equals("true")) {
					socket.setSoTimeout(60 * 1000);
				} else {
					try {
						socket.setSoTimeout(Integer.parseInt(timeout));
					} catch (NumberFormatException nfe) {
						throw new SocketException("Failed to set So_Timeout. Illegal value: "+timeout);
					}
				}
			}
		}
		
		public InputStream getInputStream() throws IOException {
			return socket.getInputStream();
		}
		
		public OutputStream getOutputStream() throws IOException {
			return socket.getOutputStream();
		}
		
		public void close() throws IOException {
			socket.close();
		}
	}
	
	/**
	 * Keeps the URL parameters so that every accepted socket gets the same so_timeout handling as
	 * a client socket.
	 */
	private static class ServerSocketConnection implements ServerConnection {
		private ServerSocket serverSocket;
		private Hashtable params;
		
		public ServerSocketConnection(int port, Hashtable params) throws IOException {
			serverSocket = new ServerSocket(port);
			this.params = params;
		}
		
		/**
		 * Blocks until a client connects.
		 */
		public Connection accept() throws IOException {
			return new SocketConnection(serverSocket.accept(), params);
		}
		
		public void close() throws IOException {
			serverSocket.close();
		}
		
		public void setAuthenticationCallbackHandler(AuthenticationCallbackHandler authCallbackHandler) {
			// Ignore. Not handled.
		}
	}
}
