package com.calmezo.io.impl.obex;

import com.calmezo.io.AuthenticationCallbackHandler;
import com.calmezo.io.Connection;
import com.calmezo.io.ServerConnection;
import com.calmezo.io.StreamConnection;

import java.io.IOException;

public class ObexServerConnection implements ServerConnection {

	private ServerConnection serverConnection;

	public ObexServerConnection(ServerConnection serverConnection) {
		this.serverConnection = serverConnection;
	}

	public Connection accept() throws IOException {
		// Each accepted stream is wrapped in a new OBEX connection and returned as its server-side
		// document view; a failed connect exchange closes the stream.
		StreamConnection streamConnection = (StreamConnection) serverConnection.accept();
		try {
			return new ObexConnection(streamConnection, false).createServerView();
		} catch (IOException e) {
			try { streamConnection.close(); } catch (IOException ce) { }
			throw e;
		}
	}

	public void close() throws IOException {
		serverConnection.close();
	}
	
	/**
	 * Left empty: handlers passed here have no effect.
	 */
	public void setAuthenticationCallbackHandler(AuthenticationCallbackHandler authCallbackHandler) {
		
	}
}
