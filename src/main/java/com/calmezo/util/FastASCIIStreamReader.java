package com.calmezo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A Reader that takes each byte of an ASCII (ISO-8859-1) stream as one char.
 */
public class FastASCIIStreamReader extends Reader {
	private InputStream in;
	private byte[] buf = new byte[1024];

	public FastASCIIStreamReader(InputStream in) {
		this.in = in;
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		// At most 1024 bytes per call, so callers must loop to read more.
		if (len > buf.length) {
			len = buf.length;
		}
		int n = in.read(buf, 0, len);
		for (int i = 0; i < n; i++) {
			cbuf[off + i] = (char) (buf[i] & 0xff);
		}
		// At end of stream n is -1, so no chars are copied and -1 is returned.
		return n;
	}

	public void close() throws IOException {
		in.close();
	}
}
