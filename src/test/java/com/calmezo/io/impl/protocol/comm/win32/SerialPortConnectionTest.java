package com.calmezo.io.impl.protocol.comm.win32;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.io.Connection;
import com.calmezo.io.Connector;
import com.calmezo.io.ServerConnection;
import com.calmezo.io.StreamConnection;
import com.calmezo.io.impl.protocol.Win32Host;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs with os.name "Windows XP"; two ports are linked by a socat pseudo-terminal pair (a null-modem cable). */
@Tag("win32")
public class SerialPortConnectionTest
{
	@TempDir
	static Path dir;
	static Process socat;
	public static String portA;
	public static String portB;

	@BeforeAll
	public static void linkPorts() throws Exception
	{
		socat = startPair(dir);
		portA = dir.resolve("ttyA").toString();
		portB = dir.resolve("ttyB").toString();
	}

	/** Starts socat with a raw pty pair linked as dir/ttyA and dir/ttyB. */
	public static Process startPair(Path dir) throws Exception
	{
		Win32Host.init();
		Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("ttyA"), "pty,raw,echo=0,link=" + dir.resolve("ttyB"))
			.redirectErrorStream(true).start();
		for (int i = 0; i < 100 && !(Files.exists(dir.resolve("ttyA")) && Files.exists(dir.resolve("ttyB"))); i++)
			Thread.sleep(50);
		return p;
	}

	@AfterAll
	public static void unlink()
	{
		socat.destroy();
	}

	/** Runs accept() in a thread and returns once it waits for data. */
	public static FutureTask<Connection> acceptLater(ServerConnection server) throws InterruptedException
	{
		FutureTask<Connection> accepted = new FutureTask<>(server::accept);
		Thread t = new Thread(accepted);
		t.start();
		while (t.getState() != Thread.State.WAITING && !accepted.isDone())
			Thread.sleep(10);
		return accepted;
	}

	static String read(InputStream in, int n) throws IOException
	{
		byte[] b = new byte[n];
		new DataInputStream(in).readFully(b);
		return new String(b, "US-ASCII");
	}

	@Test
	public void clientAndServerExchangeBytesBothWays() throws Exception
	{
		ServerConnection server = (ServerConnection)Connector.open("comm:localhost:" + portB + ";baudrate=115200;autorts=on");
		StreamConnection client = (StreamConnection)Connector.open("comm:" + portA + ";baudrate=115200;bitsperchar=8;stopbits=1;parity=none");
		FutureTask<Connection> accepted = acceptLater(server);
		OutputStream out = client.getOutputStream();
		out.write("ping".getBytes("US-ASCII"));
		out.flush();
		StreamConnection link = (StreamConnection)accepted.get(10, TimeUnit.SECONDS);
		assertEquals("ping", read(link.getInputStream(), 4));
		link.getOutputStream().write("pong!".getBytes("US-ASCII"));
		assertEquals("pong!", read(client.getInputStream(), 5));

		// The server's close waits for the accepted link: the port is held until that closes too.
		server.close();
		assertThrows(IOException.class, () -> Connector.open("comm:localhost:" + portB));
		link.close();
		Connector.open("comm:localhost:" + portB).close();
		client.close();
	}

	@Test
	public void dataSentBeforeAcceptIsAccepted() throws Exception
	{
		ServerConnection server = (ServerConnection)Connector.open("comm:localhost:" + portB);
		StreamConnection client = (StreamConnection)Connector.open("comm:" + portA);
		try {
			// The second link is accepted after the first closed its input stream.
			for (String word : new String[] { "early", "again" }) {
				client.getOutputStream().write(word.getBytes("US-ASCII"));
				client.getOutputStream().flush();
				// The port reports the data before anyone waits in accept().
				Thread.sleep(500);
				FutureTask<Connection> accepted = new FutureTask<>(server::accept);
				Thread t = new Thread(accepted);
				t.setDaemon(true);
				t.start();
				StreamConnection link = (StreamConnection)accepted.get(10, TimeUnit.SECONDS);
				InputStream in = link.getInputStream();
				assertEquals(word, read(in, 5));
				in.close();
				link.close();
			}
		}
		finally {
			server.close();
			client.close();
		}
	}

	@Test
	public void badUrlsAndPortsFail() throws Exception
	{
		// Port numbers map to the Windows names, which are no devices here.
		IOException e = assertThrows(IOException.class, () -> Connector.open("comm:localhost:1"));
		assertEquals("No such port: COM2", e.getMessage());
		assertThrows(IllegalArgumentException.class, () -> Connector.open("comm:localhost:4"));
		assertThrows(IllegalArgumentException.class, () -> Connector.open("comm:" + portA + ";baudrate=1234"));
		assertThrows(IllegalArgumentException.class, () -> Connector.open("comm:" + portA + ";;parity=odd"));
		assertThrows(IllegalArgumentException.class, () -> Connector.open("comm:localhost"));
		// A port held by one connection is in use for the next.
		Connection held = Connector.open("comm:" + portA);
		assertThrows(IOException.class, () -> Connector.open("comm:" + portA));
		held.close();
	}
}
