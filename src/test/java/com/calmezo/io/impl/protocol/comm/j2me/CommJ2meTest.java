/*
 * Runs the j2me comm connection on a pseudo-terminal pair made by socat, with one end opened as a
 * server and the other as a client. Bytes travel both ways between them. A port path inside a
 * missing directory must fail to open.
 */
package com.calmezo.io.impl.protocol.comm.j2me;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.io.Connector;
import com.calmezo.io.ServerConnection;
import com.calmezo.io.StreamConnection;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("j2me")
class CommJ2meTest {

	@Test
	void clientAndServerExchangeBytesOverAPseudoTerminalPair() throws Exception {
		File a = new File("target/j2me-ttyA").getAbsoluteFile(), b = new File("target/j2me-ttyB").getAbsoluteFile();
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
		try {
			// socat creates the links asynchronously, so this waits up to about five seconds for
			// both to appear.
			for (int i = 0; i < 50 && !(a.exists() && b.exists()); i++) Thread.sleep(100);
			ServerConnection server = (ServerConnection) Connector.open("comm:localhost:" + b + ";baudrate=9600");
			StreamConnection client = (StreamConnection) Connector.open("comm:" + a + ";baudrate=9600");
			OutputStream out = client.getOutputStream();
			out.write("hello".getBytes());
			out.flush();

			// The client has already written before accept is called, so the pending bytes must
			// still reach the accepted connection.
			StreamConnection accepted = (StreamConnection) server.accept();
			assertEquals("hello", new String(accepted.getInputStream().readNBytes(5)));
			OutputStream back = accepted.getOutputStream();
			back.write("world".getBytes());
			back.close(); // flushes; the server's streams stay open for the next accept
			byte[] reply = new byte[5];
			new DataInputStream(client.getInputStream()).readFully(reply);
			assertEquals("world", new String(reply));
			accepted.close();
			// Closing the server must not hang once the accepted link is closed.
			assertTimeoutPreemptively(Duration.ofSeconds(5), server::close);
		} finally {
			socat.destroy();
		}
	}

	@Test
	void aMissingPortIsRefused() {
		assertThrows(IOException.class, () -> Connector.open("comm:" + new File("target/no-such-dir/tty").getAbsolutePath() + ";baudrate=9600"));
	}
}
