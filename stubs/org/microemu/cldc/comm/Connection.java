/*
 * Stand-in for a phone's serial port under MicroEmulator, which has no comm: protocol.
 * MicroEmulator's Connector loads org.microemu.cldc.<scheme>.Connection for a URL, so this class
 * serves comm:<port>[;baudrate=N...] by reading and writing the port as a device file
 * (a pseudo-terminal in the tests). The baud rate is only kept: a device file has none to set.
 * As on a port, open() refuses a device that does not exist, and close() ends a pending read.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;

import javax.microedition.io.CommConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, CommConnection {
	private String device;
	private int baudRate = 19200;
	private InputStream in;
	private OutputStream out;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		String[] parts = name.substring(name.indexOf(':') + 1).split(";");
		connection.device = parts[0];
		if (!new File(connection.device).exists()) {
			throw new IOException("No such port: " + connection.device);
		}
		// Only baudrate is read here; the CommConnection URL's other options (bitsperchar,
		// stopbits, parity, blocking, autocts, autorts) are ignored.
		for (int i = 1; i < parts.length; i++) {
			if (parts[i].startsWith("baudrate=")) {
				connection.baudRate = Integer.parseInt(parts[i].substring("baudrate=".length()));
			}
		}
		return connection;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int setBaudRate(int baudRate) {
		int old = this.baudRate;
		this.baudRate = baudRate;
		return old;
	}

	public synchronized InputStream openInputStream() throws IOException {
		if (in == null) {
			// A channel's close wakes a thread blocked in its read; a FileInputStream's does not.
			in = Channels.newInputStream(new FileInputStream(device).getChannel());
		}
		return in;
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public synchronized OutputStream openOutputStream() throws IOException {
		if (out == null) {
			out = new FileOutputStream(device);
		}
		return out;
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	public synchronized void close() throws IOException {
		if (in != null) {
			in.close();
		}
		if (out != null) {
			out.close();
		}
	}
}
