package com.calmezo.io.impl.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can push one byte back, for runtimes (CLDC) whose
 * java.io lacks java.io.PushbackInputStream.
 */
public class PushbackInputStream extends InputStream {
	protected InputStream in;
	/**
	 * -1 means nothing is pushed back. unread stores b & 0xff, so a pushed 0xFF byte becomes 255,
	 * not -1.
	 */
	private int pushedBack = -1;

	public PushbackInputStream(InputStream in) {
		this.in = in;
	}

	public int read() throws IOException {
		if (pushedBack != -1) {
			int b = pushedBack;
			pushedBack = -1;
			return b;
		}
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (pushedBack != -1) {
			// Only the pushed byte is returned, as a count of 1, even when len is larger.
			b[off] = (byte) read();
			return 1;
		}
		return in.read(b, off, len);
	}

	/**
	 * Pushes a byte back; the next read returns it.
	 * @throws IOException when a byte is pushed back already.
	 */
	public void unread(int b) throws IOException {
		if (pushedBack != -1) {
			throw new IOException("Push back buffer is full");
		}
		pushedBack = b & 0xff;
	}

	public int available() throws IOException {
		// The pushed-back byte is counted as one more available byte.
		return in.available() + (pushedBack != -1 ? 1 : 0);
	}

	public void close() throws IOException {
		in.close();
	}
}
