/*
 * Checks that socket: on the j2me runtime gives that factory's server connection, and that a
 * client and the accepted connection pass bytes each way.
 */
package com.calmezo.io.impl.protocol.socket.j2me;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.io.Connector;
import com.calmezo.io.ServerConnection;
import com.calmezo.io.StreamConnection;

import java.io.OutputStream;
import java.net.ServerSocket;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("j2me")
class SocketJ2meTest {

	@Test
	void clientAndServerExchangeBytesOnTheJ2meRuntime() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		ServerConnection server = (ServerConnection) Connector.open("socket://:" + port);
		// Pins the server to the nested ServerSocketConnection class of this package's factory.
		assertEquals(ConnectionFactoryImpl.class.getName() + "$ServerSocketConnection", server.getClass().getName());
		// so_timeout is given without a value, and the open is expected to succeed with it.
		StreamConnection client = (StreamConnection) Connector.open("socket://127.0.0.1:" + port + ";so_timeout");
		// accept is called on the same thread after the client opens; the pending connection waits
		// in the listen backlog, so this does not block forever.
		StreamConnection accepted = (StreamConnection) server.accept();

		OutputStream out = client.getOutputStream();
		out.write("ping".getBytes());
		// Flushes before the peer reads in case the stream buffers. readNBytes(4) then blocks
		// until all four bytes arrive.
		out.flush();
		assertEquals("ping", new String(accepted.getInputStream().readNBytes(4)));
		OutputStream back = accepted.getOutputStream();
		back.write("pong".getBytes());
		back.flush();
		assertEquals("pong", new String(client.getInputStream().readNBytes(4)));
		client.close();
		accepted.close();
		server.close();
	}
}
