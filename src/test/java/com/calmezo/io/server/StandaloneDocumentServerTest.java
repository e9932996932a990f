/*
 * Runs two StandaloneDocumentServer instances, one http: and one tcpobex:, each with two NamedEcho
 * handlers whose replies carry the handler's name. exchange sends one document and reads one
 * reply, and the test uses it to see which handler answered. destroyed counts handler shutdowns,
 * so stop on both servers must reach destroy on all four handlers before the wait succeeds.
 */
package com.calmezo.io.server;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.io.Connector;
import com.calmezo.io.DocumentConnection;
import com.calmezo.io.IncomingDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class StandaloneDocumentServerTest {
	/**
	 * Starts at 4 for the four handlers added in the test. It is static so the handlers can count
	 * down without a reference to the test, and it is never reset.
	 */
	static final CountDownLatch destroyed = new CountDownLatch(4);

	/** Answers each document with its own name and the content. */
	static class NamedEcho extends DocumentHandler {
		NamedEcho(String name) {
			setName(name);
		}

		/**
		 * Loops until the client disconnects. Each reply is named "r", keeps the incoming type and
		 * has the body "<name>:<body>", for example "o1:a".
		 */
		public void handleConnection(DocumentConnection c) throws IOException {
			IncomingDocument in;
			while ((in = c.getDocument()) != null) {
				String body = new String(in.getInputStream().readAllBytes());
				OutputStream out = c.createDocument("r", in.getMimeType()).getOutputStream();
				out.write((getName() + ":" + body).getBytes());
				out.close();
			}
		}

		public void destroy() {
			destroyed.countDown();
		}
	}

	/**
	 * Probes a free port by binding port 0 and closing at once. The port is free when returned but
	 * not reserved.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static String exchange(DocumentConnection c, String body) throws IOException {
		OutputStream out = c.createDocument("doc", "text/plain").getOutputStream();
		out.write(body.getBytes());
		out.close();
		return new String(c.getDocument().getInputStream().readAllBytes());
	}

	/** Two handlers each on an http and a tcpobex server; stop() ends all four handler threads. */
	@Test
	void handlersAnswerOverHttpAndTcpObexUntilStopped() throws Exception {
		int httpPort = freePort();
		int obexPort = freePort();
		StandaloneDocumentServer http = new StandaloneDocumentServer("http://:" + httpPort);
		StandaloneDocumentServer obex = new StandaloneDocumentServer("tcpobex://:" + obexPort);
		http.addHandler(new NamedEcho("h1"));
		http.addHandler(new NamedEcho("h2"));
		obex.addHandler(new NamedEcho("o1"));
		obex.addHandler(new NamedEcho("o2"));

		DocumentConnection web = (DocumentConnection) Connector.open("http://localhost:" + httpPort + "/");
		// Either handler may take an http request, so only the h1 or h2 prefix shape is checked.
		assertTrue(exchange(web, "one").matches("h[12]:one"));
		assertTrue(exchange(web, "two").matches("h[12]:two"));
		web.close();

		// While the first OBEX session holds one handler, the other handler answers the second.
		DocumentConnection a = (DocumentConnection) Connector.open("tcpobex://localhost:" + obexPort);
		DocumentConnection b = (DocumentConnection) Connector.open("tcpobex://localhost:" + obexPort);
		String fromA = exchange(a, "a");
		String fromB = exchange(b, "b");
		// substring(3) skips the two-letter name and the colon, so "o2:b" gives "b". substring(0,
		// 2) is the name, and two different names show that two handlers served the two sessions.
		assertEquals("a", fromA.substring(3));
		assertEquals("b", fromB.substring(3));
		assertNotEquals(fromA.substring(0, 2), fromB.substring(0, 2));
		a.close();
		b.close();

		http.stop();
		obex.stop();
		assertTrue(destroyed.await(5, TimeUnit.SECONDS));
		// Once stopped, the http port no longer accepts connections, so opening a socket to it
		// throws.
		assertThrows(IOException.class, () -> new Socket("127.0.0.1", httpPort).close());
	}
}
