/*
 * Runs an authenticated document round trip over http between a J2SE server and the j2me client
 * that Connector returns. A background thread accepts connections until closing the server makes
 * accept throw. It answers each received document with the authenticated user's name followed by
 * the body. The client posts one document, reads the reply on the same connection and checks that
 * its own credential callback ran once. Both handlers come from credentials and share the asked
 * counter array: slot 0 counts client prompts, slot 1 server prompts.
 */
package com.calmezo.io.impl.protocol.http.j2me;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.io.AuthenticationCallbackHandler;
import com.calmezo.io.Connector;
import com.calmezo.io.Credentials;
import com.calmezo.io.DocumentConnection;
import com.calmezo.io.IncomingDocument;
import com.calmezo.io.ServerConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("j2me")
class HttpJ2meTest {

	@Test
	void postsADocumentWithBasicAuthAndReadsTheReply() throws Exception {
		int port;
		// Binding port 0 lets the OS pick a free port. The probe is closed at once so the server
		// can bind that number, though another process could take it in between.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		// Connector gives j2me connections for http: here, so the server comes from the J2SE factory.
		ServerConnection server = (ServerConnection) new com.calmezo.io.impl.protocol.http.ConnectionFactoryImpl().open("http://:" + port);
		int[] asked = new int[2];
		server.setAuthenticationCallbackHandler(credentials(asked, 1));
		Thread serving = new Thread(() -> {
			try {
				// Loops until server.close() makes accept throw IOException, which ends the thread
				// quietly.
				while (true) {
					DocumentConnection c = (DocumentConnection) server.accept();
					IncomingDocument in = c.getDocument();
					// A connection that yields no document is closed without a reply.
					if (in != null) {
						String body = new String(in.getInputStream().readAllBytes());
						OutputStream out = c.createDocument("reply", in.getMimeType()).getOutputStream();
						// getRemoteUser in the reply shows that the server checked the
						// credentials, since the expected text starts with the user name.
						out.write((in.getRemoteUser() + " sent " + body).getBytes());
						out.close();
					}
					c.close();
				}
			} catch (IOException closed) {
			}
		});
		serving.start();

		DocumentConnection client = (DocumentConnection) Connector.open("http://127.0.0.1:" + port + "/sync");
		// Checks that the http: scheme resolves to the j2me connection class in this runtime, so
		// the test exercises that class.
		assertEquals(HttpConnection.class, client.getClass());
		client.setAuthenticationCallbackHandler(credentials(asked, 0));
		OutputStream out = client.createDocument("doc", "text/plain").getOutputStream();
		out.write("BEGIN:VCARD".getBytes());
		out.close();
		assertEquals("alice sent BEGIN:VCARD", new String(client.getDocument().getInputStream().readAllBytes()));
		assertEquals(1, asked[0], "the client was asked once, after the server's 401");
		client.close();
		server.close();
	}

	/**
	 * Builds a handler that counts each getCredentials call in asked[who] and always offers the
	 * same fixed username and passphrase. checkCredentials accepts only that pair and rejects
	 * null.
	 */
	private static AuthenticationCallbackHandler credentials(int[] asked, int who) {
		return new AuthenticationCallbackHandler() {
			public Credentials getCredentials(String realm) {
				asked[who]++;
				return new Credentials("alice", "secret");
			}

			public boolean checkCredentials(Credentials c, String realm) {
				return c != null && "alice".equals(c.getUsername()) && "secret".equals(c.getPassphrase());
			}
		};
	}
}
