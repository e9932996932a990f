/*
 * Drives a tcpobex: server and client through several document exchanges on one connection. A
 * server thread reads documents until getDocument returns null and records each one's name, type,
 * declared length and actual body length in seen. It answers each with the body prefixed "re:".
 * Exceptions are recorded in seen too, so they show up in the final comparison. The client sends
 * three bodies, checks each reply, disconnects, and waits for the thread before comparing.
 */
package com.calmezo.io.impl.protocol.tcpobex;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.io.Connector;
import com.calmezo.io.DocumentConnection;
import com.calmezo.io.IncomingDocument;
import com.calmezo.io.ServerConnection;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class TcpObexTest {
	/** The client PUTs documents (one larger than a packet) and GETs each reply, then disconnects. */
	@Test
	void clientAndServerExchangeDocuments() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ServerConnection server = (ServerConnection) Connector.open("tcpobex://:" + port);
		// Vector is synchronized because the server thread writes and the test thread reads. List
		// equality compares it with List.of element by element.
		List<String> seen = new Vector<>();
		Thread t = new Thread(() -> {
			try {
				DocumentConnection c = (DocumentConnection) server.accept();
				IncomingDocument in;
				// A null document means the client disconnected, which ends the loop.
				while ((in = c.getDocument()) != null) {
					String body = new String(in.getInputStream().readAllBytes());
					seen.add(in.getName() + " " + in.getMimeType() + " " + in.getLength() + " " + body.length());
					OutputStream out = c.createDocument("reply", in.getMimeType()).getOutputStream();
					out.write(("re:" + body).getBytes());
					out.close();
				}
				c.close();
			} catch (Exception e) {
				seen.add(e.toString());
			}
		});
		t.start();

		DocumentConnection c = (DocumentConnection) Connector.open("tcpobex://localhost:" + port);
		// 10000 bytes must span several OBEX packets. The recorded "10000 10000" shows that the
		// declared length and the body read agree.
		String big = "x".repeat(10000);
		for (String body : new String[] { "one", big, "three" }) {
			OutputStream out = c.createDocument("doc", "application/vnd.syncml+xml").getOutputStream();
			out.write(body.getBytes());
			out.close();
			IncomingDocument reply = c.getDocument();
			assertEquals("re:" + body, new String(reply.getInputStream().readAllBytes()));
			assertEquals("application/vnd.syncml+xml", reply.getMimeType());
		}
		c.close();
		// Joining before the assertion makes sure all three records, and any error, are in seen.
		// After 5 seconds the test goes on anyway and the comparison shows what is missing.
		t.join(5000);
		server.close();
		assertEquals(List.of("doc application/vnd.syncml+xml 3 3", "doc application/vnd.syncml+xml 10000 10000",
				"doc application/vnd.syncml+xml 5 5"), seen);
	}
}
