/*
 * Exercises IrDA connections against a loopback TCP socket that the win32irda layer maps to a
 * named peer service. peer registers such a service, the tests open irda: URLs through Connector,
 * and they talk to the socket the peer accepts. read pulls an exact byte count for comparison. The
 * first test covers data both ways, IAS name fallback, stream bounds, closing and bad URLs. The
 * second checks that IrDAPort.main connects to OBEX and closes again.
 */
package com.calmezo.io.impl.protocol.irda.win32;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.io.Connector;
import com.calmezo.io.StreamConnection;
import com.calmezo.io.impl.protocol.Win32Host;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Runs with os.name "Windows XP" and the win32irda stand-in, whose peer device offers the service S
 * at the local port in the system property win32irda.S.
 */
@Tag("win32")
public class IrDAPortTest
{
	/**
	 * Binds loopback with a backlog of 1 on a free port and publishes that port as
	 * win32irda.<service>. The caller owns the returned socket and must close it.
	 */
	public static ServerSocket peer(String service) throws IOException
	{
		Win32Host.init();
		ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		System.setProperty("win32irda." + service, String.valueOf(peer.getLocalPort()));
		return peer;
	}

	static String read(InputStream in, int n) throws IOException
	{
		byte[] b = new byte[n];
		// readFully blocks until exactly n bytes arrive or throws EOFException, so a short write
		// fails the test instead of comparing a partial string.
		new DataInputStream(in).readFully(b);
		return new String(b, "US-ASCII");
	}

	@Test
	public void streamConnectionExchangesDataWithThePeer() throws Exception
	{
		try (ServerSocket peer = peer("SYNC")) {
			// The peer has no service "NONE": the next IAS name is tried.
			StreamConnection c = (StreamConnection)Connector.open("irda://conn;ias=NONE,SYNC");
			try (Socket s = peer.accept()) {
				c.getOutputStream().write("hello".getBytes("US-ASCII"));
				// A single-byte write must append to the same stream, so the peer reads the six
				// bytes "hello!".
				c.getOutputStream().write('!');
				assertEquals("hello!", read(s.getInputStream(), 6));
				s.getOutputStream().write("world".getBytes("US-ASCII"));
				assertEquals("world", read(c.getInputStream(), 5));
				// Offset 8 plus length 3 is 11, past the 10-byte array, so the read is rejected.
				assertThrows(IndexOutOfBoundsException.class, () -> c.getInputStream().read(new byte[10], 8, 3));
				c.close();
				// After the client closes, the peer sees end of stream, the client's own input
				// reports -1 and writing fails.
				assertEquals(-1, s.getInputStream().read());
				assertEquals(-1, c.getInputStream().read());
				assertThrows(IOException.class, () -> c.getOutputStream().write(1));
			}
		}
		// Here the peer socket is already closed and only the unknown name is left, so open fails
		// with a message naming the URL.
		IOException e = assertThrows(IOException.class, () -> Connector.open("irda://conn;ias=NONE"));
		assertEquals("Failed to connect to irda://conn;ias=NONE", e.getMessage());
		assertNull(Connector.open("irda://localhost"));
		assertThrows(IllegalArgumentException.class, () -> Connector.open("irda://discover"));
	}

	@Test
	public void mainOpensAndClosesTheObexService() throws Exception
	{
		try (ServerSocket peer = peer("OBEX")) {
			// The backlog of 1 holds the connection that main makes until it is accepted
			// afterwards; the -1 shows that main already closed it.
			IrDAPort.main(new String[0]);
			try (Socket s = peer.accept()) {
				assertEquals(-1, s.getInputStream().read());
			}
		}
	}
}
