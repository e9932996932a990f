package com.calmezo.io;

import java.io.IOException;

/**
 * An exception that can be thrown by code implementing protocol handling for
 * a specific network protocol.
 */
public class ProtocolException extends IOException {
	/**
	 * Raised by protocol handlers for protocol level failures, distinct from plain I/O errors.
	 */
	public ProtocolException() {
		super();
	}

	public ProtocolException(String s) {
		super(s);
	}
}
