/*
 * Drives the http and https connections in both directions. A server opened with an empty host is
 * served by a loop thread that echoes each posted document. Clients either post through Connector
 * or write raw requests on a socket to pin down the exact wire behaviour. The seen list records,
 * in order, what the server handled and each refusal, so after joining the thread a test checks
 * both the replies and what the server saw.
 */
package com.calmezo.io.impl.protocol.http;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.io.AuthenticationCallbackHandler;
import com.calmezo.io.AuthenticationException;
import com.calmezo.io.Connector;
import com.calmezo.io.Credentials;
import com.calmezo.io.DocumentConnection;
import com.calmezo.io.IncomingDocument;
import com.calmezo.io.ServerConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpConnectionTest {
	/**
	 * Binding port 0 lets the system pick an unused port; closing the socket frees that number for
	 * the server under test.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Answers each posted document with "echo:" + its content until the server closes; records "name/user/content". */
	static Thread serve(ServerConnection server, List<String> seen) {
		Thread t = new Thread(() -> {
			while (true) {
				try {
					DocumentConnection c = (DocumentConnection) server.accept();
					IncomingDocument in;
					// Documents are read until getDocument returns null, and each one is answered
					// before the next is read.
					while ((in = c.getDocument()) != null) {
						String body = new String(in.getInputStream().readAllBytes());
						seen.add(in.getName() + "/" + in.getRemoteUser() + "/" + body);
						OutputStream out = c.createDocument("r", in.getMimeType()).getOutputStream();
						out.write(("echo:" + body).getBytes());
						out.close();
					}
					c.close();
				} catch (HttpException e) {
					seen.add("refused " + e.getStatusCode());
				} catch (IOException e) {
					return;
				}
			}
		});
		t.start();
		return t;
	}

	static String post(DocumentConnection c, String name, String body) throws IOException {
		OutputStream out = c.createDocument(name, "text/plain").getOutputStream();
		out.write(body.getBytes());
		out.close();
		return new String(c.getDocument().getInputStream().readAllBytes());
	}

	static AuthenticationCallbackHandler credentials(String user, String pass, int[] asked) {
		return new AuthenticationCallbackHandler() {
			public Credentials getCredentials(String realm) {
				// The first call returns the credentials and every later call aborts. asked counts
				// the calls, so a wrong password stops after the second ask.
				return asked[0]++ == 0 ? new Credentials(user, pass) : Credentials.ABORT_AUTHENTICATION;
			}

			public boolean checkCredentials(Credentials c, String realm) {
				return c != null && c.getUsername().equals(user) && c.getPassphrase().equals(pass);
			}
		};
	}

	/** The client posts documents and reads the replies, and copies the response headers into the reply's properties. */
	@Test
	void clientPostsDocumentsAndReadsReplies() throws Exception {
		int port = freePort();
		ServerConnection server = (ServerConnection) Connector.open("http://:" + port);
		// A Vector is used because the server thread adds entries while the test thread reads them
		// after join.
		List<String> seen = new Vector<>();
		Thread t = serve(server, seen);
		DocumentConnection c = (DocumentConnection) Connector.open("http://localhost:" + port + "/sync/");
		assertEquals("echo:one", post(c, "a", "one"));
		// Asking again returns the reply post already consumed, so its response headers can still
		// be checked.
		IncomingDocument reply = c.getDocument();
		assertEquals("text/plain", reply.getProperty("Content-Type"));
		assertEquals("private", reply.getProperty("cache-control"));
		assertEquals("echo:two", post(c, "b", "two"));
		c.close();
		server.close();
		t.join(5000);
		// The server sees the path without its leading slash, joined to the document name, and
		// null as the user since no authentication is set.
		assertEquals(List.of("sync/a/null/one", "sync/b/null/two"), seen);
	}

	/** The same with Basic auth: a 401 first, then the retry with the handler's credentials; abort ends it. */
	@Test
	void clientRetriesWithCredentialsAfter401() throws Exception {
		int port = freePort();
		ServerConnection server = (ServerConnection) Connector.open("http://:" + port);
		server.setAuthenticationCallbackHandler(credentials("u", "p", new int[1]));
		List<String> seen = new Vector<>();
		Thread t = serve(server, seen);
		DocumentConnection c = (DocumentConnection) Connector.open("http://localhost:" + port + "/");
		int[] asked = {0};
		c.setAuthenticationCallbackHandler(credentials("u", "p", asked));
		assertEquals("echo:one", post(c, "x", "one"));
		assertEquals("echo:two", post(c, "x", "two"));
		// asked stays at 1, so the second post goes through without asking the handler again.
		assertEquals(1, asked[0]);

		DocumentConnection wrong = (DocumentConnection) Connector.open("http://localhost:" + port + "/");
		int[] askedWrong = {0};
		wrong.setAuthenticationCallbackHandler(credentials("u", "bad", askedWrong));
		assertThrows(AuthenticationException.class, () -> post(wrong, "x", "three"));
		// The first wrong answer is refused and the second ask aborts, which surfaces as
		// AuthenticationException.
		assertEquals(2, askedWrong[0]);
		// An unauthorized request that asks to close gets its 401 and the server closes the socket.
		assertEquals("HTTP/1.1 401 Unauthorized", statusLine(port, "POST /x HTTP/1.1\r\nConnection: close\r\nContent-Length: 0\r\n\r\n"));
		server.close();
		t.join(5000);
		assertEquals(List.of("x/u/one", "x/u/two"), seen);
	}

	/**
	 * Writes a raw request and returns the first line of everything read until the server closes;
	 * the timeout makes a stalled read fail instead of hang.
	 */
	static String statusLine(int port, String request) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(request.getBytes());
			return new String(s.getInputStream().readAllBytes()).split("\r\n")[0];
		}
	}

	/** Two requests on one kept-alive connection, each body ending at its Content-Length; GET and HTTP/1.0 refused. */
	@Test
	void serverAnswersPostsAndRefusesOthers() throws Exception {
		int port = freePort();
		ServerConnection server = (ServerConnection) Connector.open("http://:" + port);
		List<String> seen = new Vector<>();
		Thread t = serve(server, seen);
		try (Socket s = new Socket("127.0.0.1", port)) {
			// Both requests go in one write, and the first ends only by its Content-Length, so the
			// server must stop reading there to parse the second.
			s.getOutputStream().write(("POST /a HTTP/1.1\r\nContent-Type: text/plain\r\nContent-Length: 3\r\n\r\nabc"
					+ "POST /b HTTP/1.1\r\nContent-Length: 2\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\nde").getBytes());
			String r = new String(s.getInputStream().readAllBytes());
			assertTrue(r.startsWith("HTTP/1.1 200 OK\r\n"), r);
			// The two replies follow each other directly on the socket, and readAllBytes returns
			// once Connection: close makes the server close it.
			assertTrue(r.contains("\r\n\r\necho:abcHTTP/1.1 200 OK\r\n") && r.endsWith("\r\n\r\necho:de"), r);
		}
		assertEquals("HTTP/1.1 405 Method Not Allowed", statusLine(port, "GET /a HTTP/1.1\r\n\r\n"));
		assertEquals("HTTP/1.1 400 Bad Request", statusLine(port, "POST /a HTTP/1.0\r\n\r\n"));
		// A padded Content-Length is read, one that is no number is refused.
		assertEquals("HTTP/1.1 200 OK", statusLine(port, "POST /c HTTP/1.1\r\nContent-Length:  2 \r\nConnection: close\r\n\r\nfg"));
		assertEquals("HTTP/1.1 400 Bad Request", statusLine(port, "POST /c HTTP/1.1\r\nContent-Length: two\r\n\r\n"));
		server.close();
		t.join(5000);
		assertEquals(List.of("a/null/abc", "b/null/de", "refused 405", "refused 400", "c/null/fg", "refused 400"), seen);
	}

	/** A handler that answers both documents of a kept-alive connection, then closes it, sends no 500 after them. */
	@Test
	void serverClosesAnsweredKeepAliveConnectionQuietly() throws Exception {
		int port = freePort();
		ServerConnection server = (ServerConnection) Connector.open("http://:" + port);
		// This handler reads and answers exactly two documents, then closes without another
		// getDocument.
		Thread t = new Thread(() -> {
			try {
				DocumentConnection c = (DocumentConnection) server.accept();
				for (int i = 0; i < 2; i++) {
					byte[] body = c.getDocument().getInputStream().readAllBytes();
					OutputStream out = c.createDocument("r", "text/plain").getOutputStream();
					out.write(body);
					out.close();
				}
				c.close();
			} catch (IOException e) {
			}
		});
		t.start();
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write(("POST /a HTTP/1.1\r\nContent-Length: 3\r\nContent-Type: text/plain\r\n\r\none"
					+ "POST /a HTTP/1.1\r\nContent-Length: 3\r\nContent-Type: text/plain\r\n\r\ntwo").getBytes());
			String r = new String(s.getInputStream().readAllBytes());
			assertTrue(r.startsWith("HTTP/1.1 200 OK\r\n") && r.contains("\r\n\r\noneHTTP/1.1 200 OK\r\n"), r);
			// readAllBytes returns only when the server closes the socket, so the whole stream
			// must end right after the second echo.
			assertTrue(r.endsWith("\r\n\r\ntwo"), r);
		}
		server.close();
		t.join(5000);
	}

	/** The same over https; the server opens ssl://, both sides use a key store made here. */
	@Test
	void httpsClientAndServer(@TempDir Path dir) throws Exception {
		Path ks = dir.resolve("test.p12");
		char[] pass = "secret".toCharArray();
		// keytool from the running JDK makes a self-signed key pair for localhost with a subject
		// alternative name, so host name checks pass on the client.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "test", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "secret")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (var in = Files.newInputStream(ks)) {
			store.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as the trust store, so the client trusts the server's self-signed
		// certificate.
		tmf.init(store);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Setting both the default context and the HttpsURLConnection default factory means any
		// code that relies on JDK defaults uses this context.
		SSLContext.setDefault(ssl);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

		int port = freePort();
		ServerConnection server = (ServerConnection) Connector.open("https://:" + port);
		List<String> seen = new Vector<>();
		Thread t = serve(server, seen);
		DocumentConnection c = (DocumentConnection) Connector.open("https://localhost:" + port + "/");
		assertEquals("echo:one", post(c, "s", "one"));
		assertEquals("echo:two", post(c, "s", "two"));
		server.close();
		t.join(5000);
		assertEquals(List.of("s/null/one", "s/null/two"), seen);
	}
}
