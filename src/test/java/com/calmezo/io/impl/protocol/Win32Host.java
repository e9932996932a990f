package com.calmezo.io.impl.protocol;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The tests of the win32 factories run in a JVM told it is on "Windows XP" (-Dos.name). The JDK
 * picks its process and socket code from os.name once, at first use: that use is made here under
 * this host's real name.
 */
public class Win32Host
{
	static {
		String os = System.getProperty("os.name");
		// For the first use, the JDK picks its socket and process code for this host rather than
		// for the faked name.
		System.setProperty("os.name", "Linux");
		// A loopback connect with accept, and one child process, make that first use of both here.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
			Socket accepted = server.accept()) {
			new ProcessBuilder("true").start().waitFor();
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
		finally {
			// Restored even on failure, so the tests again see the name they were started with.
			System.setProperty("os.name", os);
		}
	}

	/**
	 * Empty on purpose: calling it makes the static block above run, once per JVM.
	 */
	public static void init()
	{
	}
}
