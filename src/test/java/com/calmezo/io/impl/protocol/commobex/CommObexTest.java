/*
 * Runs an OBEX document exchange over the serial pty pair set up by SerialPortConnectionTest.
 * serve answers on the accepted server side and send acts as the client. The server echoes the
 * body upper-cased under the same name and type. Both helpers return strings that the test
 * compares, so a failure on either side shows up in the assertions.
 */
package com.calmezo.io.impl.protocol.commobex;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.io.Connection;
import com.calmezo.io.Connector;
import com.calmezo.io.DocumentConnection;
import com.calmezo.io.IncomingDocument;
import com.calmezo.io.OutgoingDocument;
import com.calmezo.io.ServerConnection;
import com.calmezo.io.impl.protocol.comm.win32.SerialPortConnectionTest;

import java.io.OutputStream;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OBEX over two serial ports linked by a socat pseudo-terminal pair (os.name "Windows XP"). */
@Tag("win32")
public class CommObexTest
{
	/** Answers one document with its body upper-cased, then waits for the client's disconnect. */
	public static FutureTask<String> serve(DocumentConnection served)
	{
		FutureTask<String> task = new FutureTask<>(() -> {
			IncomingDocument in = served.getDocument();
			String body = new String(in.getInputStream().readAllBytes(), "UTF-8");
			OutgoingDocument out = served.createDocument(in.getName(), in.getMimeType());
			OutputStream o = out.getOutputStream();
			o.write(body.toUpperCase().getBytes("UTF-8"));
			o.close();
			// The summary gets a suffix only if a second document arrives after the reply; the
			// test expects none.
			String seen = in.getName() + " " + in.getMimeType() + " " + body;
			// DISCONNECT ends the session.
			if (served.getDocument() != null)
				seen += " and more";
			served.close();
			return seen;
		});
		// The exchange runs on its own thread because getDocument blocks until the client sends,
		// while the client is driven from the test thread.
		new Thread(task).start();
		return task;
	}

	/** Sends a document as the client and returns the reply's body; then disconnects. */
	public static String send(DocumentConnection client, String body) throws Exception
	{
		OutgoingDocument out = client.createDocument("sync.xml", "application/vnd.syncml+xml");
		OutputStream o = out.getOutputStream();
		o.write(body.getBytes("UTF-8"));
		o.close();
		IncomingDocument reply = client.getDocument();
		// Asking again must return the same reply object rather than wait for another document.
		assertSame(reply, client.getDocument());
		String s = new String(reply.getInputStream().readAllBytes(), "UTF-8");
		client.close();
		return s;
	}

	@Test
	public void clientAndServerExchangeDocuments(@TempDir Path dir) throws Exception
	{
		Process socat = SerialPortConnectionTest.startPair(dir);
		try {
			ServerConnection server = (ServerConnection)Connector.open("commobex://localhost:" + dir.resolve("ttyB") + ";baudrate=57600");
			// accept is started before the client opens, since acceptLater returns only once the
			// accept thread is waiting.
			FutureTask<Connection> accepted = SerialPortConnectionTest.acceptLater(server);
			DocumentConnection client = (DocumentConnection)Connector.open("commobex://" + dir.resolve("ttyA") + ";baudrate=57600");
			FutureTask<String> served = serve((DocumentConnection)accepted.get(10, TimeUnit.SECONDS));
			// The non-ASCII letters check that both sides use UTF-8 and that upper-casing reaches
			// the reply.
			assertEquals("<SYNCML>ÄÖ</SYNCML>", send(client, "<SyncML>äö</SyncML>"));
			assertEquals("sync.xml application/vnd.syncml+xml <SyncML>äö</SyncML>", served.get(10, TimeUnit.SECONDS));
			server.close();
		}
		finally {
			socat.destroy();
		}
	}
}
