/*
 * Sends a SyncML document over irdaobex: to a tcpobex: server listening on the port registered for
 * the peer's OBEX service. The server's accept runs on its own thread so the client open can
 * complete against it. CommObexTest's serve and send helpers then carry the exchange, and the
 * server is closed in finally.
 */
package com.calmezo.io.impl.protocol.irdaobex;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.io.Connection;
import com.calmezo.io.Connector;
import com.calmezo.io.DocumentConnection;
import com.calmezo.io.ServerConnection;
import com.calmezo.io.impl.protocol.commobex.CommObexTest;
import com.calmezo.io.impl.protocol.irda.win32.IrDAPortTest;

import java.net.ServerSocket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** An irdaobex: client against a peer device whose OBEX service is a tcpobex: server (win32irda stand-in). */
@Tag("win32")
public class IrDAObexTest
{
	@Test
	public void clientExchangesDocumentsWithThePeer() throws Exception
	{
		int port;
		// peer registers this port for OBEX and is closed right away. That frees the number for
		// the tcpobex server while the registration stays in place.
		try (ServerSocket free = IrDAPortTest.peer("OBEX")) {
			port = free.getLocalPort();
		}
		ServerConnection peer = (ServerConnection)Connector.open("tcpobex://:" + port);
		try {
			FutureTask<Connection> accepted = new FutureTask<>(peer::accept);
			new Thread(accepted).start();
			DocumentConnection client = (DocumentConnection)Connector.open("irdaobex://conn");
			// Waits at most ten seconds for the accepted connection, so a failed connect ends the
			// test instead of hanging.
			FutureTask<String> served = CommObexTest.serve((DocumentConnection)accepted.get(10, TimeUnit.SECONDS));
			assertEquals("<SYNCML/>", CommObexTest.send(client, "<SyncML/>"));
			// served reports the name, type and body of what the server received.
			assertEquals("sync.xml application/vnd.syncml+xml <SyncML/>", served.get(10, TimeUnit.SECONDS));
		}
		finally {
			peer.close();
		}
	}
}
