package com.calmezo.io.impl.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that passes everything to another one, for runtimes (CLDC)
 * whose java.io lacks java.io.FilterOutputStream.
 */
public class FilterOutputStream extends OutputStream {
	protected OutputStream out;

	public FilterOutputStream(OutputStream out) {
		this.out = out;
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	/**
	 * The whole range is passed on in one call, unlike java.io.FilterOutputStream, which writes
	 * byte by byte.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		// The finally closes the wrapped stream even when flush throws.
		try {
			flush();
		} finally {
			out.close();
		}
	}
}
