/*
 * Input stream whose reads go to static native functions, so every instance reads through the same
 * native entry points, whichever port created it.
 */
package com.calmezo.io.impl.protocol.irda.win32;

import java.io.IOException;
import java.io.InputStream;

class IrInputStream extends InputStream {

	private native static int readByte();
	private native static int readArr(byte b[]);
	private native static int readOff(byte b[], int off, int len);

	public IrInputStream() {
	}

	public int read() throws IOException {
		return readByte();
	}

	public int read(byte b[]) throws IOException, NullPointerException {
		int len;
		if (b == null) {
			throw new NullPointerException();
		}
		len = readArr(b);
		return len;
	}

	public int read(byte b[], int off, int len) throws IOException, NullPointerException, IndexOutOfBoundsException {
		if (b == null) {
			throw new NullPointerException();
		}
		// Standard InputStream bounds check; writing it as b.length - off < len avoids the int
		// overflow that off + len could hit.
		if (off < 0 || len < 0 || b.length - off < len) {
			throw new IndexOutOfBoundsException();
		}
		return readOff(b, off, len);
	}
}
