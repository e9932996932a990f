/*
 * Opens connections through Connector by URL and checks which implementation each scheme reaches
 * and how unknown or malformed URLs fail. It also checks that a socket client and server opened
 * this way pass bytes both ways and that the server side sees end of stream once the client
 * closes.
 */
package com.calmezo.io;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.io.datastore.DataStoreConnection;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class ConnectorTest {

	@Test
	void schemesReachTheirFactories() throws Exception {
		File dir = new File("target/connector-store");
		dir.mkdirs();
		Connection file = Connector.open("sdsc:file:" + dir.getAbsolutePath());
		assertEquals("FileDataStoreConnection", file.getClass().getSimpleName());
		assertEquals(dir.getAbsolutePath(), ((DataStoreConnection) file).getURL());
		assertEquals("TextDataStoreConnection", Connector.open("sdsc:text://" + dir.getAbsolutePath()).getClass().getSimpleName());
		assertThrows(ConnectionNotFoundException.class, () -> Connector.open("nosuchscheme://x"));
		assertThrows(ConnectionNotFoundException.class, () -> Connector.open("sdsc:nosuchstore:x"));
		assertThrows(IllegalArgumentException.class, () -> Connector.open("no-colon"));
	}

	@Test
	void socketClientAndServerExchangeBytes() throws Exception {
		int port;
		// A ServerSocket on port 0 picks a free port and is closed before the socket server binds
		// that port.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		ServerConnection server = (ServerConnection) Connector.open("socket://:" + port);
		// Parameters follow the address after a semicolon; the numeric so_timeout works here,
		// while the non-numeric value at the end makes open fail with SocketException.
		StreamConnection client = (StreamConnection) Connector.open("socket://127.0.0.1:" + port + ";so_timeout=5000");
		StreamConnection accepted = (StreamConnection) server.accept();

		OutputStream out = client.getOutputStream();
		out.write("ping".getBytes());
		out.flush();
		assertEquals("ping", new String(accepted.getInputStream().readNBytes(4)));
		accepted.getOutputStream().write("pong".getBytes());
		InputStream in = client.getInputStream();
		assertEquals("pong", new String(in.readNBytes(4)));

		client.close();
		assertEquals(-1, accepted.getInputStream().read());
		accepted.close();
		server.close();
		assertThrows(java.net.SocketException.class, () -> Connector.open("socket://127.0.0.1:" + port + ";so_timeout=soon"));
	}
}
