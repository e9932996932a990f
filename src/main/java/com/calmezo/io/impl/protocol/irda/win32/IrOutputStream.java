/*
 * Output stream that forwards writes to static native functions and turns any negative native
 * result into an IOException; flush does nothing, because no bytes are buffered on the Java side.
 */
package com.calmezo.io.impl.protocol.irda.win32;

import java.io.IOException;
import java.io.OutputStream;

class IrOutputStream extends OutputStream {

	public static native int writeByte(int x);

	public static native int writeArr(byte b[], int len);

	public static native int writeOff(byte b[], int off, int len);

	public synchronized void write(int x) throws IOException {
		if (writeByte(x) < 0) {
			throw new IOException();
		}
	}

	public synchronized void write(byte b[]) throws IOException {
		if (writeArr(b, b.length) < 0) {
			throw new IOException();
		}
	}

	public synchronized void write(byte b[], int off, int len) throws IOException {
		int x = b.length;
		if (writeOff(b, off, len) < 0) {
			throw new IOException();
		}
	}

	public synchronized void flush() throws IOException {
		return;
	}
}
